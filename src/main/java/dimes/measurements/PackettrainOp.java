/*
 * Packet-train measurement request whose public fields Measurements.execute passes directly to
 * CallMTR, along with the stored agent index. toString lists every parameter in order.
 */
package dimes.measurements;

import dimes.scheduler.Task;

public class PackettrainOp extends MeasurementOp
{
	public int numberOfRobins;
	public int delay_usec;
	public int packetsize;
	public int protocol;
	public int port;
	public String[] ipList;

	public PackettrainOp(int robin, int delay, int packetsize, int protocol, int port, String[] IPlist, Task task)
	{
		super(task);
		numberOfRobins = robin;
		delay_usec = delay;
		this.packetsize = packetsize;
		this.protocol = protocol;
		this.port = port;
		// Copies the caller's array, so later changes to it don't reach this operation; a null
		// list throws NullPointerException.
		ipList = new String[IPlist.length];
		for (int i = 0; i < IPlist.length; i++)
		{
			ipList[i] = new String(IPlist[i]);
		}
	}

	public String toString()
	{
		String iplist = new String();
		for (int i = 0; i < ipList.length; i++)
		{
			// Each address is followed by a space, so the text ends with one.
			iplist = iplist.concat(ipList[i] + " ");
		}

		return MeasurementType.getName(MeasurementType.PACKETTRAIN) +
		" " + numberOfRobins +
		" " + delay_usec +
		" " + packetsize +
		" " + Protocol.getName(protocol) +
		" " + port +
		" " + iplist;
	}

	public boolean execute()
	{
		return Measurements.execute(this);
	}
}
