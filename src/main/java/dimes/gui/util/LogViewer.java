package dimes.gui.util;

import java.awt.Color;

import javax.swing.JTextPane;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;

/**
 * The message view: a text pane with the "Red" and "Blue" styles the log lines are written in.
 */
public class LogViewer extends JTextPane
{
	public LogViewer()
	{
		setEditable(false);
		Style red = addStyle("Red", null);
		StyleConstants.setForeground(red, Color.RED);
		Style blue = addStyle("Blue", null);
		StyleConstants.setForeground(blue, Color.BLUE);
	}
}
