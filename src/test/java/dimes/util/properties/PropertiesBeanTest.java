/*
 * Checks that setProperty writes through to properties.xml in the folder TestSupport.init returns,
 * that a fresh init from that file sees the values, including a nested key, and how missing keys
 * and blank values are treated.
 */
package dimes.util.properties;

import static org.junit.Assert.*;

import dimes.TestSupport;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

public class PropertiesBeanTest
{
	@Test
	public void setWritesFileAndFreshReadSeesIt() throws Exception
	{
		File f = new File(TestSupport.init(), "properties.xml");
		PropertiesBean.setProperty("state.email", "a@b");
		PropertiesBean.setProperty("state.x.y", "v");
		// Nested under state, the element is indented by two tabs.
		assertTrue(new String(Files.readAllBytes(f.toPath())).contains("\n\t\t<email>a@b</email>\n"));
		PropertiesBean.init(f.getPath());
		assertEquals("a@b", PropertiesBean.getProperty("state.email"));
		assertEquals("v", PropertiesBean.getProperty("state.x.y"));
		// A known key with no value reads as empty, while an unknown key throws.
		assertEquals("", PropertiesBean.getProperty("state.group"));
		try
		{
			PropertiesBean.getProperty("state.none");
			fail();
		}
		catch (PropertiesBean.NoSuchPropertyException e)
		{
		}
		// A blank string and null are both rejected as values.
		assertFalse(PropertiesBean.isValidValue(" "));
		assertFalse(PropertiesBean.isValidValue(null));
	}
}
