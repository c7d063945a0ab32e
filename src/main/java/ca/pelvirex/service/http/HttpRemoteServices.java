package ca.pelvirex.service.http;

import ca.pelvirex.service.InvalidClassError;
import ca.pelvirex.service.RemoteServices;

import java.net.URL;
import java.text.ParseException;

/**
 * Provided a {@link URL} to a {@link HTTPServiceProvider}, this
 * {@link RemoteServices} allows the user to execute such services.
 */
public class HttpRemoteServices extends RemoteServices {

	public HttpRemoteServices(URL url) throws ParseException,
			InvalidClassError {
		super(new HttpServiceMethod(url));
	}

	public HttpRemoteServices(String username, String password, String host, int port) {
		super(new HttpServiceMethod(username, password, host, port));
	}

	/**
	 * Same as the four-argument form, using port 80.
	 */
	public HttpRemoteServices(String username, String password, String host) {
		super(new HttpServiceMethod(username, password, host, 80));
	}

}
