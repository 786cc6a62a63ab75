package dimes.util;

/**
 * Something that tells its listeners when an event of its own happens.
 */
public interface Announcer
{
	public void announce();

	public void addListener(Listener aListener);

	public void removeListener(Listener aListener);
}
