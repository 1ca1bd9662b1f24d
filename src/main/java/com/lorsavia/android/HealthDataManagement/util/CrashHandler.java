package com.lorsavia.android.HealthDataManagement.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.lorsavia.android.HealthDataManagement.R;
import com.lorsavia.android.HealthDataManagement.LorsaviaApplication;
import com.lorsavia.android.HealthDataManagement.service.operation.BugReporter;

/**
 * This class is an exception handler for uncaught exceptions.
 * When an exception happens, we try to report the error
 * using the BugReporter operation. To prevent too many reports
 * from being sent a simple restriction scheme exists. This is done
 * by keeping a list of Countdowns (by default a day restriction and a
 * week restriction) in the class EntrySelector and use selectBest
 * to see which entry restricts a send if any.
 * 
 * To register a handler, call #register(Context) once.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	
	public static final String TAG = "ExceptionHandler";

	private static final String versionKey = "VERSION";
	private static final String timeFrameStartKey = "timeFrameStart";
	private static final String actionsTakenKey = "actionsTaken";
	private static String packageName;
	private static String versionName;
	private static String osVersion;
	
	/**
	 * The version of the restriction file. To change restrictions, increment this number and
	 * change the entry in the initialization of restrictions
	 */
	private static final int restrictionVersion = 1;
	private static String restrictionsPrefsName = "timeRestrictions";
	private static Thread.UncaughtExceptionHandler defaultHandler;
	/**
	 * Each Countdown's index in this array is part of its saved key names (timeFrameStart0,
	 * actionsTaken1, ...). Reordering, adding or removing entries needs restrictionVersion raised,
	 * so loadRestrictions discards the old values.
	 */
	private static EntrySelector restrictions = new EntrySelector(new Countdown[] { new Countdown(86400, 2, "Max 2 bugs a day."), new Countdown(604800, 4, "Max 4 bugs a week") });
	private static String deviceInfo = "";
	
	/**
	 * Register this uncaught exception handler and load the saved restrictions.
	 * Returns false if a handler was already registered.
	 */
	public static boolean register(final Context context) {
		boolean registered = false;
		if( defaultHandler == null ) {
			DebugLog.debug(TAG, "Register exception handler");
			// defaultHandler also serves as the "already registered" flag. It is captured before
			// this handler replaces it, so the finally block in uncaughtException passes on to the
			// previous handler and not back to this one.
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			// Restrictions are loaded before the handler is installed, so a crash right after
			// registration already sees the saved counts.
			loadRestrictions();
			Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
			
			PackageManager pm = context.getPackageManager();
			try {
				PackageInfo metaInfo = pm.getPackageInfo(context.getPackageName(), 0);
				packageName = metaInfo.packageName;
				versionName = metaInfo.versionName;
				// If the package lookup fails, these three fields stay null and deviceInfo stays
				// empty.
				osVersion = android.os.Build.VERSION.RELEASE;
				
				StringBuilder builder = new StringBuilder();
				builder.append("Version: ").append(metaInfo.versionName).append("\n");
				builder.append("Package Name: ").append(metaInfo.packageName).append("\n");
				builder.append("Device Model: ").append(android.os.Build.MODEL).append("\n");
				builder.append("Manufacturer: ").append(android.os.Build.MANUFACTURER).append("\n");
				builder.append("Version Release:").append(android.os.Build.VERSION.RELEASE).append("\n");
				builder.append("Board:").append(android.os.Build.BOARD).append("\n");
				builder.append("Brand:").append(android.os.Build.BRAND).append("\n");
				builder.append("Device:").append(android.os.Build.DEVICE).append("\n");
				builder.append("Display:").append(android.os.Build.DISPLAY).append("\n");
				builder.append("Fingerprint:").append(android.os.Build.FINGERPRINT).append("\n");
				builder.append("Host:").append(android.os.Build.HOST).append("\n");
				builder.append("ID:").append(android.os.Build.ID).append("\n");
				builder.append("Model:").append(android.os.Build.MODEL).append("\n");
				builder.append("Product:").append(android.os.Build.PRODUCT).append("\n");
				builder.append("Tags:").append(android.os.Build.TAGS).append("\n");
				builder.append("Time:").append(android.os.Build.TIME).append("\n");
				builder.append("Type:").append(android.os.Build.TYPE).append("\n");
				builder.append("User:").append(android.os.Build.USER).append("\n");
				deviceInfo = builder.toString();
			} catch( PackageManager.NameNotFoundException e ) {
				e.printStackTrace();
			}
			DebugLog.debug(TAG, deviceInfo);
			registered = true;
		}
		return registered;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		try {
			DebugLog.info(TAG, "Unhandled exception on "+thread);
			DebugLog.info(TAG, deviceInfo);
			Context ctx = LorsaviaApplication.getInstance();
			// Reports are sent only when the profile string is not "dev", compared
			// case-insensitively.
			if( !ctx.getString(R.string.profile).equalsIgnoreCase("dev") ) {
				// A null result means no Countdown blocks a send. Otherwise the blocking entry is
				// returned and its name is logged.
				Countdown left = restrictions.selectBest();
				if( left == null ) {
					String fullStackTrace = StackTraces.getStackTrace(throwable);
					// Class name plus one level of cause, e.g. "class
					// java.lang.IllegalStateException caused by class java.io.IOException".
					String shortTrace = throwable.getClass().toString();
					Throwable cause = throwable.getCause();
					if( cause != null ) {
						shortTrace += " caused by " + cause.getClass().toString();
					}
					BugReporter.send(ctx, packageName, versionName, osVersion, shortTrace, fullStackTrace, BugReporter.BugReportType.EXCEPTION);
					
					// This runs only after send returns. If send throws, the catch skips it and
					// the attempt is not counted against the limits.
					restrictions.nextEntry();
					// commit() writes synchronously, so the counts reach storage before the
					// previous handler runs.
					saveRestrictions();
				} else {
					DebugLog.info(TAG, "Cannot send anymore crashes: "+left.getName());
				}
			} else {
				DebugLog.debug(TAG, "Not sending exception to bug log because we are using the dev profile");
			}
		} catch( Exception e ) {
			// Logs the original throwable, not the exception that interrupted reporting.
			DebugLog.error(TAG, DebugLog.stackTraceOf(throwable));
		} finally {
			// Always pass the exception on to the previous default handler,
			// no matter what happens above
			defaultHandler.uncaughtException(thread, throwable);
		}
	}
	
	/**
	 * Writes the version, then each entry's timestamp and actions taken under index-suffixed
	 * keys.
	 */
	public static void saveRestrictions() {
		SharedPreferences prefs = LorsaviaApplication.getInstance().getSharedPreferences(restrictionsPrefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(versionKey, restrictionVersion);
		Countdown[] entries = restrictions.getEntries();
		for( int i = 0 ; i < entries.length ; i++ ) {
			editor.putLong(timeFrameStartKey+i, entries[i].timestamp);
			editor.putInt(actionsTakenKey+i, entries[i].actionsTaken);
		}
		editor.commit();
	}
	
	public static void loadRestrictions() {
		SharedPreferences prefs = LorsaviaApplication.getInstance().getSharedPreferences(restrictionsPrefsName, Context.MODE_PRIVATE);
		Countdown[] entries = restrictions.getEntries();
		// A missing version reads as 0, so an empty file is cleared as well. In that case the
		// entries keep their initial in-memory values.
		if( prefs.getInt(versionKey, 0) != restrictionVersion ) {
			DebugLog.debug(TAG, "Old restriction version, removing old time restrictions");
			// Discard the past values, not of the same version
			SharedPreferences.Editor editor = prefs.edit();
			editor.clear();
			editor.commit();
		} else {
			for( int i = 0 ; i < entries.length ; i++ ) {
				// Keys missing from a same-version file read as 0.
				entries[i].timestamp = prefs.getLong(timeFrameStartKey+i, 0);
				entries[i].actionsTaken = prefs.getInt(actionsTakenKey+i, 0);
			}		
		}
	}
	
}
