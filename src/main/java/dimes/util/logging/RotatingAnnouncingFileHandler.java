/*
 * Adds listener notification to a rotating file handler: the overridden rotate() first rotates,
 * then passes this handler to each registered listener, while rotate(Listener) rotates without
 * notifying anyone.
 */
package dimes.util.logging;

import dimes.util.Announcer;
import dimes.util.Listener;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Extends functionality of RotatingFileHandler by providing possibility to 
 * announce when handler rotates.
 */
public class RotatingAnnouncingFileHandler extends RotatingFileHandler
		implements Announcer {
	
	/**
	 * Being a set, adding a listener twice registers it once; notification order is unspecified.
	 */
	private HashSet listeners = new HashSet ();
	
    public RotatingAnnouncingFileHandler(String aDir, String aSuffix)
            throws IOException,SecurityException  {
        super(aDir, aSuffix);
    }

    protected void rotate () {
    	super.rotate();
    	announce();
    }

	
    /**
     * Rotates without announcing to the listeners.
     * @param aListener ignored
     */
    public void rotate (Listener aListener) {
        // Calls the parent directly, skipping the announcing override.
        super.rotate();
    }

	public void announce () {
		Iterator iter = listeners.iterator();
		while (iter.hasNext()) {
			Listener aListener = (Listener) iter.next();
			aListener.listen(this);
		}
		
	}

	public void addListener(Listener aListener) {
		listeners.add(aListener);
		
	}

	public void removeListener(Listener aListener) {
		listeners.remove(aListener);
	}

}
