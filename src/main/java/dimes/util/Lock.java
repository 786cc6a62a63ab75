package dimes.util;

/**
 * waitFor blocks until release is called. A release that comes while nobody waits is kept, so
 * a caller that checked its condition just before the release does not miss it.
 */
public class Lock
{
	private boolean released = false;

	public synchronized void waitFor()
	{
		while (!released)
		{
			try
			{
				wait();
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
		released = false;
	}

	public synchronized void release()
	{
		released = true;
		notifyAll();
	}
}
