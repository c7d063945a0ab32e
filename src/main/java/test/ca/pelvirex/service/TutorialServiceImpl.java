/*
 * Keeps four sample people in one static copy-on-write list, filled once at class load, and
 * answers each query by copying or filtering it into a new ArrayList.
 */
package test.ca.pelvirex.service;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The people of the repository Tutorial, kept in memory.
 */
public class TutorialServiceImpl implements TutorialService {
	/**
	 * Shared by all instances and by the subclass's deletePerson, so a deletion shows in every
	 * later query.
	 */
	static final List<Person> PEOPLE = new CopyOnWriteArrayList<Person>();

	static {
		add("Alex", "Morgan", "36 End of Internet Cl.", "Noosphere", "T4C 4C4", 185);
		add("Ben", "Yeardly", "420 Green Loop", "Sloquet Hotsprings", "T4C 0C0", 175);
		add("John", "Smith", "123 Here Cres.", "Heresville", "910222", 180);
		add("Mary", "Smith", "123 Here Cres.", "Heresville", "910222", 155);
	}

	private static void add(String first, String last, String address, String city, String postal, int height) {
		Person p = new Person(first, last, address, city, postal);
		p.setHeightInCMs(height);
		PEOPLE.add(p);
	}

	public List<Person> getPeople() {
		// Returned as a copy, so changing the result leaves PEOPLE unchanged.
		return new ArrayList<Person>(PEOPLE);
	}

	public List<Person> getPeopleInCity(String city) {
		List<Person> result = new ArrayList<Person>();
		for (Person p : PEOPLE) {
			// The match is exact and case-sensitive, and a null city matches no one.
			if (p.city.equals(city)) result.add(p);
		}
		return result;
	}

	public List<Person> getPeopleOfHeight(int minCms) {
		List<Person> result = new ArrayList<Person>();
		for (Person p : PEOPLE) {
			// The bound is inclusive, so 180 returns Alex (185) and John (180) but not Ben (175)
			// or Mary (155).
			if (p.heightInCMs >= minCms) result.add(p);
		}
		return result;
	}
}
