// Stand-in for the Android licence verification library's Policy type, which no package registry
// serves. The stand-in LicenseChecker never consults a policy, so it has no members.
package com.android.vending.licensing;

/** Stand-in licence policy: decides nothing, since the stand-in check always refuses. */
public interface Policy {
}
