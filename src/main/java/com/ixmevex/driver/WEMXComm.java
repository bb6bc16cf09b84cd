/*
 * Opens one communication channel to a device over USB serial, Bluetooth RFCOMM or a driver loaded
 * by reflection, and routes connect, write, timed read and disconnect to the matching transport.
 * connect picks the transport from the port name prefix (USB:, BT:, BLTIN:, or none for USB), then
 * records connectionType and mOpenPortName and sets isConnected. write, readTimeout and disconnect
 * switch on connectionType and do nothing useful until connect has succeeded. connect, disconnect,
 * write, readTimeout and setSerialLatencyTime are synchronized on the instance, and connect and
 * disconnect also lock the shared WEMXCommManager.connSyncObj so the cross-channel open-port check
 * and the open happen together. Each transport keeps its own fields: port for USB, the Bluetooth
 * socket fields, and bltinInfs/bltinObj for the reflected driver.
 */
package com.ixmevex.driver;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;

public final class WEMXComm {

  /**
   * Indexes into bltinInfs, the Method array returned by the reflected driver's getMethods;
   * connectBltin, disconnectBltin, readBltinTimeout and writeBltin each invoke the entry at their
   * index.
   */
  private static final int BLTIN_METHOD_CONNECT		= 0;
  private static final int BLTIN_METHOD_DISCONNECT	= 1;  
  private static final int BLTIN_METHOD_READTIMEOUT = 2;
  private static final int BLTIN_METHOD_WRITE		= 3;  
  
  /**
   * Size of serialRawBuf, the scratch buffer each USB rawRead fills before its bytes are copied
   * out to the caller's buffer.
   */
  private static final int MAX_SERIALBUF_SIZE = 4096;
  
  /**
   * Values of connectionType, set by connect once a transport has opened and used by disconnect,
   * write and readTimeout to choose a branch.
   */
  private static final int SERIAL_CONNECTIONTYPE_USB = 1;
  private static final int SERIAL_CONNECTIONTYPE_BT  = 2;
  private static final int SERIAL_CONNECTIONTYPE_BLTIN  = 3;  
  
  /**
   * Request code passed to startActivityForResult when connectBluetooth asks the user to turn
   * Bluetooth on.
   */
  private static final int REQUEST_ENABLE_BT = 90000;
  
  /**
   * Upper-cased full port name, prefix included, while connected and null otherwise;
   * WEMXCommManager.isPortOpend compares against it to keep two channels off one port.
   */
  public  String mOpenPortName = null;
    
  private int connectionType; 
  private Activity mActivity = null;  
  private UsbSerialPort port = null;  
  private boolean isConnected = false;
  private byte[] serialRawBuf = new byte[MAX_SERIALBUF_SIZE];
  /**
   * Last value given to setSerialLatencyTime; when nonzero, readSerialTimeout polls with the
   * caller's timeout if it is under 250 ms instead of a fixed 250 ms.
   */
  private int mLatencyTime = 0;
     
  /**
   * Bluetooth client socket and its streams, set by connectBluetooth or, in server mode, by
   * readBluetoothTimeout when a peer is accepted.
   */
  BluetoothSocket btSocket = null;  
  InputStream btSocketIn = null;
  OutputStream btSocketOut = null;
  /**
   * Non-null only in server mode (BT: with an empty name); readBluetoothTimeout accepts incoming
   * peers on it.
   */
  BluetoothServerSocket mmServerSocket = null;  
  
  /**
   * Method table and handle for the reflected driver; the table is loaded once and kept across
   * reconnects, while the handle is cleared by disconnectBltin.
   */
  Method[] bltinInfs = null;  
  Object bltinObj = null;
  
  public WEMXComm(Activity pActivity) {
    mActivity = pActivity;
  }

  /**
   * Opens the USB serial driver chosen by a COM<n> name and configures it, returning 0 or -1.
   * Example: COM1 gives index 0, the first driver the prober finds; COM0 or a number above the
   * driver count fails the range check. Flow control is not passed to the port.
   */
  private int connectSerial(String upPortName, int p_baud, int p_flow_control, int p_dataLen, int p_stop_bit, char p_parity ) {
    // port name : COM<n>, n is the 1-based index of the attached driver
	  
    if (!upPortName.startsWith("COM")) {
      WEMXCommManager.dbgMsg("WEMXComm serial connect invalid upPortName1 " + upPortName);
      return -1;		
    }
    int p_portNumber = -1;
    try {
      // substring(3) drops the COM prefix; anything non-numeric after it throws and is rejected.
      p_portNumber = Integer.parseInt(upPortName.substring(3));
    }
    catch(Exception ex) {
        WEMXCommManager.dbgMsg("WEMXComm serial connect invalid upPortName2 " + upPortName);
        return -1;		      
    }
    p_portNumber--;
  
    WEMXCommManager.cDbgMsg("WEMXComm serial connect  ------------- " + upPortName + " " + p_portNumber + " " + p_baud);
    // Any parity letter other than N or O selects even parity.
    int drvParity = 0;
    if (p_parity == 'N') {
      drvParity = UsbSerialPort.PARITY_NONE;
    }
    else if (p_parity == 'O') {
      drvParity = UsbSerialPort.PARITY_ODD;
    }
    else {
      drvParity = UsbSerialPort.PARITY_EVEN;
    }
  
    // Find all available drivers from attached devices.
    UsbManager manager = (UsbManager) mActivity.getSystemService(Context.USB_SERVICE);
    List<UsbSerialDriver> availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(manager);
    if (availableDrivers.isEmpty()) {
      WEMXCommManager.dbgMsg("WEMXComm serial connect ERR 1 -- ");
      return -1;
    }
    
    if (p_portNumber < 0 || p_portNumber >= availableDrivers.size() ) {
      WEMXCommManager.dbgMsg("ERROR : WEMXComm serial connect invalid portNumber -- " + p_portNumber);
      return -1;      
    }
    
    // Open a connection to the driver selected by the port number.
    UsbSerialDriver driver = availableDrivers.get(p_portNumber);
    // A null connection means the device could not be opened, so nothing has been stored in port
    // yet.
    UsbDeviceConnection connection = manager.openDevice(driver.getDevice());
    if (connection == null) {
      WEMXCommManager.dbgMsg("WEMXComm serial connect ERR 2 -- ");
      return -1;
    }
    
    // Most have just one port (port 0).
    List<UsbSerialPort> ports  = driver.getPorts();
    if (ports.size() < 1) {
      WEMXCommManager.dbgMsg("WEMXComm serial connect ERR 4  -- ");
      return -1;
    }

    // Only the first port of the driver is used, so a multi-port adapter exposes just its port 0
    // through a COM name.
    port = ports.get(0);
    try {
      port.open(connection);
      port.setParameters(p_baud, p_dataLen, p_stop_bit, drvParity);
    } catch (Exception ex) {
      WEMXCommManager.dbgMsg("WEMXComm serial connect Error------------- ");
      ex.printStackTrace();
      // The port is closed after a failed open or setParameters so it is not left open;
      // isConnected stays false.
      try {
        port.close();
      }
      catch(IOException ex2) {
      }
      return -1;
    }
    
    WEMXCommManager.dbgMsg("WEMXComm serial connect OK -- " + p_portNumber);    
    return 0;
  }

  /**
   * Returns 0 on success or when this channel is already connected (without reopening, whatever
   * the new parameters), and -1 if another channel holds the same name or the transport fails.
   * Example: "usb:com2" becomes USB:COM2, the prefix is cut to COM2, and connectSerial opens the
   * second driver.
   */
  public synchronized int connect(String portName, int p_baud, int p_flow_control, int p_dataLen, int p_stop_bit, char p_parity ) {
	  WEMXCommManager.cDbgMsg("WEMXComm connect  ------------- " + portName + " " + p_baud + " " + isConnected);    
    synchronized(WEMXCommManager.connSyncObj) {
      if (isConnected) {
        // 0 : device is already connected
        return 0;
      }
	  
      // Upper-casing makes names case-insensitive for the duplicate check and for the prefix tests
      // below.
      String upFullPortName = portName.toUpperCase();
      if( WEMXCommManager.isPortOpend(upFullPortName) ) {
        WEMXCommManager.dbgMsg("WEMXComm connect ERR already opened -- " + upFullPortName);
        return -1;
      }

      WEMXCommManager.cDbgMsg("WEMXComm connect ST1 " + upFullPortName);
      
      if( upFullPortName.startsWith("USB:" )) {
        String upPortName = upFullPortName.substring(4);    	  
        if (connectSerial(upPortName, p_baud, p_flow_control, p_dataLen, p_stop_bit, p_parity ) < 0) {
          WEMXCommManager.dbgMsg("WEMXComm connectSerial error : " + upFullPortName);
          return -1;
        }
        connectionType = SERIAL_CONNECTIONTYPE_USB;
      }
      else if( upFullPortName.startsWith("BT:" ) ) {
        String upPortName = upFullPortName.substring(3);   
        if (connectBluetooth(upPortName) < 0) {
          WEMXCommManager.dbgMsg("WEMXComm connectBluetooth error : " + upFullPortName);        
          return -1;
        } 
        connectionType = SERIAL_CONNECTIONTYPE_BT;
      }
      else if( upFullPortName.startsWith("BLTIN:" ) ) {
          // The BLTIN sub-name is cut from the original portName, so the reflected driver receives
          // it in its original case.
          String portSubName = portName.substring(6);
          if (connectBltin(portSubName, p_baud, p_flow_control, p_dataLen, p_stop_bit, p_parity ) < 0) {
            WEMXCommManager.dbgMsg("WEMXComm connectBltin error : " + portName);        
            return -1;
          } 
          connectionType = SERIAL_CONNECTIONTYPE_BLTIN;        	
      }
      else {
        // A name with no known prefix is treated as a bare COM<n> USB name.
        if (connectSerial(upFullPortName, p_baud, p_flow_control, p_dataLen, p_stop_bit, p_parity ) < 0) {
          WEMXCommManager.dbgMsg("WEMXComm default connect Serial error : " + upFullPortName);                
          return -1;
        } 
        connectionType = SERIAL_CONNECTIONTYPE_USB;
      }
      WEMXCommManager.cDbgMsg("WEMXComm connect ST3 ");

      // Set only after the transport opened, so a failed connect leaves the channel disconnected
      // and its name free for isPortOpend.
      mOpenPortName = upFullPortName;
      isConnected = true;

      WEMXCommManager.cDbgMsg("WEMXComm connect OK -- " + upFullPortName);  
      return 0;
    }
  }
  
  /**
   * Close errors are ignored because the channel is marked disconnected regardless.
   */
  private int disconnectSerial() {
	  try {
		port.close();
	} catch (IOException e) {
	}
    return 0;
  }
  
  /**
   * Returns 0 whether or not the channel was connected; it closes the transport by connectionType
   * and releases the name so another channel can open it.
   */
  public synchronized int disconnect() {
    WEMXCommManager.cDbgMsg("WEMXComm disconnect          <<  " + mOpenPortName + " " + isConnected );
    synchronized(WEMXCommManager.connSyncObj) {
      if (isConnected) {		
        switch(connectionType) {
        	case SERIAL_CONNECTIONTYPE_USB:
        		disconnectSerial();
        		break;
        	case SERIAL_CONNECTIONTYPE_BT:
        		disconnectBluetooth();
        		break;
            case SERIAL_CONNECTIONTYPE_BLTIN:
            	disconnectBltin();
            	break;
        		
        }
        mOpenPortName = null;
        isConnected = false;
      }
      return 0;
    }

  }
  
  // Write data to serial.
  private int writeSerial(byte[] buf, int len) {
    // Copies exactly len bytes so port.write receives an array of the requested length; returns
    // the library's write result, or -1 on an exception. The 3000 ms write timeout is fixed.
    int retval = -1;
    
    byte[] tmpBuf = new byte[len];
    System.arraycopy(buf, 0, tmpBuf, 0, len);
    try {
      retval = port.write(tmpBuf, 3000);
    } catch (Exception ex) {
      return -1;
    }
	
    WEMXCommManager.cDbgMsg("WEMXComm write 5 ..  " + len + " " + retval);
    return retval;
  }
  
  // Write data to serial.
  public synchronized int write(byte[] buf, int len) {
    // Returns -1 when disconnected or when len is zero or negative; otherwise the transport's
    // result.
    int retval = -1;
    
    if( isConnected && len > 0 ) {        
        switch(connectionType) {
	    	case SERIAL_CONNECTIONTYPE_USB:
	    		retval = writeSerial(buf, len);
	    		
	    		break;
	    	case SERIAL_CONNECTIONTYPE_BT:
	    		retval = writeBluetooth(buf, len);
	    		break;
            case SERIAL_CONNECTIONTYPE_BLTIN:
            	retval = writeBltin(buf, len);
            	break;
	    		
        }
    } 
    return retval;
  }
  
  /**
   * One USB read with a timeout; returns the bytes read, possibly 0, or -1 on IOException.
   */
  private int rawRead(byte[] buf, int milliTimeout) {
	    int len = 0;
	    try {
	    	len = port.read(buf, milliTimeout);
	    } catch (IOException e) {
	    	WEMXCommManager.dbgMsg("WEMXComm rawRead Exception ..\t");
	    	return -1;
	    }
	    return len;
  }
  
  /**
   * Gathers at least reqLen bytes or stops at the deadline, returning the count gathered so far;
   * -1 on a read error or if isConnected turns false. A poll can bring more than is still wanted,
   * so buf needs room past reqLen. Example: reqLen 10, timeout 1000, reads of 6 then 7 bytes
   * return 13.
   */
  private int readSerialTimeout(byte[] buf, int reqLen, int milliTimeout) {
    int readedSize = 0;
    int totalReadedSize = 0;
    
	long startTime = System.currentTimeMillis();    
    long endTime = startTime + milliTimeout;

    for(;;) {
      // With a latency timer set and a short timeout, a poll waits only milliTimeout, so a 100 ms
      // request does not stretch to 250; otherwise each poll waits 250 ms and the call can overrun
      // milliTimeout by up to one poll.
      if (mLatencyTime != 0 ) {
        if (milliTimeout < 250 ) {
          readedSize = rawRead(serialRawBuf, milliTimeout);
        }
        else {
          readedSize = rawRead(serialRawBuf, 250);
        }
      }
      else {
        readedSize = rawRead(serialRawBuf, 250);
      }
      
      if( readedSize < 0 ) {
        return -1;
      }

      if( readedSize > 0 ) {
        System.arraycopy(serialRawBuf, 0, buf, totalReadedSize, readedSize);
        totalReadedSize += readedSize;
        if( totalReadedSize >= reqLen ) {
          return totalReadedSize;
        }
      }
      
      long currTime = System.currentTimeMillis();
      if( currTime >= endTime ) {
        return totalReadedSize;
      }
      
      if( !this.isConnected ) {
        break;
      }
    }
    
    return -1;    
  }
      
  // Read data with a timeout.
  public synchronized int readTimeout(byte[] buf, int reqLen, int milliTimeout) {
    int retval = -1;    
    if( isConnected  ) {        
      switch(connectionType) {
    	case SERIAL_CONNECTIONTYPE_USB:    		
    		retval = readSerialTimeout(buf, reqLen, milliTimeout);
    		break;
    	case SERIAL_CONNECTIONTYPE_BT:
    		retval = readBluetoothTimeout(buf, reqLen, milliTimeout);
    		break;
        case SERIAL_CONNECTIONTYPE_BLTIN:
      		retval = readBltinTimeout(buf, reqLen, milliTimeout);    		
      		break;    		
      }
    } 
    return retval;
  }

  /**
   * Sets the USB latency timer and keeps the value for readSerialTimeout; a failure in the library
   * is only printed, and the value is stored anyway.
   */
  public synchronized void setSerialLatencyTime(int latencytime) {
	  // 버블투스 일경우에는 라이브러리를 호출하지 않는다.  
	  if( isConnected && !mOpenPortName.startsWith("BT:")) {  
			try {
				port.setLatencyTimer(latencytime);
			} catch (Exception e) {
				e.printStackTrace();
			}
	    	this.mLatencyTime = latencytime;
	    }
  } 
  
  /**
   * Writes and flushes all len bytes, returning len; -1 if there is no socket yet (server mode
   * before any peer is accepted) or on IOException.
   */
  private int writeBluetooth(byte[] buf, int len) {
	  if( btSocket == null ) {
		  WEMXCommManager.dbgMsg("WEMXComm write error 1 ..  " + len);        
		  return -1;
	  }
	  else {
		  try {
			  btSocketOut.write(buf, 0, len);
			  btSocketOut.flush();		 
		  } catch (IOException e) {
			  WEMXCommManager.dbgMsg("WEMXComm write error 2 ..  " + len);        
			  return -1;
		  }
	  }
	  WEMXCommManager.cDbgMsg("WEMXComm write 5 ..  " + len);
	  return len;
  }

  /**
   * In server mode it first polls accept with a 10 ms timeout until a peer connects, a client
   * socket already exists, or the deadline passes (returning 0); a newly accepted peer replaces
   * the current client socket. It then reads what available() reports, sleeping 50 ms when nothing
   * waits, until reqLen bytes arrive or the deadline passes.
   */
  private int readBluetoothTimeout(byte[] buf, int reqLen, int milliTimeout) {
    int totalReadedSize = 0;
    
    long startTime = System.currentTimeMillis();    
    long endTime = startTime + milliTimeout;

    if( mmServerSocket != null ) { 	
    	do { 
    		BluetoothSocket accSocket = null;
    		try {
    			accSocket = mmServerSocket.accept(10);
    		} catch(IOException ex) {
    		}
    		if( accSocket != null ) {
    			closeBluetoothClientSocket();
    			
    			btSocket = accSocket;
      			try {
      				btSocketIn = btSocket.getInputStream();
      				btSocketOut = btSocket.getOutputStream();
      				break;
      			} catch (IOException ex) {
      				WEMXCommManager.dbgMsg("readBluetoothTimeout inputStream/outputStream error : " + ex.toString());        
      				return -1;
      			}
    		}
    		
    		// An existing client socket already gives a peer to read from, so a failed accept does
    		// not hold up reading.
    		if( btSocket != null ) break;
    		
    		long currTime = System.currentTimeMillis();    		
    		if( currTime >= endTime ) {    	 
    			return 0;
    		}
    	}
    	while(true);
    }
	    
    WEMXCommManager.cDbgMsg("WEMXComm readBluetoothTimeout ... " + milliTimeout);    
    for(;;) {
      int avail = 0;
      try {
        avail = btSocketIn.available();
        if( avail > 0 ) {
          int readedSize = 0; 
          // Reads exactly what available() reports at offset totalReadedSize, so the total can
          // pass reqLen and buf needs room for it.
          readedSize = btSocketIn.read(buf, totalReadedSize, avail);		          
          totalReadedSize += readedSize;
        }
        else {
          Thread.sleep(50);
        }
      }
      catch(Exception ex) {
        WEMXCommManager.dbgMsg("WEMXComm readBluetoothTimeout available/read Exception ...");        
        totalReadedSize = -1;
        break;
      }
      
      if( totalReadedSize >= reqLen ) {
        break;
      }
	      
      long currTime = System.currentTimeMillis();
      if( currTime >= endTime ) {
        break;
      }
      
      if( !this.isConnected ) {
        totalReadedSize = -1;
        break;
      }

    }

    return totalReadedSize;
  }
  
  private void closeBluetoothClientSocket() {
	  // Close the streams before the socket.
	  try {
		  if (btSocketIn != null) {
			  btSocketIn.close();
			  btSocketIn = null;
		  }
		  if (btSocketOut != null) {
			  btSocketOut.close();
			  btSocketOut = null;
		  }
		  if (btSocket != null) {
			  btSocket.close();
			  btSocket = null;
		  }	    
	  } catch (IOException e) {
		  // On any close failure all three references are dropped anyway so a later connect or
		  // accept starts fresh.
		  btSocketIn = null;
		  btSocketOut = null;
		  btSocket = null;		  		  
		  WEMXCommManager.dbgMsg("WEMXComm closeBluetoothClientSocket close Exception ...");                         
	  }	    	
  }
  
  /**
   * Closes the client socket and, in server mode, the listening socket; always returns 0.
   */
  private int disconnectBluetooth() {
	closeBluetoothClientSocket();
    try {
  	  if( mmServerSocket != null ) {
    	  mmServerSocket.close();
    	  mmServerSocket = null;
	  }
    } catch (IOException e) {
      WEMXCommManager.dbgMsg("WEMXComm disconnectBluetooth close Exception ...");                   
    }
      
    return 0;
  }
  
  /**
   * Returns 0 after opening a listening socket (empty name) or connecting to the paired device
   * whose alias equals the name ignoring case; otherwise -1. If Bluetooth is off it asks the user
   * to enable it and fails, so the caller has to call connect again.
   */
  private int connectBluetooth(String upPortName) {
    
	  // Sockets left from an earlier session block a new connect until disconnect clears them.
	  if( (mmServerSocket != null || btSocket != null) ) {
		  WEMXCommManager.dbgMsg("connectBluetooth fatal state ...");        
		  return -1;
      }
	  
	  if (WEMXCommManager.btAdapter == null) {
		  WEMXCommManager.dbgMsg("Bluetooth adapter is not available.");        
		  return -1;
	  }

	  WEMXCommManager.cDbgMsg("Bluetooth adapter is found.");        
	  if (!WEMXCommManager.btAdapter.isEnabled() ) {
		  Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		  this.mActivity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		  return -1;
	  }

	  // Bluetooth is enabled
	  WEMXCommManager.cDbgMsg("Bluetooth is enabled. " + upPortName);        

	  // An empty name means: listen as a server instead of connecting to a device.
	  if( upPortName.equalsIgnoreCase("") ) {
		  try {
			  // Listening returns at once; peers are accepted later inside readBluetoothTimeout,
			  // so writes fail until a read has accepted one.
			  mmServerSocket  = WEMXCommManager.btAdapter.listenUsingRfcommWithServiceRecord("WEMX_BLUETOOTH_SERVER", WEMXCommManager.sppUuid);
		  }
		  catch(IOException ex) {
			  return -1;      
		  }
		  WEMXCommManager.dbgMsg("OK Connected to the bluetooth server socket. " + upPortName);
		  return 0;
	  }

	  // Find the paired device whose alias matches the port name.
	  BluetoothDevice btDevice = null;
	  String aliasName = null;
	  Set<BluetoothDevice> pairedDevices = WEMXCommManager.btAdapter.getBondedDevices();
	  for (BluetoothDevice dev : pairedDevices) {
		  try {
			  // The alias getter is looked up by reflection: getAliasName, replaced by getAlias in
			  // API 30. If the lookup or the call throws, the device is skipped with aliasName null.
			  Method method = dev.getClass().getMethod(Build.VERSION.SDK_INT >= 30 ? "getAlias" : "getAliasName");
			  if (method != null) {
				  aliasName = (String) method.invoke(dev);
			  }
		  }
		  catch(NoSuchMethodException ex) {
			  ex.printStackTrace();
		  }
		  catch(InvocationTargetException ex) {
			  ex.printStackTrace();
		  } catch (IllegalAccessException ex) {
			  ex.printStackTrace();
		  }
          WEMXCommManager.cDbgMsg("Paired device: " + dev.getName() + " (" + dev.getAddress() + ") " + aliasName);
          if (aliasName != null && aliasName.equalsIgnoreCase(upPortName) ) {
	  			btDevice = dev;
	  			break;
          }
          // Reset so a non-matching alias is not carried into the next device's log line or the
          // null check after the loop.
          aliasName = null;
	  }

	  if( btDevice == null ) {
	  	  WEMXCommManager.dbgMsg("Remote Bluetooth device is not found. " + upPortName + " " + mOpenPortName);        
          return -1;  
	  }

	  WEMXCommManager.cDbgMsg("Remote Bluetooth device is found : " + aliasName + "(" + btDevice.getName() + ")");
	  try {
		btSocket = btDevice.createRfcommSocketToServiceRecord(WEMXCommManager.sppUuid);   
	  } catch (IOException ex) {
		  WEMXCommManager.dbgMsg("Failed to create RfComm socket: " + ex.toString());        
		  return -1;
	  }
	  WEMXCommManager.cDbgMsg("Created a bluetooth socket. " + btSocket.isConnected());        

	  try {
		  btSocket.connect();
	  } catch (IOException ex) {
		  WEMXCommManager.dbgMsg("Failed to connect: " + ex.toString());        
		  // The half-made socket is closed so the state check at the top passes on the next
		  // connect.
		  disconnectBluetooth();
		  return -1;      
	  }

	  WEMXCommManager.cDbgMsg("Connected to the bluetooth socket. " + btSocket.isConnected());
	  try {
		  btSocketIn = btSocket.getInputStream();
		  btSocketOut = btSocket.getOutputStream();
	  } catch (IOException ex) {
		  WEMXCommManager.dbgMsg("Failed to create RfComm socket inputStream/outputStream : " + ex.toString());        
		  disconnectBluetooth();
		  return -1;      
	  }

	  WEMXCommManager.dbgMsg("OK Connected to the bluetooth socket. " + upPortName);
	  return 0;
  }
  
  	/**
  	 * Loads the driver's method table once, then calls its connect entry with the port settings;
  	 * the object it returns is the handle for later calls. Returns -1 if a handle already exists,
  	 * if the class or getMethods cannot be found, or if connect returns null or throws.
  	 */
  	private int connectBltin(String portSubName, int p_baud, int p_flow_control, int p_dataLen, int p_stop_bit, char p_parity ) {    
  		if( this.bltinObj != null ) {
  			return -1;
  		}
  		
  	try {
	  	// The built-in driver is looked up by reflection so it can be absent.
	  	if( this.bltinInfs == null ) {
		  	Class<?> cs = getClass().getClassLoader().loadClass("com.ixmevex.driver.WEMXBltinDriverStub");
		  	Method mGetBltinMethods = cs.getDeclaredMethod("getMethods");
		  	this.bltinInfs = (Method[])mGetBltinMethods.invoke(null);
		  	if( this.bltinInfs == null ) {
		  		return -1;
		  	}
	  	}
  	}
  	catch(Exception ex) {
	    WEMXCommManager.dbgMsg("Failed to connectBltin: " + ex.toString());        
	    if( ex instanceof InvocationTargetException ) {
		    InvocationTargetException ite = (InvocationTargetException)ex;
		    WEMXCommManager.dbgMsg("subex >> " + ite.getTargetException());        	    	
	    }
  		return -1;
  	}

  	try {
  		// Invoked with a null receiver, so the connect entry is called statically; the later
  		// entries get bltinObj as receiver.
  		this.bltinObj = this.bltinInfs[BLTIN_METHOD_CONNECT].invoke(null, portSubName, p_baud, p_flow_control, p_dataLen, p_stop_bit, p_parity);
  		if( this.bltinObj == null ) {
  	    	WEMXCommManager.dbgMsg("connectBltin >> init error " + portSubName);        
  	    	return -1;
  		}
  	  	
  		WEMXCommManager.cDbgMsg("connectBltin >> OK " + " " + portSubName + ", " + p_baud);
  	}
  	catch(Exception ex) {
	    WEMXCommManager.dbgMsg("Failed to connectBltin: " + ex.toString());        
	    if( ex instanceof InvocationTargetException ) {
		    InvocationTargetException ite = (InvocationTargetException)ex;
		    WEMXCommManager.dbgMsg("subex >> " + ite.getTargetException());        	    	
	    }
	    
  		return -1;
  	}
  	    
  	return 0;  
 }

 /**
  * Calls the driver's disconnect entry and drops the handle even if the call throws, so a later
  * connectBltin is not refused.
  */
 private int disconnectBltin() {
	 if( this.bltinObj == null ) 
	 	return -1;
	 
	 try {
		 this.bltinInfs[BLTIN_METHOD_DISCONNECT].invoke(this.bltinObj);
	 }
	 catch(Exception ex) {
		 WEMXCommManager.dbgMsg("Failed to disconnectBltin: " + ex.toString());        
	 }
	         
     this.bltinObj = null;
     return 0;
 }
 
 private int readBltinTimeout(byte[] buf, int reqLen, int milliTimeout) {	 
 	if( this.bltinObj == null ) 
 		return -1;
 		
	 try {
		// The entry's Integer result is returned unchanged; any exception, including a null
		// result, yields -1.
		Integer retVal=(Integer)this.bltinInfs[BLTIN_METHOD_READTIMEOUT].invoke(this.bltinObj, buf, reqLen, milliTimeout);
		return retVal;
	 }
	 catch(Exception ex) {
		 WEMXCommManager.dbgMsg("Failed to disconnectBltin: " + ex.toString());
	 }
	 
	 return -1;
 }

 private int writeBltin(byte[] buf, int len) {
	 if( this.bltinObj == null ) 
		return -1;

	 try {
		 // Same pattern as the read: the entry's Integer result, or -1 on an exception.
		 Integer retVal=(Integer)this.bltinInfs[BLTIN_METHOD_WRITE].invoke(this.bltinObj, buf, len);
		 return retVal;
	 }
	 catch(Exception ex) {
		 WEMXCommManager.dbgMsg("Failed to disconnectBltin: " + ex.toString());
	 }

	return -1;
 }

}
