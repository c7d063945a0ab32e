/*
 * Exposes the static completer lookup as a published service, borrowing a repository connection
 * per call so its transaction can drive JSQL field completion, then returning it.
 */
package ca.pelvirex.web.complete;

import ca.pelvirex.java.resource.Publish;
import ca.pelvirex.repository.ObjectRepository;
import ca.pelvirex.repository.ObjectRepositoryConnection;
import ca.pelvirex.repository.RepositoryManager;

import java.io.IOException;
import java.util.List;

@Publish
public class CompletionServiceImpl implements CompletionService {


	@Override
	public List<CompleteResults> getCompletionsFor(
			Class<?> aClass,
			String aField, String prefix, String parameters) throws IOException {
		// Starting at zero with spanning -1 means no limit on the number of results.
		return getCompletionsForSpanning(aClass, aField, prefix, parameters, 0, -1);
	}

	@Override
	public List<CompleteResults> getCompletionsForSpanning(
			Class<?> aClass,
			String aField, String prefix, String parameters, int starting,
			int spanning) throws IOException {
		ObjectRepository repo = RepositoryManager.getRepository();
		ObjectRepositoryConnection conn = repo.takeConnection();
		try {
			return Completer.getCompletionsFor(aClass, aField, prefix, parameters,starting,spanning,conn.getTransaction());
		} finally {
			// Runs whether the lookup returns or throws, so the borrowed connection goes back.
			conn.returnToRepository();
		}
	}
	
	
}
