/*
 * Holds one person's name, address, postal code and height in centimetres, printed as a single
 * line by toString.
 */
package test.ca.pelvirex.repository;

import ca.pelvirex.java.annotations.StringLength;

/**
 * The person the repository samples (Tutorial, MYSQLTester) store.
 */
public class Person {
	@StringLength(64)
	private String firstName;
	@StringLength(64)
	private String lastName;
	@StringLength(128)
	private String address;
	@StringLength(64)
	private String city;
	@StringLength(16)
	private String postal;
	private int heightInCMs;

	/** So the repository can load me. */
	protected Person() {
	}

	/**
	 * Height is not set here and stays 0 until setHeightInCMs is called.
	 */
	public Person(String firstName, String lastName, String address, String city, String postal) {
		this.firstName = firstName;
		this.lastName = lastName;
		this.address = address;
		this.city = city;
		this.postal = postal;
	}

	public void setHeightInCMs(int cm) {
		this.heightInCMs = cm;
	}

	@Override
	public String toString() {
		// For example, "Alex Morgan, 36 End of Internet Cl., Noosphere T4C 4C4 (185 cm)"; a null
		// field prints as "null".
		return firstName + " " + lastName + ", " + address + ", " + city + " " + postal + " (" + heightInCMs + " cm)";
	}
}
