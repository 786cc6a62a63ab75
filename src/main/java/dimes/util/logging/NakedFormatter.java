package dimes.util.logging;

import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * This formatter simply prints out the message sent to Logger. It is used in
 * conjunction with file handlers, when no other text may be added to log
 * messages, yet writing to Logger is easier or more convenient, than
 * directly to a selected file. 
 */
public class NakedFormatter extends Formatter {

    /* (non-Javadoc)
     * @see java.util.logging.Formatter#format(java.util.logging.LogRecord)
     */
    public String format(LogRecord record) {
        // No newline or parameter substitution is added; callers must include their own line
        // breaks.
        return record.getMessage();
    }
    
    /**
     * Head and tail wrap all records in a single Results element.
     */
    public String getHead(Handler handler) {
        return "<Results>\n";
    }

    public String getTail(Handler handler) {
        return "</Results>\n";
    }

}
