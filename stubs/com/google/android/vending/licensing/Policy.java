/*
 * Stand-in for Google Play's licensing library (no registry serves it), written for this app:
 * only the members its licence check calls.
 */
package com.google.android.vending.licensing;

/**
 * Turns the licensing service's answers into an allow/deny decision.
 */
public interface Policy {
    int LICENSED = 0x0100;
    int NOT_LICENSED = 0x0231;
    int RETRY = 0x0123;

    /**
     * Takes one argument here; the library's method also takes the ResponseData.
     */
    void processServerResponse(int response);
    boolean allowAccess();
}
