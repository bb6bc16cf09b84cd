/*
 * Static helpers used across the player's screens: they check whether the Google Play store app is
 * installed and whether external storage is mounted, create and test paths, and hash strings into
 * hex (MD5 for project folder names, SHA-256 of the device id and app version for the license
 * text). They also decode Qt-style \x escapes, start a mail intent and map a product id to a
 * project folder through two string-array resources. The methods share no state and can be called
 * in any order. Most failures come back as null or false rather than as an exception.
 */
package org.qtproject.qt5.android.bindings.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import com.ixmevex.wemxplayer2.R;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Static helpers shared by the player's screens.
 */
public class WEMXViewUtil {

    private static final String TAG = "WEMXViewUtil";

    /**
     * True when the Google Play store app, which the billing and licensing services live in, is
     * installed.
     */
    public static boolean checkGooglePlayService(Context context) {
        try {
            // Flags 0 asks only for basic package info; reaching the return means the package is
            // installed, and NameNotFoundException is the only signal that it is absent.
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "Google Play is not installed");
            return false;
        }
    }

    /**
     * Returns the external storage path when it is mounted, otherwise null.
     */
    public static String checkExternalStorage() {
        // The state is checked first, so an unmounted or read-only card (MEDIA_MOUNTED_READ_ONLY
        // is a different state) yields null before the path is touched.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        try {
            // getCanonicalPath resolves symbolic links and relative parts and can throw
            // IOException, which the catch turns into null.
            return Environment.getExternalStorageDirectory().getCanonicalPath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean makeDirectory(String path) {
        // mkdirs also creates missing parents, and it returns false when the folder already
        // exists, so false does not always mean failure.
        return new File(path).mkdirs();
    }

    public static boolean isFileExists(String path) {
        return new File(path).exists();
    }

    /**
     * Reads the first four bytes as a little-endian int, the byte order of ZIP signatures.
     */
    public static int byteToInt(byte[] bytes) {
        // Each byte is masked with 0xff before shifting so a negative byte is not sign-extended
        // over the higher bytes; {0x01, 0x02, 0x03, 0x04} gives 0x04030201. The array must hold at
        // least four elements.
        return (bytes[0] & 0xff) | ((bytes[1] & 0xff) << 8) | ((bytes[2] & 0xff) << 16) | ((bytes[3] & 0xff) << 24);
    }

    /**
     * 32 lowercase hex digits, the same value ProjectService gives for a project's folder.
     */
    public static String makeMd5(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Signum 1 keeps the number positive even when the digest's first byte has its high
            // bit set, and %032x puts back the leading zeros BigInteger drops, so the result is
            // always 32 digits; null is returned only if MD5 is unavailable.
            return String.format("%032x", new BigInteger(1, md.digest(s.getBytes())));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * "Demo.v1.w7z" gives "Demo.v1"; a name without a dot is returned unchanged.
     */
    public static String removeHMXExtention(String name) {
        // Only the last dot counts, and a name that starts with its only dot, such as ".cfg",
        // gives an empty string.
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    /**
     * Qt's INI writer stores characters outside ASCII as \x followed by up to four hex digits.
     * This turns them back into characters; other text is returned unchanged.
     */
    public static String getUnicode(String text) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            char ch = text.charAt(i);
            // A backslash followed by x starts an escape only when at least one more character
            // follows the x.
            if (ch == '\\' && i + 2 < text.length() && text.charAt(i + 1) == 'x') {
                int end = i + 2;
                // At most four hex digits are taken, stopping at the first non-hex character: for
                // \x4e2d! end runs from 2 to 6, "4e2d" becomes U+4E2D and "!" is copied. A hex
                // letter right after a short escape is taken too, so \x41b gives U+041B, not "Ab".
                while (end < text.length() && end < i + 6 && Character.digit(text.charAt(end), 16) >= 0) {
                    end++;
                }
                // When no hex digit follows the x, control falls through: the backslash is copied
                // as plain text and the x on the next pass.
                if (end > i + 2) {
                    sb.append((char) Integer.parseInt(text.substring(i + 2, end), 16));
                    i = end;
                    continue;
                }
            }
            sb.append(ch);
            i++;
        }
        return sb.toString();
    }

    /**
     * SHA-256 of ANDROID_ID followed by versionName, as 64 lowercase hex digits: the content of a
     * valid license file.
     */
    public static String getLicenseString(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String input = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + pInfo.versionName;
            MessageDigest sh = MessageDigest.getInstance("SHA-256");
            sh.update(input.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : sh.digest()) {
                // Adding 0x100 forces three hex digits, and substring(1) drops the leading 1,
                // leaving two digits with any leading zero kept: byte 0x0a becomes "10a", then
                // "0a".
                sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Reached only after one of the catches ran; callers get null instead of the hex string.
        return null;
    }

    public static void sendEmail(Context context, String to, String subject, String message) {
        // ACTION_SENDTO with a mailto URI limits the choice to mail apps; the subject and body
        // travel as extras.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        try {
            // When no mail app is installed, the send is dropped after a debug log and the caller
            // gets no error.
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.d(TAG, "No mail app: " + e);
        }
    }

    /**
     * The project folder (hmx_md5_list entry) of the project sold under productId, or null.
     */
    public static String getFindDirectory(Context context, String productId) {
        // The two resource arrays are parallel: entry i of hmx_md5_list belongs to the product at
        // index i of hmx_product_id.
        String[] productIds = context.getResources().getStringArray(R.array.hmx_product_id);
        String[] md5list = context.getResources().getStringArray(R.array.hmx_md5_list);
        for (int i = 0; i < productIds.length; i++) {
            // The first match wins; a null productId never equals an entry, so it ends in null.
            if (productIds[i].equals(productId)) {
                return md5list[i];
            }
        }
        return null;
    }
}
