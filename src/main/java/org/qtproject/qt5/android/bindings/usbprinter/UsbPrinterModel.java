/*
 * Holds a USB device and descriptive strings about it as plain fields that callers set and read.
 * Nothing here queries the device, so each string stays null until it is set.
 */
package org.qtproject.qt5.android.bindings.usbprinter;

import android.hardware.usb.UsbDevice;

public class UsbPrinterModel {
    /**
     * Stored independently of the strings below; setting a new device does not update them.
     */
    private UsbDevice usbDevice;

    private String mProductName;
    private String mDeviceName;
    private String mManufacturer;
    private String mVendorID;
    private String mProductID;
    /**
     * Has a setter but no getter in this class, so the value is only read from inside it.
     */
    private String mDeviceSerial;

    public UsbDevice getUsbDevice(){ return usbDevice; };
    public void setUsbDevice(UsbDevice usbDevice) { this.usbDevice = usbDevice; }

    public String getProductName() {
        return mProductName;
    }

    public void setProductName(String productName) {
        this.mProductName = productName;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public void setDeviceName(String deviceName) {
        this.mDeviceName = deviceName;
    }

    public String getManufacturer() {
        return mManufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.mManufacturer = manufacturer;
    }

    public String getVendorID() {
        return mVendorID;
    }

    public void setVendorID(String vendorID) {
        this.mVendorID = vendorID;
    }

    public String getProductID() {
        return mProductID;
    }

    public void setProductID(String productID) {
        this.mProductID = productID;
    }

    public void setDeviceSerial(String serial) {
        this.mDeviceSerial = serial;
    }
}
