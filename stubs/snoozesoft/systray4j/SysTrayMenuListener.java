package snoozesoft.systray4j;

/**
 * Stand-in for the native tray library (not available anywhere): receives menu item selections
 * and clicks on the tray icon.
 */
public interface SysTrayMenuListener
{
	public void menuItemSelected(SysTrayMenuEvent e);

	public void iconLeftClicked(SysTrayMenuEvent e);

	public void iconLeftDoubleClicked(SysTrayMenuEvent e);
}
