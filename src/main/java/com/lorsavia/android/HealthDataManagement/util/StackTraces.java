/*
 * Turns a throwable's stack trace into a string, or logs the current call stack at error level
 * through DebugLog.
 */
package com.lorsavia.android.HealthDataManagement.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StackTraces {

    private StackTraces() {};
    
    public static String getStackTrace(final Throwable throwable) {
        final StringWriter sw = new StringWriter();
        // Printing into a StringWriter keeps the whole trace in memory for the return value.
        final PrintWriter pw = new PrintWriter(sw, true);
        throwable.printStackTrace(pw);
        pw.flush();
        sw.flush();
        return sw.toString();
    }
    
	public static void dumpStack()  {  
		try {		
			// Throwing and catching captures the caller's stack. The result is logged only when
			// DebugLog is enabled and error logging is allowed for the tag.
			throw new RuntimeException("Dump Stack");
		}
		catch (RuntimeException e) {
			DebugLog.error("DUMP STACK", DebugLog.stackTraceOf(e));
		}
	}
}
