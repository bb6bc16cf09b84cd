/*
 * Gives open, send and timed read access to one USB device by delegating to a UsbDeviceCom, and
 * keeps the last read in fields for the getters. open must run first, since sendMsg, readMsg and
 * close call usbDeviceCom without a null check.
 */
package org.qtproject.qt5.android.bindings.usbprinter;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;

public class UsbPrinterComService {
    private UsbDeviceCom usbDeviceCom = null;
    private UsbManager mUsbManager;
    private UsbDevice mUsbDevice;

    private byte rxMsgData[];
    private int rxMsgDataLen;

    private static final int COM_BUFFER_SIZE = 1024;

    public UsbPrinterComService(UsbManager _UsbManager, UsbDevice _UsbDevice){
        mUsbManager = _UsbManager;
        mUsbDevice = _UsbDevice;

    }

    /**
     * Builds a fresh UsbDeviceCom on every call, after closing one that is still open.
     */
    public boolean open() {
        if (usbDeviceCom != null)
            usbDeviceCom.disconnect();
        usbDeviceCom = new UsbDeviceCom(mUsbManager, mUsbDevice);
        return usbDeviceCom.connect();
    }

    public void close() {
        usbDeviceCom.disconnect();
        usbDeviceCom = null;
    }

    /**
     * Returns -1 for a non-positive length without touching the device; otherwise it returns the
     * count from UsbDeviceCom.send.
     */
    public int sendMsg(byte msg[], int msgLen) { return msgLen > 0 ? usbDeviceCom.send(msg, msgLen) : -1; }

    /**
     * Polls until the first chunk arrives or timeOutMSec passes, then returns 1 if any bytes were
     * read, else 0. Each pass waits up to 10 ms in receive and then sleeps 10 ms, so 100 ms with
     * no data gives about five polls. A timeout of 0 or less skips the loop. The loop stops after
     * one chunk, so the offset passed to receive is always 0.
     */
    public int readMsg(long timeOutMSec)
    {
        int result = 0;  // result - 0: failed   1: success

        // A new buffer is made on each call, so arrays returned earlier by getRxMsgData keep their
        // old contents.
        rxMsgData = new byte[COM_BUFFER_SIZE];
        rxMsgDataLen = 0;
        int rxCount;

        long timeHandle;
        timeHandle = startTimer();
        while (timeOutChecker(timeHandle, timeOutMSec)) {  // loop until timeout
            rxCount = usbDeviceCom.receive(rxMsgData, rxMsgDataLen, 10); // Non-blocking. Timeout parameter is effective.
            if (rxCount > 0) {
                rxMsgDataLen += rxCount;
                break;    // break from 'while'
            } else {
                // wait before polling again
                SystemClock.sleep(10);
            }
        }

		// Check result.
        if (rxMsgDataLen > 0){
            result = 1;
        }
        return result;
    }

    public byte[] getRxMsgData() { return rxMsgData; }
    public int getRxMsgDataLen() { return rxMsgDataLen; }

    private long startTimer() { return System.currentTimeMillis(); }

    private boolean timeOutChecker(long timeHandle, long timeout_mSec) {
        long currentTime = System.currentTimeMillis();
        return currentTime < timeHandle + timeout_mSec;
    }

}
