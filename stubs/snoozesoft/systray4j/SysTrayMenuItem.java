package snoozesoft.systray4j;

import java.util.Vector;

/**
 * Stand-in for the native tray library (not available anywhere): a tray menu entry. It keeps its
 * listeners and tells each of them when it is selected.
 */
public class SysTrayMenuItem
{
	private String label;
	private String actionCommand;
	private Vector listeners = new Vector();

	public SysTrayMenuItem(String aLabel, String anActionCommand)
	{
		label = aLabel;
		actionCommand = anActionCommand;
	}

	public String getLabel()
	{
		return label;
	}

	public String getActionCommand()
	{
		return actionCommand;
	}

	public void addSysTrayMenuListener(SysTrayMenuListener aListener)
	{
		listeners.add(aListener);
	}

	/**
	 * Selects the item, as a click on it in the tray menu does: every listener gets a
	 * SysTrayMenuEvent with this item as source and its action command.
	 */
	public void select()
	{
		SysTrayMenuEvent e = new SysTrayMenuEvent(this, actionCommand);
		Object[] all = listeners.toArray();
		for (int i = 0; i < all.length; i++)
			((SysTrayMenuListener) all[i]).menuItemSelected(e);
	}
}
