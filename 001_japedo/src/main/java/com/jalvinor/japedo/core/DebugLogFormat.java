/*
 * Formats a log record as one line: time, padded level, thread id, simple source class and method,
 * line number, message and any exception text, using the parent's date formatter.
 */
package com.jalvinor.japedo.core;

import java.util.logging.LogRecord;

public class DebugLogFormat extends InfoLogFormat {

    @Override
    public String format(LogRecord r) {
	StackTraceElement el;
	// The line number comes from a fixed frame of the current stack, taken one frame deeper when
	// the level is not a LogLevel.
	if (r.getLevel() instanceof LogLevel)
	    el = Thread.currentThread().getStackTrace()[7];
	else
	    el = Thread.currentThread().getStackTrace()[8];

	String classname = r.getSourceClassName();
	// Without a dot, the full source class name is kept.
	int ind = r.getSourceClassName().lastIndexOf(".");
	if (ind >= 0)
	    classname = r.getSourceClassName().substring(ind + 1);

	return dateFormatter.format(r.getInstant()) + " " + String.format("%-5s", r.getLevel()) + " [thread-"
		+ r.getThreadID() + "] (" + classname + "." + r.getSourceMethodName() + ":" + el.getLineNumber() + ") "
		+ r.getMessage() + addException(r.getThrown()) + "\n";
    }
}
