/*
 * Passes the raw message text of each loggable record to the given display server; the constructor
 * opens the level filter to all levels.
 */
package dimes.util.logging;

import dimes.util.DipslayServer;

import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class DisplayUpdateHandler extends ConsoleHandler {

	private DipslayServer server;
	
	public DisplayUpdateHandler(DipslayServer aServer){
		server = aServer;
		this.setLevel(Level.ALL);
	}
	public void publish(LogRecord log){
		if (!isLoggable(log)) return;
		String msg = log.getMessage();
		server.publish(msg);
		
	}
}
