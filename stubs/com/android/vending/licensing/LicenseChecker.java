// Stand-in for the Android licence verification library's LicenseChecker, which no package
// registry serves. There is no licence server here: every check is refused.
package com.android.vending.licensing;

import android.content.Context;

/** Stand-in licence check that always refuses, answering from a background thread like a server reply. */
public class LicenseChecker {

    public LicenseChecker(Context context, Policy policy, String publicKey) {
    }

    /**
     * Ignores the policy, which the library asks first and whose cached allow skips the server.
     */
    public void checkAccess(final LicenseCheckerCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                callback.dontAllow();
            }
        }, "LicenseChecker").start();
    }
}
