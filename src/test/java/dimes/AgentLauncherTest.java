package dimes;

import static org.junit.Assert.*;

import dimes.gui.AgentFrame;
import dimes.gui.util.GuiUtils;
import dimes.util.logging.Loggers;
import dimes.util.properties.PropertiesBean;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.Vector;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

import standin.MeasurementServer;

public class AgentLauncherTest
{
	@Test
	public void startsTheWindowAndTheAgent() throws Exception
	{
		File dir = TestSupport.init();
		File data = new File(dir, "data");
		MeasurementServer server = new MeasurementServer(0, data, new File(dir, "scripts"));
		server.start();
		PropertiesBean.setProperty("init.urls.server", "http://127.0.0.1:" + server.getPort() + "/agent");
		// The scheduler period is 200 ms and both protocols are marked unblocked. The agent ID is
		// 3, which is why logSent looks for files starting with log-3.
		PropertiesBean.setProperty("init.policies.gui.displayPort", "0");
		PropertiesBean.setProperty("init.policies.scheduler.period", "200");
		PropertiesBean.setProperty("init.policies.measurements.protocol.UDP.blocked", "false");
		PropertiesBean.setProperty("init.policies.measurements.protocol.ICMP.blocked", "false");
		PropertiesBean.setProperty("state.userName", "tester");
		PropertiesBean.setProperty("state.agentID", "3");

		AgentLauncher.main(new String[] {new File(dir, "properties.xml").getPath()});

		AgentFrame frame = (AgentFrame)GuiUtils.getMainFrame();
		assertTrue(frame.isShowing());
		assertEquals("Agent", frame.getJMenuBar().getMenu(0).getText());
		// the started agent asks the server for scripts and sends its log
		for (int i = 0; i < 100 && !logSent(data); i++)
			Thread.sleep(100);
		assertTrue(logSent(data));

		// a destination typed in the toolbar box runs as a user traceroute
		final Vector lines = new Vector();
		Loggers.getUserScriptsLogger().addHandler(new Handler()
		{
			public void publish(LogRecord r) { lines.add(r.getMessage()); }
			public void flush() {}
			public void close() {}
		});
		final JComboBox box = (JComboBox)find(frame.getContentPane());
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				// Setting the editor item and posting an action event on its text field acts like
				// typing the address and pressing Enter; both happen on the Swing thread.
				box.getEditor().setItem("127.0.0.1");
				((JTextField)box.getEditor().getEditorComponent()).postActionEvent();
			}
		});
		// Waits up to 150 × 100 ms = 15 s for the done line.
		for (int i = 0; i < 150 && !lines.contains("TRACEROUTE 127.0.0.1 UDP done"); i++)
			Thread.sleep(100);
		// Comparing the whole list also checks that no other user-script message was logged and
		// that started came before done.
		assertEquals("[TRACEROUTE 127.0.0.1 UDP started, TRACEROUTE 127.0.0.1 UDP done]", lines.toString());
	}

	/**
	 * list returns null while the data folder does not exist yet, which counts as nothing sent.
	 */
	static boolean logSent(File data)
	{
		String[] names = data.list();
		for (int i = 0; names != null && i < names.length; i++)
			if (names[i].startsWith("log-3"))
				return true;
		return false;
	}

	/**
	 * Searches depth-first and returns the first JComboBox found. A combo box's own children are
	 * not searched, and a branch without one returns null so the loop moves on.
	 */
	static Component find(Container c)
	{
		for (int i = 0; i < c.getComponentCount(); i++)
		{
			Component found = c.getComponent(i);
			if (!(found instanceof JComboBox) && found instanceof Container)
				found = find((Container)found);
			if (found instanceof JComboBox)
				return found;
		}
		return null;
	}
}
