/*
 * Drives a USB-to-serial adapter for Modbus RTU traffic. connect picks one detected USB serial
 * driver by index, opens that driver's first port and applies the line settings. write and
 * readTimeout then move bytes while connected, and disconnect closes the port. Every public method
 * is synchronized on the instance, and connect and disconnect also hold the shared
 * WEMXModbusRtu.connSyncObj lock. Failures return -1 rather than throwing.
 */
package com.ixmevex.driver;

import android.app.Activity;
import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.IOException;
import java.util.List;

/**
 * Modbus RTU Driver
 */
public final class ModbusRtu {
	
	/**
	 * Scratch size for a single rawRead; readTimeout copies each chunk from this buffer into the
	 * caller's array.
	 */
	private static final int MAX_SERIALBUF_SIZE = 4096;
	
	/**
	 * Stays -1 until connect succeeds, then holds the driver index passed in; disconnect resets it
	 * to -1.
	 */
	public int mOpenPortNumber = -1;
	private Activity mActivity = null;
	private UsbSerialPort port = null;
	private boolean isConnected = false;
	private byte[] serialRawBuf = new byte[MAX_SERIALBUF_SIZE];
    
	public ModbusRtu(Activity pActivity) {
		mActivity = pActivity;
	}

	public synchronized int connect( int p_portNumber, int p_baud, int p_flow_control, int p_dataLen, int p_stop_bit, char p_parity ) {

		WEMXModbusRtu.dbgMsg("WEMXModbusRtu connect 11 ------------- "+p_portNumber + " "+p_baud+ " "+isConnected + " "+Thread.currentThread() );
		
		synchronized( WEMXModbusRtu.connSyncObj ) {
			
			// An existing connection returns 0 without reapplying the new baud, data bits, stop
			// bits or parity.
			if(isConnected) {
				return 0;
			}
			
			if( WEMXModbusRtu.isPortOpend(p_portNumber) ) {
				WEMXModbusRtu.dbgMsg("WEMXModbusRtu connect ERR already opened -- ");
				return -1;
			}

			int DRIVER_PARITY = UsbSerialPort.PARITY_NONE;
			if( p_parity == 'N') {
				DRIVER_PARITY = UsbSerialPort.PARITY_NONE;
			}
			else if( p_parity == 'O' ) {
				DRIVER_PARITY = UsbSerialPort.PARITY_ODD;
			}
			else {
				// Any parity character other than 'N' or 'O', including 'E', selects even parity.
				DRIVER_PARITY = UsbSerialPort.PARITY_EVEN;
			}
			
			UsbManager manager = (UsbManager) mActivity.getSystemService(Context.USB_SERVICE);
			List<UsbSerialDriver> availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(manager);
			if (availableDrivers.isEmpty()) {
				WEMXModbusRtu.dbgMsg("WEMXModbusRtu connect ERR 1 -- ");
				return -1;
			}
			
	        if( WEMXModbusRtu.onDebug ) {
				for(int i = 0; i < availableDrivers.size(); i++) {
					UsbSerialDriver tmpDriver = availableDrivers.get(i);
					List<UsbSerialPort> tmpPrt = tmpDriver.getPorts();
					WEMXModbusRtu.dbgMsg("WEMXModbusRtu available driver "+tmpDriver + " "+tmpPrt.size());
				}
	        }
	        
			// The number indexes the list of detected drivers, not a port inside one driver; with
			// two adapters attached, 1 opens the second one found.
			if( !(p_portNumber >=0 && p_portNumber < availableDrivers.size()) ) {
				WEMXModbusRtu.dbgMsg("ERROR : WEMXModbusRtu connect invalid portNumber -- ");
				return -1;
			}
			
			// Open a connection to the driver selected by the port number.
			UsbSerialDriver driver = availableDrivers.get(p_portNumber);
			UsbDeviceConnection connection = manager.openDevice(driver.getDevice());
			if (connection == null) {
				WEMXModbusRtu.dbgMsg("WEMXModbusRtu connect ERR 2 -- ");
				return -1;
			}

			List<UsbSerialPort> sPorts = driver.getPorts();
			if(sPorts.size() < 1) {
				WEMXModbusRtu.dbgMsg("WEMXModbusRtu connect ERR 4  -- ");
				return -1;
			}
			
			// Most have just one port (port 0).
			port = sPorts.get(0);
			
			// If opening or configuring fails, the port is closed again and isConnected stays
			// false, so a later connect starts over.
			try {
				port.open(connection);
				port.setParameters(p_baud, p_dataLen, p_stop_bit, DRIVER_PARITY);
			}
			catch (Exception e) {
				WEMXModbusRtu.dbgMsg("WEMXModbusRtu connect Error------------- ");
				e.printStackTrace();
				try { port.close(); } catch (IOException e2) { }
				return -1;
			}
			
			mOpenPortNumber = p_portNumber;
			isConnected = true;
			
			WEMXModbusRtu.dbgMsg("WEMXModbusRtu connect OK -- "+p_portNumber);
			
		}
		return 0;
	}

    public synchronized int disconnect() {
		
		WEMXModbusRtu.dbgMsg("WEMXModbusRtu disconnect          <<  "+mOpenPortNumber+" "+isConnected);

		synchronized( WEMXModbusRtu.connSyncObj ) {

			if(isConnected) {
				try {
					port.close();
				} catch (IOException e) {
				}
				
				mOpenPortNumber = -1;
				isConnected = false;
			}
			
			return 0;
		}
    }
    
    /**
     * Only the first len bytes are copied and sent, with a 3000 ms timeout; -1 comes back when not
     * connected, when len is zero or negative, or when the write throws.
     */
    public synchronized int write( byte[] buf, int len ) {
    	
    	int writtenSize = -1;
    	
       	if(!isConnected) {
    		return writtenSize;
    	}
    	
       	if(len <= 0) {
       		return writtenSize;
       	}
       	
    	byte [] tmpBuf = new byte[len];
    	System.arraycopy(buf, 0, tmpBuf, 0, len);
    	try {
	    	writtenSize = port.write(tmpBuf, 3000);
    	}
    	catch(Exception e) {
    		return writtenSize;
    	}
    	WEMXModbusRtu.dbgMsg("WEMXModbusRtu write 5 ..  "+len+" "+writtenSize);
    	return writtenSize;
    }

    
    /**
     * Reads once from the serial port.
     *
     * @param buf
     * @param milliTimeout
     * @return number of bytes read, or -1 on error
     */
    private synchronized int rawRead( byte[] buf, int milliTimeout ) {

		int len = 0;
		try {
			len = port.read(buf, milliTimeout);
		} catch (IOException e) {
			WEMXModbusRtu.dbgMsg("WEMXModbusRtu rawRead Exception ..\t");
			return -1;
		}

		return len;
    }
	
	/**
	 * Reads in 250 ms slices until at least reqLen bytes have arrived or milliTimeout has passed,
	 * e.g. reqLen 8 with chunks of 5 then 3 returns 8. The deadline is checked only after each
	 * read, so a call can run up to one slice past milliTimeout. If nothing arrives within 1000
	 * ms, about four reads happen and 0 is returned.
	 */
	public synchronized int readTimeout ( byte[] buf, int reqLen, int milliTimeout ) {

		int recvDataSize = -1;
		int totalReadedSize = 0;
		
		long startTime = System.currentTimeMillis();
		long endTime = startTime + milliTimeout;
		
		if(!isConnected) {
			return recvDataSize;
		}

		int singleReadTimeout = 250; 
		while(true) {
			
			int readedSize = rawRead(serialRawBuf, singleReadTimeout);
			// A read error returns -1 and drops any bytes already gathered in this call.
			if(readedSize < 0) {
				recvDataSize = -1;
				return recvDataSize;
			}
			
			System.arraycopy(serialRawBuf, 0, buf, totalReadedSize, readedSize);
			totalReadedSize += readedSize;
			// One read can deliver more than remains, so the result may exceed reqLen.
			if( totalReadedSize >= reqLen) {
				recvDataSize = totalReadedSize;
				return recvDataSize;
			}
			
			if(System.currentTimeMillis() >= endTime) {
				recvDataSize = totalReadedSize;
				return recvDataSize;
			}
			
			if(!isConnected) {
				return recvDataSize;
			}
		}
	}
}
