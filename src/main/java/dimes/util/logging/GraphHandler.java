/*
 * A logging handler that reads each loggable record's message as XML and draws traceroutes in the
 * frame's graph. When the root's trimmed CommandType text equals the traceroute type's name, it
 * collects the trimmed hopAddressStr of each Detail under RawDetails, in document order. It then
 * passes that list to the frame's addTrace together with the ScriptID, ExID, Protocol and Priority
 * texts. Records of any other command type are ignored, and messages that do not parse are only
 * logged at fine level.
 */
package dimes.util.logging;

import dimes.gui.AgentFrame;
import dimes.measurements.MeasurementType;

import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Sends each traceroute the result writer logs to the frame's graph: the hops' addresses in hop
 * order, with the hops that did not answer left out.
 */
public class GraphHandler extends Handler
{
	private AgentFrame frame;
	private Logger logger = Loggers.getLogger(getClass());

	public GraphHandler(AgentFrame aFrame)
	{
		frame = aFrame;
	}

	public void publish(LogRecord record)
	{
		if (!isLoggable(record))
			return;
		try
		{
			// The whole message must be well-formed XML; if it is not, parseText throws a
			// DocumentException, which is caught below.
			Element result = DocumentHelper.parseText(record.getMessage()).getRootElement();
			if (!MeasurementType.getName(MeasurementType.TRACEROUTE).equals(
					result.elementTextTrim("CommandType")))
				return;

			Vector hops = new Vector();
			Iterator details = result.element("RawDetails").elementIterator("Detail");
			while (details.hasNext())
			{
				String hop = ((Element) details.next()).elementTextTrim("hopAddressStr");
				if (hop != null && !hop.equals("null") && hop.length() > 0)
					hops.add(hop);
			}
			frame.addTrace(hops, result.elementTextTrim("ScriptID"), result
					.elementTextTrim("ExID"), result.elementTextTrim("Protocol"), result
					.elementTextTrim("Priority"));
		}
		catch (DocumentException e)
		{
			// Only parse failures are caught here, so a record that is not XML costs one
			// fine-level line and nothing reaches the frame.
			logger.fine("not a result the graph can show: " + e.getMessage());
		}
	}

	public void flush()
	{
	}

	public void close()
	{
	}
}
