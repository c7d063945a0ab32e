/*
 * Serves ACDemoService from a fixed in-memory list of four demo objects, filtering by name prefix
 * and scanning linearly for a key.
 */
package test.ca.pelvirex.web;

import ca.pelvirex.java.resource.Publish;
import ca.pelvirex.web.complete.CompleteResult;

import java.rmi.NoSuchObjectException;
import java.util.ArrayList;
import java.util.List;

@Publish()
public class ACDemoServiceImpl implements ACDemoService {
	/**
	 * Filled once at class load; keys come from the shared counter, so they are 0 to 3 only if no
	 * other ACDemoObject was created first.
	 */
	private static List<ACDemoObject> objects = new ArrayList<ACDemoObject>();
	
	static {
		objects.add(new ACDemoObject("one", "is the loneliest number"));
		objects.add(new ACDemoObject("butterflies", "flap their wings without regard to consequences"));
		objects.add(new ACDemoObject("Smith, John Q.", "is a standard test name"));
		objects.add(new ACDemoObject("nonsense", "is occasionally beautiful"));
	}
	
	public List<CompleteResult> acDemoFind(String prefix) 
	{
		List<CompleteResult> results = new ArrayList<CompleteResult>();
		
		for (ACDemoObject curr : objects) {
			// A null prefix matches every object; otherwise both sides are upper-cased, so prefix
			// BUT matches butterflies.
			if (prefix == null || curr.name.toUpperCase().startsWith(prefix.toUpperCase())) {
				results.add(new CompleteResult(ACDemoServiceImpl.class, curr.key, curr.name));
			}
		}
		
		return results;
	}

	public ACDemoObject getObjectByKey(int objKey) throws NoSuchObjectException 
	{
		for (ACDemoObject curr : objects) {
			if (curr.key == objKey) {
				return curr;
			}
		}
		
		// Reached only after the scan finds no object with that key.
		throw new NoSuchObjectException("no obj with key: " + objKey);
	}

}
