package dimes.measurements;

import dimes.util.logging.Loggers;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * Runs the measurements with the system programs: traceroute and ping with mtr, packet trains
 * with a UDP socket or with ping.
 */
public class CallMTR
{
	/** A ping probes with this first and last TTL, so only the destination answers. */
	private static final String PING_TTL = "30";

	private Logger logger = Loggers.getLogger(getClass());

	/**
	 * Runs mtr to host (IPv4, no name lookups, its XML report, trials cycles, one second of grace
	 * after the last). UDP probes go to initialPort; ICMP echo is mtr's own default.
	 */
	public Results executeMTR(String host, int type, int protocol, int trials, int initialPort)
	{
		Results res = start(host, type, protocol, trials, initialPort);
		Vector cmd = new Vector();
		String[] args = {"mtr", "-4", "-n", "--xml", "-G", "1", "-c", String.valueOf(trials)};
		for (int i = 0; i < args.length; i++)
			cmd.add(args[i]);
		if (protocol == Protocol.UDP)
		{
			cmd.add("-u");
			cmd.add("-P");
			cmd.add(String.valueOf(initialPort));
		}
		if (type == MeasurementType.PING)
		{
			cmd.add("-f");
			cmd.add(PING_TTL);
			cmd.add("-m");
			cmd.add(PING_TTL);
		}
		cmd.add(host);
		String report = "";
		String err = "";
		try
		{
			Process mtr = new ProcessBuilder(cmd).start();
			report = new String(mtr.getInputStream().readAllBytes());
			err = new String(mtr.getErrorStream().readAllBytes());
			mtr.waitFor();
		}
		catch (Exception e)
		{
			err = e.toString();
		}
		parse(report, err, res);
		return res;
	}

	/**
	 * A Results for a measurement about to start, with the destination's address and the local
	 * address that reaches it (the local host's address when the destination is unknown, whose
	 * failure is kept as the exception text).
	 */
	static Results start(String host, int type, int protocol, int trials, int port)
	{
		Results res = new Results(host, type, protocol, trials);
		try
		{
			InetAddress dest = InetAddress.getByName(host);
			res.setDest(dest.getHostAddress());
			// connecting a UDP socket sends nothing; it only picks the outgoing address
			DatagramSocket socket = new DatagramSocket();
			socket.connect(new InetSocketAddress(dest, port));
			res.setSourceIp(socket.getLocalAddress().getHostAddress());
			socket.close();
		}
		catch (IOException e)
		{
			res.setException(e.toString());
			try
			{
				res.setSourceIp(InetAddress.getLocalHost().getHostAddress());
			}
			catch (IOException e2)
			{
			}
		}
		return res;
	}

	/**
	 * Takes the local name from mtr's report and adds a hop to res for each of its HUBs; a HOST
	 * of "???" is a hop that did not answer. A report without hops gets one silent hop, since
	 * nothing answered. Without a report the raw vector stays empty and err (or the parser's
	 * complaint) is the exception.
	 */
	static void parse(String report, String err, Results res)
	{
		Element root;
		try
		{
			root = DocumentHelper.parseText(report).getRootElement();
			res.setSource(root.attributeValue("SRC"));
		}
		catch (DocumentException e)
		{
			res.setException(err.trim().length() > 0 ? err.trim() : "no report from mtr: " + e.getMessage());
			return;
		}
		for (Iterator hubs = root.elementIterator("HUB"); hubs.hasNext();)
		{
			Element hub = (Element)hubs.next();
			String address = hub.attributeValue("HOST");
			if ("???".equals(address))
				address = null;
			int lost = Math.round(value(hub, "Loss") * value(hub, "Snt") / 100);
			res.addHop(new NetHost(res.getRawVector().size() + 1, address, lost,
					value(hub, "Best"), value(hub, "Wrst"), value(hub, "Avg")));
		}
		if (res.getRawVector().size() == 0)
			res.addHop(new NetHost(1, null, res.getRequestedNumOfTrials(), 0, 0, 0));
		res.setSF(true);
	}

	/**
	 * The number in a hop's field, such as "  0.0%" or "   4"; 0 when the field is missing.
	 */
	private static float value(Element hub, String field)
	{
		String text = hub.elementTextTrim(field);
		if (text == null || text.length() == 0)
			return 0;
		if (text.endsWith("%"))
			text = text.substring(0, text.length() - 1);
		return Float.parseFloat(text);
	}

	/**
	 * Sends robins rounds over ipList: one packet of packetsize bytes to each address, waiting
	 * delay_usec microseconds between packets. The packet starts with agentIndex (4 bytes, high
	 * byte first). UDP goes to port from a DatagramSocket; otherwise each packet is one echo of
	 * the system ping, its data filled with the same 4 bytes.
	 */
	public void executeMTR(String[] ipList, int protocol, int robins, int port, int packetsize,
			int delay_usec, int agentIndex)
	{
		byte[] data = new byte[packetsize];
		for (int b = 0; b < 4 && b < packetsize; b++)
			data[b] = (byte)(agentIndex >>> (24 - 8 * b));
		String pattern = String.format("%08x", agentIndex);
		DatagramSocket socket = null;
		try
		{
			InetAddress[] addresses = new InetAddress[ipList.length];
			for (int i = 0; i < ipList.length; i++)
				addresses[i] = InetAddress.getByName(ipList[i]);
			if (protocol == Protocol.UDP)
				socket = new DatagramSocket();
			for (int r = 0; r < robins; r++)
			{
				for (int i = 0; i < addresses.length; i++)
				{
					if (r + i > 0)
						Thread.sleep(delay_usec / 1000, (delay_usec % 1000) * 1000);
					if (socket != null)
						socket.send(new DatagramPacket(data, data.length, addresses[i], port));
					else
						new ProcessBuilder(new String[] {"ping", "-n", "-q", "-c", "1", "-s",
								String.valueOf(packetsize), "-p", pattern, addresses[i].getHostAddress()})
								.redirectOutput(ProcessBuilder.Redirect.DISCARD)
								.redirectError(ProcessBuilder.Redirect.DISCARD).start();
				}
			}
		}
		catch (Exception e)
		{
			logger.warning("packet train failed: " + e);
		}
		finally
		{
			if (socket != null)
				socket.close();
		}
	}
}
