/*
 * Callback that reports a clicked text link's string and its view.
 */
package com.ixmevex.view;

import android.view.View;

public interface TextLinkClickListener {
    void onTextLinkClick(View textView, String clickedString);
}
