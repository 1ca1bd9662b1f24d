// Stand-in for the Android licence verification library's callback type, which no package
// registry serves.
package com.android.vending.licensing;

/** Receives the answer of a licence check. */
public interface LicenseCheckerCallback {

    void allow();

    void dontAllow();

    void applicationError(ApplicationErrorCode errorCode);

    /** Why a licence check could not be made. */
    enum ApplicationErrorCode {
        CHECK_FAILED
    }
}
