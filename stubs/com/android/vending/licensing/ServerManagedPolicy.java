// Stand-in for the Android licence verification library's server-managed policy, which no
// package registry serves. It grants nothing: the stand-in LicenseChecker always refuses.
package com.android.vending.licensing;

import android.content.Context;

/** Stand-in policy that would keep the licence server's answers, obfuscated, on the device. */
public class ServerManagedPolicy implements Policy {

    /**
     * Ignores both arguments and stores nothing, unlike the library's policy.
     */
    public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
    }
}
