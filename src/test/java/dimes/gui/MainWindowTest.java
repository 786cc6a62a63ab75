package dimes.gui;

import static org.junit.Assert.*;

import dimes.TestSupport;
import dimes.util.logging.Loggers;

import java.awt.Color;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.BeforeClass;
import org.junit.Test;

import snoozesoft.systray4j.CheckableMenuItem;
import snoozesoft.systray4j.SysTrayMenuEvent;
import snoozesoft.systray4j.SysTrayMenuListener;

public class MainWindowTest
{
	static WindowsAgentFrame frame;

	@BeforeClass
	public static void build() throws Exception
	{
		File dir = TestSupport.init();
		frame = new WindowsAgentFrame(new String[] { new File(dir, "properties.xml").getPath() });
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
		Loggers.getResultWriter().finer(trace(hop("null") + hop("127.0.0.1")));
		assertTrue(waitFor("edge localhost 127.0.0.1\n", true));
		assertTrue(waitFor("node localhost\n", true));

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
		StyledDocument doc = frame.getMessageArea().getStyledDocument();
		String text = doc.getText(0, doc.getLength());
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
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				frame.saveToolButton.doClick();
			}
		});
		JFileChooser found = null;
		for (int i = 0; i < 100 && found == null; i++)
		{
			Thread.sleep(50);
			Window[] windows = Window.getWindows();
			for (int w = 0; w < windows.length; w++)
				if (windows[w] instanceof JDialog && windows[w].isShowing()
						&& ((JDialog) windows[w]).getContentPane().getComponent(0) instanceof JFileChooser)
					found = (JFileChooser) ((JDialog) windows[w]).getContentPane().getComponent(0);
		}
		final JFileChooser chooser = found;
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				chooser.setSelectedFile(file);
				chooser.approveSelection();
			}
		});
		for (int i = 0; i < 100 && file.length() == 0; i++)
			Thread.sleep(50);
		assertTrue(new String(Files.readAllBytes(file.toPath())).contains(
				"edge localhost 10.1.1.1\n"));
	}

	@Test
	public void trayDebugItemTogglesAndTellsListeners() throws Exception
	{
		final CheckableMenuItem item = frame.getDebugSysTrayItem();
		final Vector heard = new Vector();
		item.addSysTrayMenuListener(new SysTrayMenuListener()
		{
			public void menuItemSelected(SysTrayMenuEvent e)
			{
				heard.add(e.getActionCommand() + (e.getSource() == item) + item.getState());
			}

			public void iconLeftClicked(SysTrayMenuEvent e)
			{
			}

			public void iconLeftDoubleClicked(SysTrayMenuEvent e)
			{
			}
		});
		item.select();
		item.select();
		assertEquals("[debugModetruetrue, debugModetruefalse]", heard.toString());
	}
}
