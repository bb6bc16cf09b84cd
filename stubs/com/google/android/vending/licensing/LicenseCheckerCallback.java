/*
 * Stand-in for Google Play's licensing library (no registry serves it), written for this app:
 * only the members its licence check calls.
 */
package com.google.android.vending.licensing;

/**
 * Receives the outcome of a licence check.
 */
public interface LicenseCheckerCallback {
    int ERROR_NOT_MARKET_MANAGED = 3;
    int ERROR_INVALID_PUBLIC_KEY = 5;

    void allow(int reason);
    void dontAllow(int reason);
    void applicationError(int errorCode);
}
