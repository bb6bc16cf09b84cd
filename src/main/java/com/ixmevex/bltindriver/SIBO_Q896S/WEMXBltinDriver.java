/*
 * Wraps one serial port: connect opens it and returns the driver or null, write sends bytes,
 * readTimeout collects a requested byte count before a deadline, and disconnect closes the port.
 * Reads pass through a 4096-byte staging buffer filled by rawRead. Bytes beyond what a caller
 * asked for stay there and are handed out first on the next readTimeout call.
 */
package com.ixmevex.bltindriver.SIBO_Q896S;

import android.app.smdt.SmdtManager;
import android.util.Log;

import java.io.File;

public final class WEMXBltinDriver {
    private static final String TAG = "WEMX_DRIVER";

    /**
     * Gates cDbgMsg only; dbgMsg logs regardless of this flag.
     */
    public static boolean onDebug = true;
    public static void cDbgMsg(String msg) {
        if (onDebug)
            Log.d(TAG, msg);
    }

    public static void dbgMsg(String msg) {
        Log.d(TAG, msg);
    }

    private static final int MAX_SERIALBUF_SIZE = 4096;
    SerialPort mSerialPort = null;

    private byte[] serialRawBuf = new byte[MAX_SERIALBUF_SIZE];
    /**
     * Bytes from the last rawRead not yet given to a caller occupy serialRawBuf from remainStart
     * for remainSize bytes; remainSize 0 means nothing is pending.
     */
    int remainSize = 0, remainStart = 0;
    
    /**
     * Set only in the constructor for /dev/ttyS3; it makes write switch GPIO2 around each send.
     */
    boolean is485 = false;

    /**
     * Only the device name and baud rate are used; flow control, data length, stop bits and parity
     * are ignored. A failed port open is logged and returns null.
     */
    public static WEMXBltinDriver connect(String p_devName, int p_baud, int p_flow_control, int p_dataLen, int p_stop_bit, char p_parity) {
        dbgMsg("SIBO-Q896S connect ------------- " + p_devName + "," + p_baud);
        final WEMXBltinDriver bltinDrv = new WEMXBltinDriver(p_devName, p_baud);
        return bltinDrv.mSerialPort != null ? bltinDrv : null;
    }

    private WEMXBltinDriver(String p_devName, int p_baud) {
        // RS-485 port: GPIO2 selects direction (0 = receive, 1 = transmit)
        if(p_devName.equals("/dev/ttyS3")) {
            is485 = true;
            if(SmdtManager.setGpioValue(2, 0) < 0)
                Log.d(TAG, "WEMXBltinDriver: write GPIO2 default false error -1");
            else
                Log.d(TAG, "WEMXBltinDriver: write GPIO2 default false(read mode)");
        }
        try {
            mSerialPort = new SerialPort(new File(p_devName), p_baud);
        }
        catch (Exception e) {
            dbgMsg("SIBO-Q896S CONSTRUCTION >>  " + e.toString());
        }
    }

    public int disconnect() {
        dbgMsg("SIBO-Q896S disconnect ------------- ");
        try {
            mSerialPort.close();
        } catch (Exception e) {
            dbgMsg("SIBO-Q896S disconnect IOException " + e);
        }
        mSerialPort = null;
        return 0;
    }

    public int write(byte[] rawBuf, int bufSize) {
        // Direction goes to transmit (1) before the bytes are written and back to receive (0)
        // afterwards; a failed GPIO call is only logged and the write still proceeds.
        if(is485) {
            if(SmdtManager.setGpioValue(2, 1) < 0)
                Log.d(TAG, "WEMXBltinDriver: write GPIO2 true error -1");
        }
        int ret = mSerialPort.write(rawBuf, bufSize);
        if(is485) {
            if(SmdtManager.setGpioValue(2, 0) < 0)
                Log.d(TAG, "WEMXBltinDriver: write GPIO2 false error -1");
        }

        return ret;
    }

    /**
     * Reads up to the whole staging buffer and, when bytes arrive, resets remainStart to 0 and
     * remainSize to the count. A zero or negative read sleeps 1 ms and reports 0, so callers keep
     * polling; -1 comes back only when that sleep throws.
     */
    private int rawRead(byte[] readBuf) {
        int readedSize = mSerialPort.read(readBuf, readBuf.length);
        if (readedSize > 0) {
            remainSize = readedSize;
            remainStart = 0;
        } else {
            try {
                Thread.sleep(1);
                readedSize = 0;
            } catch (Exception e) {
                dbgMsg("WEMXBltinDriver rawRead Exception1 ... " + e.toString());
                readedSize = -1;
            }
        }
        return readedSize;
    }

    /**
     * Fills rawBuf, which must hold requiredSize bytes, and returns the count copied. Example:
     * with 3 bytes pending and requiredSize 10, those 3 go to rawBuf[0..3), then a 20-byte read
     * supplies 7 more, leaving remainStart 7 and remainSize 13. A later request for 4 is served
     * from the buffer alone.
     */
    public int readTimeout(byte[] rawBuf, int requiredSize, int milliTimeout) {
        int totalReadedSize = 0;
        long startTime = System.currentTimeMillis();
        long endTime = startTime + milliTimeout;
        int reqRemain = requiredSize;

        if (remainSize < requiredSize) {
            if (remainSize > 0) {
                System.arraycopy(serialRawBuf, remainStart, rawBuf, 0, remainSize);
                totalReadedSize += remainSize;
                reqRemain -= remainSize;

                remainSize = 0;
                remainStart = 0;
            }
            while (true) {
                if (remainSize == 0) {
                    int readedSize = rawRead(serialRawBuf);
                    // -1 is reported only when nothing was copied yet; otherwise the bytes
                    // gathered so far are returned.
                    if (totalReadedSize == 0 && readedSize < 0)
                        return -1;
                    if (readedSize < 0)
                        break;
                }

                if (remainSize >= reqRemain) {
                    System.arraycopy(serialRawBuf, remainStart, rawBuf, totalReadedSize, reqRemain);
                    remainSize -= reqRemain;
                    remainStart += reqRemain;
                    totalReadedSize += reqRemain;

                    dbgMsg("readTimeout third ret." + totalReadedSize);

                    return totalReadedSize;
                } else if (remainSize > 0) {
                    System.arraycopy(serialRawBuf, remainStart, rawBuf, totalReadedSize, remainSize);
                    totalReadedSize += remainSize;
                    reqRemain -= remainSize;

                    remainSize = 0;
                    remainStart = 0;
                }
                // The deadline is checked after each pass, so at least one read is tried even with
                // a zero timeout, and a timeout returns the partial count.
                if (System.currentTimeMillis() >= endTime) {
                    break;
                }
            }
        } else {
            System.arraycopy(serialRawBuf, remainStart, rawBuf, 0, requiredSize);
            remainSize -= requiredSize;
            remainStart += requiredSize;

            return requiredSize;
        }
        return totalReadedSize;
    }
}
