package dimes.scheduler.usertask;

import dimes.measurements.Measurements;
import dimes.measurements.Protocol;
import dimes.measurements.TracerouteOp;
import dimes.scheduler.Priority;
import dimes.scheduler.Task;

/**
 * A traceroute the user asks for from the toolbar.
 */
public class CommandLineUserTask extends Task
{
	private String dest;
	private String protocolName;

	public CommandLineUserTask(String aDest, String aProtocolName)
	{
		super("CommandLine", "UserTrace", Priority.USER);
		dest = aDest;
		protocolName = aProtocolName;
	}

	/**
	 * Builds the traceroute, script line 1; refuses an empty destination or one that does not
	 * resolve.
	 */
	public void parse() throws UserTaskPerserException
	{
		if (dest == null || dest.trim().length() == 0 || !Measurements.isValidAddress(dest.trim()))
			throw new UserTaskPerserException("Invalid destination: " + dest);
		int proto = Protocol.getCode(protocolName);
		if (proto == -1)
			proto = Protocol.getDefault();
		TracerouteOp op = new TracerouteOp(dest.trim(), proto, this);
		op.setScriptLine(1);
		operations.add(op);
	}
}
