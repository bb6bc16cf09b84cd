/*
 * Contract for license and purchase handling. It covers checking a local license file (INVALID,
 * VALID or NOFILE) and the server, showing information, purchase and device register, unregister
 * and clear popups, giving a user id, and consuming a PLC license. The two constants are product
 * id strings.
 */
package org.qtproject.qt5.android.bindings.view;

public interface WEMXPurchaseInterface {

    public static final String INAPP_LICENSE1 = "license_1";
    public static final String PLC_TESTER_PRO = "plc_tester_pro";

    enum FileCheck {
        INVALID,
        VALID,
        NOFILE;
    }

    public FileCheck onCheckLicenseFile();
    public void onCheckLicenseServer();

    public void onShowInformation();
    public void onShowPurchaseLicensePopup(String productId, String msg);
    public void onShowRegisterDevicePopup();
    public void onShowUnregisterDevicePopup();
    public void onShowClearDevicePopup();
    public String getUserID();

    public void onConsumePlcLicense();
}
