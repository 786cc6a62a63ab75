/*
 * Writes two layouts to a metadata XML writer and their config bytes to one binary stream, then
 * reads them back in order. It checks that a name holding quotes, an ampersand and angle brackets
 * survives the XML, and that each config comes back byte for byte. It also checks that reading
 * past the end of the data, or a layout whose bytes are cut short, yields null.
 */
package dimes.gui;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.Test;

public class LayoutContainerTest
{
	@Test
	public void roundTripAndUnreadableData() throws Exception
	{
		StringWriter meta = new StringWriter();
		PrintWriter metaWriter = new PrintWriter(meta);
		ByteArrayOutputStream bin = new ByteArrayOutputStream();
		metaWriter.println("<Layouts>");
		String[] names = { "Default", "a \"b\" & <c>" };
		for (int i = 0; i < names.length; i++)
		{
			// Each config is {1, i}, so the two layouts' bytes differ and a mix-up would show.
			assertTrue(new LayoutContainer(names[i], new byte[] { 1, (byte) i }).writeBinData(bin));
			// The metadata is written from a container with no config, so only the binary stream
			// carries the bytes that are read back.
			new LayoutContainer(names[i], null).writeMetaData(metaWriter);
		}
		metaWriter.println("</Layouts>");
		metaWriter.flush();

		List elements = new SAXReader().read(new StringReader(meta.toString())).getRootElement()
				.elements("layout");
		InputStream in = new ByteArrayInputStream(bin.toByteArray());
		for (int i = 0; i < names.length; i++)
		{
			LayoutContainer read = LayoutContainer.readLayout((Element) elements.get(i), in);
			assertEquals(names[i], read.name);
			assertArrayEquals(new byte[] { 1, (byte) i }, read.config);
		}
		// Both layouts have been consumed, so a third read finds no data and yields null.
		assertNull(LayoutContainer.readLayout((Element) elements.get(0), in));
		// Dropping the last byte leaves the first layout whole but truncates the second: the first
		// read still succeeds and the second yields null.
		byte[] cut = new byte[bin.size() - 1];
		System.arraycopy(bin.toByteArray(), 0, cut, 0, cut.length);
		in = new ByteArrayInputStream(cut);
		assertNotNull(LayoutContainer.readLayout((Element) elements.get(0), in));
		assertNull(LayoutContainer.readLayout((Element) elements.get(1), in));
	}
}
