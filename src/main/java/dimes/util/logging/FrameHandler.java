/*
 * Shows log records in the agent frame's message area as a two-line entry: a header with time,
 * source class and method, then level, message and appended parameters. Warnings use the Red style
 * for both lines, info uses Blue for the message only, and other levels are unstyled. After each
 * insert the oldest text is removed so the document ends no longer than a fixed character cap.
 */
package dimes.util.logging;

import dimes.gui.AgentFrame;
import dimes.gui.util.LogViewer;

import java.text.DateFormat;
import java.util.Date;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyledDocument;

public class FrameHandler extends ConsoleHandler {
	
	AgentFrame frame = null;
	
	private static final int maxLineNum = 500;
	
	private static final int maxCharactersNum = 25000;
	
	public FrameHandler(AgentFrame aFrame) {
	
		this.frame = aFrame;
		
	}
	
	/**
	 * Synchronized so concurrent log calls cannot interleave one entry's two inserts or the trim.
	 */
	public synchronized void publish(LogRecord log) {
		if (!isLoggable(log))
			return;
		
		String msgInfo = "";
		String msg = "";
		Style msgInfoStyle = null;
		Style messageStyle = null;
		
		DateFormat format = DateFormat.getDateTimeInstance(
				DateFormat.SHORT, DateFormat.SHORT);

		msgInfo = msgInfo + format.format(new Date(log.getMillis())) + " "
				+ log.getSourceClassName() + " "
				+ log.getSourceMethodName() + "\n";
				
		msg = msg + log.getLevel() + ": "
				+ log.getMessage() + "\n";

				

		
        Object [] params = log.getParameters();
        if (params != null){
        	for (int i=0; i < params.length;i++){
        		// Parameters are joined with no separator, after the message's newline.
        		msg = msg + params[i];
        	}
        }
        
        LogViewer messageArea = frame.getMessageArea();
        
        StyledDocument doc = messageArea.getStyledDocument();
    
        if (log.getLevel() == java.util.logging.Level.WARNING) {
            msgInfoStyle = messageArea.getStyle("Red");
            messageStyle = messageArea.getStyle("Red");
        }

        if (log.getLevel() == java.util.logging.Level.INFO) {
            // A null style inserts the header without extra attributes.
            msgInfoStyle = null;
            messageStyle = messageArea.getStyle("Blue");
        } 
        
                
        try {
			// Both inserts use the current end, so the header lands before the message.
			messageArea.getStyledDocument().insertString(doc.getLength(), msgInfo, msgInfoStyle);
			messageArea.getStyledDocument().insertString(doc.getLength(), msg, messageStyle);
		} catch (BadLocationException e1) {

			e1.printStackTrace();
		}
		
		// Trim the oldest text so the document stays within the character limit
		int diff = doc.getLength() - maxCharactersNum;
		
		// Example: at 25,300 characters diff is 300, so the first 300 characters are removed,
		// which can cut an older entry mid-line.
		if (diff > 0){
			
			try {			
				doc.remove(0, diff);
			} catch (BadLocationException e) {
				
				e.printStackTrace();
			}
		}			

		// Putting the caret at the end keeps the newest entry in view.
		messageArea.setCaretPosition(messageArea.getDocument().getLength());
		
		return;

	}
	

}
