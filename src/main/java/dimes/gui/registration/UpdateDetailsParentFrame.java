package dimes.gui.registration;

import dimes.state.user.UpdateDetailsStatus;

/**
 * The window that asked for an account update and is told its outcome.
 */
public interface UpdateDetailsParentFrame
{
	public void returnUpdateState(UpdateDetailsStatus updateStat);

	public void allowExitUpdateFrame();
}
