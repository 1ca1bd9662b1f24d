package com.lorsavia.android.HealthDataManagement.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.Obfuscator;
import com.android.vending.licensing.ServerManagedPolicy;
import com.android.vending.licensing.ValidationException;

import java.util.UUID;

public class LicenseHelper {
	private final static String TAG = "GLH";
	private static final String LICENSE_PUBLIC_KEY = "YOUR_BASE64_LICENSE_PUBLIC_KEY";
	// placeholder salt, to be replaced by the app's own values
	private static final byte[] SALT = new byte[] {
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
	};
    private Activity activity;
    private LicenseListener listener;
	private LicenseCheckerCallback callback;
	/**
	 * Set in each checkLicense call and shared with isLicensedCached and the callback.
	 */
	private Obfuscator validator;
	
    public static final String PREF_KEY_COLLECTION_NAME = "collectionName";
    public static final String PREF_KEY_ISSUE_IDENTIFIER = "issueIdentifier";
    /**
     * Its value also names the preferences file that holds the two keys above.
     */
    public static final String PREF_KEY_ARTICLE_NAME = "articleName";

    public LicenseHelper(Activity activity, LicenseListener listener) {
        this.activity = activity;
        this.listener = listener;
    }
	
	public void checkLicense() {
        String deviceID = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        
		validator = new AESObfuscator(SALT, activity.getPackageName(), deviceID);
		
		// A valid stored pair skips the server round trip completely.
		if (isLicensedCached()) {
			listener.onLicensed();
		} else {
			callback = new LicenseCallback();
			LicenseChecker checker = new LicenseChecker(activity, new ServerManagedPolicy(activity, validator), LICENSE_PUBLIC_KEY);
			checker.checkAccess(callback);
		}
	}
	
	public boolean isLicensedCached() {
	    boolean result = false;
	    SharedPreferences prefs = activity.getSharedPreferences(PREF_KEY_ARTICLE_NAME, Context.MODE_PRIVATE);
	    if (prefs.contains(PREF_KEY_COLLECTION_NAME) && prefs.contains(PREF_KEY_ISSUE_IDENTIFIER)) {
	        String name = prefs.getString(PREF_KEY_COLLECTION_NAME, "");
	        String identifier = prefs.getString(PREF_KEY_ISSUE_IDENTIFIER, "");
	        try {
                result = name.equals(validator.unobfuscate(identifier));
            } catch (ValidationException e) {
                e.printStackTrace();
            }   
	    }
	    return result;
	}
	
	/**
	 * Every outcome ends in exactly one listener call.
	 */
	private class LicenseCallback implements LicenseCheckerCallback {

        @Override
        public void allow() {
            SharedPreferences prefs = activity.getSharedPreferences(PREF_KEY_ARTICLE_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            String name = UUID.randomUUID().toString();
            // Each key is written only if it is absent, so an existing pair is kept, and commit
            // writes it synchronously.
            if (!prefs.contains(PREF_KEY_COLLECTION_NAME)) {
                prefsEditor.putString(PREF_KEY_COLLECTION_NAME, name);
                prefsEditor.commit();
            }
            if (!prefs.contains(PREF_KEY_ISSUE_IDENTIFIER)) {
                prefsEditor.putString(PREF_KEY_ISSUE_IDENTIFIER, validator.obfuscate(name));
                prefsEditor.commit();
            }
            listener.onLicensed();
        }

        @Override
        public void dontAllow() {
            // A denial still counts as licensed when a valid stored pair exists.
            if (isLicensedCached()) {
                listener.onLicensed();
            } else {
                listener.onNotLicensed();
            }
        }

        @Override
        public void applicationError(LicenseCheckerCallback.ApplicationErrorCode arg0) {
            // Server or setup errors also fall back to the stored pair. They are logged only when
            // that fallback fails.
            if (isLicensedCached()) {
                listener.onLicensed();
            } else {
                DebugLog.debug(TAG, "Error from server " + arg0);
                listener.onNotLicensed();
            }
        }
	    
	}
	
	public interface LicenseListener {
	    
	    public void onNotLicensed();
	    
	    public void onLicensed();
	    
	}
}
