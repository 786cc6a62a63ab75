package dimes.gui.properties;

/**
 * The sentences that report the outcome of a property change to the user.
 */
public class Messages
{
	public static String getChangeSuccessMsg(String what, String value)
	{
		return what + " was changed to \"" + value + "\".";
	}

	public static String getChangeFailureMsg(String what, String value, String why)
	{
		return what + " could not be changed to \"" + value + "\": " + why;
	}
}
