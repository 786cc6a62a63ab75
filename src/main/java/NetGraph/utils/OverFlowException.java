package NetGraph.utils;

/**
 * Thrown when the graph holds too many nodes and had to clear itself.
 */
public class OverFlowException extends Exception
{
	public OverFlowException(String msg)
	{
		super(msg);
	}
}
