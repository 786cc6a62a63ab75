package dimes.measurements;

public class NoSuchOperationException extends Exception
{
	/**
	 * With no message given, the text ends in "null" because string concatenation renders a null
	 * as that word.
	 */
	public String getMessage()
	{ return "No such operation:\t" + super.getMessage(); }
}
