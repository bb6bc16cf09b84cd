package com.ixmevex.driver;

import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;

/** 
 * Looks up the builtin driver class for the current device model by reflection.
 */
public final class WEMXBltinDriverStub { 
    
    static String TAG = "WEMX_DRIVER";
    
    /**
     * Returns the connect, disconnect, readTimeout and write methods of the builtin driver,
     * or null if the class or one of the methods is not found.
     * 
     * @return Method[]
     */
    @SuppressWarnings("unchecked")
    public static Method[] getMethods( ) { 
    			
		// The class name comes from the device model. Two model names map to one driver package.
		String BLTIN_WEMXDRIVER_PKG_NAME = Build.MODEL;
		if( BLTIN_WEMXDRIVER_PKG_NAME.equals("SIBI-Q896S") ) BLTIN_WEMXDRIVER_PKG_NAME = "SIBO-Q896S";
		if( BLTIN_WEMXDRIVER_PKG_NAME.equals("Q896S") ) BLTIN_WEMXDRIVER_PKG_NAME = "SIBO-Q896S";
		BLTIN_WEMXDRIVER_PKG_NAME = BLTIN_WEMXDRIVER_PKG_NAME.replace('-', '_');	// 문자열내에서 All REPLACE
		
    	// A Java package name cannot contain '-', so model AB-12 gives
    	// com.ixmevex.bltindriver.AB_12.WEMXBltinDriver.
    	String BLTIN_WEMXDRIVER_CS_NAME = "com.ixmevex.bltindriver."+BLTIN_WEMXDRIVER_PKG_NAME+".WEMXBltinDriver";

    	Class bltinCs = null;
        try { bltinCs = Class.forName(BLTIN_WEMXDRIVER_CS_NAME); } 
        catch(Exception e) { 
        	Log.d(TAG, "WEMXBltinDriverStub.getMethods() >> not found Bltin Class : "+BLTIN_WEMXDRIVER_CS_NAME);
        	return null; 
        }
        
        // The order is fixed: 0 connect, 1 disconnect, 2 readTimeout, 3 write. Only methods
        // declared on that class, with exact primitive parameter types, are found.
        Method[] commMeths = new Method[4];
        
        try { commMeths[0] = bltinCs.getDeclaredMethod("connect", new Class[] {String.class,Integer.TYPE,Integer.TYPE,Integer.TYPE,Integer.TYPE,Character.TYPE} ); }
        catch(Exception e) { Log.d(TAG, "WEMXSerialManager getUSBToSerialMethods() >> not found Method connect()"); return null; }
         
        try { commMeths[1] = bltinCs.getDeclaredMethod("disconnect", new Class[] {} ); }
        catch(Exception e) { Log.d(TAG, "WEMXSerialManager getUSBToSerialMethods() >> not found Method disconnect()"); return null; }
         
        try { commMeths[2] = bltinCs.getDeclaredMethod("readTimeout", new Class[] {byte[].class,Integer.TYPE,Integer.TYPE} ); }
        catch(Exception e) { Log.d(TAG, "WEMXSerialManager getUSBToSerialMethods() >> not found Method readTimeout()"); return null; }
         
        // A missing write() also yields null, so a non-null result always holds all four methods.
        try { commMeths[3] = bltinCs.getDeclaredMethod("write", new Class[] {byte[].class,Integer.TYPE} ); }
        catch(Exception e) { Log.d(TAG, "WEMXSerialManager getUSBToSerialMethods() >> not found Method write()"); commMeths = null; }

        return commMeths;
    }
}
