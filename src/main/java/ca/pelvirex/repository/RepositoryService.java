/*
 * Declares the published repository service, which runs SQL text, re-runs it for a chosen slice of
 * rows, lists stored classes, and exports all or chosen classes to a file or imports from one.
 */
package ca.pelvirex.repository;

import ca.pelvirex.java.resource.Publish;
import ca.pelvirex.service.Service;
import ca.pelvirex.web.RedirectException;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

@Publish
public interface RepositoryService extends Service {

	QueryResults execQuery(String query) throws SQLException;
	/**
	 * startingFrom is the zero-based first row kept, and spanning is the most rows to keep.
	 */
	QueryResults execQueryAgain(String query, int startingFrom, int spanning) throws SQLException;

	List<Class<?>> getStoredClasses();
	File exportAll() throws IOException, ObjectRepositoryException, RedirectException;
	List<String> importFrom(File input);
	File exportClasses(List<Class<?>> classes) throws IOException, ObjectRepositoryException, RedirectException;

}
