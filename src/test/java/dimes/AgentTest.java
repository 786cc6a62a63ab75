package dimes;

import static org.junit.Assert.*;

import dimes.scheduler.usertask.CommandLineUserTask;
import dimes.util.logging.Loggers;
import dimes.util.properties.PropertiesBean;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.MeasurementServer;

public class AgentTest
{
	static File dir, data;
	static String url;
	static Agent agent;
	static Vector lines = new Vector();

	@BeforeClass
	public static void setUp() throws Exception
	{
		dir = TestSupport.init();
		data = new File(dir, "data");
		// The scripts folder is created up front so a test can drop a script file into it for the
		// server to hand out.
		new File(dir, "scripts").mkdirs();
		MeasurementServer server = new MeasurementServer(0, data, new File(dir, "scripts"));
		server.start();
		url = "http://127.0.0.1:" + server.getPort() + "/agent";
		set("init.urls.server", url);
		set("state.userName", "tester");
		set("state.agentID", "5");
		set("init.policies.gui.displayPort", "0");
		set("init.policies.scheduler.period", "200");
		set("init.policies.fileTransfer.rate", "1000");
		Loggers.getUserScriptsLogger().addHandler(new Handler()
		{
			public void publish(LogRecord r) { lines.add(r.getMessage()); }
			public void flush() {}
			public void close() {}
		});
		// The agent is built only after the properties above are written, since it reads them.
		agent = new Agent(null, "test");
		agent.start();
	}

	static void set(String key, String value) throws Exception
	{
		PropertiesBean.setProperty(key, value);
	}

	/** The text of the stored files whose names start with prefix. */
	static String received(String prefix) throws Exception
	{
		// Concatenates every matching stored file; listFiles returns null while the folder is
		// missing, which gives an empty string.
		String all = "";
		File[] files = data.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			if (files[i].getName().startsWith(prefix))
				all += new String(Files.readAllBytes(files[i].toPath()));
		return all;
	}

	@Test
	public void scriptsFromTheServerAreMeasuredAndUploaded() throws Exception
	{
		Files.write(new File(dir, "scripts/a.txt").toPath(),
				"TRACEROUTE 127.0.0.1 UDP\nPING 127.0.0.1 ICMP\n".getBytes());
		// Splitting on "<ScriptID>a.txt<" gives three pieces once two results carry that ID, one
		// each for the traceroute and the ping. Waits up to 600 × 100 ms = 60 s.
		for (int i = 0; i < 600 && (received("results-5").split("<ScriptID>a.txt<").length < 3
				|| received("log-5").indexOf("PING 127.0.0.1 ICMP") == -1); i++)
			Thread.sleep(100);
		assertEquals(3, received("results-5").split("<ScriptID>a.txt<").length);
		assertTrue(received("log-5").indexOf("PING 127.0.0.1 ICMP") != -1);
	}

	@Test
	public void userTraceWaitsWhilePausedThenRuns() throws Exception
	{
		agent.pause();
		CommandLineUserTask t = new CommandLineUserTask("127.0.0.1", "UDP");
		t.parse();
		agent.startUserTask(t);
		// After half a second while paused, the task must not have started; it starts only after
		// resume.
		Thread.sleep(500);
		assertFalse(lines.contains("TRACEROUTE 127.0.0.1 UDP started"));
		agent.resume();
		for (int i = 0; i < 300 && !lines.contains("TRACEROUTE 127.0.0.1 UDP done"); i++)
			Thread.sleep(100);
		assertTrue(lines.contains("TRACEROUTE 127.0.0.1 UDP started"));
		assertTrue(lines.contains("TRACEROUTE 127.0.0.1 UDP done"));
	}

	@Test
	public void finishedFilesStayUntilTheServerIsReached() throws Exception
	{
		agent.pause();
		// A finished result file is placed straight into the results folder. An exchange with port
		// 1, where nothing listens, and one through a proxy port of "80a" must both leave the file
		// in place.
		File f = new File(dir, "results/0.out");
		Files.write(f.toPath(), "<Results>kept</Results>".getBytes());
		set("init.urls.server", "http://127.0.0.1:1/agent");
		agent.exchange(true);
		assertTrue(f.exists());
		set("init.urls.server", url);
		set("init.policies.comm.proxyHost", "127.0.0.1");
		set("init.policies.comm.proxyPort", "80a");
		set("init.policies.comm.useProxy", "true");
		agent.exchange(true);
		assertTrue(f.exists());
		// the stand-in server answers a proxied request as well
		set("init.policies.comm.proxyPort", url.split("[:/]")[4]);
		agent.exchange(true);
		set("init.policies.comm.useProxy", "false");
		// Once an exchange succeeds, the file is gone locally and its text appears among the
		// stored results-5 uploads.
		assertFalse(f.exists());
		assertTrue(received("results-5").indexOf("kept") != -1);
		agent.resume();
	}

	@Test
	public void blockingCheckIsStoredOnce() throws Exception
	{
		// On loopback both protocols end up marked blocked, and UDP becomes the stored default.
		assertFalse(agent.blockedProtocolsWereChecked());
		agent.checkBlockedProtocols();
		// on loopback no trace passes more than two hops: both count as blocked
		assertEquals("true", PropertiesBean.getProperty("init.policies.measurements.protocol.UDP.blocked"));
		assertEquals("true", PropertiesBean.getProperty("init.policies.measurements.protocol.ICMP.blocked"));
		assertEquals("UDP", PropertiesBean.getProperty("init.policies.measurements.protocol.default"));
		assertTrue(agent.blockedProtocolsWereChecked());
	}
}
