package dimes.scheduler;

/**
 * Task priority codes. Server scripts carry HIGH, NORMAL or LOW.
 */
public class Priority
{
	/** Tasks the user starts from the window; they run before the server's. */
	public static final int USER = 0;
	public static final int HIGH = 1;
	public static final int NORMAL = 2;
	public static final int LOW = 3;

	private static final String[] names = {"USER", "HIGH", "NORMAL", "LOW"};

	/**
	 * The name of a priority code, or an empty string for an unknown code.
	 */
	public static String getName(int priority)
	{
		if (priority < USER || priority > LOW)
			return "";
		return names[priority];
	}
}
