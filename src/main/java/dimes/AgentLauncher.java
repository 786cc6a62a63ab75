package dimes;

import dimes.gui.AgentFrame;
import dimes.gui.WindowsAgentFrame;
import dimes.linux.ChangeHolder;
import dimes.util.ResourceManager;
import dimes.util.properties.PropertiesBean;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JWindow;

/**
 * Starts the agent: args[0] is the properties file. The file is handed to PropertiesBean before
 * AgentFrame or Loggers load, since their static blocks read properties.
 */
public class AgentLauncher
{
	public static void main(String[] args) throws Exception
	{
		PropertiesBean.init(args[0]);

		JWindow splash = null;
		if (Boolean.valueOf(PropertiesBean.getProperty("init.policies.gui.showSplash")).booleanValue())
		{
			splash = new JWindow();
			splash.getContentPane().add(new JLabel(new ImageIcon(
					AgentLauncher.class.getClassLoader().getResource(ResourceManager.DIMESICON_JPG_RSRC))));
			splash.pack();
			splash.setLocationRelativeTo(null);
			splash.setVisible(true);
		}

		final AgentFrame frame;
		if (ChangeHolder.getCurSysType() == ChangeHolder.WINDOWS)
			frame = new WindowsAgentFrame(args);
		else
		{
			frame = new AgentFrame(args);
			// without a tray to reopen it from, closing the window exits the agent
			frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			frame.addWindowListener(new WindowAdapter()
			{
				public void windowClosing(WindowEvent e)
				{
					frame.StopButton_actionPerformed(null);
				}
			});
		}

		if (splash != null)
			splash.dispose();
		frame.setVisible(true);
		// a registration form the frame opened while it was built stays in front of it
		Frame[] frames = Frame.getFrames();
		for (int i = 0; i < frames.length; i++)
			if (frames[i] != frame && frames[i].isShowing())
				frames[i].toFront();
	}
}
