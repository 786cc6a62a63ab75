/*
 * Base for measurement operations: subclasses supply execute(), while the scheduler-facing
 * overload passes this operation to Scheduler.execute.
 */
package dimes.measurements;

import dimes.scheduler.Scheduler;
import dimes.scheduler.Task;

import java.util.Date;

public abstract class MeasurementOp extends Operation
{
	public MeasurementOp(Task task)
	{
		super(task);
	}

	public MeasurementOp(Task task, Date date)
	{
		super(task, date);
	}

	public abstract boolean execute();

	public boolean execute(Scheduler sched)
	throws NoSuchOperationException
	{
		return sched.execute(this);
	}
}
