package snoozesoft.systray4j;

import java.net.URL;
import java.util.Vector;

/**
 * Stand-in for the native tray library (not available anywhere): the tray icon's picture and the
 * listeners told about clicks on it.
 */
public class SysTrayMenuIcon
{
	URL iconURL;
	private Vector listeners = new Vector();

	public SysTrayMenuIcon(URL anIconURL)
	{
		iconURL = anIconURL;
	}

	public void addSysTrayMenuListener(SysTrayMenuListener aListener)
	{
		listeners.add(aListener);
	}

	/** Tells the listeners about a left click (clickCount 1) or double click on the icon. */
	void clicked(int clickCount)
	{
		SysTrayMenuEvent e = new SysTrayMenuEvent(this, "");
		Object[] all = listeners.toArray();
		for (int i = 0; i < all.length; i++)
			if (clickCount == 1)
				((SysTrayMenuListener) all[i]).iconLeftClicked(e);
			else
				((SysTrayMenuListener) all[i]).iconLeftDoubleClicked(e);
	}
}
