/*
 * Wraps a serial device node in two file streams, one for input and one for output, and sets its
 * line speed once by running stty in the constructor. read copies only bytes that are already
 * pending, write pushes bytes out and flushes, and close shuts both streams.
 */
package com.ixmevex.bltindriver.SIBO_Q896S;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A serial device node opened for reading and writing. Reads never block: they return what has
 * arrived, or 0.
 */
public class SerialPort {
    private static final String TAG = "SerialPort";

    private FileInputStream mInput;
    private FileOutputStream mOutput;

    public SerialPort(File device, int baudrate) throws IOException {
        mInput = new FileInputStream(device);
        mOutput = new FileOutputStream(device);
        try {
            // A failing or absent stty is only logged, so the port still opens with whatever line
            // settings the device already had; the exit code goes to the log.
            int exit = new ProcessBuilder("stty", "-F", device.getPath(), Integer.toString(baudrate), "raw", "-echo")
                    .redirectErrorStream(true).start().waitFor();
            Log.d(TAG, "stty " + device + " " + baudrate + " : " + exit);
        } catch (Exception e) {
            Log.d(TAG, "stty failed : " + e);
        }
    }

    public int read(byte[] buffer, int size) {
        try {
            int available = mInput.available();
            // Example: 5 bytes pending with size 64 reads 5; 100 pending with size 64 reads 64 and
            // leaves the rest for the next call. -1 means an I/O error.
            return available <= 0 ? 0 : mInput.read(buffer, 0, Math.min(available, size));
        } catch (IOException e) {
            Log.d(TAG, "read : " + e);
            return -1;
        }
    }

    public int write(byte[] buffer, int size) {
        try {
            mOutput.write(buffer, 0, size);
            mOutput.flush();
            return size;
        } catch (IOException e) {
            Log.d(TAG, "write : " + e);
            return -1;
        }
    }

    public void close() throws IOException {
        mInput.close();
        mOutput.close();
    }
}
