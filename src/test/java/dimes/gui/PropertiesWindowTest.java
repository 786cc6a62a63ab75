/*
 * Builds a PropertiesFrame over a Controller, an AgentFrame subclass with an empty jbInit and
 * stubs for the blocking check and the password change, so the settings dialogs can be driven
 * without the agent. The parts helper collects components of a type depth-first, owned returns the
 * frame's first owned dialog of a class, and press clicks the OK buttons of a dialog. The tests
 * check that mismatched new passwords are not handed on, that the update monitor lists messages
 * and resets on close or OK, and that the Check blocking button changes its text only on the Swing
 * thread.
 */
package dimes.gui;

import static org.junit.Assert.*;

import dimes.TestSupport;
import dimes.gui.properties.PropertiesFrame;
import dimes.gui.registration.UpdateDetailsParentFrame;
import dimes.gui.registration.UpdateMonitorDialog;
import dimes.gui.util.PasswordDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.BeforeClass;
import org.junit.Test;

public class PropertiesWindowTest
{
	/** A controller without the main window and agent; it records the password hand-over. */
	static class Controller extends AgentFrame
	{
		String[] pw;

		Controller()
		{
			super(new String[] {""});
		}

		void jbInit()
		{
		}

		public boolean blockedProtocolsWereChecked()
		{
			return true;
		}

		public void checkBlockedProtocols()
		{
		}

		public void applyPasswordChange(UpdateDetailsParentFrame f, UpdateMonitorDialog m,
				String curr, String pswd)
		{
			// Records the current and new password instead of contacting the server, so a test can
			// see whether and what the dialog handed on.
			pw = new String[] {curr, pswd};
		}
	}

	static Controller controller;
	static PropertiesFrame frame;

	@BeforeClass
	public static void setUp() throws Exception
	{
		TestSupport.init();
		controller = new Controller();
		frame = new PropertiesFrame(controller, null);
	}

	/**
	 * Each component is tested against the type and then searched itself, so matches come out in
	 * depth-first order, nested ones included. MainWindowTest uses this helper too.
	 */
	public static Vector parts(Container c, Class type)
	{
		Vector v = new Vector();
		Component[] all = c.getComponents();
		for (int i = 0; i < all.length; i++)
		{
			if (type.isInstance(all[i]))
				v.add(all[i]);
			if (all[i] instanceof Container)
				v.addAll(parts((Container) all[i], type));
		}
		return v;
	}

	static JDialog owned(Class type)
	{
		// Returns the first owned window of the class, or null if the frame owns none.
		Window[] w = frame.getOwnedWindows();
		for (int i = 0; i < w.length; i++)
			if (type.isInstance(w[i]))
				return (JDialog) w[i];
		return null;
	}

	static void press(JDialog d)
	{
		// Clicks every button in the content pane whose text is exactly OK.
		Vector b = parts(d.getContentPane(), AbstractButton.class);
		for (int i = 0; i < b.size(); i++)
			if (((AbstractButton) b.get(i)).getText().equals("OK"))
				((AbstractButton) b.get(i)).doClick();
	}

	@Test
	public void passwordsMustMatchToBeHandedOn()
	{
		// With a password already set, the frame's password dialog offers current, new and confirm
		// fields, which are filled in that order below.
		frame.hasPassword(true);
		JDialog d = owned(PasswordDialog.class);
		Vector f = parts(d.getContentPane(), JTextComponent.class);
		String[] typed = {"old", "n1", "n2"};
		for (int i = 0; i < 3; i++)
			((JTextComponent) f.get(i)).setText(typed[i]);
		press(d);
		// The new entries n1 and n2 differ, so nothing reaches the controller and a label
		// mentioning "match" is shown.
		assertNull(controller.pw);
		Vector labels = parts(d.getContentPane(), JLabel.class);
		boolean told = false;
		for (int i = 0; i < labels.size(); i++)
			told |= ((JLabel) labels.get(i)).getText().indexOf("match") >= 0;
		assertTrue(told);
		((JTextComponent) f.get(1)).setText("n2");
		((JTextComponent) f.get(2)).setText("n2");
		press(d);
		// Once both new entries read n2, the controller receives the current and new password as a
		// pair.
		assertArrayEquals(new String[] {"old", "n2"}, controller.pw);
	}

	@Test
	public void updateMonitorListsMessagesAndClosesThroughFrame()
	{
		JDialog d = owned(UpdateMonitorDialog.class);
		JTextComponent text = (JTextComponent) parts(d.getContentPane(), JTextComponent.class).get(0);
		// The dialog's starting text is kept, so the test can check that closing it brings that
		// text back.
		String waiting = text.getText();
		Vector errors = new Vector();
		Vector successes = new Vector();
		errors.add("e1");
		successes.add("s1");
		successes.add("s2");
		((UpdateMonitorDialog) d).showMessages(errors, successes);
		// (?s) lets .* cross line breaks, and the pattern requires both successes, in order,
		// before the error.
		assertTrue(text.getText().matches("(?s).*s1.*s2.*e1.*"));
		d.setVisible(true);
		// Closing through the window event must hide the dialog and restore the waiting text;
		// pressing OK must restore it as well.
		d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING));
		assertFalse(d.isVisible());
		assertEquals(waiting, text.getText());
		((UpdateMonitorDialog) d).showMessages(errors, successes);
		press(d);
		assertEquals(waiting, text.getText());
	}

	@Test
	public void blockingCheckChangesThePaneOnTheSwingThread() throws Exception
	{
		Vector buttons = parts(frame.getContentPane(), JToggleButton.class);
		JToggleButton b = null;
		for (int i = 0; i < buttons.size(); i++)
			if (((JToggleButton) buttons.get(i)).getText().equals("Check blocking"))
				b = (JToggleButton) buttons.get(i);
		final JToggleButton check = b;
		final Vector onSwing = new Vector();
		check.addPropertyChangeListener("text", new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent e)
			{
				// Records, for each change of the button text, whether it ran on the event thread.
				onSwing.add(Boolean.valueOf(SwingUtilities.isEventDispatchThread()));
			}
		});
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				check.doClick();
			}
		});
		// Expects exactly two text changes within about 5 s, and none of them off the Swing
		// thread.
		for (int i = 0; i < 100 && onSwing.size() < 2; i++)
			Thread.sleep(50);
		assertEquals(2, onSwing.size());
		assertFalse(onSwing.contains(Boolean.FALSE));
	}
}
