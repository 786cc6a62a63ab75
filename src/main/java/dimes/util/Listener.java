package dimes.util;

/**
 * Told by an Announcer when the announced event happens.
 */
public interface Listener
{
	public void listen(Announcer anAnnouncer);
}
