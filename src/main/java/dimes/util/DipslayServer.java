package dimes.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Iterator;
import java.util.Vector;

/**
 * Serves the agent's log lines to the clients that connect to its port on loopback.
 */
public class DipslayServer extends Thread
{
	ServerSocket server;
	private Vector clients = new Vector();

	public DipslayServer(int aPort) throws IOException
	{
		super("display server");
		setDaemon(true);
		server = new ServerSocket(aPort, 50, InetAddress.getLoopbackAddress());
	}

	public void run()
	{
		while (!server.isClosed())
		{
			try
			{
				Socket client = server.accept();
				clients.add(client);
			}
			catch (IOException e)
			{
				// the server socket was closed
			}
		}
	}

	/**
	 * Sends the line to every client; a client that fails is dropped.
	 */
	public void publish(String msg)
	{
		byte[] line;
		try
		{
			line = (msg + "\n").getBytes("UTF-8");
		}
		catch (IOException e)
		{
			return;
		}
		synchronized (clients)
		{
			Iterator iter = clients.iterator();
			while (iter.hasNext())
			{
				Socket client = (Socket)iter.next();
				try
				{
					client.getOutputStream().write(line);
					client.getOutputStream().flush();
				}
				catch (IOException e)
				{
					iter.remove();
					closeQuietly(client);
				}
			}
		}
	}

	public void close()
	{
		closeQuietly(server);
		synchronized (clients)
		{
			Iterator iter = clients.iterator();
			while (iter.hasNext())
				closeQuietly((java.io.Closeable)iter.next());
			clients.clear();
		}
	}

	private static void closeQuietly(java.io.Closeable c)
	{
		try
		{
			c.close();
		}
		catch (IOException e)
		{
		}
	}
}
