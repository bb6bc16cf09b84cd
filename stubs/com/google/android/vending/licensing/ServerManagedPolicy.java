/*
 * Stand-in for Google Play's licensing library (no registry serves it), written for this app:
 * only the members its licence check calls.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the last answer, obfuscated, in the app's preferences and allows access only while that
 * answer is LICENSED.
 */
public class ServerManagedPolicy implements Policy {
    private static final String PREFS_FILE = "com.google.android.vending.licensing.ServerManagedPolicy";
    private static final String KEY_LAST_RESPONSE = "lastResponse";

    private final SharedPreferences mPreferences;
    private final Obfuscator mObfuscator;

    public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
        mPreferences = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        mObfuscator = obfuscator;
    }

    @Override
    public void processServerResponse(int response) {
        mPreferences.edit().putString(KEY_LAST_RESPONSE, mObfuscator.obfuscate(Integer.toString(response), KEY_LAST_RESPONSE)).commit();
    }

    @Override
    public boolean allowAccess() {
        String stored = mPreferences.getString(KEY_LAST_RESPONSE, null);
        String response = stored == null ? null : mObfuscator.unobfuscate(stored, KEY_LAST_RESPONSE);
        // Only a stored LICENSED allows access here; the library's policy also checks the answer's
        // validity time and lets RETRY through within a grace period.
        return Integer.toString(LICENSED).equals(response);
    }
}
