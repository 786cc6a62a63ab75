package dimes.gui.util;

/**
 * Runs construct() on a thread of its own once start() is called.
 */
public abstract class SwingWorker
{
	private Thread thread;

	public abstract Object construct();

	public SwingWorker()
	{
		thread = new Thread(new Runnable()
		{
			public void run()
			{
				construct();
			}
		});
	}

	public void start()
	{
		thread.start();
	}
}
