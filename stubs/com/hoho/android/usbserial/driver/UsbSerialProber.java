/*
 * Replacement for usb-serial-for-android (no registry serves it), written for this app: USB CDC
 * serial devices only, with the members the app calls.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Finds the attached devices that have a CDC data interface.
 */
public class UsbSerialProber {

    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber();
    }

    /**
     * Drivers in device name order, so an index into the list names the same device every time.
     */
    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<UsbSerialDriver>();
        for (UsbDevice device : new TreeMap<String, UsbDevice>(usbManager.getDeviceList()).values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                // Only CDC data interfaces are matched; the library's default prober also picks
                // drivers for several vendor-specific chips by vendor and product id.
                if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                    drivers.add(new CdcAcmSerialDriver(device));
                    break;
                }
            }
        }
        return drivers;
    }
}
