/*
 * Builds one WindowsAgentFrame with os.name set to Windows for the duration of the constructor,
 * then drives it from the test thread. Records written to the result writer must show up in the
 * frame's graph-state record, and logger messages in its message area; waitFor polls either one
 * for up to 100 × 50 ms. The shown helper finds a component of a given type in a showing dialog.
 * Clicks that open dialogs are queued with invokeLater so the test thread stays free to find the
 * dialog and answer it with invokeAndWait.
 */
package dimes.gui;

import static org.junit.Assert.*;

import dimes.TestSupport;
import dimes.util.logging.Loggers;
import dimes.util.properties.PropertiesBean;

import java.awt.Color;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.BeforeClass;
import org.junit.Test;

public class MainWindowTest
{
	static WindowsAgentFrame frame;

	@BeforeClass
	public static void build() throws Exception
	{
		File dir = TestSupport.init();
		// the tray items reach the Settings pane on Windows alone: the frame is built as there,
		// once Swing has loaded for this system, and with no protocol check running meanwhile
		new JLabel("x").getPreferredSize();
		PropertiesBean.setProperty("init.policies.measurements.protocol.UDP.blocked", "false");
		PropertiesBean.setProperty("init.policies.measurements.protocol.ICMP.blocked", "false");
		String os = System.getProperty("os.name");
		// The real os.name is put back right after construction, so only the frame's build sees
		// Windows.
		System.setProperty("os.name", "Windows");
		frame = new WindowsAgentFrame(new String[] { new File(dir, "properties.xml").getPath() });
		System.setProperty("os.name", os);
	}

	static String trace(String hops)
	{
		return "<OperationResult><ScriptID>s</ScriptID><CommandType>TRACEROUTE</CommandType>"
				+ "<RawDetails>" + hops + "</RawDetails></OperationResult>";
	}

	static String hop(String address)
	{
		return "<Detail><hopAddressStr>" + address + "</hopAddressStr></Detail>";
	}

	static boolean waitFor(String text, boolean inGraph) throws Exception
	{
		for (int i = 0; i < 100; i++)
		{
			String shown = inGraph ? frame.getCurrectGraphStateRecord() : frame.getMessageArea()
					.getText();
			if (shown.contains(text))
				return true;
			Thread.sleep(50);
		}
		return false;
	}

	@Test
	public void traceIsDrawnAndOverflowClears() throws Exception
	{
		// The first hop's text is "null" and is dropped, so the remaining hop is drawn straight
		// from localhost.
		Loggers.getResultWriter().finer(trace(hop("null") + hop("127.0.0.1")));
		assertTrue(waitFor("edge localhost 127.0.0.1\n", true));
		assertTrue(waitFor("node 127.0.0.1\n", true));

		// traces added one right after the other are each drawn
		Vector first = new Vector();
		Vector second = new Vector();
		first.add("10.2.0.1");
		second.add("10.2.0.2");
		frame.addTrace(first, "s", "e", "UDP", "USER");
		frame.addTrace(second, "s", "e", "UDP", "USER");
		assertTrue(waitFor("edge localhost 10.2.0.1\n", true));
		assertTrue(waitFor("edge localhost 10.2.0.2\n", true));

		String many = "";
		for (int i = 0; i <= 300; i++)
			many += hop("10.7." + i / 200 + "." + i % 200);
		Loggers.getResultWriter().finer(trace(many));
		assertTrue(waitFor("too cluttered", false));
		assertEquals("node localhost\n", frame.getCurrectGraphStateRecord());
	}

	@Test
	public void messagesAreColoured() throws Exception
	{
		Loggers.getLogger().warning("warn-line");
		Loggers.getLogger().info("info-line");
		// A null parameter shows on its own line after the message, as "param-line\nnull".
		Loggers.getLogger().log(Level.INFO, "param-line", new Object[] {null});
		StyledDocument doc = frame.getMessageArea().getStyledDocument();
		String text = doc.getText(0, doc.getLength());
		assertTrue(text.contains("param-line\nnull"));
		// Warnings are shown in red and info lines in blue, checked at the first character of each
		// message.
		assertEquals(Color.RED, StyleConstants.getForeground(doc.getCharacterElement(
				text.indexOf("warn-line")).getAttributes()));
		assertEquals(Color.BLUE, StyleConstants.getForeground(doc.getCharacterElement(
				text.indexOf("info-line")).getAttributes()));
	}

	@Test
	public void saveGraphWritesTheTrace() throws Exception
	{
		Vector hops = new Vector();
		hops.add("10.1.1.1");
		frame.graph.addTrace(hops, "s", "e", "UDP", "USER");
		final File file = new File(TestSupport.init(), "graph.txt");
		// The click is queued rather than waited on, because the file chooser it opens would keep
		// an invokeAndWait call from returning.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				frame.saveToolButton.doClick();
			}
		});
		final JFileChooser chooser = (JFileChooser) shown(JFileChooser.class);
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				chooser.setSelectedFile(file);
				chooser.approveSelection();
			}
		});
		// Waits until the saved file is non-empty, since the save runs after the chooser is
		// approved.
		for (int i = 0; i < 100 && file.length() == 0; i++)
			Thread.sleep(50);
		assertTrue(new String(Files.readAllBytes(file.toPath())).contains(
				"edge localhost 10.1.1.1\n"));
	}

	/** The part of that type in a dialog being shown, once one shows. */
	static Object shown(Class type) throws Exception
	{
		// Sleeps before each look and gives up with null after about 5 s.
		for (int i = 0; i < 100; i++)
		{
			Thread.sleep(50);
			Window[] windows = Window.getWindows();
			for (int w = 0; w < windows.length; w++)
				if (windows[w] instanceof JDialog && windows[w].isShowing())
				{
					Vector parts = PropertiesWindowTest.parts(((JDialog) windows[w]).getContentPane(), type);
					if (parts.size() > 0)
						return parts.get(0);
				}
		}
		return null;
	}

	/** Window > Delete Layout > the first layout, answered with answer. */
	static void deleteFirstLayout(final int answer) throws Exception
	{
		final JMenuItem item = frame.windowDeleteLayout.getItem(0);
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				item.doClick();
			}
		});
		final JOptionPane question = (JOptionPane) shown(JOptionPane.class);
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				// Setting the pane's value to the option number closes the question with that
				// answer.
				question.setValue(new Integer(answer));
			}
		});
		// An empty task is waited on, so every event queued before it, including the handling of
		// the answer, has run before the item count is checked.
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
			}
		});
	}

	@Test
	public void onlyYesDeletesALayout() throws Exception
	{
		// Expects exactly one saved layout at the start: Cancel must keep it, and only Yes removes
		// it.
		deleteFirstLayout(JOptionPane.CANCEL_OPTION);
		assertEquals(1, frame.windowDeleteLayout.getItemCount());
		deleteFirstLayout(JOptionPane.YES_OPTION);
		assertEquals(0, frame.windowDeleteLayout.getItemCount());
	}

	@Test
	public void trayDebugItemIsStoredAndSwitchesDebugMode() throws Exception
	{
		// Each selection toggles debug mode, storing state.debug and switching whether the logger
		// passes FINEST records.
		frame.getDebugSysTrayItem().select();
		assertEquals("true", PropertiesBean.getProperty("state.debug"));
		assertTrue(Loggers.getLogger().isLoggable(Level.FINEST));
		frame.getDebugSysTrayItem().select();
		assertEquals("false", PropertiesBean.getProperty("state.debug"));
		assertFalse(Loggers.getLogger().isLoggable(Level.FINEST));
	}
}
