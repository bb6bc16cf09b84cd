/*
 * Carries out the DeviceLimiter check. It sends the user id and this device's ANDROID_ID to the
 * server's limit check, then fetches the user's account info and stores it in the "pref" shared
 * preferences. It returns 256 only when the check result is VALID or REGISTERED and the info was
 * fetched, parsed and saved with no exception. Any other result, or any exception along the way,
 * leaves 561.
 */
package com.ixmevex.licensing;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import com.google.android.vending.licensing.DeviceLimiter;
import com.ixmevex.server.WEMXServerConnector;

import org.json.JSONObject;
import org.qtproject.qt5.android.bindings.QtApplication;

public class WEMXDeviceLimiter implements DeviceLimiter {
    private static final String TAG = "WEMXDeviceLimiter";

    /*
     * Returns 0x231 when the limit check fails or an error occurs.
     * Returns 0x100 when the server reports VALID or REGISTERED.
     */
    @Override
    public int isDeviceAllowed(String userId) {
        // Stays 561 unless every step below succeeds.
        int ret = 561;

        try {
            Context context = QtApplication.getContext();

            // Check user id.
            String result = WEMXServerConnector.getInstance().limitCheck(userId, Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));

            boolean bCheck = false;
            // A null result would throw here, and the catch block then returns 561.
            if(result.equals("VALID") || result.equals("REGISTERED"))
                bCheck = true;

            // Save user info.
            if(context != null) {
                SharedPreferences pref =context.getSharedPreferences("pref", Context.MODE_PRIVATE);

                // Get user info.
                String strInfo = WEMXServerConnector.getInstance().getUserInfo(userId);
                // Each of limit, use and clearCount must be present and must be a String. A
                // missing key throws JSONException and a numeric value throws ClassCastException;
                // both reach the catch block, so nothing is saved and 561 is returned.
                JSONObject jsonInfo = new JSONObject(strInfo);
                String limit = (String)jsonInfo.get("limit");
                String usage = (String)jsonInfo.get("use");
                String clearCount = (String)jsonInfo.get("clearCount");
                // Tells REGISTERED apart from VALID, while bCheck accepts both.
                Boolean isRegistered = result.equals("REGISTERED");

                Log.d(TAG, "User limit = " + limit);
                Log.d(TAG, "User useage = " + usage);
                Log.d(TAG, "clearCount = " + clearCount);
                Log.d(TAG, "isRegistered = " + isRegistered);

                SharedPreferences.Editor prefEdit = pref.edit();
                // The server's "use" field is stored under the key "usage".
                prefEdit.putString("userId", userId);
                prefEdit.putString("limit", limit);
                prefEdit.putString("usage", usage);
                prefEdit.putString("clearCount", clearCount);
                prefEdit.putBoolean("isRegistered", isRegistered);
                // commit() writes synchronously, so the values are on disk before the result is
                // decided.
                prefEdit.commit();
                Log.d(TAG, "Save userId = " + userId);

                // Raised only after the save, so a valid user whose info fetch or parse fails
                // still gets 561.
                if(bCheck == true)
                    ret = 256;
            }
            else
                Log.d(TAG, "isDeviceAllowed: context is null");

        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d(TAG, "isDeviceAllowed: " + ex.toString());
        }

        return ret;
    }
}
