/*
 * Replacement for usb-serial-for-android (no registry serves it), written for this app: USB CDC
 * serial devices only, with the members the app calls.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

/**
 * One serial port of a USB device.
 */
public interface UsbSerialPort {
    int PARITY_NONE = 0;
    int PARITY_ODD = 1;
    /**
     * There is no PARITY_MARK or PARITY_SPACE here, unlike the library, which defines them as 3
     * and 4.
     */
    int PARITY_EVEN = 2;

    void open(UsbDeviceConnection connection) throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    /**
     * Returns the bytes read into dest, 0 when none arrived within timeoutMillis.
     */
    int read(byte[] dest, int timeoutMillis) throws IOException;

    int write(byte[] src, int timeoutMillis) throws IOException;

    void setLatencyTimer(int latencyMillis) throws IOException;

    void close() throws IOException;
}
