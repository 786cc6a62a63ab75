/*
 * Checked exception declared by execute(Scheduler); getMessage puts a fixed label before the
 * detail text.
 */
package dimes.measurements;

public class NoSuchOperationException extends Exception
{
	public NoSuchOperationException()
	{
	}

	public NoSuchOperationException(String msg)
	{
		super(msg);
	}

	public String getMessage()
	{ return "No such operation:\t" + super.getMessage(); }
}
