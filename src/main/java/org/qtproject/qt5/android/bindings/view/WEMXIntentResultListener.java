/*
 * Callback for an activity result, taking request code, result code and data.
 */
package org.qtproject.qt5.android.bindings.view;

import android.content.Intent;

public interface WEMXIntentResultListener {
    public boolean onActivityResult(int requestCode, int resultCode,
            Intent data);
}
