/*
 * Static front over at most eight ModbusRtu contexts kept in a fixed slot array. open() fills the
 * first free slot and returns its index, and that index is the channel handle passed to connect,
 * write, readTimeout and disconnect, so open must come first. Each channel call returns -1 for a
 * bad handle and otherwise passes the context's own result through. isPortOpend checks every slot
 * for a port already in use.
 */
package com.ixmevex.driver;

import android.app.Activity;
import android.util.Log;

public final class WEMXModbusRtu {
    private final static  String TAG = "WEMX_DRIVER";
    private final static  int MAX_CHANNEL_SIZE = 8;
    private static ModbusRtu[] chCtxs = new ModbusRtu[MAX_CHANNEL_SIZE];

    public static boolean onDebug = false;
    public static Object connSyncObj = new Object();

    public static void dbgMsg(String msg)
    {
        if(onDebug)
            Log.d(TAG, msg);
    }

    /**
     * Compares each filled slot's mOpenPortNumber with portNumber and stops at the first match, so
     * one channel holding the port is enough for true.
     */
    public static boolean isPortOpend(int portNumber)
    {
        for(int i=0; i<chCtxs.length; i++) {
            if(chCtxs[i] != null) {
                if (chCtxs[i].mOpenPortNumber == portNumber) {
                    return true;
                }
            }
        }
        return false;
    }

    public static int open(Activity pActivity)
    {
        dbgMsg("WEMXModbusRtu open --------- " + pActivity);
        int i=0;

        // Stops at the first null slot; for example, with slots 0 to 2 filled it returns 3. If all
        // eight are filled, i ends at 8, which equals MAX_CHANNEL_SIZE.
        for(i=0; i<chCtxs.length; i++)
            if(chCtxs[i] == null)
                break;

        if(i==MAX_CHANNEL_SIZE)
            return -1;

        chCtxs[i] = new ModbusRtu(pActivity);

        return i;
    }

    public static int connect(int chIdx, int p_portNumber, int p_baud, int p_flow_control, int p_dataLen, int p_stop_bit, char p_parity)
    {
        // Rejects a negative index, an index of 8 or more, or a slot that open() never filled,
        // before indexing, so a bad handle gives -1 rather than an ArrayIndexOutOfBoundsException
        // or NullPointerException.
        if(chIdx<0 || chIdx>=MAX_CHANNEL_SIZE || chCtxs[chIdx] == null)
            return -1;

        return chCtxs[chIdx].connect(p_portNumber, p_baud, p_flow_control, p_dataLen, p_stop_bit, p_parity);
    }

    public static int disconnect(int chIdx)
    {
        if(chIdx<0 || chIdx>=MAX_CHANNEL_SIZE || chCtxs[chIdx] == null)
            return -1;

        return chCtxs[chIdx].disconnect();
    }

    public static int write(int chIdx, byte[] buf, int len)
    {
        if(chIdx<0 || chIdx>=MAX_CHANNEL_SIZE || chCtxs[chIdx] == null)
            return -1;

        return chCtxs[chIdx].write(buf, len);
    }

    public static int readTimeout(int chIdx, byte[] buf, int reqLen, int milliTimeout)
    {
        if(chIdx<0 || chIdx>=MAX_CHANNEL_SIZE || chCtxs[chIdx] == null)
            return -1;

        return chCtxs[chIdx].readTimeout(buf, reqLen, milliTimeout);
    }
}
