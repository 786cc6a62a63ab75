package dimes.util.logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

/**
 * Writes records to a current file in a folder. A rotation closes the file (with the
 * formatter's tail), gives it a unique name ending with the outgoing suffix, and opens a new
 * current file; a file that holds no record yet is not rotated. The handler rotates by itself
 * once the current file passes MAX_SIZE.
 */
public class RotatingFileHandler extends StreamHandler
{
	static final long MAX_SIZE = 512 * 1024;
	private static final String CURRENT_NAME = "current.tmp";
	private static int counter = 0;

	private File dir;
	private String suffix;
	private File current;
	private boolean empty;

	public RotatingFileHandler(String aDir, String aSuffix) throws IOException, SecurityException
	{
		dir = new File(aDir);
		dir.mkdirs();
		suffix = aSuffix;
		current = new File(dir, CURRENT_NAME);
		// a current file left by an earlier run is finished as it is
		finish();
		setLevel(Level.ALL);
		open();
	}

	public synchronized void publish(LogRecord record)
	{
		empty &= !isLoggable(record);
		super.publish(record);
		flush();
		if (current.length() > MAX_SIZE)
			rotate();
	}

	/**
	 * Writes the tail and gives the file the outgoing suffix, so nothing is lost at exit.
	 */
	public synchronized void close()
	{
		super.close();
		finish();
	}

	protected synchronized void rotate()
	{
		if (empty)
			return;
		close();
		try
		{
			open();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	private void open() throws IOException
	{
		setOutputStream(new FileOutputStream(current));
		empty = true;
	}

	/**
	 * Renames the current file, if there is one, to a new name ending with the suffix.
	 */
	private void finish()
	{
		if (!current.exists())
			return;
		File done;
		do
		{
			done = new File(dir, System.currentTimeMillis() + "_" + (counter++) + suffix);
		}
		while (done.exists());
		if (!current.renameTo(done))
			System.err.println("could not rename " + current + " to " + done);
	}
}
