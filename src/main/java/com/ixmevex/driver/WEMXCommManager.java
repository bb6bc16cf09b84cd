/*
 * Keeps a fixed table of up to 256 WEMXComm channels addressed by index and offers static entry
 * points that check the index and forward to that channel. open takes the first empty slot and
 * returns its index, which callers then pass to connect, write, readTimeout, disconnect and
 * setLatencyTimer; each forwarder returns -1, or does nothing, for an out-of-range or empty slot.
 * It also holds what all channels share: the default Bluetooth adapter, the RFCOMM service UUID,
 * the lock taken by connect and disconnect, and logging.
 */
package com.ixmevex.driver;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.util.Log;

import java.util.UUID;

public final class WEMXCommManager {
  private static final int MAX_CHANNEL_SIZE = 256;
  private static final String TAG = "WEMX_DRIVER";
  /**
   * Service UUID used both to listen and to connect RFCOMM sockets in WEMXComm.connectBluetooth.
   */
  static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
  
  /**
   * Slots are filled only by open and nothing here empties one, so once all 256 are taken open
   * returns -1.
   */
  private static WEMXComm[] chCtxs = new WEMXComm[MAX_CHANNEL_SIZE];
  public static boolean onDebug = true;
  public static Object connSyncObj = new Object();   
  public static BluetoothAdapter btAdapter = null;

  
  static {
		// getDefaultAdapter returns null on devices without Bluetooth; connectBluetooth checks for
		// that.
		btAdapter = BluetoothAdapter.getDefaultAdapter();
  }

  /**
   * Logs only when onDebug is set, whereas dbgMsg always logs and is used for errors.
   */
  public static void cDbgMsg(String msg) {
		if( onDebug ) {
			Log.d(TAG, msg);
		}
  }

  public static void dbgMsg(String msg) {
		Log.d(TAG, msg);
  }    
  
  /**
   * Case-insensitive match against each channel's open name; unconnected channels have a null name
   * and never match.
   */
  public static boolean isPortOpend(String upPortName) {
	  	for( int i = 0; i < chCtxs.length; i++ ) {
		  if( chCtxs[i] != null ) {
			  if( upPortName.equalsIgnoreCase(chCtxs[i].mOpenPortName) ) {
				  return true;
			  }
		  }
	  	}
	  	return false;
  }
  
  // Allocates the first free channel; returns its index or -1 when all are in use.
  public static int open(Activity pActivity) {
    WEMXCommManager.cDbgMsg("WEMXCommManager open --------- " + pActivity );
    
    int idx = 0;
    for( ; idx < chCtxs.length; idx++ ) {
      if( chCtxs[idx] ==  null ) {
        break;
      }
    }
    
    if( idx == MAX_CHANNEL_SIZE ) {
      return -1;
    }
    
    chCtxs[idx] = new WEMXComm(pActivity);
    return idx;

  }

  public static int connect(int chIdx, String portName, int p_baud, int p_flow_control, int p_dataLen, int p_stop_bit, char p_parity ) {
    	if( chIdx >= 0 && chIdx < chCtxs.length && chCtxs[chIdx] != null ) {
      		return chCtxs[chIdx].connect(portName, p_baud, p_flow_control, p_dataLen, p_stop_bit, p_parity);
    	}
      
	    return -1;
   }

  public static int disconnect(int chIdx) {
    return (chIdx >= 0 && chIdx < chCtxs.length &&  chCtxs[chIdx] != null ) ? chCtxs[chIdx].disconnect() : -1;
  }

  public static int write(int chIdx, byte[] buf, int len) {
    return (chIdx >= 0 && chIdx < chCtxs.length &&  chCtxs[chIdx] != null ) ? chCtxs[chIdx].write(buf, len) : -1;
  }

  public static int readTimeout(int chIdx, byte[] buf, int reqLen, int milliTimeout) {
    return (chIdx >= 0 && chIdx < chCtxs.length &&  chCtxs[chIdx] != null ) ? chCtxs[chIdx].readTimeout(buf, reqLen, milliTimeout) : -1;
  }

  public static void setLatencyTimer(int chIdx, int latencytime) {
	if (chIdx >= 0 && chIdx < chCtxs.length &&  chCtxs[chIdx] != null )
		chCtxs[chIdx].setSerialLatencyTime(latencytime);
  }
  
  public static Class getThisClass() {
	  return WEMXCommManager.class;
  }

}
