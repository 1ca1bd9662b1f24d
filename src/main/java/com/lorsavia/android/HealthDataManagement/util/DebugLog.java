package com.lorsavia.android.HealthDataManagement.util;

import android.util.Log;

/**
 * Helper to control logging output.
 * 
 */
public class DebugLog {
    /**
     * Tags longer than this are truncated, e.g. a 30-character tag keeps its first 23.
     */
    private static final int LOG_TAG_LENGTH = 23; // Android limits the tag length to 23
    
	
	/**
	 * Stays false until some DebugLog is constructed. While false, all the level methods stay
	 * silent.
	 */
	public static boolean enabled;

	public DebugLog() {
		enabled = true;
	}

    private static String tagOf(final String tag) {
        if (tag.length() > LOG_TAG_LENGTH) {
            return tag.substring(0, LOG_TAG_LENGTH);
        } else {
            return tag;
        }
    }
    
    /**
     * Debug logging.
     * 
     * @param tag The tag name.
     * @param msg The message text.
     */
	public static void debug(final String tag, final String msg) {
		// Also needs the tag's level enabled on the device, so output can be silent even when
		// enabled is true.
		if(enabled && Log.isLoggable(tagOf(tag), Log.DEBUG)) {
			Log.d(tagOf(tag), msg);
		}
	}

    /**
     * Info logging.
     * 
     * @param tag The tag name.
     * @param msg The message text.
     */
	public static void info(final String tag, final String msg) {
		if(enabled && Log.isLoggable(tagOf(tag), Log.INFO)) {
			Log.i(tagOf(tag), msg);
		}
	}
	
    /**
     * Error logging.
     * 
     * @param tag The tag name.
     * @param msg The message text.
     */
	public static void error(final String tag, final String msg) {
		if(enabled && Log.isLoggable(tagOf(tag), Log.ERROR)) {
			Log.e(tagOf(tag), msg);
		}
	}
	
    /**
     * Verbose logging.
     * 
     * @param tag The tag name.
     * @param msg The message text.
     */
	public static void verbose(final String tag, final String msg) {
		if(enabled && Log.isLoggable(tagOf(tag), Log.VERBOSE)) {
			Log.v(tagOf(tag), msg);
		}
	}
	
    /**
     * Warning logging.
     * 
     * @param tag The tag name.
     * @param msg The message text.
     */
	public static void warning(final String tag, final String msg) {
		if(enabled && Log.isLoggable(tagOf(tag), Log.WARN)) {
			Log.w(tagOf(tag), msg);
		}
	}
	
	public static String stackTraceOf(final Exception ex) {
	    return Log.getStackTraceString(ex);
	}
	
    /**
     * Error logging.
     * 
     * @param tag The tag name.
     * @param msg The message text.
     * @param ex The thrown exception.
     */
	public static void logError(final String tag, final String msg, final Exception ex) {
        // Logs regardless of enabled and the device's log level.
        Log.e(tagOf(tag), msg, ex);
	}

    /**
     * Warning logging.
     * 
     * @param tag The tag name.
     * @param msg The message text.
     * @param ex The thrown exception.
     */
	public static void logWarning(final String tag, final String msg, final Exception ex) {
        // Logs regardless of enabled and the device's log level.
        Log.w(tagOf(tag), msg, ex);
	}
	
	public static String stackTraceOf(final Throwable th) {
        return Log.getStackTraceString(th);
	}
}
