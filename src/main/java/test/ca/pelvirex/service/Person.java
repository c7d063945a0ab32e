/*
 * Holds one person's name, address, postal code and height; names, city and height are
 * package-private, so classes in this package can read them directly.
 */
package test.ca.pelvirex.service;

/**
 * A person the tutorial services hand out.
 */
public class Person {
	String firstName;
	String lastName;
	private String address;
	String city;
	private String postal;
	int heightInCMs;

	/** For reading from XML. */
	protected Person() {
	}

	/**
	 * Height stays 0 until setHeightInCMs sets it.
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
		return firstName + " " + lastName + ", " + address + ", " + city + " " + postal + " (" + heightInCMs + " cm)";
	}
}
