/*
 * Ping measurement to a single host; Measurements.execute reads the getters to run it through
 * CallMTR and logs the result as XML.
 */
package dimes.measurements;

import dimes.scheduler.Task;

public class PingOp extends MeasurementOp
{
	String hostIP;
	int protocol;
	int initialPort;

	public PingOp(String anIP,Task task)
	{
		super(task);
		hostIP = anIP;
		protocol = Protocol.getDefault();
		// Default first port when the caller gives none; the four-argument constructor lets it be
		// chosen.
		initialPort=33435;
	}

	public PingOp(String anIP, int aProtocol, int anInitialPort, Task task)
	{
		super(task);
		hostIP = anIP;
		protocol = aProtocol;
		initialPort=anInitialPort;
	}

	public String toString()
	{
		// The port is not part of this text.
		return MeasurementType.getName(MeasurementType.PING) + " " + hostIP +
		" " + Protocol.getName(protocol);
	}

	public boolean execute()
	{
		return Measurements.execute(this);
	}

	public String getHostIP()
	{
		return hostIP;
	}
	
	public void setHostIP(String string)
	{
		hostIP=string;
	}	

	public int getProtocol()
	{
		return protocol;
	}
	
	public int getInitialPort()
	{
		return initialPort;
	}

}
