/*
 * Checked exception that carries only a message describing why initialization cannot proceed.
 */
package ca.pelvirex.web;

public class CantInitializeException extends Exception {

	private static final long serialVersionUID = 1L;

	public CantInitializeException(String msg) {
		super(msg);
	}

}
