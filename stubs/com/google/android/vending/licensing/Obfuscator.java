/*
 * Stand-in for Google Play's licensing library (no registry serves it), written for this app:
 * only the members its licence check calls.
 */
package com.google.android.vending.licensing;

/**
 * Hides stored licence answers from casual reading and editing.
 */
public interface Obfuscator {
    String obfuscate(String original, String key);

    /**
     * Returns null when the data was not obfuscated for this key on this device.
     */
    String unobfuscate(String obfuscated, String key);
}
