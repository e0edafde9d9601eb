/*
 * java.util.logging formatter that writes one line per record: the time, a one-character level tag
 * in brackets, and the formatted message, followed by indented stack frames when an exception is
 * attached.
 */
package pl.garnetra;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

class TxtFormater extends Formatter {
    /**
     * Day, abbreviated month, and time down to milliseconds, with no year.
     */
    private final SimpleDateFormat sdfl = new SimpleDateFormat("ddMMM HH:mm:ss.SSS");    
    private String eol = System.getProperty("line.separator");

    @Override
    public String format(LogRecord record) {
        StringBuilder buffer = new StringBuilder();
        buffer.append(
                sdfl.format(new Date(record.getMillis())));
        buffer.append(" ");
        // Records with an exception are tagged EX whatever their level. Otherwise the tag is ! for
        // SEVERE, * for WARNING, i for INFO, . for CONFIG, and blank for finer levels.
        if (record.getThrown() != null) {
            buffer.append("[");
            buffer.append("EX");
            buffer.append("] ");
        } else {
            buffer.append("[");
            Level lvl = record.getLevel();
            if (Level.SEVERE.equals(lvl))
                buffer.append("!");
            else if (Level.WARNING.equals(lvl))
                buffer.append("*");
            else if (Level.INFO.equals(lvl))
                buffer.append("i");
            else if (Level.CONFIG.equals(lvl))
                buffer.append(".");
            else
                buffer.append(" ");
            buffer.append("] ");
        }
        if (record.getMessage() != null) {
          buffer.append(formatMessage(record));
        }
        buffer.append(eol);
        // if stack trace 
        if (record.getThrown() != null) {
            // Only the frames are printed, each indented two spaces; the exception's own message
            // and its causes are not.
            for (StackTraceElement st : record.getThrown().getStackTrace() )
                buffer.append("  ").append(st.toString()).append(eol);
        }
        return buffer.toString();
    }
}
