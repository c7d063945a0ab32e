package test.ca.pelvirex.service;

import ca.pelvirex.java.resource.Publish;
import ca.pelvirex.security.permission.Permission;
import ca.pelvirex.service.Service;

import java.util.List;

/**
 * The people of the tutorials for users with permissions: each getter needs
 * test.ca.pelvirex.service.TutorialSecureService.&lt;method name&gt;, deletePerson needs
 * test.ca.pelvirex.service.TutorialSecureService.delete.
 */
@Publish
public interface TutorialSecureService extends Service {

	List<Person> getPeople();

	List<Person> getPeopleOfHeight(int minCms);

	@Permission.RequiresPermission("delete")
	void deletePerson(String firstName, String lastName);
}
