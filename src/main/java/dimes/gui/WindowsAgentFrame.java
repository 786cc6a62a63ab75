package dimes.gui;

import dimes.util.ResourceManager;
import dimes.util.properties.PropertiesBean;

import java.awt.event.WindowEvent;

import snoozesoft.systray4j.CheckableMenuItem;
import snoozesoft.systray4j.SysTrayMenu;
import snoozesoft.systray4j.SysTrayMenuIcon;
import snoozesoft.systray4j.SysTrayMenuItem;
import snoozesoft.systray4j.SysTrayMenuListener;

/**
 * The main window on Windows, where the agent lives in the system tray: the tray menu opens the
 * window, shows About, exits, and switches debug mode and the splash screen. Closing the window
 * only hides it.
 */
public class WindowsAgentFrame extends AgentFrame implements SysTrayMenuListener
{
	/*
	 * No initializers on these two: AgentFrame's constructor already creates them through the
	 * getters, and an initializer would run after it and drop them.
	 */
	private CheckableMenuItem debugItem;
	private CheckableMenuItem splashItem;

	SysTrayMenu sysTrayMenu;

	public WindowsAgentFrame(String[] args)
	{
		super(args);

		SysTrayMenuIcon icon = new SysTrayMenuIcon(getClass().getClassLoader().getResource(
				ResourceManager.DIMESICON_JPG_RSRC));
		icon.addSysTrayMenuListener(this);
		sysTrayMenu = new SysTrayMenu(icon, tooltip);

		sysTrayMenu.addItem(createItem("Open agent window", "open"));
		sysTrayMenu.addItem(createItem("About...", "about"));
		sysTrayMenu.addSeparator();
		sysTrayMenu.addItem(getDebugSysTrayItem());
		sysTrayMenu.addItem(getSplashSysTrayItem());
		sysTrayMenu.addSeparator();
		sysTrayMenu.addItem(createItem("Exit", "exit"));
	}

	private SysTrayMenuItem createItem(String label, String actionCommand)
	{
		SysTrayMenuItem item = new SysTrayMenuItem(label, actionCommand);
		item.addSysTrayMenuListener(this);
		return item;
	}

	public CheckableMenuItem getDebugSysTrayItem()
	{
		if (debugItem == null)
		{
			debugItem = new CheckableMenuItem("Run in debug mode", "debugMode");
			debugItem.setState(readBoolean("state.debug"));
		}
		return debugItem;
	}

	public CheckableMenuItem getSplashSysTrayItem()
	{
		if (splashItem == null)
		{
			splashItem = new CheckableMenuItem("Show splash screen when starting agent",
					"showSplash");
			splashItem.setState(readBoolean("init.policies.gui.showSplash"));
		}
		return splashItem;
	}

	private boolean readBoolean(String key)
	{
		try
		{
			return Boolean.valueOf(PropertiesBean.getProperty(key)).booleanValue();
		}
		catch (PropertiesBean.NoSuchPropertyException e)
		{
			return false;
		}
	}

	/** Closing the window leaves the agent running in the tray, with the graph not repainted. */
	protected void processWindowEvent(WindowEvent e)
	{
		if (e.getID() == WindowEvent.WINDOW_CLOSING)
			graph.setHidden(true);
		super.processWindowEvent(e);
	}
}
