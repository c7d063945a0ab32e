/*
 * Published service contract that returns completion results for a prefix and looks up an
 * ACDemoObject by key, failing with NoSuchObjectException.
 */
package test.ca.pelvirex.web;

import ca.pelvirex.java.resource.Publish;
import ca.pelvirex.service.Service;
import ca.pelvirex.web.complete.CompleteResult;

import java.rmi.NoSuchObjectException;
import java.util.List;

@Publish()
public interface ACDemoService extends Service 
{
	public List<CompleteResult> acDemoFind(String prefix);
	public ACDemoObject getObjectByKey(int objKey) throws NoSuchObjectException;
}
