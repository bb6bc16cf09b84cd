package com.ixmevex.permission;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Invisible activity that asks the user for the runtime permissions Permission found missing and
 * hands the answer back.
 */
public class PermissionActivity extends Activity {
    static final String EXTRA_PERMISSIONS = "permissions";
    private static final int REQUEST_CODE = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> permissions = getIntent().getStringArrayListExtra(EXTRA_PERMISSIONS);
        permissions.remove(Manifest.permission.SYSTEM_ALERT_WINDOW);
        if (permissions.isEmpty()) {
            finishRequest();
        } else {
            requestPermissions(permissions.toArray(new String[0]), REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        finishRequest();
    }

    private void finishRequest() {
        finish();
        if (Permission.sPending != null) {
            Permission.sPending.onRequestFinished();
        }
    }
}
