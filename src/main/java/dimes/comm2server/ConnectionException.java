/*
 * IOException for connection failures, with a fixed notice placed before the given text.
 */
package dimes.comm2server;

import java.io.IOException;

public class ConnectionException extends IOException {
	public ConnectionException(String msg) {
		super(new StringBuffer("Could not connect. underlying exception: ").append(
				msg).toString());
	}
}
