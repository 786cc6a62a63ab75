/*
 * Maps the integer measurement type codes to display names, which the operations use in their
 * toString output.
 */
package dimes.measurements;

import java.util.Hashtable;

public class MeasurementType
{
	private static Hashtable names = new Hashtable();
	static
	{
		names.put(new Integer(MeasurementType.TRACEROUTE), "TRACEROUTE");

		names.put(new Integer(MeasurementType.PING), "PING");
		names.put(new Integer(MeasurementType.PACKETTRAIN), "PACKETTRAIN");
	}

	public static final int TRACEROUTE = 1;
	public static final int PING = 100;
	public static final int PACKETTRAIN = 101;

	public static String getName(int type)
	{
		String aName = (String)names.get(new Integer(type));
		// Unknown codes give an empty string rather than null.
		if (aName == null)
			aName = "";
		return aName;
	}
}
