// Stand-in for the Android licence verification library's ValidationException, which no package
// registry serves.
package com.android.vending.licensing;

/** Thrown when obfuscated text cannot be turned back: tampered, truncated or from another key. */
public class ValidationException extends Exception {

    public ValidationException(String message) {
        super(message);
    }
}
