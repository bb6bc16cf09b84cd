/*
 * Replacement for usb-serial-for-android (no registry serves it), written for this app: USB CDC
 * serial devices only, with the members the app calls.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

public interface UsbSerialDriver {
    UsbDevice getDevice();

    List<UsbSerialPort> getPorts();
}
