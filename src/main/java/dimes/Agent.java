package dimes;

import dimes.comm2server.BinaryCommunicator;
import dimes.comm2server.Communicator;
import dimes.comm2server.ConnectionHandlerFactory;
import dimes.gui.AgentFrame;
import dimes.gui.properties.Messages;
import dimes.gui.registration.UpdateDetailsParentFrame;
import dimes.gui.registration.UpdateMonitorDialog;
import dimes.gui.util.SwingWorker;
import dimes.measurements.Measurements;
import dimes.measurements.Protocol;
import dimes.scheduler.Scheduler;
import dimes.scheduler.Task;
import dimes.state.user.RegistrationStatus;
import dimes.state.user.UpdateDetailsStatus;
import dimes.util.Announcer;
import dimes.util.DipslayServer;
import dimes.util.FileHandlerBean;
import dimes.util.Listener;
import dimes.util.logging.DisplayUpdateHandler;
import dimes.util.logging.Loggers;
import dimes.util.logging.RotatingAnnouncingFileHandler;
import dimes.util.properties.PropertiesBean;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Handler;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class Agent implements Listener
{
	private AgentFrame frame;
	private String version;
	private Scheduler scheduler = null;
	private DipslayServer displayServer = null;
	private Logger logger = Loggers.getLogger(getClass());

	public Agent(AgentFrame aFrame, String aVersion)
	{
		frame = aFrame;
		version = aVersion;
	}

	/**
	 * Registers the user first when there is none yet; otherwise starts the display server,
	 * the scheduler and, through the scheduler's first request, the first exchange.
	 */
	public void start() throws PropertiesBean.NoSuchPropertyException, IOException
	{
		if (!PropertiesBean.isValidValue(PropertiesBean.getProperty("state.userName")))
		{
			boolean agentIDAlreadyExist = PropertiesBean.isValidValue(PropertiesBean.getProperty("state.agentID"));
			frame.register(new Communicator(PropertiesBean.getProperty("init.urls.server"),
					ConnectionHandlerFactory.HTTP), agentIDAlreadyExist);
			return;
		}
		Measurements.setAgentIndex(Integer.parseInt(PropertiesBean.getProperty("state.agentID")));

		displayServer = new DipslayServer(Integer.parseInt(PropertiesBean.getProperty("init.policies.gui.displayPort")));
		displayServer.start();
		Loggers.getLogger().addHandler(new DisplayUpdateHandler(displayServer));

		scheduler = new Scheduler();
		scheduler.addListener(this);
		Vector handlers = fileHandlers();
		for (int i = 0; i < handlers.size(); i++)
			((RotatingAnnouncingFileHandler)handlers.get(i)).addListener(this);

		scheduler.start();
		logger.info("Agent " + version + " started");
	}

	public void applyRegistrationSuccess()
	{
		try
		{
			start();
		}
		catch (Exception e)
		{
			logger.severe(e.toString());
		}
	}

	public void pause()
	{
		if (scheduler != null)
			scheduler.pause();
		logger.info("Measurements paused");
	}

	public void resume()
	{
		if (scheduler != null)
			scheduler.resume();
		logger.info("Measurements resumed");
	}

	/**
	 * Stops the threads and ends the process. The frame has already reset the log manager,
	 * which closed the file handlers.
	 */
	public void exit(AgentFrame aFrame)
	{
		if (scheduler != null)
			scheduler.shutdown();
		if (displayServer != null)
			displayServer.close();
		System.exit(0);
	}

	/**
	 * The task's operations run next, before the next scheduled one.
	 */
	public void startUserTask(Task aTask)
	{
		if (scheduler != null)
			scheduler.addTask(aTask);
	}

	public void debugMode(boolean debug)
	{
		Loggers.debugMode(debug);
		logger.fine("debug mode " + debug);
	}

	public void changeMeasurementRate()
	{
		if (scheduler != null)
			scheduler.changeMeasurementRate();
	}

	/**
	 * Stores whether UDP and ICMP are blocked, and moves the default protocol off a blocked
	 * one when the other is not blocked.
	 */
	public void checkBlockedProtocols()
	{
		boolean udpBlocked = Measurements.isProtocolBlocked(Protocol.UDP);
		boolean icmpBlocked = Measurements.isProtocolBlocked(Protocol.ICMP);
		try
		{
			PropertiesBean.setProperty("init.policies.measurements.protocol.UDP.blocked", String.valueOf(udpBlocked));
			PropertiesBean.setProperty("init.policies.measurements.protocol.ICMP.blocked", String.valueOf(icmpBlocked));
			int proto = Protocol.getDefault();
			if (proto == Protocol.UDP && udpBlocked && !icmpBlocked)
				proto = Protocol.ICMP;
			else if (proto == Protocol.ICMP && icmpBlocked && !udpBlocked)
				proto = Protocol.UDP;
			PropertiesBean.setProperty("init.policies.measurements.protocol.default", Protocol.getName(proto));
		}
		catch (IOException e)
		{
			logger.warning(e.toString());
		}
	}

	public boolean blockedProtocolsWereChecked()
	{
		try
		{
			return PropertiesBean.isValidValue(PropertiesBean.getProperty("init.policies.measurements.protocol.UDP.blocked"))
					&& PropertiesBean.isValidValue(PropertiesBean.getProperty("init.policies.measurements.protocol.ICMP.blocked"));
		}
		catch (PropertiesBean.NoSuchPropertyException e)
		{
			return false;
		}
	}

	/**
	 * A handler's rotation uploads at once, in its own thread; the scheduler running dry rotates
	 * both handlers and exchanges in the scheduler's thread.
	 */
	public void listen(Announcer anAnnouncer)
	{
		if (anAnnouncer == scheduler)
		{
			Vector handlers = fileHandlers();
			for (int i = 0; i < handlers.size(); i++)
				((RotatingAnnouncingFileHandler)handlers.get(i)).rotate(this);
			exchange(true);
		}
		else
			new Thread("upload")
			{
				public void run()
				{
					exchange(false);
				}
			}.start();
	}

	/**
	 * Uploads the finished results files and log files, deleting each once sent, and hands the
	 * scripts in the replies to the scheduler. With askScripts and no results to send it asks
	 * for scripts alone. A failed connection keeps the files for the next try.
	 */
	synchronized void exchange(boolean askScripts)
	{
		try
		{
			String url = PropertiesBean.getProperty("init.urls.server");
			String agentID = PropertiesBean.getProperty("state.agentID");
			File[] results = finishedFiles(PropertiesBean.getProperty("init.dirs.results_dir"));
			File[] logs = finishedFiles(PropertiesBean.getProperty("init.dirs.log_dir"));
			File incoming = File.createTempFile("reply", ".xml");
			try
			{
				for (int i = 0; i < results.length; i++)
				{
					new Communicator(url, ConnectionHandlerFactory.HTTP).exchangeFiles(results[i], incoming,
							"<Exchange Type=\"results\" AgentID=\"" + agentID + "\" IP=\"" + Measurements.getHostIP() + "\">",
							"</Exchange>");
					results[i].delete();
					readScripts(incoming);
				}
				if (askScripts && results.length == 0)
				{
					new Communicator(url + "?AgentID=" + agentID, ConnectionHandlerFactory.HTTP).receiveFile(incoming);
					readScripts(incoming);
				}
				for (int i = 0; i < logs.length; i++)
				{
					new BinaryCommunicator(url + "?AgentID=" + agentID + "&Type=log",
							ConnectionHandlerFactory.HTTP).exchangeFiles(logs[i], incoming);
					logs[i].delete();
				}
			}
			finally
			{
				incoming.delete();
			}
		}
		catch (IOException e)
		{
			logger.warning("could not connect to the server: " + e.getMessage());
		}
		catch (PropertiesBean.NoSuchPropertyException e)
		{
			logger.warning(e.toString());
		}
	}

	/**
	 * The rotating file handlers of the result writer and the agent logger.
	 */
	private Vector fileHandlers()
	{
		Vector found = new Vector();
		String[] names = {"init.names.resultWriter", "init.names.logger"};
		for (int i = 0; i < names.length; i++)
		{
			Handler[] handlers;
			try
			{
				handlers = Logger.getLogger(PropertiesBean.getProperty(names[i])).getHandlers();
			}
			catch (PropertiesBean.NoSuchPropertyException e)
			{
				continue;
			}
			for (int j = 0; j < handlers.length; j++)
				if (handlers[j] instanceof RotatingAnnouncingFileHandler)
					found.add(handlers[j]);
		}
		return found;
	}

	private File[] finishedFiles(String dirName)
	{
		final String suffix = new FileHandlerBean().getOutgoingSuffix(dirName);
		File[] files = new File(dirName).listFiles(new FileFilter()
		{
			public boolean accept(File f)
			{
				return f.getName().endsWith(suffix);
			}
		});
		Arrays.sort(files);
		return files;
	}

	/**
	 * Gives the scheduler a task for each Script of a Scripts reply.
	 */
	private void readScripts(File reply)
	{
		if (reply.length() == 0)
			return;
		try
		{
			Iterator iter = new SAXReader().read(reply).getRootElement().elementIterator("Script");
			while (iter.hasNext())
			{
				Element script = (Element)iter.next();
				Task task = new Task(script.attributeValue("ID"), script.attributeValue("ExID"),
						Integer.parseInt(script.attributeValue("Priority")));
				task.parse(script.getText());
				scheduler.addTask(task);
			}
		}
		catch (DocumentException e)
		{
			logger.warning("bad reply from the server: " + e.getMessage());
		}
	}

	//=== registration and account updates ===

	private static final String[] DETAIL_NAMES = {"UserName", "AgentName", "Country", "Email"};
	private static final String[] DETAIL_LABELS = {"User name", "Agent name", "Country", "Email"};
	private static final String[] GROUP_NAMES = {"Group", "GroupAction"};
	private static final String[] GROUP_LABELS = {"Group", null};

	/**
	 * Sends one account exchange (register, update or password) with one element per non-null
	 * value and returns the agent ID of the server's OK reply. A refusal throws an IOException
	 * whose message is the server's reason; an unreachable server a ConnectionException.
	 */
	public static String accountExchange(Communicator comm, String type, String agentID,
			String[] names, String[] values) throws IOException
	{
		StringBuffer body = new StringBuffer();
		for (int i = 0; i < names.length; i++)
			if (values[i] != null)
				body.append(DocumentHelper.createElement(names[i]).addText(values[i]).asXML());
		ByteArrayOutputStream replyBytes = new ByteArrayOutputStream();
		comm.exchangeFiles(new BufferedReader(new StringReader(body.toString())), replyBytes,
				"<Exchange Type=\"" + type + "\" AgentID=\"" + agentID + "\">", "</Exchange>");
		Element reply;
		try
		{
			reply = DocumentHelper.parseText(replyBytes.toString("UTF-8")).getRootElement();
		}
		catch (DocumentException e)
		{
			throw new IOException("Unreadable reply from the server: " + e.getMessage());
		}
		if (!"OK".equals(reply.attributeValue("Status")))
			throw new IOException(reply.getText());
		return reply.attributeValue("AgentID");
	}

	/** One exchange with the server as this agent: null when accepted, else the reason. */
	private String sendAccountChange(String type, String[] names, String[] values)
	{
		try
		{
			accountExchange(new Communicator(PropertiesBean.getProperty("init.urls.server"),
					ConnectionHandlerFactory.HTTP), type, PropertiesBean.getProperty("state.agentID"),
					names, values);
			return null;
		}
		catch (Exception e)
		{
			return e.getMessage();
		}
	}

	/**
	 * Sends the non-null values as one update and adds a message for each labelled one; false
	 * when they were not accepted.
	 */
	private boolean sendUpdate(UpdateDetailsStatus stat, String[] names, String[] values,
			String[] labels)
	{
		boolean any = false;
		for (int i = 0; i < values.length; i++)
			any |= values[i] != null;
		if (!any)
			return true;
		String why = sendAccountChange("update", names, values);
		for (int i = 0; i < values.length; i++)
			if (values[i] != null && labels[i] != null)
			{
				if (why == null)
					stat.successMessages.add(Messages.getChangeSuccessMsg(labels[i], values[i]));
				else
					stat.errorMessages.add(Messages.getChangeFailureMsg(labels[i], values[i], why));
			}
		return why == null;
	}

	/** Hands the outcome to the window on the Swing thread. */
	private void answer(final UpdateDetailsParentFrame aFrame, final UpdateDetailsStatus stat)
	{
		try
		{
			if (stat.hasPassword == null
					&& Boolean.valueOf(PropertiesBean.getProperty("state.hasPswd")).booleanValue())
				stat.hasPassword = "true";
		}
		catch (PropertiesBean.NoSuchPropertyException e)
		{
			// no password known
		}
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				aFrame.returnUpdateState(stat);
			}
		});
	}

	public void writeRegistrationDetails(RegistrationStatus regStat) throws IOException
	{
		PropertiesBean.setProperty("state.agentID", regStat.agentID);
		PropertiesBean.setProperty("state.userName", regStat.userName);
		PropertiesBean.setProperty("state.agentName", regStat.agentName);
		PropertiesBean.setProperty("state.email", regStat.email);
		PropertiesBean.setProperty("state.country", regStat.country);
		PropertiesBean.setProperty("state.group", regStat.group);
		PropertiesBean.setProperty("state.hasPswd", String.valueOf(regStat.hasPassword));
	}

	/** Stores the accepted changed values (null ones are left alone); false when that failed. */
	public boolean writeUpdatedDetails(UpdateDetailsStatus updateStat)
	{
		String[] keys = {"userName", "agentName", "country", "email", "group", "hasPswd"};
		String[] values = {updateStat.userName, updateStat.agentName, updateStat.country,
				updateStat.email, updateStat.group, updateStat.hasPassword == null ? null : "true"};
		try
		{
			for (int i = 0; i < keys.length; i++)
				if (values[i] != null)
					PropertiesBean.setProperty("state." + keys[i], values[i]);
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Off the Swing thread: sends the General and Groups changes of updateDetails (null: nothing
	 * to send), each as one update; a refused change is reported and set back to null so that it
	 * is not stored. The given messages are reported too.
	 */
	public void applyDetails(final UpdateDetailsParentFrame aFrame,
			UpdateMonitorDialog monitorComponent, final UpdateDetailsStatus updateDetails,
			final Vector successMessages, final Vector errorMessages)
	{
		new SwingWorker()
		{
			public Object construct()
			{
				UpdateDetailsStatus stat = updateDetails != null ? updateDetails
						: new UpdateDetailsStatus();
				stat.successMessages.addAll(successMessages);
				stat.errorMessages.addAll(errorMessages);
				if (!sendUpdate(stat, DETAIL_NAMES, new String[] {stat.userName, stat.agentName,
						stat.country, stat.email}, DETAIL_LABELS))
					stat.userName = stat.agentName = stat.country = stat.email = null;
				if (!sendUpdate(stat, GROUP_NAMES, new String[] {stat.group, stat.groupAction},
						GROUP_LABELS))
					stat.group = stat.groupAction = null;
				answer(aFrame, stat);
				return stat;
			}
		}.start();
	}

	public void applyUserPropertiesChange(UpdateDetailsParentFrame aFrame,
			UpdateMonitorDialog monitorComponent, String userName, String agentName, String country,
			String email)
	{
		UpdateDetailsStatus stat = new UpdateDetailsStatus();
		stat.userName = userName;
		stat.agentName = agentName;
		stat.country = country;
		stat.email = email;
		applyDetails(aFrame, monitorComponent, stat, new Vector(), new Vector());
	}

	public void applyGroupDetailsUpdate(UpdateDetailsParentFrame aFrame,
			UpdateMonitorDialog monitorComponent, String group, String groupAction)
	{
		UpdateDetailsStatus stat = new UpdateDetailsStatus();
		stat.group = group;
		stat.groupAction = groupAction;
		applyDetails(aFrame, monitorComponent, stat, new Vector(), new Vector());
	}

	/** Off the Swing thread; once accepted the answer's hasPassword is set. */
	public void applyPasswordChange(final UpdateDetailsParentFrame aFrame,
			UpdateMonitorDialog monitorComponent, final String currentPassword,
			final String newPassword)
	{
		new SwingWorker()
		{
			public Object construct()
			{
				UpdateDetailsStatus stat = new UpdateDetailsStatus();
				String why = sendAccountChange("password", new String[] {"Current", "New"},
						new String[] {currentPassword, newPassword});
				String hidden = newPassword.replaceAll(".", "*");
				if (why == null)
				{
					stat.hasPassword = "true";
					stat.successMessages.add(Messages.getChangeSuccessMsg("Password", hidden));
				}
				else
					stat.errorMessages.add(Messages.getChangeFailureMsg("Password", hidden, why));
				answer(aFrame, stat);
				return stat;
			}
		}.start();
	}
}
