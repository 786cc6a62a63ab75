package dimes.util;

import java.io.File;

/**
 * Names the files in a folder that are finished and may be sent.
 */
public class FileHandlerBean
{
	private static final String OUTGOING_SUFFIX = ".out";

	/**
	 * Makes the folder if it is missing.
	 * @return the suffix that finished files in aDir end with
	 */
	public String getOutgoingSuffix(String aDir)
	{
		new File(aDir).mkdirs();
		return OUTGOING_SUFFIX;
	}
}
