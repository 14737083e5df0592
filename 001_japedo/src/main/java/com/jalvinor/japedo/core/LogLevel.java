package com.jalvinor.japedo.core;

import java.util.logging.Level;

/**
 * represents additional log levels. Must be used with
 * <code>
private static final Logger LOG = Logger.getLogger(MainBuilder.class.getName());
...
LOG.log(LogLevel.DEBUG, message);
 </code>
 * 
 *
 */
public class LogLevel extends Level {

	private static final long serialVersionUID = 1L;

    public static final Level DEBUG = new LogLevel("DEBUG", 750); // 750 is between FINE and INFO

	// java.util.logging.Level does NOT have  WARN Level, but INFO has a value of 800. WARN lies
	// between INFO and ERROR, as WARNING (900) does.
    public static final Level WARN = new LogLevel("WARN", 900); 
    /**
     * 910 lies between WARNING (900) and SEVERE (1000).
     */
    public static final Level ERROR = new LogLevel("ERROR", 910); 
    
    protected LogLevel(String name, int value) {
        super(name, value);
    }
    
    /**
     * returns the level by its name
     * @param name
     * @return
     */
    public static Level byName(String name) {
        // Matching is case-sensitive. Other names go to Level.parse, which also accepts standard
        // names like SEVERE or numbers and throws IllegalArgumentException otherwise; null throws
        // NullPointerException.
        switch (name) {
            case "DEBUG":
	            return LogLevel.DEBUG;
            case "INFO":
	            return Level.INFO;
            case "WARN":
	            return LogLevel.WARN;
            case "ERROR":
	            return LogLevel.ERROR;
            default: 
            	return Level.parse(name);
        }   
    }
}
