/*
 * ConnectionException whose message also carries a security notice before the text.
 */
package dimes.comm2server;

public class SecureConnectionException extends ConnectionException {
	public SecureConnectionException(String theMsg) {
		super(new StringBuffer("Security error. ").append(theMsg).toString());
	}
}
