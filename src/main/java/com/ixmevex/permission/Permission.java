/*
 * Builds one permission request with chained setters and runs it from check. check reports success
 * at once when nothing is missing. Otherwise it stores itself in sPending and starts
 * PermissionActivity, after a rationale dialog when one is set. PermissionActivity later calls
 * onRequestFinished, which reads the grants again and either reports success or shows a denied
 * dialog whose dismissal reports the permissions still missing. Only one request can be pending,
 * since sPending is a single static slot.
 */
package com.ixmevex.permission;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;

/**
 * Checks a set of permissions and asks the user for the missing ones. Usage:
 * Permission.with(activity).setPermissionListener(l).setPermissions(...).check().
 */
public class Permission {
    private static final String TAG = "Permission";

    /**
     * The request whose answer PermissionActivity is waiting for.
     */
    static Permission sPending = null;

    private Activity mActivity;
    private PermissionListener mListener;
    private String[] mPermissions;
    /**
     * Resource ids, where 0 means not set. A 0 rationale message skips the rationale dialog, and a
     * 0 settings button text leaves that button off.
     */
    private int mRationaleTitle = 0;
    private int mRationaleMessage = 0;
    private int mDeniedTitle = 0;
    private int mDeniedMessage = 0;
    private int mGotoSettingButtonText = 0;

    private Permission(Activity activity) {
        mActivity = activity;
    }

    public static Permission with(Activity activity) {
        return new Permission(activity);
    }

    public Permission setPermissionListener(PermissionListener listener) {
        mListener = listener;
        return this;
    }

    public Permission setPermissions(String... permissions) {
        mPermissions = permissions;
        return this;
    }

    public Permission setRationaleTitle(int resId) {
        mRationaleTitle = resId;
        return this;
    }

    public Permission setRationaleMessage(int resId) {
        mRationaleMessage = resId;
        return this;
    }

    public Permission setDeniedTitle(int resId) {
        mDeniedTitle = resId;
        return this;
    }

    public Permission setDeniedMessage(int resId) {
        mDeniedMessage = resId;
        return this;
    }

    public Permission setGotoSettingButtonText(int resId) {
        mGotoSettingButtonText = resId;
        return this;
    }

    /**
     * Granted permissions need no request. The others are requested, after the rationale when
     * one is set.
     */
    public void check() {
        // Without a listener, or with no permissions, the call does nothing and no callback fires.
        if (mListener == null || ObjectUtils.isEmpty(mPermissions)) {
            return;
        }
        if (getDeniedPermissions().isEmpty()) {
            mListener.onPermissionGranted();
            return;
        }
        // Set before the dialog or the activity starts, because PermissionActivity hands the
        // answer to whatever sPending holds when it finishes.
        sPending = this;
        if (mRationaleMessage == 0) {
            request();
            return;
        }
        // The dialog is not cancelable and offers only OK, so the user cannot leave the rationale
        // without the request being made.
        new AlertDialog.Builder(mActivity)
                .setTitle(mRationaleTitle)
                .setMessage(mRationaleMessage)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request();
                    }
                })
                .show();
    }

    private void request() {
        // The missing list is computed again here, so a permission granted while the rationale was
        // on screen is not asked for.
        mActivity.startActivity(new Intent(mActivity, PermissionActivity.class)
                .putExtra(PermissionActivity.EXTRA_PERMISSIONS, getDeniedPermissions()));
    }

    /**
     * SYSTEM_ALERT_WINDOW is not a runtime permission; it counts as granted only when the app may
     * draw overlays.
     */
    ArrayList<String> getDeniedPermissions() {
        ArrayList<String> denied = new ArrayList<String>();
        for (String permission : mPermissions) {
            boolean granted;
            if (Manifest.permission.SYSTEM_ALERT_WINDOW.equals(permission)) {
                // Below API 23 overlays need no grant, so there the permission always counts as
                // granted.
                granted = Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(mActivity);
            } else {
                granted = mActivity.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            }
            if (!granted) {
                denied.add(permission);
            }
        }
        return denied;
    }

    /**
     * Called by PermissionActivity once the user has answered.
     */
    void onRequestFinished() {
        sPending = null;
        // Grants are read afresh instead of taken from the activity's results, which also picks up
        // the overlay answer given on its settings screen.
        final ArrayList<String> denied = getDeniedPermissions();
        Log.d(TAG, "denied : " + denied);
        if (denied.isEmpty()) {
            mListener.onPermissionGranted();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
                .setTitle(mDeniedTitle)
                .setMessage(mDeniedMessage)
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mListener.onPermissionDenied(denied);
                    }
                });
        if (mGotoSettingButtonText != 0) {
            builder.setPositiveButton(mGotoSettingButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Opens this app's details screen in system settings; what the user changes
                    // there is not checked again by this request.
                    mActivity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + mActivity.getPackageName())));
                }
            });
        }
        builder.show();
    }
}
