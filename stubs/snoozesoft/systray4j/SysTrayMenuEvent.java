package snoozesoft.systray4j;

import java.util.EventObject;

/**
 * Stand-in for the native tray library (not available anywhere): the event a tray menu item or the
 * tray icon sends to its listeners, carrying the item's action command.
 */
public class SysTrayMenuEvent extends EventObject
{
	private String actionCommand;

	public SysTrayMenuEvent(Object source, String anActionCommand)
	{
		super(source);
		actionCommand = anActionCommand;
	}

	public String getActionCommand()
	{
		return actionCommand;
	}
}
