/*
 * Forwards WebView JavaScript console messages to the debug log under a given tag, which defaults
 * to the class name.
 */
package com.lorsavia.android.HealthDataManagement.util;

import android.webkit.WebChromeClient;

public class BrowserWebChromeClient extends WebChromeClient {
	private final String tag;
	
	public BrowserWebChromeClient(final String tag) {
		this.tag = tag;
	}

	public BrowserWebChromeClient() {
		this.tag = "BrowserWebChromeClient";
	}

	@Override
	public void onConsoleMessage(final String message, final int lineNumber, final String sourceID) {
		DebugLog.debug(tag, message + " -- From line " + lineNumber + " of " + sourceID);
	}

}
