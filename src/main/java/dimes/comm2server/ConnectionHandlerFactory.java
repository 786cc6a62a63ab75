package dimes.comm2server;

import java.net.MalformedURLException;
import java.net.URL;

public class ConnectionHandlerFactory {
	/** An HTTP connection; HTTPS when the URL starts with https: */
	public static final int HTTP = 1;

	public static ConnectionHandler getConnectionHandler(String URLstr, int connectionType)
	throws MalformedURLException {
		return new ConnectionHandler(new URL(URLstr));
	}
}
