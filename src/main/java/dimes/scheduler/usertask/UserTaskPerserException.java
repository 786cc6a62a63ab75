/*
 * Thrown when a user task's destination is empty or fails to resolve.
 */
package dimes.scheduler.usertask;

public class UserTaskPerserException extends Exception
{
	public UserTaskPerserException(String msg)
	{
		super(msg);
	}
}
