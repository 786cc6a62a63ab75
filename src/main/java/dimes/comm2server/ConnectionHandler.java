package dimes.comm2server;

import dimes.util.properties.PropertiesBean;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

import javax.net.ssl.SSLException;

/**
 * One HTTP(S) connection per exchange: initConnection, [setBinary], getOutputStream (a POST
 * body), connect, getInputStream, closeConnection. Without a body the request is a GET.
 */
public class ConnectionHandler {
	private URL url;
	private HttpURLConnection conn = null;

	ConnectionHandler(URL anURL) {
		this.url = anURL;
	}

	/** Opens the connection object, through the proxy when init.policies.comm.useProxy is true. */
	public void initConnection() throws IOException {
		try {
			if (Boolean.valueOf(PropertiesBean.getProperty("init.policies.comm.useProxy")).booleanValue()) {
				Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
						PropertiesBean.getProperty("init.policies.comm.proxyHost"),
						Integer.parseInt(PropertiesBean.getProperty("init.policies.comm.proxyPort").trim())));
				conn = (HttpURLConnection) url.openConnection(proxy);
			}
			else
				conn = (HttpURLConnection) url.openConnection();
		}
		catch (PropertiesBean.NoSuchPropertyException e) {
			conn = (HttpURLConnection) url.openConnection();
		}
		catch (IllegalArgumentException e) {
			// a proxy port that is not a number, or out of range
			throw new ConnectionException(e.toString());
		}
		conn.setUseCaches(false);
		conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
	}

	public void setBinary() {
		conn.setRequestProperty("Content-Type", "application/octet-stream");
	}

	/** The request body, sent in chunks as written and paced to init.policies.fileTransfer.rate KB/s. */
	public OutputStream getOutputStream() throws IOException {
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setChunkedStreamingMode(1024);
		int rate = 0;
		try {
			rate = Integer.parseInt(PropertiesBean.getProperty("init.policies.fileTransfer.rate").trim());
		}
		catch (Exception e) {
			// no rate set: no pacing
		}
		try {
			return new PacedOutputStream(conn.getOutputStream(), rate);
		}
		catch (IOException e) {
			throw failure(e);
		}
	}

	/** Sends the request and checks the HTTP status. */
	public void connect() throws IOException {
		int status;
		try {
			conn.connect();
			status = conn.getResponseCode();
		}
		catch (IOException e) {
			throw failure(e);
		}
		if (status != HttpURLConnection.HTTP_OK)
			throw new IOException("Server answered HTTP " + status + " " + conn.getResponseMessage());
	}

	public InputStream getInputStream() throws IOException {
		try {
			return conn.getInputStream();
		}
		catch (IOException e) {
			throw failure(e);
		}
	}

	public void closeConnection() {
		if (conn != null)
			conn.disconnect();
		conn = null;
	}

	private static ConnectionException failure(IOException e) {
		if (e instanceof ConnectionException)
			return (ConnectionException) e;
		if (e instanceof SSLException)
			return new SecureConnectionException(e.toString());
		return new ConnectionException(e.toString());
	}

	/** Sleeps as needed so that no more than rate KB a second go out (rate <= 0: no limit). */
	private static class PacedOutputStream extends FilterOutputStream {
		private long start = System.currentTimeMillis();
		private long sent = 0;
		private int rate;

		PacedOutputStream(OutputStream out, int aRate) {
			super(out);
			rate = aRate;
		}

		public void write(int b) throws IOException {
			write(new byte[] {(byte) b}, 0, 1);
		}

		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
			if (rate <= 0)
				return;
			sent += len;
			long wait = start + sent * 1000 / (rate * 1024L) - System.currentTimeMillis();
			if (wait > 0) {
				try {
					Thread.sleep(wait);
				}
				catch (InterruptedException e) {
					throw new InterruptedIOException();
				}
			}
		}
	}
}
