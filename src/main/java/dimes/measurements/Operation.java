/*
 * Holds the shared state of a scheduled operation: the task containing it, an optional first
 * execution time and the script line it came from. The time and line can be changed after
 * construction, but the task cannot.
 */
package dimes.measurements;

import dimes.scheduler.Scheduler;
import dimes.scheduler.Task;

import java.util.Date;

public abstract class Operation
{
	private Task containingTask = null;
	/**
	 * Stays null with the one-argument constructor until setInitialExecTime is called.
	 */
	private Date initialExecTime = null;
	private int scriptLine = 0;

	public abstract boolean execute(Scheduler sched)
	throws NoSuchOperationException;

	public Operation(Task task)
	{
		containingTask = task;
	}

	public Operation(Task task, Date date)
	{
		containingTask = task;
		initialExecTime = date;
	}

	public Task getContainingTask()
	{
		return containingTask;
	}

	public Date getInitialExecTime()
	{
		return initialExecTime;
	}

	public void setInitialExecTime(Date date)
	{
		initialExecTime = date;
	}

	/**
	 * The number of the script line this operation was read from, the first line being 1.
	 */
	public int getScriptLine()
	{
		return scriptLine;
	}

	public void setScriptLine(int aLine)
	{
		scriptLine = aLine;
	}
}
