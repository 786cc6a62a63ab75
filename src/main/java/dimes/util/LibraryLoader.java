package dimes.util;

import java.io.File;

/**
 * Measurements run the mtr program; nothing native is loaded. This only checks that mtr can be
 * found on the PATH and says so when it cannot.
 */
public class LibraryLoader
{
	public static final String MTR = "mtr";

	public static boolean load()
	{
		String path = System.getenv("PATH");
		if (path != null)
		{
			String[] dirs = path.split(File.pathSeparator);
			for (int i = 0; i < dirs.length; i++)
			{
				if (new File(dirs[i], MTR).canExecute())
					return true;
			}
		}
		System.err.println("The measurement program " + MTR + " was not found on the PATH; measurements will fail.");
		return false;
	}
}
