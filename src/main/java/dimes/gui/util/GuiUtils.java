package dimes.gui.util;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;

import javax.swing.JFrame;

/**
 * Window helpers shared by the agent's frames and dialogs.
 */
public class GuiUtils
{
	private static JFrame mainFrame = null;

	/** A hidden frame that owns dialogs shown while no other window fits. */
	private static JFrame dialogFrame = null;

	public static void setMainFrame(JFrame aFrame)
	{
		mainFrame = aFrame;
	}

	public static JFrame getMainFrame()
	{
		return mainFrame;
	}

	/** Places the window in the middle of the screen's usable area. */
	public static void centerFrame(Window aWindow)
	{
		Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		Dimension size = aWindow.getSize();
		aWindow.setLocation(screen.x + (screen.width - size.width) / 2, screen.y
				+ (screen.height - size.height) / 2);
	}

	/**
	 * Packs the window first when pack is true, then shrinks it where it is larger than the
	 * screen's usable area.
	 */
	public static void limitFrameSize(Window aWindow, boolean pack)
	{
		if (pack)
			aWindow.pack();
		Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		Dimension size = aWindow.getSize();
		aWindow.setSize(Math.min(size.width, screen.width), Math.min(size.height, screen.height));
	}

	/** Shows the frame, restores it when iconified and brings it to the front. */
	public static void showFrame(JFrame aFrame)
	{
		aFrame.setVisible(true);
		aFrame.setState(JFrame.NORMAL);
		aFrame.toFront();
	}

	/**
	 * Returns the hidden dialog owner frame, making it when there is none yet or when create is
	 * true. Never null.
	 */
	public static JFrame getDialogFrame(boolean create)
	{
		if (dialogFrame == null || create)
			dialogFrame = new JFrame();
		return dialogFrame;
	}
}
