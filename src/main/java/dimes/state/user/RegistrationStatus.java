/*
 * Plain holder of an agent's registration details as public fields.
 */
package dimes.state.user;

public class RegistrationStatus
{
	public String agentID;
	public String userName;
	public String agentName;
	public String email;
	public String country;
	public String group;
	public boolean hasPassword;
}
