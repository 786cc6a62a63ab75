package dimes.scheduler;

import dimes.measurements.MeasurementType;
import dimes.measurements.NoSuchOperationException;
import dimes.measurements.Operation;
import dimes.measurements.PackettrainOp;
import dimes.measurements.PingOp;
import dimes.measurements.Protocol;
import dimes.measurements.TracerouteOp;
import dimes.util.logging.Loggers;

import java.util.Vector;
import java.util.logging.Logger;

/**
 * A script: its ID, experiment ID, priority and its operations in script order.
 */
public class Task
{
	private String id;
	private String exID;
	private int priority;
	protected Vector operations = new Vector();
	private Logger logger = Loggers.getLogger(getClass());

	public Task(String anID, String anExID, int aPriority)
	{
		id = anID;
		exID = anExID;
		priority = aPriority;
	}

	/**
	 * Adds one operation for each script line, with the number of its line (the first is 1, blank
	 * ones count); an unknown command is logged and skipped.
	 */
	public void parse(String script)
	{
		String[] lines = script.split("\r\n|\r|\n");
		for (int i = 0; i < lines.length; i++)
		{
			String line = lines[i].trim();
			if (line.length() == 0)
				continue;
			try
			{
				Operation op = parseLine(line);
				op.setScriptLine(i + 1);
				operations.add(op);
			}
			catch (NoSuchOperationException e)
			{
				logger.warning(e.getMessage());
			}
		}
	}

	/**
	 * Reads one line in the form an operation's toString() writes; a traceroute or ping without
	 * the protocol word takes the default protocol.
	 */
	private Operation parseLine(String line) throws NoSuchOperationException
	{
		String[] words = line.split("\\s+");
		try
		{
			String command = words[0];
			if (command.equalsIgnoreCase(MeasurementType.getName(MeasurementType.TRACEROUTE)))
				return words.length == 2 ? new TracerouteOp(words[1], this)
						: new TracerouteOp(words[1], protocol(words[2], line), this);
			if (command.equalsIgnoreCase(MeasurementType.getName(MeasurementType.PING)))
				return words.length == 2 ? new PingOp(words[1], this)
						: new PingOp(words[1], protocol(words[2], line), TracerouteOp.initialPort, this);
			if (command.equalsIgnoreCase(MeasurementType.getName(MeasurementType.PACKETTRAIN)))
			{
				String[] ips = new String[words.length - 6];
				System.arraycopy(words, 6, ips, 0, ips.length);
				return new PackettrainOp(Integer.parseInt(words[1]), Integer.parseInt(words[2]),
						Integer.parseInt(words[3]), protocol(words[4], line),
						Integer.parseInt(words[5]), ips, this);
			}
		}
		catch (RuntimeException e)
		{
			// too few words or a number that isn't one
		}
		throw new NoSuchOperationException(line);
	}

	private int protocol(String name, String line) throws NoSuchOperationException
	{
		int proto = Protocol.getCode(name);
		if (proto == -1)
			throw new NoSuchOperationException(line);
		return proto;
	}

	public String getID() { return id; }
	public String getExID() { return exID; }
	public int getPriority() { return priority; }
	public Vector getOperations() { return operations; }
}
