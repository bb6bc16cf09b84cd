/*
 * Callback that starts an IntentSender for a result, with request code, fill-in Intent and flag
 * arguments.
 */
package org.qtproject.qt5.android.bindings.view;

import android.content.Intent;
import android.content.IntentSender;

public interface WEMXSendIntentForResult {
    public void onSendIntent(IntentSender intent, int requestCode,
            Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags);
}
