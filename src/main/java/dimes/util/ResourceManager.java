/*
 * Constants naming the class path resources of the agent's window: images, an about text and a
 * theme archive.
 */
package dimes.util;

/**
 * Class path names of the agent's resources.
 */
public class ResourceManager
{
	/**
	 * No path starts with a slash, so whether it resolves from the class path root depends on
	 * whether a class loader or a class looks it up.
	 */
	public static final String DIMESICON_JPG_RSRC = "images/icon.jpg";
	public static final String ABOUT_RSRC = "about.txt";
	public static final String TOXIC_THEME_PACK_RSRC = "themes/themepack.zip";

	public static final String propertiesIconName_RSRC = "images/properties.gif";
	public static final String pauseIconName_RSRC = "images/pause.gif";
	public static final String resumeIconName_RSRC = "images/resume.gif";
	public static final String clearAllIconName_RSRC = "images/clear.gif";
	public static final String stopIconName_RSRC = "images/stop.gif";
	public static final String aboutIconName_RSRC = "images/about.gif";
	public static final String helpIconName_RSRC = "images/help.gif";
	public static final String saveIconName_RSRC = "images/save.gif";

	public static final String NETWORK_GIF_RSRC = "images/network.gif";
	/**
	 * Constant names and file names differ here, so find these resources by constant rather than
	 * by file name.
	 */
	public static final String FOLDER_DOCUMENTS_GIF_RSRC = "images/general.gif";
	public static final String FAV_GIF_RSRC = "images/groups.gif";
	public static final String EXEC_GIF_RSRC = "images/settings.gif";
	public static final String BLOCKED_ICON_RSRC = "images/blocked.gif";
	public static final String NON_BLOCKED_ICON_RSRC = "images/nonblocked.gif";
}
