package dimes.measurements;

import dimes.scheduler.Priority;
import dimes.scheduler.Task;
import dimes.util.Lock;
import dimes.util.comState.ComStateChangeEvent;
import dimes.util.comState.ComStateDetector;
import dimes.util.logging.Loggers;
import dimes.util.properties.PropertiesBean;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * Static entry point for all measurements. A measurement runs only while the connection flag is
 * true. The flag is read once at class load and updated afterwards only through
 * ComStatceChangeOccurred.
 */
public final class Measurements
{
	
	private final static int MAX_HOSTS = 50;
	private final static int MTR_PING_NUM = 4;
	private static boolean internetConnectionExist = true;
	private static ComStateDetector comStateWatch;
	private static CallMTR measurementsMTR = new CallMTR();
	private static boolean executing = false;
	private static Lock executingLock = new Lock();
	private static int agentIndex;
	
	private static Logger logger;
	
	static
	{
	    logger = Loggers.getLogger(Measurements.class);
		comStateWatch = ComStateDetector.getInstance();
		internetConnectionExist = comStateWatch.connectionExists();
	}

	public static void setAgentIndex(int anAgentIndex)
	{
		logger.finest("set agent index to " + anAgentIndex);
		agentIndex = anAgentIndex;
	}

	/**
	 * Refuses the measurement and returns false when no connection is known. Otherwise
	 * op.execute() sends the call to the execute overload for the op's own subclass.
	 */
	public static boolean execute(MeasurementOp op)
	throws NoSuchOperationException
	{
		logger.info(op.toString());
		if (!internetConnectionExist)
		{
			logger.warning("Measurments Denied - no communication");
			return false;
		}
		
		//scheduler should not execute if there is no internet connection
		return op.execute();	
	}

	public static boolean execute(PingOp op)
	{
		// Every ping makes MTR_PING_NUM (4) trials.
		Results result = measurementsMTR.executeMTR(op.getHostIP(), MeasurementType.PING, op.getProtocol(), Measurements.MTR_PING_NUM, op.getInitialPort());
		result.setScriptLine(op.getScriptLine());
			
		// log MTR result
		Logger resultWriter = Loggers.getResultWriter();
		Task containing = op.getContainingTask();
		resultWriter.finer(Measurements.toXML(containing.getExID(), containing.getID(),
		Priority.getName(containing.getPriority()), result));

		if (result.getRawVector().size() == 0)
		{
			logger.warning("could not execute measurement. possible reason: couldn't get raw socket.");
			return false;
		}

		NetHost mainHost = (NetHost)result.getRawVector().get(0);
		String mainHostAddressStr = mainHost.getHopAddressStr();
		String msg = "Received packet from " + mainHostAddressStr;		
		// A null address on the first hop means the target sent no reply. This still counts as an
		// executed measurement and returns true.
		if (mainHostAddressStr == null)
			msg = "Destination host didn't reply.";

		logger.info(msg);
		return true;
	}

	public static boolean execute(TracerouteOp op)
	{
		Results result = measurementsMTR.executeMTR(op.getHostIP(), MeasurementType.TRACEROUTE, op.getProtocol(), Measurements.MTR_PING_NUM, op.getInitialPort());
		result.setScriptLine(op.getScriptLine());
		
		if (result.getRawVector().size() == 0)
		{
			logger.warning("could not execute measurement. possible reason: couldn't get raw socket.");
			return false;
		}
			
		// log MTR result
		Logger resultWriter = Loggers.getResultWriter();
		Task containing = op.getContainingTask();
		resultWriter.finer(Measurements.toXML(containing.getExID(), containing.getID(),
		Priority.getName(containing.getPriority()), result));
		return true;
	}

	/**
	 * Always returns true. The outcome is not checked, and agentIndex is whatever setAgentIndex
	 * last stored.
	 */
	public static boolean execute(PackettrainOp op)
	{
		measurementsMTR.executeMTR(op.ipList, op.protocol,
								   op.numberOfRobins, op.port,
								   op.packetsize, op.delay_usec,agentIndex);
		return true;
	}

	public static String getHostIP() 
	throws UnknownHostException
	{
		InetAddress localhost = InetAddress.getLocalHost();
		String IP = localhost.getHostAddress();
		
		// if a private IP was retrieved - maybe we're behind a proxy - get the public IP dimes assumes
		//the Proxy attached to it.
		if (isPrivateIP(IP) && isBehindProxy()){
			IP = getNextPublicIP();
		}
		return IP;
	}

	/**
	 * checks that an IP address is of address type 10.x.x.x
	 	or 192.168.x.x or is local host
	 * @param anIP the IP to check
	 * @return true if it is, false otherwise */

	public static boolean isPrivateIP(String anIP)
	{
		if (anIP.startsWith("10.") ||
		anIP.startsWith("192.168") ||
		anIP.equals("127.0.0.1"))
		{
			return true;
		}

		return false;
	}

	/**
	 * checks that an address is not null and can be resolved
	 * @param addr the address to check
	 * @return true if it is, false otherwise */

	public static boolean isValidAddress(String addr)
	{
		boolean isValidIP = true;
		if (addr == null)
		{
			isValidIP = false;
			return isValidIP;
		}
		// check it's name
		try 
		{
			InetAddress.getAllByName(addr);
		}
		catch (UnknownHostException e1)
		{
			isValidIP = false;
		}
		return isValidIP;
	
	}

	private static boolean isBehindProxy()
	{
		boolean useProxy;
		try
		{
			// A missing property or any other exception gives false. So does any value other than
			// "true" in any letter case.
			useProxy = Boolean.valueOf(PropertiesBean.getProperty("init.policies.comm.useProxy")).booleanValue();
		}
		catch (Exception e)
		{
			logger.warning(e.toString());
			useProxy = false;
		}
		return useProxy;
	}

	
	/**
	 * Traces to the first configured destination. If the source address is public it is returned.
	 * Otherwise the method returns the first public hop, skipping hops with address 0. If every
	 * hop is private, it falls back to the private source address.
	 */
	private static String getNextPublicIP(){
		String destName;
		try
		{
			destName = PropertiesBean.getProperty("init.urls.basicTraceDest1");
		}
		catch (PropertiesBean.NoSuchPropertyException e)
		{
			logger.warning(e.toString());
			destName = "www.trace-target.example"; //just for failsafe
		}
		Results result = measurementsMTR.executeMTR(destName, MeasurementType.TRACEROUTE, Protocol.getDefault(),
										 				Measurements.MTR_PING_NUM, TracerouteOp.initialPort);
		String srcIP = result.getSourceIp();	
		if (!isPrivateIP(srcIP)){
			return srcIP;
		}
		String currIP = srcIP;
		Vector details = result.getRawVector();
		for (int i = 0; isPrivateIP(currIP) && i < details.size(); i++){
			NetHost aDetail = (NetHost)details.get(i);
			if (aDetail.getHopAddress() != 0) {
				currIP = aDetail.getHopAddressStr();	
			}
		}
		if (isPrivateIP(currIP)){//return my private ip if for some reason didn't found public ip
			return srcIP;
		}
		return currIP;
	}
	/**
	 * checks if the specified protocol is blocked by a firewall.
	 * the protocol is considered not blocked if a trace to one of the
	 * destinations reaches it with more than 2 hops, or passes more than
	 * 2 public hops. otherwise the protocol is considered blocked.
	 * @param proto the protocol checked
	 * @return true if the protocol is blocked, false otherwise */

	public static boolean isProtocolBlocked(int proto)
	{
		logger.finest("-------- checking protocol: " + Protocol.getName(proto) + " --------");
		for (int i = 1; i <3 ; i++){
			String destName;
			try
			{
				destName = PropertiesBean.getProperty("init.urls.basicTraceDest" + i);
			}
			catch (PropertiesBean.NoSuchPropertyException e)
			{
				logger.warning(e.toString());
				destName = "www.trace-target.example"; //just for failsafe
			}
			logger.finest("measuring to " + destName);
			Results result = measurementsMTR.executeMTR(destName, MeasurementType.TRACEROUTE, proto,
											 				Measurements.MTR_PING_NUM, TracerouteOp.initialPort);
			Vector hops = result.getRawVector();
			
			logger.finest("no. of hops is " + hops.size());
			
			if (result.isReachedDest() && hops.size() > 2){
				logger.finest("protocol " + Protocol.getName(proto) + " is NOT blocked");
				return false;
			}
	
			// count the public hops. more than two means the protocol passes.
	
			String currIP = "";
			int publicNum = 0;
			if (hops.size() != 0){ // otherwise, the protocol is blocked on this destination.
				for (int j = 0; j < hops.size(); j++){
					NetHost aHop = (NetHost)hops.get(j);
					if (aHop.getHopAddress() != 0) {
						currIP = aHop.getHopAddressStr();
						if (! isPrivateIP(currIP)) {
							publicNum++;
							if (publicNum > 2) {
								logger.finest("protocol " + Protocol.getName(proto) + " is NOT blocked");
								return false;
							}
						}
						else {
							logger.finest("private: " + currIP);
						}
					}
					else {
						logger.finest("invalid ip");
					}
				}
				logger.finest("public num: " + publicNum);
			}
		}
		logger.finest("protocol " + Protocol.getName(proto) + " is blocked");
		return true;
	}

	/**
	 * Field lines get two tabs and raw details get three. The closing RawDetails tag drops back to
	 * two, and the OperationResult wrapper uses one.
	 */
	public static String toXML(String exID, String scriptId, String priority, Results res)
	{
		String result = "";
		String tabs = "\t\t";
		Vector rawVector = res.getRawVector();
		String excep = "";
		if (rawVector == null)
		{
			excep = "Raw vector is null.";
		}

		result += tabs + "<ExID>" + exID + "</ExID>" + "\n";
		result += tabs + "<ScriptID>" + scriptId + "</ScriptID>" + "\n";
		result += tabs + "<Priority>" + priority + "</Priority>" + "\n";
		result += tabs + "<ScriptLineNum>" + res.getScriptLine() + "</ScriptLineNum>" + "\n";
		result += tabs + "<StartTime>" + res.getTimeStamp() + "</StartTime>" + "\n";
		result += tabs + "<LocalStartTime>" + res.getLocalTime() + "</LocalStartTime>" + "\n";
		result += tabs + "<CommandType>" + res.getCommand() + "</CommandType>" + "\n";
		result += tabs + "<Protocol>" + res.getProtocol() + "</Protocol>" + "\n";
		result += tabs + "<SourceName>" + res.getSource() + "</SourceName>" + "\n";
		result += tabs + "<SourceIP>" + res.getSourceIp() + "</SourceIP>" + "\n";
		result += tabs + "<DestName>" + res.getHost() + "</DestName>" + "\n";
		result += tabs + "<DestIP>" + res.getDestIp() + "</DestIP>" + "\n";
		result += tabs + "<DestAddress>" + res.getDestAddress() + "</DestAddress>" + "\n";
		result += tabs + "<NumOfTrials>" + res.getRequestedNumOfTrials() + "</NumOfTrials>" + "\n";
		result += tabs + "<Success>" + res.isSF() + "</Success>" + "\n";
		result += tabs + "<reachedDest>" + res.isReachedDest() + "</reachedDest>" + "\n";
		result += tabs + "<Exceptions>" + res.getException() + excep + "</Exceptions>" + "\n";
		result += tabs + "<RawDetails>" + "\n";

		tabs += "\t";
		if (!excep.equalsIgnoreCase(""))
		{
			return result;
		}
		else
		{
			int size = rawVector.size();
			for (int rawIndex = 0; rawIndex < size; rawIndex++)
			{
				RawResultHolder detail = (RawResultHolder)rawVector.get(rawIndex);
				if (detail == null)
				{
					logger.finest("detail is null");
					continue;
				}
				result += Measurements.toXML(detail, tabs);
			}
		}

		tabs = tabs.substring(1);

		result += tabs + "</RawDetails>" + "\n";
		tabs = tabs.substring(1);
		result = tabs + "<OperationResult>" + "\n" + result + tabs + "</OperationResult>" + "\n";
		return result;
	}

	public static String toXML(RawResultHolder res, String tabs)
	{
		return res.toXML(tabs);
	}

	public static String toXML(NetHost theNetHost, String tabs)
	{
		String result = "";

		result += tabs + "<Detail>" + "\n";
		tabs += "\t";

		result += tabs + "<sequence>" + theNetHost.getSequence() + "</sequence>" + "\n";
		result += tabs + "<hopAddress>" + theNetHost.getHopAddress() + "</hopAddress>" + "\n";
		result += tabs + "<hopAddressStr>" + theNetHost.getHopAddressStr() + "</hopAddressStr>" + "\n";
		result += tabs + "<hopNameStr>" + theNetHost.getHopNameStr() + "</hopNameStr>" + "\n";
		result += tabs + "<lostNum>" + theNetHost.getLostNum() + "</lostNum>" + "\n";
		result += tabs + "<bestTime>" + theNetHost.getBestTime() + "</bestTime>" + "\n";
		result += tabs + "<worstTime>" + theNetHost.getWorstTime() + "</worstTime>" + "\n";
		result += tabs + "<avgTime>" + theNetHost.getAvgTime() + "</avgTime>" + "\n";
		result += tabs + "<exception>" + theNetHost.getException() + "</exception>" + "\n";
		result += tabs + "<kernelTS>" + theNetHost.isUsingKernelTS() + "</kernelTS>" + "\n";

		Vector alternatives = theNetHost.getAlternatives();
		if (alternatives == null)
		{
			result += tabs + "</Detail>" + "\n";
			return result;
		}

		alternatives.trimToSize();
		int validAlternative = -1;
		if (alternatives.size() != 0)
		{
			for (int i = 0; i < alternatives.size(); i++)
			{
				if (alternatives.get(i) != null)
				{
					validAlternative = i;
				}
			}
		}

		if (validAlternative != -1)
		{
			result += tabs + "<Alternatives>" + "\n";
			for (int i = 0; i <= validAlternative; i++)
			{
				if (alternatives.get(i) != null)
					result += Measurements.toXML((NetHost)alternatives.get(i), tabs + "\t");
			}

			result += tabs + "</Alternatives>" + "\n";
		}

		tabs = tabs.substring(1);
		result += tabs + "</Detail>" + "\n";
		return result;
	}
	
	/**
	 * This is the only way the connection flag changes after class load.
	 */
	public static void ComStatceChangeOccurred(ComStateChangeEvent evt){
		internetConnectionExist =  evt.isConnected;
	}

	public static boolean isExecuting()
	{
		return executing;
	}

	/**
	 * Loops because another caller can claim the flag between a release and this wakeup. Callers
	 * check and claim the flag one at a time, holding the lock that waitFor waits on. On return
	 * the caller owns the flag and must call setExecuting(false) to wake the waiters.
	 */
	public static void waitWhileExecuting()
	{
		synchronized (executingLock)
		{
			while(isExecuting())
			{
				executingLock.waitFor();
			}
			executing = true;
		}
	}

	public static synchronized void setExecuting(boolean isExecuting)
	{
		executing = isExecuting;
		if(!executing)
		{
			executingLock.release();
		}
	}
}
