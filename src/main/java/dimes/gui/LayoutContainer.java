package dimes.gui;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * A named, serialized docking layout. The layouts file pair holds one `<layout name="..."/>`
 * element per layout in the meta file and, in the same order, a record of each layout's bytes
 * (their count, then the bytes) in the bin file.
 */
public class LayoutContainer
{
	String name;
	byte[] config;

	public LayoutContainer(String aName, byte[] aConfig)
	{
		name = aName;
		config = aConfig;
	}

	/** Writes the bin record; false when it could not be written. The stream stays open. */
	public boolean writeBinData(OutputStream out)
	{
		try
		{
			DataOutputStream data = new DataOutputStream(out);
			data.writeInt(config.length);
			data.write(config);
			data.flush();
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	public void writeMetaData(PrintWriter out)
	{
		out.println(DocumentHelper.createElement("layout").addAttribute("name", name).asXML());
	}

	/**
	 * Reads the next bin record for the layout element; null when it cannot be read (end of the
	 * data, a bad count or fewer bytes than the count).
	 */
	public static LayoutContainer readLayout(Element layoutElem, InputStream binData)
	{
		try
		{
			int length = new DataInputStream(binData).readInt();
			if (length < 0)
				return null;
			byte[] bytes = binData.readNBytes(length);
			if (bytes.length != length)
				return null;
			return new LayoutContainer(layoutElem.attributeValue("name"), bytes);
		}
		catch (IOException e)
		{
			return null;
		}
	}
}
