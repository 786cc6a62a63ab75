package snoozesoft.systray4j;

import java.awt.AWTException;
import java.awt.CheckboxMenuItem;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Stand-in for the native tray library (not available anywhere): the tray icon with its menu. Where
 * java.awt.SystemTray is supported the icon and menu are really shown, and a click on an entry
 * selects the matching item; elsewhere (e.g. under Xvfb) nothing is shown and items are only
 * selected through SysTrayMenuItem.select().
 */
public class SysTrayMenu
{
	private PopupMenu popup;

	public SysTrayMenu(final SysTrayMenuIcon anIcon, String aToolTip)
	{
		if (!SystemTray.isSupported())
			return;
		popup = new PopupMenu();
		TrayIcon trayIcon = new TrayIcon(Toolkit.getDefaultToolkit().getImage(anIcon.iconURL),
				aToolTip, popup);
		trayIcon.setImageAutoSize(true);
		trayIcon.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				if (e.getButton() == MouseEvent.BUTTON1)
					anIcon.clicked(e.getClickCount());
			}
		});
		try
		{
			SystemTray.getSystemTray().add(trayIcon);
		}
		catch (AWTException e)
		{
			e.printStackTrace();
		}
	}

	public void addItem(final SysTrayMenuItem anItem)
	{
		if (popup == null)
			return;
		if (anItem instanceof CheckableMenuItem)
		{
			CheckableMenuItem checkable = (CheckableMenuItem) anItem;
			checkable.shown = new CheckboxMenuItem(anItem.getLabel(), checkable.getState());
			checkable.shown.addItemListener(new ItemListener()
			{
				public void itemStateChanged(ItemEvent e)
				{
					anItem.select();
				}
			});
			popup.add(checkable.shown);
		}
		else
		{
			MenuItem shown = new MenuItem(anItem.getLabel());
			shown.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					anItem.select();
				}
			});
			popup.add(shown);
		}
	}

	public void addSeparator()
	{
		if (popup != null)
			popup.addSeparator();
	}
}
