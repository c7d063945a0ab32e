/*
 * Deletes every person matching both names from the shared list; its snapshot iterator tolerates
 * removal mid-loop.
 */
package test.ca.pelvirex.service;

public class TutorialSecureServiceImpl extends TutorialServiceImpl implements TutorialSecureService {

	public void deletePerson(String firstName, String lastName) {
		for (Person p : PEOPLE) {
			if (p.firstName.equals(firstName) && p.lastName.equals(lastName)) PEOPLE.remove(p);
		}
	}
}
