package dimes.scheduler;

import dimes.measurements.MeasurementOp;
import dimes.measurements.Measurements;
import dimes.measurements.NoSuchOperationException;
import dimes.measurements.Operation;
import dimes.util.Announcer;
import dimes.util.Listener;
import dimes.util.logging.Loggers;
import dimes.util.properties.PropertiesBean;

import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * Runs the operations of the tasks it is given, one at a time. User tasks' operations run as soon
 * as possible; the server's run one per init.policies.scheduler.period milliseconds. When no
 * server operation is left, it announces that to its listeners so they can hand it more.
 */
public class Scheduler implements Runnable, Announcer
{
	private Vector userOps = new Vector();
	private Vector serverOps = new Vector();
	private Vector listeners = new Vector();
	private boolean running = true;
	private boolean paused = false;
	private long lastRun = 0;
	private Logger logger = Loggers.getLogger(getClass());

	public void start()
	{
		new Thread(this, "Scheduler").start();
	}

	public boolean execute(MeasurementOp op) throws NoSuchOperationException
	{
		Measurements.waitWhileExecuting();
		try
		{
			return Measurements.execute(op);
		}
		finally
		{
			Measurements.setExecuting(false);
		}
	}

	/**
	 * Queues the task's operations: a USER task's before every server operation.
	 */
	public synchronized void addTask(Task aTask)
	{
		if (aTask.getPriority() == Priority.USER)
			userOps.addAll(aTask.getOperations());
		else
			serverOps.addAll(aTask.getOperations());
		notifyAll();
	}

	public void run()
	{
		while (isRunning())
		{
			Operation op = next();
			if (op != null)
				perform(op);
			else if (isRunning())
			{
				announce();
				askedForMore();
			}
		}
	}

	/**
	 * Waits for the next operation that is due. Null means stopped, or no server operation is
	 * left when one is due.
	 */
	private synchronized Operation next()
	{
		while (running)
		{
			if (!paused && !userOps.isEmpty())
				return (Operation)userOps.remove(0);
			long wait = lastRun + getPeriod() - System.currentTimeMillis();
			if (!paused && wait <= 0)
			{
				if (serverOps.isEmpty())
					return null;
				lastRun = System.currentTimeMillis();
				return (Operation)serverOps.remove(0);
			}
			try
			{
				wait(paused ? 0 : wait);
			}
			catch (InterruptedException e)
			{
			}
		}
		return null;
	}

	/**
	 * Nothing came: the next request waits one period.
	 */
	private synchronized void askedForMore()
	{
		if (serverOps.isEmpty())
			lastRun = System.currentTimeMillis();
	}

	private void perform(Operation op)
	{
		boolean user = op.getContainingTask().getPriority() == Priority.USER;
		Logger userLog = Loggers.getUserScriptsLogger();
		if (user)
			userLog.info(op + " started");
		boolean done = false;
		try
		{
			done = op.execute(this);
		}
		catch (NoSuchOperationException e)
		{
			logger.warning(e.getMessage());
		}
		if (user)
			userLog.info(op + (done ? " done" : " failed"));
	}

	private long getPeriod()
	{
		try
		{
			return Long.parseLong(PropertiesBean.getProperty("init.policies.scheduler.period"));
		}
		catch (PropertiesBean.NoSuchPropertyException e)
		{
			logger.warning(e.toString());
			return 30000;
		}
	}

	/**
	 * Wakes the waiting scheduler so a new period takes effect at once.
	 */
	public synchronized void changeMeasurementRate()
	{
		notifyAll();
	}

	public synchronized void pause()
	{
		paused = true;
	}

	public synchronized void resume()
	{
		paused = false;
		notifyAll();
	}

	/**
	 * Ends the thread once the running operation, if any, is done.
	 */
	public synchronized void shutdown()
	{
		running = false;
		notifyAll();
	}

	private synchronized boolean isRunning()
	{
		return running;
	}

	public void announce()
	{
		Iterator iter = listeners.iterator();
		while (iter.hasNext())
			((Listener)iter.next()).listen(this);
	}

	public void addListener(Listener aListener)
	{
		listeners.add(aListener);
	}

	public void removeListener(Listener aListener)
	{
		listeners.remove(aListener);
	}
}
