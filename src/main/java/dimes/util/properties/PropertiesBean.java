package dimes.util.properties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.StringTokenizer;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * The agent's settings, kept in an XML file. A dotted key is an element path under the root
 * ("init.dirs.log_dir" is &lt;init&gt;&lt;dirs&gt;&lt;log_dir&gt;).
 */
public class PropertiesBean
{
	public static class NoSuchPropertyException extends Exception
	{
		public NoSuchPropertyException(String key)
		{
			super("No such property: " + key);
		}
	}

	private static File propFile = null;
	private static Document doc = null;

	/**
	 * Reads the file. Until a file is read, every key is missing.
	 */
	public static synchronized void init(String aPropFile)
	{
		propFile = new File(aPropFile);
		try
		{
			SAXReader reader = new SAXReader();
			// the indentation is written anew on each write
			reader.setStripWhitespaceText(true);
			reader.setMergeAdjacentText(true);
			doc = reader.read(propFile);
		}
		catch (DocumentException e)
		{
			e.printStackTrace();
			doc = null;
		}
	}

	public static synchronized String getProperty(String key) throws NoSuchPropertyException
	{
		Element elem = find(key, false);
		if (elem == null)
			throw new NoSuchPropertyException(key);
		return elem.getText();
	}

	/**
	 * Sets the value, making the missing elements of its path, and writes the file at once.
	 */
	public static synchronized void setProperty(String key, String value) throws IOException
	{
		if (doc == null)
			throw new IOException("No properties file read");
		find(key, true).setText(value);
		OutputFormat format = OutputFormat.createPrettyPrint();
		format.setIndent("\t");
		format.setExpandEmptyElements(true);
		format.setNewLineAfterDeclaration(false);
		OutputStream out = new FileOutputStream(propFile);
		try
		{
			XMLWriter writer = new XMLWriter(out, format);
			writer.write(doc);
			writer.flush();
		}
		finally
		{
			out.close();
		}
	}

	public static boolean isValidValue(String value)
	{
		return value != null && value.trim().length() != 0;
	}

	private static Element find(String key, boolean create)
	{
		if (doc == null)
			return null;
		Element elem = doc.getRootElement();
		StringTokenizer names = new StringTokenizer(key, ".");
		while (elem != null && names.hasMoreTokens())
		{
			String name = names.nextToken();
			Element child = elem.element(name);
			if (child == null && create)
				child = elem.addElement(name);
			elem = child;
		}
		return elem;
	}
}
