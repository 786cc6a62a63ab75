package dimes.state.user;

import java.util.Vector;

public class UpdateDetailsStatus
{
	public boolean updateCanceled = false;
	public Vector errorMessages = new Vector();
	public Vector successMessages = new Vector();
	/** Not null once the user has a password. */
	public String hasPassword = null;
	/** Changed values; null where unchanged. */
	public String userName = null;
	public String agentName = null;
	public String country = null;
	public String email = null;
	public String group = null;
	public String groupAction = null;
}
