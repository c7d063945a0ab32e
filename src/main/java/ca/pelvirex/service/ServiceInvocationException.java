package ca.pelvirex.service;

/**
 * A remote call failed on its way (transport, marshalling), not in the service itself.
 */
public class ServiceInvocationException extends Exception {
	private static final long serialVersionUID = 1L;

	public ServiceInvocationException(String msg) {
		super(msg);
	}

	public ServiceInvocationException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
