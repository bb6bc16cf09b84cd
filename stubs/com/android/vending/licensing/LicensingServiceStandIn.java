/*
 * Stand-in for Google Play's licensing service, which is not on this machine. It always refuses:
 * every request is answered NOT_LICENSED, unsigned.
 */
package com.android.vending.licensing;

public class LicensingServiceStandIn extends ILicensingService.Stub {
    public static final int NOT_LICENSED = 0x1;

    @Override
    public void checkLicense(long nonce, String packageName, ILicenseResultListener listener) {
        // The nonce and package name are ignored, unlike the real service.
        listener.verifyLicense(NOT_LICENSED, null, null);
    }
}
