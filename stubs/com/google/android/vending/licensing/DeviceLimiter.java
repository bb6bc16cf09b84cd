/*
 * Stand-in for Google Play's licensing library (no registry serves it), written for this app:
 * only the members its licence check calls.
 */
package com.google.android.vending.licensing;

/**
 * Decides whether a licensed user may use this device; returns a Policy reason.
 */
public interface DeviceLimiter {
    int isDeviceAllowed(String userId);
}
