/*
 * Published service contract exposing one message string.
 */
package test.ca.pelvirex.web;

import ca.pelvirex.java.resource.Publish;
import ca.pelvirex.service.Service;

@Publish()
public interface ConfigDemoService extends Service 
{
	public String getMessage();
}
