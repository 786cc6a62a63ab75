package dimes.measurements;

/**
 * One raw detail of a measurement result, written into the result record as XML.
 */
public interface RawResultHolder
{
	public String toXML(String tabs);
}
