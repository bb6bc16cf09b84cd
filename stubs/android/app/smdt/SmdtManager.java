/*
 * Stand-in for the SIBO device's vendor SDK, a device that is not on this machine. It drives no
 * GPIO; it logs each setting and reports success.
 */
package android.app.smdt;

import android.util.Log;

/**
 * Every call returns 0, whatever pin or value.
 */
public class SmdtManager {
    private static final String TAG = "SmdtManager";

    public static int setGpioValue(int gpio, int value) {
        Log.d(TAG, "setGpioValue " + gpio + " " + value);
        return 0;
    }
}
