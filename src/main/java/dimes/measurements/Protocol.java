package dimes.measurements;

import dimes.util.properties.PropertiesBean;

/**
 * Measurement protocol codes. The default is stored in the properties by name.
 */
public class Protocol
{
	public static final int ICMP = 1;
	public static final int UDP = 2;

	public static String getName(int proto)
	{
		switch (proto)
		{
		case ICMP:
			return "ICMP";
		case UDP:
			return "UDP";
		}
		return "";
	}

	/**
	 * The code of a protocol name in any letter case, or -1 for an unknown name.
	 */
	public static int getCode(String name)
	{
		if ("ICMP".equalsIgnoreCase(name))
			return ICMP;
		if ("UDP".equalsIgnoreCase(name))
			return UDP;
		return -1;
	}

	/**
	 * The stored default protocol; UDP when it is missing or unknown.
	 */
	public static int getDefault()
	{
		try
		{
			int proto = getCode(PropertiesBean.getProperty("init.policies.measurements.protocol.default"));
			if (proto != -1)
				return proto;
		}
		catch (PropertiesBean.NoSuchPropertyException e)
		{
		}
		return UDP;
	}
}
