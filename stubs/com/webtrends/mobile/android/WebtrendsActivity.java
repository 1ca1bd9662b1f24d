// Stand-in for the Webtrends analytics SDK's activity base class, which no package registry
// serves. It adds nothing to android.app.Activity.
package com.webtrends.mobile.android;

import android.app.Activity;

/** Stand-in base activity of the analytics SDK: a plain Activity. */
public class WebtrendsActivity extends Activity {
}
