// Stand-in for the Android licence verification library's Obfuscator type, which no package
// registry serves.
package com.android.vending.licensing;

/** Turns a string into text that only the same obfuscator can turn back. */
public interface Obfuscator {

    String obfuscate(String original);

    String unobfuscate(String obfuscated) throws ValidationException;
}
