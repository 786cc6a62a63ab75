package dimes.linux;

/**
 * Tells which kind of system the agent runs on.
 */
public class ChangeHolder
{
	public static final int OTHER = 1;
	public static final int WINDOWS = 2;

	public static int getCurSysType()
	{
		if (System.getProperty("os.name", "").startsWith("Windows"))
			return WINDOWS;
		return OTHER;
	}
}
