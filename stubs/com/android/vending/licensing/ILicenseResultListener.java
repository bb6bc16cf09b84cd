/*
 * Stand-in for Google Play's licensing service interface (an AIDL file apps copy in), written for
 * this app; the service itself is not on this machine, see LicensingServiceStandIn.
 */
package com.android.vending.licensing;

/**
 * Receives the licensing service's answer to one request.
 */
public interface ILicenseResultListener {
    /**
     * No RemoteException is declared here, unlike the AIDL-generated method.
     */
    void verifyLicense(int responseCode, String signedData, String signature);
}
