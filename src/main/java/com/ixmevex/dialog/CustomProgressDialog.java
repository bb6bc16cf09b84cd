/*
 * Builds a dialog styled with Theme_SplashDialog whose custom_dialog content is set in the
 * constructor.
 */
package com.ixmevex.dialog;

import android.app.Dialog;
import android.content.Context;

import com.ixmevex.wemxplayer2.R;

public class CustomProgressDialog extends Dialog {

	public CustomProgressDialog(Context context) {
		super(context, R.style.Theme_SplashDialog);
		setContentView(R.layout.custom_dialog);
	}
}
