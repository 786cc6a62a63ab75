/*
 * Detects whether any network interface other than loopback is up. The first call to getInstance
 * records the current state and starts a daemon thread. That thread rechecks the state every
 * PERIOD milliseconds and reports each change to Measurements.
 */
package dimes.util.comState;

import dimes.measurements.Measurements;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Says whether a network connection exists (a non-loopback interface is up). The single instance
 * watches it on a daemon thread and tells Measurements of each change.
 */
public class ComStateDetector
{
	/**
	 * Milliseconds between checks, so a change is reported up to about three seconds late.
	 */
	private static final long PERIOD = 3000;
	private static ComStateDetector instance = null;

	/**
	 * The last state reported, not a fresh check; after construction only the watch thread writes
	 * it.
	 */
	private boolean connected;

	private ComStateDetector()
	{
		connected = connectionExists();
	}

	public static synchronized ComStateDetector getInstance()
	{
		if (instance == null)
		{
			instance = new ComStateDetector();
			// The thread is started after instance is assigned, so run never sees it null.
			Thread watch = new Thread("connection watch")
			{
				public void run()
				{
					instance.watch();
				}
			};
			watch.setDaemon(true);
			watch.start();
		}
		return instance;
	}

	public boolean connectionExists()
	{
		try
		{
			Enumeration e = NetworkInterface.getNetworkInterfaces();
			while (e != null && e.hasMoreElements())
			{
				NetworkInterface ni = (NetworkInterface)e.nextElement();
				// One up, non-loopback interface is enough; a SocketException counts as no
				// connection.
				if (ni.isUp() && !ni.isLoopback())
					return true;
			}
		}
		catch (SocketException e)
		{
		}
		return false;
	}

	private void watch()
	{
		while (true)
		{
			try
			{
				Thread.sleep(PERIOD);
			}
			catch (InterruptedException e)
			{
				// An interrupt ends watching for good, since instance stays set and no new thread
				// is started.
				return;
			}
			boolean now = connectionExists();
			if (now != connected)
			{
				connected = now;
				Measurements.ComStatceChangeOccurred(new ComStateChangeEvent(now));
			}
		}
	}
}
