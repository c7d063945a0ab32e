/*
 * Mutable name and value pair; the constructor replaces the empty-string defaults.
 */
package ca.pelvirex.web;

public class ParameterValuePair {

	public String name = "";
	public String value = "";

	public ParameterValuePair(String name, String value) {
		this.name = name;
		this.value = value;
	}

}
