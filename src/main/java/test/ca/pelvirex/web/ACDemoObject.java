/*
 * Name and description pair keyed by a static counter, so instances are numbered 0, 1, 2 in
 * creation order.
 */
package test.ca.pelvirex.web;

public class ACDemoObject 
{
	private static int keyNum = 0; 
	
	public final int key = keyNum++;
	public final String name;
	public final String desc;
	
	public ACDemoObject(String name, String desc)
	{
		this.name = name;
		this.desc = desc;
	}
}
