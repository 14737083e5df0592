package com.jalvinor.japedo.core;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * A {@link Formatter} that writes one line per record with timestamp, level and message, followed by the stack trace
 * of an attached exception.
 */
public class InfoLogFormat extends Formatter {

    /**
     * Millisecond timestamp in the JVM's default time zone. The zone is read once, when the
     * formatter is created.
     */
    protected DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")
            .withZone(ZoneId.systemDefault());

    @Override
    public String format(LogRecord r) {
        // "%-5s" left-aligns the level in five columns, and longer names such as WARNING are
        // printed whole. The raw message is used, so {0}-style parameters are not substituted.
        return dateFormatter.format(r.getInstant()) + " " + String.format("%-5s", r.getLevel()) + " : "
                + r.getMessage() + addException(r.getThrown()) + "\n";
    }

    protected String addException(Throwable t) {
        String message = "";
        if (t != null) {
            // Only this throwable's own frames are written, and its cause chain is not followed. A
            // record without an exception gets nothing appended.
            message = t + " at";
            for (StackTraceElement el : t.getStackTrace()) {
                message += "\n\t" + el.toString();
            }
        }
        return message;
    }

}
