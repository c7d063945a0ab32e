package ca.pelvirex.web.complete;

import ca.pelvirex.java.resource.Publish;
import ca.pelvirex.service.Service;

import java.io.IOException;
import java.util.List;

/** Service providing completions for class fields */
@Publish
public interface CompletionService extends Service {
	/** Get completions for a given field.
	 * This provides the default spanning behaviour.
	 * @param aClass Class to complete
	 * @param aField Class field to complete
	 * @param prefix The prefix
	 * @param parameters Parameters
	 * @return The completions
	 */
	List<CompleteResults> getCompletionsFor(Class<?> aClass,String aField,String prefix,String parameters) throws IOException;
	/** Get completions for a given field
	 * @param aClass Class to complete
	 * @param aField Class field to complete
	 * @param prefix The prefix
	 * @param parameters Parameters
	 * @param starting The starting instance
	 * @param spanning The spanning instances
	 * @return The completions
	 */
	List<CompleteResults> getCompletionsForSpanning(Class<?> aClass,String aField,String prefix,String parameters,int starting,int spanning) throws IOException;
}
