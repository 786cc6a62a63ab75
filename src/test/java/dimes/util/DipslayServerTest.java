/*
 * Checks that DipslayServer listens only on loopback and that log lines reach a connected client
 * through a DisplayUpdateHandler.
 */
package dimes.util;

import static org.junit.Assert.*;

import dimes.TestSupport;
import dimes.util.logging.DisplayUpdateHandler;
import dimes.util.logging.Loggers;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.logging.Logger;
import org.junit.BeforeClass;
import org.junit.Test;

public class DipslayServerTest
{
	@BeforeClass
	public static void init() throws Exception
	{
		TestSupport.init();
	}

	@Test
	public void loopbackClientGetsLogLines() throws Exception
	{
		// Port 0 lets the system pick a free port, which is read back from s.server.
		DipslayServer s = new DipslayServer(0);
		assertTrue(s.server.getInetAddress().isLoopbackAddress());
		s.start();
		Socket c = new Socket("127.0.0.1", s.server.getLocalPort());
		c.setSoTimeout(5000);
		BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream()));
		Logger l = Loggers.getLogger();
		l.addHandler(new DisplayUpdateHandler(s));
		// Keeps logging until the client has data, at most 100 × 50 ms, since the connection may
		// not be served in time for the first line.
		for (int i = 0; i < 100 && !r.ready(); i++)
		{
			l.info("hi");
			Thread.sleep(50);
		}
		assertEquals("hi", r.readLine());
		s.close();
		while ("hi".equals(r.readLine()));
	}
}
