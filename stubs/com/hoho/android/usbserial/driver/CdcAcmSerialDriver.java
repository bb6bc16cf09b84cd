/*
 * Replacement for usb-serial-for-android (no registry serves it), written for this app: USB CDC
 * serial devices only, with the members the app calls.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * A USB CDC ACM device: data over the bulk endpoints of its data interface, line coding through a
 * control transfer to its communication interface.
 */
public class CdcAcmSerialDriver implements UsbSerialDriver {
    private static final int REQUEST_TYPE_CLASS_INTERFACE_OUT = 0x21;
    private static final int SET_LINE_CODING = 0x20;

    private final UsbDevice mDevice;
    private final UsbSerialPort mPort = new CdcAcmSerialPort();

    public CdcAcmSerialDriver(UsbDevice device) {
        mDevice = device;
    }

    @Override
    public UsbDevice getDevice() {
        return mDevice;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(mPort);
    }

    private class CdcAcmSerialPort implements UsbSerialPort {
        private UsbDeviceConnection mConnection = null;
        private UsbInterface mDataInterface = null;
        private int mControlIndex = 0;
        private UsbEndpoint mReadEndpoint = null;
        private UsbEndpoint mWriteEndpoint = null;

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            if (mConnection != null) {
                throw new IOException("Already open");
            }
            UsbInterface dataInterface = null;
            for (int i = 0; i < mDevice.getInterfaceCount(); i++) {
                UsbInterface usbInterface = mDevice.getInterface(i);
                if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                    // Only this interface's id is kept, for control transfers, and only the data
                    // interface is claimed below, whereas the library's driver claims the
                    // communication interface as well.
                    mControlIndex = usbInterface.getId();
                } else if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                    dataInterface = usbInterface;
                }
            }
            if (dataInterface == null || !connection.claimInterface(dataInterface, true)) {
                throw new IOException("Cannot claim the CDC data interface");
            }
            for (int i = 0; i < dataInterface.getEndpointCount(); i++) {
                UsbEndpoint endpoint = dataInterface.getEndpoint(i);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        mReadEndpoint = endpoint;
                    } else {
                        mWriteEndpoint = endpoint;
                    }
                }
            }
            if (mReadEndpoint == null || mWriteEndpoint == null) {
                connection.releaseInterface(dataInterface);
                throw new IOException("No bulk endpoints");
            }
            mDataInterface = dataInterface;
            mConnection = connection;
        }

        private void checkOpen() throws IOException {
            if (mConnection == null) {
                throw new IOException("Port not open");
            }
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            checkOpen();
            // Any stop-bit value but 2 is sent as 0, one stop bit, so the 1.5 stop bits that the
            // library encodes as 1 cannot be set.
            byte[] lineCoding = {
                    (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                    (byte) (stopBits == 2 ? 2 : 0), (byte) parity, (byte) dataBits
            };
            if (mConnection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE_OUT, SET_LINE_CODING, 0, mControlIndex,
                    lineCoding, lineCoding.length, 5000) < 0) {
                throw new IOException("Setting line coding failed");
            }
        }

        @Override
        public int read(byte[] dest, int timeoutMillis) throws IOException {
            checkOpen();
            return Math.max(0, mConnection.bulkTransfer(mReadEndpoint, dest, dest.length, timeoutMillis));
        }

        @Override
        public int write(byte[] src, int timeoutMillis) throws IOException {
            checkOpen();
            // Makes one bulk transfer and returns a short count as it is, whereas the library's
            // write keeps sending until all of src is out.
            int written = mConnection.bulkTransfer(mWriteEndpoint, src, src.length, timeoutMillis);
            if (written < 0) {
                throw new IOException("Write failed");
            }
            return written;
        }

        /**
         * CDC devices have no latency timer, so there is nothing to set.
         */
        @Override
        public void setLatencyTimer(int latencyMillis) throws IOException {
            checkOpen();
        }

        @Override
        public void close() throws IOException {
            checkOpen();
            mConnection.releaseInterface(mDataInterface);
            mConnection.close();
            mConnection = null;
        }
    }
}
