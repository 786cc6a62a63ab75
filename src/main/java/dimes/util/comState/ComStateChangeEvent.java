package dimes.util.comState;

/**
 * Tells whether a network connection exists after a change.
 */
public class ComStateChangeEvent
{
	public boolean isConnected;

	public ComStateChangeEvent(boolean connected)
	{
		isConnected = connected;
	}
}
