/*
 * A traceroute operation belonging to a Task, holding the destination and a Protocol code.
 * toString writes the line form that Task.parseLine reads back, and execute hands the operation to
 * Measurements.execute to run.
 */
package dimes.measurements;

import dimes.scheduler.Task;

public class TracerouteOp extends MeasurementOp
{
	/**
	 * The port every traceroute starts from.
	 */
	public static int initialPort = 33435;

	String hostIP;
	int protocol;

	/**
	 * Uses the default protocol.
	 */
	public TracerouteOp(String anIP, Task task)
	{
		this(anIP, Protocol.getDefault(), task);
	}

	public TracerouteOp(String anIP, int aProtocol, Task task)
	{
		super(task);
		hostIP = anIP;
		protocol = aProtocol;
	}

	public String toString()
	{
		return MeasurementType.getName(MeasurementType.TRACEROUTE) + " " + hostIP +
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

	public int getProtocol()
	{
		return protocol;
	}

	/**
	 * Reads the static field, so changing initialPort also changes the port of operations built
	 * earlier.
	 */
	public int getInitialPort()
	{
		return initialPort;
	}
}
