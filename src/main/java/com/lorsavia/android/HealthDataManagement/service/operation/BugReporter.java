/*
 * Sends a bug report as a GET request whose query holds the URL-encoded report fields. The request
 * runs on a new thread, so send returns before it finishes. The response is not read beyond
 * fetching its stream, and only its content length is logged. Failures are logged and never reach
 * the caller, and the returned object carries no state.
 */
package com.lorsavia.android.HealthDataManagement.service.operation;

import android.content.Context;
import android.net.Uri;

import com.lorsavia.android.HealthDataManagement.service.LorsaviaService;
import com.lorsavia.android.HealthDataManagement.service.json.JsonServiceOperation;
import com.lorsavia.android.HealthDataManagement.util.DebugLog;
import com.lorsavia.webreader.view.data.response.PagesMetadata;

import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * Create a request operation that sends a bug report to the server.
 */
public class BugReporter {

	private static final String logTag = "BugReportOperation";
	private static final String fileName = "WSBugReport.json";

	private static final Class metadataClass = PagesMetadata.class;

	
	public enum BugReportType {
		EXCEPTION,
		DEV_REPORT
	};
	
	/**
	 * bugReportType must be non-null, since toString is called on it before any request is made.
	 */
	public static BugReporter send(final Context ctx, String appName, String appVersion,
		String osVersion, String shortName, String bugReport, BugReportType bugReportType) {
		BugReporter self = new BugReporter();

		Map<String, String> params = new HashMap<String, String>();
		// putEncoded changes and returns the same map, so each reassignment keeps that one map.
		params = putEncoded(params, "appName", appName);
		params = putEncoded(params, "appVersion", appVersion);
		params = putEncoded(params, "os", "Android");
		params = putEncoded(params, "osVersion", osVersion);
		params = putEncoded(params, "bugReportType", bugReportType.toString());
		params = putEncoded(params, "shortName", shortName);
		params = putEncoded(params, "bugReport", bugReport);
		
		final String url = JsonServiceOperation.buildUrl(ctx, fileName, null, params);

		final HttpClient httpClient = LorsaviaService.createHttpClient();
		// The network call runs off the calling thread, so a caller on the UI thread is not
		// blocked.
		Thread thread = new Thread() {
			public void run() {
				try {
					HttpGet httpGet = new HttpGet(url);

					HttpResponse response = httpClient.execute(httpGet);

					HttpEntity entity = response.getEntity();

					if (entity != null) {
						entity.getContent();
						DebugLog.debug(logTag, "Response from exception handler "
							+ entity.getContentLength());
					}

				} catch (SocketTimeoutException ex) {
					DebugLog.error(logTag, DebugLog.stackTraceOf(ex));

				} catch (Exception ex) {
					DebugLog.error(logTag, DebugLog.stackTraceOf(ex));
				} finally {
					// The client is this report's own, so shutting it down releases the connection.
					httpClient.getConnectionManager().shutdown();
				}
			}
		};

		thread.start();

		return self;
	}

	/**
	 * Uri.encode escapes reserved characters, e.g. "a&b" becomes "a%26b", so a value cannot split
	 * or end the query string.
	 */
	public static Map<String, String> putEncoded(Map<String, String> params, String key, String value) {
		// We need to URL-Encode the values because they can contain &, /, ?, etc.
		String encodedValue = Uri.encode(value);
		params.put(key, encodedValue);
		return params;
	}	
	
}
