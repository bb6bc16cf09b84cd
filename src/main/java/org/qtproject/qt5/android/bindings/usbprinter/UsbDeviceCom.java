/*
 * Wraps one USB device so bytes can be sent to it and read from it over bulk endpoints. connect()
 * uses lookupInterface to pick a printer-class or CDC data interface, then setInterface to open
 * the device and claim that interface. It then calls setEndpoint to record the bulk IN and OUT
 * endpoints and write an init command. send and both receive methods go through the stored
 * connection and return 0 when there is none. disconnect releases the interface and closes the
 * connection.
 */
package org.qtproject.qt5.android.bindings.usbprinter;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

public class UsbDeviceCom {
    private static final String TAG = UsbDeviceCom.class.getName();

    private UsbManager mUsbManager = null;
    private UsbDevice mUsbDevice = null;
    private UsbDeviceConnection mUsbConnection = null;
    private UsbInterface mUsbInterface = null;
    /**
     * Set by setEndpoint to the last bulk IN endpoint found; it stays null if the interface has
     * none, and receive reads its packet size.
     */
    private UsbEndpoint mEndpointIn;			// usb bulk: in
    private UsbEndpoint mEndpointOut;			// usb bulk: out

    /**
     * Holds "0" until setEndpoint replaces it with the connection's serial string.
     */
    private String mSerialNumber = "0";     // Serial Number


    public UsbDeviceCom(UsbManager _usbManager, UsbDevice _usbDevice) {
        mUsbManager = _usbManager;
        mUsbDevice = _usbDevice;
        mUsbConnection = null;
        mUsbInterface = null;
    }

    /**
     * Returns true only if an interface was found, opened and claimed. When lookupInterface
     * returns null, setInterface opens nothing and leaves the connection fields null, which the
     * check below catches.
     */
    boolean connect() {
        boolean result = false;

        Log.d(TAG, "===== Begin UsbService Connect... =====");
        if (mUsbDevice != null) {
            UsbInterface usbInterface = lookupInterface(mUsbDevice);
            setInterface(mUsbDevice, usbInterface);
        }
        else
        {
            Log.d(TAG, "UsbDevice is Null");
        }

        // setEndpoint runs only after an interface is claimed, because it reads endpoints from
        // mUsbInterface and writes through mUsbConnection. connect still returns true when no bulk
        // endpoints are found.
        if ((mUsbDevice != null) && (mUsbConnection != null) && (mUsbInterface != null)) {
            setEndpoint(mUsbDevice, mUsbConnection, mUsbInterface);
            result = true;
            Log.d(TAG, "===== Success!!! UsbService Connect... =====");
        } else {
            Log.d(TAG, "===== Fail!!! UsbService Connect... =====");
        }

        return result;
    }

    /**
     * Passing nulls makes setInterface only tear down: it releases the claimed interface, closes
     * the connection, clears the device and returns false.
     */
    void disconnect() {
        Log.d(TAG, "===== Begin UsbService close... =====");
        setInterface(null, null);
    }

	/**
	 * Returns the first interface, in index order, that is either printer class with subclass 1
	 * and protocol 2 or CDC data class. It returns null when none match, including on a device
	 * with zero interfaces. For example, if interface 0 is another class and interface 1 is CDC
	 * data, the result is interface 1.
	 */
	private UsbInterface lookupInterface(UsbDevice device) {
		UsbInterface usbInterface = null;
		int nCount = device.getInterfaceCount();

		for (int i=0; i < nCount; i++) {
			usbInterface = device.getInterface(i);
			int infClass = usbInterface.getInterfaceClass();
			int subclass = usbInterface.getInterfaceSubclass();
			int protocol = usbInterface.getInterfaceProtocol();

			if ((infClass == UsbConstants.USB_CLASS_PRINTER && subclass == 1 && protocol == 2) ||
                    (infClass == UsbConstants.USB_CLASS_CDC_DATA)) {     // CDC virtual COM port support.
				break;
			}
			// Reset so that finishing the loop without a match returns null rather than the last
			// interface checked.
			usbInterface = null;
		}
		return usbInterface;
	}

	/**
	 * Closes any open connection first, so the old handle is released before a new one opens. The
	 * fields are assigned only after both the open and the claim succeed, and a failed claim
	 * closes the new connection.
	 */
	private boolean setInterface(UsbDevice device, UsbInterface usbInterface) {
		boolean result = false;

		if (mUsbConnection != null) {
			if (mUsbInterface != null) {
				mUsbConnection.releaseInterface(mUsbInterface);
				mUsbInterface = null;
			}
			mUsbConnection.close();
			mUsbDevice = null;
			mUsbConnection = null;
		}

		if ((device != null) && (usbInterface != null)) {
			UsbDeviceConnection usbConnection = mUsbManager.openDevice(device);
			if (usbConnection == null) {
				Log.e(TAG, "setInterface: USB connection open failed");
			} else {
				// The true argument forces the claim by detaching a kernel driver bound to the
				// interface.
				if (usbConnection.claimInterface(usbInterface, true) == false) {
					Log.e(TAG, "setInterface: claim interface failed!");
					usbConnection.close();
				} else {
					mUsbDevice = device;
					mUsbConnection = usbConnection;
					mUsbInterface = usbInterface;
					result = true;

					Log.d(TAG, "\n=================== UsbDevice ===================\n" +
							"DeviceClass: " + mUsbDevice.getDeviceClass() + "\n" +
							"DeviceID: " + mUsbDevice.getDeviceId() + "\n" +
							"DeviceName: " + mUsbDevice.getDeviceName() + "\n" +
							"DeviceProtocol: " + mUsbDevice.getDeviceProtocol() + "\n" +
							"DeviceSubclass: " + mUsbDevice.getDeviceSubclass() + "\n" +
							"InterfaceCount: " + mUsbDevice.getInterfaceCount() + "\n" +
							"ProduceId: " + mUsbDevice.getProductId() + "\n" +
							"VendorId: " + mUsbDevice.getVendorId() + "\n" +
							"=================================================\n");

					Log.d(TAG, "\n============== UsbDeviceConnection ==============\n" +
							"FileDescriptor: " + mUsbConnection.getFileDescriptor() + "\n" +
							"SerialNumber: " + mUsbConnection.getSerial() + "\n" +
							"=================================================\n");

					Log.d(TAG, "\n================= UsbInterface ==================\n" +
							"EndpointCount: " + mUsbInterface.getEndpointCount() + "\n" +
							"Id: " + mUsbInterface.getId() + "\n" +
							"InterfaceClass: " + mUsbInterface.getInterfaceClass() + "\n" +
							"InterfaceProtocol: " + mUsbInterface.getInterfaceProtocol() + "\n" +
							"InterfaceSubClass: " + mUsbInterface.getInterfaceSubclass() + "\n" +
							"=================================================\n");
				}
			}
		} else {
			Log.e(TAG, "setInterface: invalid a device context!");
		}
		return result;
	}

	/**
	 * When an interface has more than one bulk endpoint in a direction, the last one wins, and a
	 * missing direction leaves its field null. The init bytes are sent only when both directions
	 * were found.
	 */
	private void setEndpoint(UsbDevice device, UsbDeviceConnection conn, UsbInterface usbInterface) {
		mUsbDevice = device;
        mUsbConnection = conn;
        mUsbInterface = usbInterface;
        mSerialNumber = conn.getSerial();

        UsbEndpoint epOut = null;
        UsbEndpoint epIn = null;

		int nEPCount = mUsbInterface.getEndpointCount();
		for (int i=0; i < nEPCount; i++) {
            UsbEndpoint ep = mUsbInterface.getEndpoint(i);
			if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                switch (ep.getDirection()) {
                    case UsbConstants.USB_DIR_IN:
                        epIn = ep;
                        break;
                    case UsbConstants.USB_DIR_OUT:
                        epOut = ep;
                        break;
                }
			}
		}
        mEndpointOut = epOut;
        mEndpointIn = epIn;

		if (mEndpointOut != null && mEndpointIn != null) {
			Log.d(TAG, "device online: " + getSerialNumber() + "\n" +
					"=========== UsbEndpoint (USB_DIR_OUT) ===========\n" +
                    "Address: " + mEndpointOut.getAddress() + "\n" +
                    "Attributes: " + mEndpointOut.getAttributes() + "\n" +
                    "Direction: " + mEndpointOut.getDirection() + "\n" +
                    "EndpointNumber: " + mEndpointOut.getEndpointNumber() + "\n" +
                    "Interval: " + mEndpointOut.getInterval() + "\n" +
                    "MaxPacketSize: " + mEndpointOut.getMaxPacketSize() + "\n" +
                    "Type: " + mEndpointOut.getType() + "\n" +

					"=========== UsbEndpoint (USB_DIR_IN) ============\n" +
                    "Address: " + mEndpointIn.getAddress() + "\n" +
                    "Attributes: " + mEndpointIn.getAttributes() + "\n" +
                    "Direction: " + mEndpointIn.getDirection() + "\n" +
                    "EndpointNumber: " + mEndpointIn.getEndpointNumber() + "\n" +
                    "Interval: " + mEndpointIn.getInterval() + "\n" +
                    "MaxPacketSize: " + mEndpointIn.getMaxPacketSize() + "\n" +
                    "Type: " + mEndpointIn.getType() + "\n" +
					"=================================================\n");

            byte [] byteCmdInit = {0x1B, 0x40};     // Printer Command, Init Command
            // Timeout 0 lets this transfer wait with no limit, and the byte count it returns is
            // not checked.
            mUsbConnection.bulkTransfer(mEndpointOut, byteCmdInit, byteCmdInit.length, 0);      // try to transmit once...
		} else {
			Log.d(TAG, "Not found endpoints!");
		}
	}

    private String getSerialNumber() { return mSerialNumber; }

	/**
	 * Returns the bulkTransfer count, which is negative on failure, or 0 when not connected.
	 * Timeout 0 waits until the transfer completes.
	 */
	int send(byte [] txData, int txDataLen) {
        int nSendByte = 0;
        if (mUsbConnection != null) {
            nSendByte = mUsbConnection.bulkTransfer(mEndpointOut, txData, txDataLen, 0);
        }
		return nSendByte;
	}

    // Buffering
	int receive(byte [] rxBuffer, int timeout) {
		int nRxBytes = 0;

        if (mUsbConnection == null) return nRxBytes;

        int maxPacketSize = mEndpointIn.getMaxPacketSize();
        byte [] buffer = new byte[maxPacketSize];

        // Default: timeout '0' means no timeout... blocked call.
        nRxBytes = mUsbConnection.bulkTransfer(mEndpointIn, buffer, maxPacketSize, timeout);

        // if rxBytes returns '0', don't need to call arraycopy()
        if (nRxBytes > 0)
        {
            System.arraycopy(buffer, 0, rxBuffer, 0, nRxBytes);
        }

        return nRxBytes;
	}

	/**
	 * Works like the two-argument receive but places the bytes at rxBuffer[offSet]; offSet plus
	 * the received count must fit in rxBuffer.
	 */
	int receive(byte [] rxBuffer, int offSet, int timeout) {
		int nRxBytes = 0;

        if (mUsbConnection == null) return nRxBytes;

        int maxPacketSize = mEndpointIn.getMaxPacketSize();
        byte [] buffer = new byte[maxPacketSize];

        // Default: timeout '0' means no timeout... blocked call.
        nRxBytes = mUsbConnection.bulkTransfer(mEndpointIn, buffer, maxPacketSize, timeout);

        // if rxBytes returns '0', don't need to call arraycopy()
        if (nRxBytes > 0)
        {
            System.arraycopy(buffer, 0, rxBuffer, offSet, nRxBytes);
        }

        return nRxBytes;
	}
}
