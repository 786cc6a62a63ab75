package dimes;

import dimes.util.properties.PropertiesBean;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Gives each test JVM its own copy of conf/properties.xml, with the agent's folders inside a
 * fresh folder under target/, and hands it to PropertiesBean before anything reads it.
 */
public class TestSupport
{
	private static File dir = null;

	public static synchronized File init() throws Exception
	{
		if (dir != null)
			return dir;
		File runs = new File("target/test-run").getAbsoluteFile();
		runs.mkdirs();
		dir = Files.createTempDirectory(runs.toPath(), "run").toFile();
		File props = new File(dir, "properties.xml");
		Files.copy(new File("conf/properties.xml").toPath(), props.toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		PropertiesBean.init(props.getPath());
		PropertiesBean.setProperty("init.dirs.base", dir.getPath());
		PropertiesBean.setProperty("init.dirs.resources", new File(dir, "resources").getPath());
		PropertiesBean.setProperty("init.dirs.log_dir", new File(dir, "logs").getPath());
		PropertiesBean.setProperty("init.dirs.results_dir", new File(dir, "results").getPath());
		return dir;
	}
}
