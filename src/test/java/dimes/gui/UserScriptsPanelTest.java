/*
 * Checks that the user scripts panel turns the typed script into one user-priority task handed to
 * the agent, and that lines logged to the user scripts logger show up in the panel's output area.
 */
package dimes.gui;

import static org.junit.Assert.*;

import dimes.Agent;
import dimes.TestSupport;
import dimes.scheduler.Priority;
import dimes.scheduler.Task;
import dimes.util.logging.Loggers;

import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

public class UserScriptsPanelTest
{
	@BeforeClass
	public static void init() throws Exception
	{
		TestSupport.init();
	}

	@Test
	public void linesRunAsUserTaskAndProgressShows() throws Exception
	{
		final Task[] started = new Task[1];
		// The anonymous Agent only records the task it is given, so nothing is scheduled or run.
		final UserScriptsPanel panel = new UserScriptsPanel(new Agent(null, "test")
		{
			public void startUserTask(Task aTask)
			{
				started[0] = aTask;
			}
		});
		panel.jbInit();
		panel.scriptArea.setText("TRACEROUTE 127.0.0.1 UDP\nPING 127.0.0.1 ICMP\n");
		// The click runs on the event dispatch thread, and invokeAndWait blocks until it is done,
		// so started[0] is set before the asserts read it.
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				panel.runButton.doClick();
			}
		});
		assertEquals(Priority.USER, started[0].getPriority());
		assertEquals(2, started[0].getOperations().size());

		Loggers.getUserScriptsLogger().info("op-done");
		// Output reaches the area asynchronously, so this polls up to 100 times 50 ms (5 s) before
		// the exact comparison.
		for (int i = 0; i < 100 && !panel.outputArea.getText().contains("op-done"); i++)
			Thread.sleep(50);
		assertEquals("op-done\n", panel.outputArea.getText());
	}
}
