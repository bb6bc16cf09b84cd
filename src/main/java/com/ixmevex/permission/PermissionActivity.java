/*
 * Runs the system side of a Permission request in a short-lived activity. onCreate takes the
 * missing list from the intent. When the list holds SYSTEM_ALERT_WINDOW, that entry is removed and
 * the overlay settings screen is opened first, and the remaining runtime permissions are requested
 * afterwards. Every path ends in finishRequest, which closes the activity and calls back into
 * Permission.sPending.
 */
package com.ixmevex.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import java.util.ArrayList;

/**
 * Invisible activity that asks the user for the permissions Permission found missing and hands
 * the answer back. The overlay is no runtime permission: it is allowed on its settings screen.
 */
public class PermissionActivity extends Activity {
    static final String EXTRA_PERMISSIONS = "permissions";
    private static final int REQUEST_CODE = 10;
    private static final int OVERLAY_REQUEST_CODE = 11;

    private ArrayList<String> mPermissions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPermissions = getIntent().getStringArrayListExtra(EXTRA_PERMISSIONS);
        // remove returns true only when the list held the overlay permission, and removing it
        // keeps it out of requestPermissions.
        if (mPermissions.remove(Manifest.permission.SYSTEM_ALERT_WINDOW)) {
            startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())), OVERLAY_REQUEST_CODE);
        } else {
            requestRuntimePermissions();
        }
    }

    /**
     * Back from the overlay settings screen; Permission reads the answer from canDrawOverlays.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request and result codes are ignored; any return moves on to the runtime permissions.
        requestRuntimePermissions();
    }

    private void requestRuntimePermissions() {
        if (mPermissions.isEmpty()) {
            finishRequest();
        } else {
            requestPermissions(mPermissions.toArray(new String[0]), REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        finishRequest();
    }

    private void finishRequest() {
        // finish comes first, so the activity is already closing when the Permission's dialogs or
        // listener run.
        finish();
        if (Permission.sPending != null) {
            Permission.sPending.onRequestFinished();
        }
    }
}
