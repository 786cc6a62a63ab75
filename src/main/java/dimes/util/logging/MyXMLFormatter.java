package dimes.util.logging;

import java.util.logging.Handler;
import java.util.logging.XMLFormatter;

/**
 * This formatter adds opening and closing tags to log file
 */
public class MyXMLFormatter extends XMLFormatter {

    /**
     * Replaces XMLFormatter's default head and tail, so no XML declaration or DOCTYPE is written.
     */
    public String getTail(Handler handler) {

        return "</log>\n";
    }

    public String getHead(Handler handler) {
        return "<log>\n";
    }

}
