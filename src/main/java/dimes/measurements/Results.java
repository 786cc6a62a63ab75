package dimes.measurements;

import java.util.Date;
import java.util.Vector;

/**
 * The outcome of one traceroute or ping: what was asked, where from and to, and one NetHost per
 * hop in the raw vector. The raw vector stays empty when the measurement could not run.
 */
public class Results
{
	private Vector rawVector = new Vector();
	private long timeStamp;
	private String localTime;
	private int type;
	private String protocol;
	private String host;
	private String source = null;
	private String sourceIp = null;
	private String destIp = null;
	private long destAddress = 0;
	private int requestedNumOfTrials;
	private boolean sf = false;
	private boolean reachedDest = false;
	private String exception = "";
	private int scriptLine = 0;

	/**
	 * Stamps the start time now.
	 */
	public Results(String aHost, int aType, int aProtocol, int trials)
	{
		Date now = new Date();
		timeStamp = now.getTime();
		localTime = now.toString();
		host = aHost;
		type = aType;
		protocol = Protocol.getName(aProtocol);
		requestedNumOfTrials = trials;
	}

	public Vector getRawVector() { return rawVector; }
	public String getSourceIp() { return sourceIp; }
	public boolean isReachedDest() { return reachedDest; }
	public int getScriptLine() { return scriptLine; }
	/** Start of the measurement, milliseconds since 1970. */
	public long getTimeStamp() { return timeStamp; }
	public String getLocalTime() { return localTime; }
	public String getCommand() { return MeasurementType.getName(type); }
	public String getProtocol() { return protocol; }
	public String getSource() { return source; }
	public String getHost() { return host; }
	public String getDestIp() { return destIp; }
	/** The destination's IPv4 address as a number, 0 when it is unknown. */
	public long getDestAddress() { return destAddress; }
	public int getRequestedNumOfTrials() { return requestedNumOfTrials; }
	public boolean isSF() { return sf; }
	public String getException() { return exception; }

	void setSource(String aName) { source = aName; }
	void setSourceIp(String anIp) { sourceIp = anIp; }

	void setDest(String anIp)
	{
		destIp = anIp;
		destAddress = NetHost.toNumber(anIp);
	}

	void setSF(boolean success) { sf = success; }
	void setException(String text) { exception = text; }
	void setScriptLine(int aLine) { scriptLine = aLine; }

	/**
	 * Appends a hop; a hop that answers from the destination address means it was reached.
	 */
	void addHop(NetHost hop)
	{
		rawVector.add(hop);
		if (hop.getHopAddressStr() != null && hop.getHopAddressStr().equals(destIp))
			reachedDest = true;
	}
}
