package snoozesoft.systray4j;

import java.awt.CheckboxMenuItem;

/**
 * Stand-in for the native tray library (not available anywhere): a tray menu entry with a check
 * mark. Selecting it toggles the mark before the listeners are told.
 */
public class CheckableMenuItem extends SysTrayMenuItem
{
	private boolean state;

	/** The shown AWT item, when the menu is shown in a real system tray. */
	CheckboxMenuItem shown;

	public CheckableMenuItem(String aLabel, String anActionCommand)
	{
		super(aLabel, anActionCommand);
	}

	public void setState(boolean aState)
	{
		state = aState;
		if (shown != null)
			shown.setState(aState);
	}

	public boolean getState()
	{
		return state;
	}

	public void select()
	{
		setState(!state);
		super.select();
	}
}
