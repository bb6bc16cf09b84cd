/*
 * Finds attached USB printers, answers cover and paper status queries, and sends raw print bytes
 * to them. setContext must run first: it takes the UsbManager from the context and fills
 * mUsbPrinterMap, which every later lookup reads by a key of "usb" plus the device id, or by
 * "DEFAULT" for the first printer found. queryStatus and the print worker both open a
 * UsbPrinterComService on the mapped device, send a DLE EOT real-time status request, and judge
 * the first byte read back. Printing runs on a new thread and sends data only when the cover reads
 * closed and paper reads present.
 */
package org.qtproject.qt5.android.bindings.usbprinter;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.qtproject.qt5.android.bindings.QtActivity;

public class weMXCommonLinePrinter implements weMXPrinterInterface {
	private static final String TAG = "weMXCommonLinePrinter";

	private UsbManager mUsbManager;
	/**
	 * Keyed by "usb" plus the device id, such as "usb1002"; entries stay until a failure in
	 * initUSBPrinter clears the map, since no other code here removes them.
	 */
	private HashMap<String, UsbPrinterModel> mUsbPrinterMap = new HashMap<String, UsbPrinterModel>();
	/**
	 * Set only while still null, so a later initUSBPrinter run keeps the earlier default.
	 */
	private UsbPrinterModel mDefaultPrinter = null;

	/**
	 * Must be a QtActivity, because initUSBPrinter casts it to hand over the printer list.
	 */
	Context activity = null;

	private String printerlist = "";
	
	
	@SuppressWarnings("unused")
	private void initUSBPrinter() {
		StringBuffer strBuffer = new StringBuffer();

		try {
			Collection<UsbDevice> list = mUsbManager.getDeviceList().values();
			for (Iterator<UsbDevice> iterator = list.iterator();
				 iterator.hasNext();) {

				UsbDevice device = iterator.next();
				int 	  nIdx 	     = 0;

				int interfaceCnt = device.getInterfaceCount();
			
				// Only interfaces of the printer class with subclass 1 are taken, and a device
				// without one adds nothing.
				for (nIdx=0; nIdx < interfaceCnt; nIdx++)
				{
					UsbInterface usbInterface = device.getInterface(nIdx);

					int infClass = usbInterface.getInterfaceClass();
					int subclass = usbInterface.getInterfaceSubclass();

					if((infClass != UsbConstants.USB_CLASS_PRINTER)||(subclass != 1))
						continue;

					Log.i(TAG,
						  "============== Found USB PRINTER ================\n" +
						  "DeviceClass: " + device.getDeviceClass() + "\n" +
						  "DeviceID: " + device.getDeviceId() + "\n" +
						  "DeviceName: " + device.getDeviceName() + "\n" +
						  "ManufacturerName: " + device.getManufacturerName() + "\n" +
						  "ProductName: " + device.getProductName() + "\n" +
						  "DeviceProtocol: " + device.getDeviceProtocol() + "\n" +
						  "DeviceSubclass: " + device.getDeviceSubclass() + "\n" +
						  "InterfaceCount: " + device.getInterfaceCount() + "\n" +
						  "ProduceId: " + device.getProductId() + "\n" +
						  "VendorId: " + device.getVendorId() + "\n" +
						  "SerialNumber: " + device.getSerialNumber() + "\n" +
						  "=================================================\n");

					// The serial number is stored on the model but is not the map key, which comes
					// from getDeviceId.
					String usbDeviceKey = device.getSerialNumber();

					UsbPrinterModel usbPrinterModel = new UsbPrinterModel();
					usbPrinterModel.setDeviceSerial(usbDeviceKey);
					usbPrinterModel.setUsbDevice(device);
					usbPrinterModel.setProductName(device.getProductName());
					usbPrinterModel.setDeviceName(device.getDeviceName());
					usbPrinterModel.setManufacturer(device.getManufacturerName());
					usbPrinterModel.setVendorID(String.valueOf(device.getVendorId()));
					usbPrinterModel.setProductID(String.valueOf(device.getProductId()));

					mUsbPrinterMap.put("usb" + String.valueOf(device.getDeviceId()), usbPrinterModel);
					Log.d(TAG, "USB PRINTER:usb" + String.valueOf(device.getDeviceId()));
					// Each line reads like "usb1002[ProductName]", one per matching interface.
					strBuffer.append("usb" + String.valueOf(device.getDeviceId()) + "[" +  device.getProductName() + "]\n");

					// Choose one of printers as default
					if (mDefaultPrinter == null) {
						mDefaultPrinter = usbPrinterModel;
						mUsbPrinterMap.put("DEFAULT", usbPrinterModel);
					}
				}
			} // eo for ()

			// Handed to QtActivity only after the whole scan, and an empty string when no printer
			// matched.
			printerlist = strBuffer.toString();
			((QtActivity) activity).setUSBPrinterList(printerlist);

		} catch (Throwable e) {
			// Any failure, including a context that is not a QtActivity, empties the map and
			// default, so lookups report not found instead of using a partial scan.
			e.printStackTrace();
			mUsbPrinterMap.clear();
			mDefaultPrinter = null;
		}
	}

	
	/**
	 * Must be called before queryStatus or sendToPrinter, since both depend on mUsbManager and the
	 * map built here.
	 */
	public void setContext(Context context) {
		Log.d(TAG, "weMXCommonLinePrinter.setContext:" + context);

		this.activity = context;
		mUsbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
		initUSBPrinter();
	}

	/**
	 * Returns 1 when the cover reads closed, 0 when it reads open or the printer is silent, and -1
	 * when the key is not in the map or has no device; a connection is opened and closed on each
	 * call.
	 */
	private int isCoverClose(String productName) {
		int doorStatus = -1;

		Log.d(TAG, "isCoverClose:" + productName);

		UsbPrinterModel mUsbModel = mUsbPrinterMap.get(productName);
		if (mUsbModel == null) {
			Log.d(TAG, productName + ": Not Found");
		}
		else {
			UsbDevice mUsbDevice = mUsbModel.getUsbDevice();
			if (mUsbDevice == null) {
				Log.d(TAG, productName + ": UsbDevice is null");
			}
			else {
				UsbPrinterComService usbPrinter = new UsbPrinterComService(mUsbManager, mUsbDevice);
				usbPrinter.open();

				boolean _isDoorClosed = isCoverClose( usbPrinter );
				boolean _isPaperPresent = isPaperPresent( usbPrinter );

				usbPrinter.close();

				doorStatus = _isDoorClosed? 1 : 0;
			}
		}
		return doorStatus;
	}

	/**
	 * Same lookup and connection steps as the cover check, but reports the roll paper result: 1
	 * present, 0 absent or silent, -1 not found.
	 */
	private int isPaperPresent(String productName) {
		int isPresent = -1;

		Log.d(TAG, "isPaperPresent:" + productName);

		UsbPrinterModel mUsbModel = mUsbPrinterMap.get(productName);
		if (mUsbModel == null) {
			Log.d(TAG, productName + ": Not Found");
		}
		else {
			UsbDevice mUsbDevice = mUsbModel.getUsbDevice();
			if (mUsbDevice == null) {
				Log.d(TAG, productName + ": UsbDevice is null");
			}
			else {
				UsbPrinterComService usbPrinter = new UsbPrinterComService(mUsbManager, mUsbDevice);
				usbPrinter.open();

				boolean _isDoorClosed = isCoverClose( usbPrinter );
				boolean _isPaperPresent = isPaperPresent( usbPrinter );

				usbPrinter.close();

				isPresent = _isPaperPresent? 1 : 0;
			}
		}

		return isPresent;
	}

	//
	// String item = "isDoorClosed" or "isPaperPresent"
	//
	public int queryStatus(String productName, String item) {

		// Item matching ignores case; an unknown item gives -1, and a null item throws
		// NullPointerException from equalsIgnoreCase.
		Log.d(TAG, "queryStatus:" + productName + " " + item);

		if (item.equalsIgnoreCase("isDoorClosed"))
			return isCoverClose(productName);

		if (item.equalsIgnoreCase("isPaperPresent"))
			return isPaperPresent(productName);

		// invalid item
		return -1;
	}

	// cover open or no response, return false
	private boolean isCoverClose(UsbPrinterComService usbPrinter)
	{
		// result is never changed, so the only true outcome is the early return for a clear cover
		// bit.
		boolean result = true;

		byte arrRealtimeStatus[] = {
			(byte)0x10,						// DLE
			(byte)0x04,						// EOT
			(byte)0x02						// OFFLINE STATUS
		};

		// The request is written three times before one read, and readMsg(100) must return a
		// positive count for any reply to be judged.
		usbPrinter.sendMsg(arrRealtimeStatus, arrRealtimeStatus.length);
		usbPrinter.sendMsg(arrRealtimeStatus, arrRealtimeStatus.length);
		usbPrinter.sendMsg(arrRealtimeStatus, arrRealtimeStatus.length);

		if(usbPrinter.readMsg(100) > 0)
		{
			byte nOfflineStatus = usbPrinter.getRxMsgData()[0];

			Log.d(TAG, "<<<<<<< Offline status : 0x" + String.format("%02X ", nOfflineStatus));

			// Bit 0x04 set means cover open: a reply of 0x12 gives 0x12 & 0x04 = 0, so closed,
			// while 0x16 gives 0x04, so open.
			if((nOfflineStatus & (byte)0x04) == 0x00)
				return result;
		}

		// productName is the field last set by sendToPrinter, so a status query made before any
		// print logs null here.
		Log.e(TAG, productName + ":cover is open");
		return false;
	}

	// no paper or no response, return false
	private boolean isPaperPresent(UsbPrinterComService usbPrinter)
	{
		boolean result = true;

		byte arrRealtimeStatus[] = {
			(byte)0x10,						// DLE
			(byte)0x04,						// EOT
			(byte)0x04						// Roll paper sensor status
		};

		usbPrinter.sendMsg(arrRealtimeStatus, arrRealtimeStatus.length);
		usbPrinter.sendMsg(arrRealtimeStatus, arrRealtimeStatus.length);
		usbPrinter.sendMsg(arrRealtimeStatus, arrRealtimeStatus.length);

		if(usbPrinter.readMsg(100) > 0)
		{
			byte nRollPaper = usbPrinter.getRxMsgData()[0];

			Log.d(TAG, "<<<<<<< Roll paper sensor status : 0x" + String.format("%02X ", nRollPaper));

			// Both bits of 0x60 set means no paper: 0x12 & 0x60 = 0 passes as present, and 0x72 &
			// 0x60 = 0x60 fails; a negative byte still works because the mask keeps only these two
			// bits.
			if((nRollPaper & (byte)0x60) != 0x60)
				return result;
		}

		Log.e(TAG, productName + ":no paper");
		return false;
	}

	//
	// byte[] data is directly sent to printer
	//
	private String productName = null;
	/**
	 * Both fields hold only the latest job, and doPrint copies them before starting its thread.
	 */
	private byte[] arrForPrint = null;

	/**
	 * A null printer name or null data is ignored; otherwise the call returns at once and printing
	 * happens on its own thread, with no result reported back.
	 */
	public void sendToPrinter(String printname, byte[] data) {

		if(printname == null || data == null)
			return;

		this.productName = printname;
		this.arrForPrint = data;


		doPrint();
	}

	private void doPrint() {
		// The worker keeps this job's printer and data, so a later sendToPrinter call cannot
		// replace them before this one prints.
		final String productName = this.productName;
		final byte[] arrForPrint = this.arrForPrint;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				UsbPrinterModel mUsbModel = mUsbPrinterMap.get(productName);
				if (mUsbModel == null) {
					Log.d(TAG, productName + ": Not Found");
				}
				else {
					UsbDevice mUsbDevice = mUsbModel.getUsbDevice();
					if (mUsbDevice == null) {
						Log.d(TAG, productName + ": UsbDevice is null");
					}
					else {
						UsbPrinterComService usbPrinter = new UsbPrinterComService(mUsbManager, mUsbDevice);
						usbPrinter.open();

						// Cover is checked before paper, and data is sent only after both pass;
						// each failing branch closes the connection itself.
						boolean _isDoorClosed = isCoverClose( usbPrinter );

						if (!_isDoorClosed) {
							usbPrinter.close();
						}
						else {
							boolean _isPaperPresent = isPaperPresent( usbPrinter );

							if (!_isPaperPresent) {
								usbPrinter.close();
							}
							else {
								int ret = -1;

								if (arrForPrint != null) {
									Log.d(TAG, "SEND DATA TO PRINTER:" + arrForPrint + " arr.length:" + arrForPrint.length);
									// ret is only logged, so a short or failed write is not
									// reported to the caller.
									ret = usbPrinter.sendMsg(arrForPrint, arrForPrint.length);
									Log.d(TAG, "SEND DATA TO PRINTER:" + arrForPrint + " ret:" + ret);
								}
								usbPrinter.close();
							}
						}
					}
				}
			}
		});
		thread.start();
	}
}
