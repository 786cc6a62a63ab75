/*
 * Exercises the measurement layer on this host. Script lines run as real traceroute and ping
 * operations against loopback. Records from the result writer and messages from the main logger
 * are captured by in-memory handlers, so tests can count them. Further tests cover a silent
 * destination built in a network namespace, protocol blocking checks, a packet train caught on a
 * local UDP socket, one measurement at a time across threads, XML output with missing hops,
 * address rules, and the parsing of mtr's XML report.
 */
package dimes.measurements;

import dimes.scheduler.Task;
import dimes.util.comState.ComStateChangeEvent;
import dimes.util.logging.Loggers;
import dimes.util.properties.PropertiesBean;

import java.net.*;
import java.nio.ByteBuffer;
import java.util.Vector;
import java.util.logging.*;

import org.junit.*;
import static org.junit.Assert.*;

public class MeasurementsTest
{
	/**
	 * Messages from the main logger in arrival order; tests clear it before counting.
	 */
	static Vector log = new Vector();
	/**
	 * Records from the result writer; run() clears it before each operation.
	 */
	static Vector records = new Vector();
	static Task task;

	/**
	 * The handler keeps only the message text, so tests can compare plain strings.
	 */
	static Handler collect(final Vector v)
	{
		return new Handler()
		{
			public void publish(LogRecord r) { v.add(r.getMessage()); }
			public void flush() {}
			public void close() {}
		};
	}

	@BeforeClass
	public static void init() throws Exception
	{
		dimes.TestSupport.init();
		Loggers.getLogger().addHandler(collect(log));
		Loggers.getResultWriter().addHandler(collect(records));
		// Reports the connection as up, because execute refuses operations while it is down (see
		// ComStateTest).
		Measurements.ComStatceChangeOccurred(new ComStateChangeEvent(true));
		task = new Task("t.txt", "t", 2);
	}

	static int count(String msg)
	{
		int n = 0;
		for (int i = 0; i < log.size(); i++)
			if (msg.equals(log.get(i)))
				n++;
		return n;
	}

	static boolean sh(String cmd) throws Exception
	{
		// True only when the command exits with status 0; its output is not read.
		return Runtime.getRuntime().exec(cmd).waitFor() == 0;
	}

	/** The one record an op writes to the results writer. */
	static String run(MeasurementOp op) throws Exception
	{
		records.clear();
		assertTrue(Measurements.execute(op));
		assertEquals(1, records.size());
		return (String)records.get(0);
	}

	@Test
	public void scriptLinesWriteRecordsWithTheirLineNumbers() throws Exception
	{
		Task script = new Task("s.txt", "s", 2);
		script.parse("TRACEROUTE 127.0.0.1 UDP\nPING 127.0.0.1 UDP\n\nPING localhost ICMP\n");
		Vector ops = script.getOperations();
		int[] lineNums = {1, 2, 4};
		log.clear();
		for (int i = 0; i < ops.size(); i++)
		{
			String r = run((MeasurementOp)ops.get(i));
			String[] line = ops.get(i).toString().split(" ");
			assertTrue(r, r.contains("<ScriptLineNum>" + lineNums[i] + "<"));
			assertTrue(r, r.startsWith("\t<OperationResult>") && r.contains("<CommandType>" + line[0] + "<")
					&& r.contains("<Protocol>" + line[2] + "<") && r.contains("<DestIP>127.0.0.1<")
					&& r.contains("<hopAddress>2130706433<") && r.contains("<hopAddressStr>127.0.0.1<")
					&& r.contains("<lostNum>0<") && r.contains("<reachedDest>true<")
					&& r.matches("(?s).*<avgTime>\\d+\\.\\d+</avgTime>.*"));
		}
		// The log was cleared once before the loop, so this counts over all three operations.
		assertEquals(2, count("Received packet from 127.0.0.1"));
	}

	/** A namespace of our own whose address ignores pings. */
	@Test
	public void silentDestination() throws Exception
	{
		String ns = "ip netns exec mt0 ";
		// Removes a namespace left from an earlier run; failure here is ignored.
		sh("ip netns del mt0");
		boolean made = sh("ip netns add mt0") && sh("ip link add mtv0 type veth peer name mtv1 netns mt0")
				&& sh("ip addr add 10.213.0.1/30 dev mtv0") && sh("ip link set mtv0 up")
				&& sh(ns + "ip addr add 10.213.0.2/30 dev mtv1") && sh(ns + "ip link set mtv1 up")
				&& sh(ns + "sysctl -w net.ipv4.icmp_echo_ignore_all=1");
		try
		{
			// Without the rights or tools to build the namespace, the test is skipped instead of
			// failed, and finally still cleans up.
			Assume.assumeTrue(made);
			log.clear();
			// No replies are expected, so all 4 probes are lost and the hop address stays 0.
			String r = run(new PingOp("10.213.0.2", Protocol.ICMP, 33435, task));
			assertTrue(r, r.contains("<hopAddress>0<") && r.contains("<lostNum>4<")
					&& r.contains("<reachedDest>false<"));
			assertEquals(1, count("Destination host didn't reply."));

			// behind a proxy a private local address gives way to the source of the first trace
			String local = InetAddress.getLocalHost().getHostAddress();
			PropertiesBean.setProperty("init.urls.basicTraceDest1", "10.213.0.2");
			PropertiesBean.setProperty("init.policies.comm.useProxy", "true");
			assertEquals(Measurements.isPrivateIP(local) ? "10.213.0.1" : local, Measurements.getHostIP());
		}
		finally
		{
			// Puts back the loopback destination and no proxy, which other tests rely on.
			PropertiesBean.setProperty("init.urls.basicTraceDest1", "127.0.0.1");
			PropertiesBean.setProperty("init.policies.comm.useProxy", "false");
			sh("ip netns del mt0");
		}
	}

	/** One hop, private, on both destinations: neither check lets the protocol pass. */
	@Test
	public void loopbackTracesCountAsBlocked()
	{
		// Debug mode lets the finer-level messages counted below reach the log.
		Loggers.debugMode(true);
		log.clear();
		assertTrue(Measurements.isProtocolBlocked(Protocol.UDP));
		assertTrue(Measurements.isProtocolBlocked(Protocol.ICMP));
		Loggers.debugMode(false);
		// Two protocols times two destinations give 4 of each message.
		assertEquals(4, count("no. of hops is 1"));
		assertEquals(4, count("private: 127.0.0.1"));
	}

	@Test
	public void packetTrainReachesListener() throws Exception
	{
		// Bound to loopback on a free port. The first wait is 2 s to cover the start of the train.
		DatagramSocket in = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		in.setSoTimeout(2000);
		// Every packet is expected to begin with this index.
		Measurements.setAgentIndex(77);
		assertTrue(Measurements.execute((MeasurementOp)new PackettrainOp(3, 1000, 100, Protocol.UDP,
				in.getLocalPort(), new String[] {"127.0.0.1", "localhost"}, task)));
		// There is one receive more than the 6 packets: it must time out at i == 6, and a seventh
		// packet fails the i < 6 check.
		for (int i = 0; i <= 6; i++)
		{
			DatagramPacket p = new DatagramPacket(new byte[200], 200);
			try
			{
				in.receive(p);
			}
			catch (SocketTimeoutException e)
			{
				assertEquals(6, i);
				break;
			}
			assertTrue(i < 6);
			assertEquals(100, p.getLength());
			// ByteBuffer reads big-endian, so the index must be sent in network byte order.
			assertEquals(77, ByteBuffer.wrap(p.getData()).getInt());
			// The rest of the train is already on its way, so a shorter wait suffices.
			in.setSoTimeout(500);
		}
		in.close();
	}

	@Test
	public void oneMeasurementRunsAtATime() throws Exception
	{
		// running[0] counts threads inside the section; running[1] counts entries made while
		// another thread was already inside.
		final int[] running = {0, 0};
		Thread[] t = new Thread[2];
		for (int i = 0; i < t.length; i++)
		{
			t[i] = new Thread()
			{
				public void run()
				{
					for (int n = 0; n < 20000; n++)
					{
						// The test relies on waitWhileExecuting letting only one thread through
						// until setExecuting(false) is called; any overlap would raise running[1].
						Measurements.waitWhileExecuting();
						synchronized (running) { if (running[0]++ > 0) running[1]++; }
						// Yielding inside the section widens the window in which an overlap would
						// show.
						Thread.yield();
						synchronized (running) { running[0]--; }
						Measurements.setExecuting(false);
					}
				}
			};
			t[i].start();
		}
		for (int i = 0; i < t.length; i++)
			t[i].join();
		assertEquals(0, running[1]);
	}

	/** A hop missing from the raw vector, or from a hop's alternatives, is left out of the record. */
	@Test
	public void missingHopsAreLeftOut()
	{
		// The raw vector gets a null hop first, then a hop whose alternatives hold a null and
		// 127.0.0.2.
		Results r = new Results("127.0.0.1", MeasurementType.TRACEROUTE, Protocol.UDP, 4);
		final NetHost alternative = new NetHost(1, "127.0.0.2", 0, 1, 1, 1);
		r.getRawVector().add(null);
		r.getRawVector().add(new NetHost(1, "127.0.0.1", 0, 1, 1, 1)
		{
			public Vector getAlternatives()
			{
				Vector v = new Vector();
				v.add(null);
				v.add(alternative);
				return v;
			}
		});
		String x = Measurements.toXML("e", "s", "USER", r);
		assertTrue(x, x.contains("<hopAddressStr>127.0.0.1<") && x.contains("<hopAddressStr>127.0.0.2<"));
	}

	@Test
	public void addressRules() throws Exception
	{
		assertTrue(Measurements.isValidAddress("localhost"));
		// An unclosed bracket makes the address invalid, just like null.
		assertFalse(Measurements.isValidAddress(null) || Measurements.isValidAddress("[::1"));
		assertTrue(Measurements.isPrivateIP("10.1.2.3") && Measurements.isPrivateIP("192.168.7.1")
				&& Measurements.isPrivateIP("127.0.0.1"));
		assertFalse(Measurements.isPrivateIP("172.16.0.1") || Measurements.isPrivateIP("127.0.0.2"));
		// With the proxy off, the host IP is the local address unchanged.
		assertEquals(InetAddress.getLocalHost().getHostAddress(), Measurements.getHostIP());
	}

	static Results parse(String hubs, String err)
	{
		Results r = CallMTR.start("127.0.0.1", MeasurementType.TRACEROUTE, Protocol.UDP, 4, 33435);
		// A null hubs string gives empty output rather than an empty MTR element, so the error
		// text stands alone.
		CallMTR.parse(hubs == null ? "" : "<MTR SRC=\"me\">" + hubs + "</MTR>", err, r);
		return r;
	}

	static String hub(String host, String loss)
	{
		// One HUB element of mtr's XML report, with values padded by leading spaces and a percent
		// sign after the loss.
		return "<HUB COUNT=\"1\" HOST=\"" + host + "\"><Loss> " + loss + "%</Loss><Snt> 4</Snt>"
				+ "<Best> 0.1</Best><Wrst> 2.5</Wrst><Avg> 1.0</Avg></HUB>";
	}

	@Test
	public void silentHopsAndUnreachedDestination()
	{
		Results r = parse(hub("???", "100.0") + hub("127.0.0.1", "25.0"), "");
		NetHost h = (NetHost)r.getRawVector().get(0);
		// A "???" host never answered: no address, and 100% of 4 sent gives lostNum 4.
		assertTrue(h.getHopAddress() == 0 && h.getHopAddressStr() == null && h.getLostNum() == 4);
		h = (NetHost)r.getRawVector().get(1);
		assertEquals(2130706433L, h.getHopAddress());
		// 25% of the 4 sent is 1 lost packet.
		assertEquals(1, h.getLostNum());
		assertEquals(2.5f, h.getWorstTime(), 0);
		assertTrue(r.isReachedDest() && r.isSF());
		// When the last hop is silent, the destination counts as not reached.
		assertFalse(parse(hub("10.0.0.1", "0.0") + hub("???", "100.0"), "").isReachedDest());
		// nothing answered at all: one silent hop
		r = parse("", "");
		// With no output and no error, the result still holds a single silent hop.
		assertEquals(1, r.getRawVector().size());
		assertNull(((NetHost)r.getRawVector().get(0)).getHopAddressStr());
	}

	@Test
	public void noReportWhenMtrFails()
	{
		Results r = parse(null, "mtr: Failed to resolve host\n");
		assertEquals(0, r.getRawVector().size());
		// The error is kept without its trailing newline, and no hops are recorded.
		assertEquals("mtr: Failed to resolve host", r.getException());
		assertFalse(r.isSF());
	}
}
