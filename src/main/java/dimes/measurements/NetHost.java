package dimes.measurements;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * One hop of a traceroute or ping: its address (null when it never answered), the probes lost and
 * the round-trip times in milliseconds.
 */
public class NetHost implements RawResultHolder
{
	private int sequence;
	private String hopAddressStr;
	private int lostNum;
	private float bestTime;
	private float worstTime;
	private float avgTime;

	public NetHost(int aSequence, String anAddress, int lost, float best, float worst, float avg)
	{
		sequence = aSequence;
		hopAddressStr = anAddress;
		lostNum = lost;
		bestTime = best;
		worstTime = worst;
		avgTime = avg;
	}

	public int getSequence() { return sequence; }
	/** The hop's IPv4 address as a number, 0 for a hop that did not answer. */
	public long getHopAddress() { return toNumber(hopAddressStr); }
	public String getHopAddressStr() { return hopAddressStr; }
	/** Names are not looked up, so the name is the address. */
	public String getHopNameStr() { return hopAddressStr; }
	public int getLostNum() { return lostNum; }
	public float getBestTime() { return bestTime; }
	public float getWorstTime() { return worstTime; }
	public float getAvgTime() { return avgTime; }
	public String getException() { return ""; }
	public boolean isUsingKernelTS() { return false; }
	/** mtr reports no other addresses for a hop. */
	public Vector getAlternatives() { return new Vector(); }

	public String toXML(String tabs)
	{
		return Measurements.toXML(this, tabs);
	}

	/**
	 * The number of a dotted IPv4 address, 0 for null or anything else.
	 */
	static long toNumber(String anAddress)
	{
		if (anAddress == null)
			return 0;
		StringTokenizer parts = new StringTokenizer(anAddress, ".");
		if (parts.countTokens() != 4)
			return 0;
		long value = 0;
		try
		{
			while (parts.hasMoreTokens())
				value = value * 256 + Integer.parseInt(parts.nextToken());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
		return value;
	}
}
