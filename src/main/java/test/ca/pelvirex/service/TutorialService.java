package test.ca.pelvirex.service;

import ca.pelvirex.java.resource.Publish;
import ca.pelvirex.security.permission.Permission;
import ca.pelvirex.service.Service;

import java.util.List;

/**
 * The people of the tutorials, open to everyone.
 */
@Publish
@Permission.AnonymousAccess
public interface TutorialService extends Service {

	List<Person> getPeople();

	List<Person> getPeopleInCity(String city);

	/** The people at least minCms tall. */
	List<Person> getPeopleOfHeight(int minCms);
}
