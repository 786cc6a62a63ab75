/*
 * Tests the scheduler package: how a task's script text becomes operations, how a command-line
 * trace is checked, and which protocol a line without one gets. It also tests how the Scheduler
 * orders work and spaces its requests for more. A handler on the main logger collects every
 * message in seen. await polls that vector, so the running tests learn an operation ran from the
 * log message equal to its script line.
 */
package dimes.scheduler;

import static org.junit.Assert.*;

import dimes.TestSupport;
import dimes.measurements.Operation;
import dimes.scheduler.usertask.CommandLineUserTask;
import dimes.scheduler.usertask.UserTaskPerserException;
import dimes.util.Announcer;
import dimes.util.Listener;
import dimes.util.logging.Loggers;
import dimes.util.properties.PropertiesBean;

import java.util.Vector;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.BeforeClass;
import org.junit.Test;

public class SchedulerTest
{
	static Vector seen = new Vector();

	@BeforeClass
	public static void setUp() throws Exception
	{
		TestSupport.init();
		Loggers.getLogger().addHandler(new Handler()
		{
			public void publish(LogRecord r) { seen.add(r.getMessage()); }
			public void flush() {}
			public void close() {}
		});
	}

	static Task task(int priority, String script)
	{
		// A task with a fixed id and name and the given priority, filled by parse().
		Task t = new Task("id", "ex", priority);
		t.parse(script);
		return t;
	}

	static String train(int port)
	{
		// Each test uses its own port, so each line, and the message it logs, is distinct.
		return "PACKETTRAIN 1 0 64 UDP " + port + " 127.0.0.1 ";
	}

	static void await(String msg) throws InterruptedException
	{
		// Waits up to 100 × 50 ms = 5 s before failing with the missing message.
		for (int i = 0; i < 100 && !seen.contains(msg); i++)
			Thread.sleep(50);
		assertTrue(msg, seen.contains(msg));
	}

	@Test
	public void scriptLinesBecomeOperationsAndUnknownOnesAreSkipped()
	{
		Vector ops = task(Priority.NORMAL, "TRACEROUTE 127.0.0.1 UDP\n\nJUMP 127.0.0.1\nPING localhost ICMP\n"
				+ train(33500)).getOperations();
		// Of the five lines, the empty one and the unknown JUMP are dropped, leaving 3.
		assertEquals(3, ops.size());
		assertEquals("TRACEROUTE 127.0.0.1 UDP", ops.get(0).toString());
		assertEquals("PING localhost ICMP", ops.get(1).toString());
		assertEquals(train(33500), ops.get(2).toString());
		assertTrue(seen.contains("No such operation:\tJUMP 127.0.0.1"));
	}

	@Test
	public void commandLineTraceNeedsAResolvableDestination() throws Exception
	{
		// A blank destination and an unresolvable one must both throw on parse.
		String[] bad = {" ", "[nohost"};
		for (int i = 0; i < bad.length; i++)
			try
			{
				new CommandLineUserTask(bad[i], "UDP").parse();
				fail(bad[i]);
			}
			catch (UserTaskPerserException e)
			{
			}
		CommandLineUserTask t = new CommandLineUserTask("127.0.0.1", "ICMP");
		t.parse();
		assertEquals(1, t.getOperations().size());
		assertEquals("TRACEROUTE 127.0.0.1 ICMP", t.getOperations().get(0).toString());
		assertEquals(1, ((Operation)t.getOperations().get(0)).getScriptLine());
	}

	@Test
	public void linesWithoutProtocolTakeTheDefault() throws Exception
	{
		// This property supplies the protocol for lines that omit one.
		PropertiesBean.setProperty("init.policies.measurements.protocol.default", "ICMP");
		Vector ops = task(Priority.NORMAL, "TRACEROUTE 127.0.0.1\nPING localhost").getOperations();
		assertEquals("TRACEROUTE 127.0.0.1 ICMP", ops.get(0).toString());
		assertEquals("PING localhost ICMP", ops.get(1).toString());
	}

	@Test
	public void userOperationsGoFirstAndANewPeriodTakesEffectAtOnce() throws Exception
	{
		// A 60 s period keeps the second normal line waiting for the rest of the test.
		PropertiesBean.setProperty("init.policies.scheduler.period", "60000");
		Scheduler s = new Scheduler();
		s.addTask(task(Priority.NORMAL, train(33501) + "\n" + train(33502)));
		s.start();
		await(train(33501));
		s.addTask(task(Priority.USER, train(33503)));
		await(train(33503));
		// The user task ran while the second normal line was still waiting, so user work went
		// first.
		assertFalse(seen.contains(train(33502)));
		// Lowering the period and calling changeMeasurementRate releases the waiting line without
		// sitting out the old 60 s.
		PropertiesBean.setProperty("init.policies.scheduler.period", "100");
		s.changeMeasurementRate();
		await(train(33502));
		s.shutdown();
	}

	@Test
	public void runningDryAsksOncePerPeriodUntilGivenWork() throws Exception
	{
		PropertiesBean.setProperty("init.policies.scheduler.period", "100");
		final Vector asked = new Vector();
		final Scheduler s = new Scheduler();
		s.addListener(new Listener()
		{
			public void listen(Announcer a)
			{
				asked.add(new Long(System.currentTimeMillis()));
				// On its third call the listener finally supplies work, which await then sees run.
				if (asked.size() == 3)
					s.addTask(task(Priority.NORMAL, train(33504)));
			}
		});
		s.start();
		await(train(33504));
		s.shutdown();
		// Consecutive requests must be at least 95 ms apart, the 100 ms period less 5 ms of timer
		// slack.
		for (int i = 1; i < 3; i++)
			assertTrue(((Long)asked.get(i)).longValue() - ((Long)asked.get(i - 1)).longValue() >= 95);
	}
}
