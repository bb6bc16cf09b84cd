/*
 * Shows an informational message with clickable links, up to three action buttons and a license
 * key button, over a background dimmed by 0.65. Constructors and setters store the message, button
 * labels and listeners in fields. onCreate runs when the dialog is first created, inflates
 * info_dialog_layout and applies them, so setters called after that do not change a dialog already
 * created. Buttons without a listener are hidden. The license button stays visible and gets a
 * listener only if one was set.
 */
package com.ixmevex.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.ixmevex.view.LinkEnabledTextView;
import com.ixmevex.view.TextLinkClickListener;
import com.ixmevex.wemxplayer2.R;

public class WEMXInfoDialog extends Dialog {
	private CharSequence mLeftButtonText = null;
	private CharSequence mCenterButtonText = null;
	private CharSequence mRightButtonText = null;
	private CharSequence mLicenseButtonText = null;
	private String mMessage;
	private LinkEnabledTextView mContentView;
	private Button mLeftButton, mCenterButton;
	private Button mRightButton;
	private Button mLicenseButton;
	private Context mContext;
	private View.OnClickListener mLeftButtonClickListener = null;
	private View.OnClickListener mCenterButtonClickListener = null;
	private View.OnClickListener mRightButtonClickListener = null;
	private View.OnClickListener mLicenseButtonClickListener = null;
	private TextLinkClickListener mTextLinkListener = null;

	public WEMXInfoDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		mContext = context;

	}

	public WEMXInfoDialog(Context context, String message) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		mContext = context;
		mMessage = message;
	}

	public WEMXInfoDialog(Context context, String message,
						  View.OnClickListener centerListener) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		mContext = context;
		mMessage = message;
		mCenterButtonClickListener = centerListener;
	}

	public WEMXInfoDialog(Context context, String message,
						  View.OnClickListener leftListener, View.OnClickListener rightListener) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		mContext = context;
		mMessage = message;
		mLeftButtonClickListener = leftListener;
		mRightButtonClickListener = rightListener;
	}

	public WEMXInfoDialog(Context context, String message,
						  View.OnClickListener leftListener, View.OnClickListener centerListener,
						  View.OnClickListener rightListener) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		mContext = context;
		mMessage = message;
		mLeftButtonClickListener = leftListener;
		mCenterButtonClickListener = centerListener;
		mRightButtonClickListener = rightListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
		lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lpWindow.dimAmount = 0.65f;
		getWindow().setAttributes(lpWindow);

		setContentView(R.layout.info_dialog_layout);
		mContentView = (LinkEnabledTextView) findViewById(R.id.txt_content);
		mLeftButton = (Button) findViewById(R.id.btn_left);
		mCenterButton = (Button) findViewById(R.id.btn_center);
		mRightButton = (Button) findViewById(R.id.btn_right);
		mLicenseButton = (Button) findViewById(R.id.btn_license_key);

		// Labels are applied only when set, so a null label keeps the text from the layout.
		if (mLeftButtonText != null) {
			mLeftButton.setText(mLeftButtonText);
		}
		if (mCenterButtonText != null) {
			mCenterButton.setText(mCenterButtonText);
		}
		if (mRightButtonText != null) {
			mRightButton.setText(mRightButtonText);
		}
		if (mLicenseButtonText != null) {
			mLicenseButton.setText(mLicenseButtonText);
		}

		// Links are found in the message. LinkMovementMethod is installed when absent and links
		// are clickable, because link spans only react to taps through it.
		mContentView.gatherLinksForText(mMessage);
		MovementMethod m = mContentView.getMovementMethod();
		if ((m == null || !(m instanceof LinkMovementMethod))
				&& mContentView.getLinksClickable()) {
			mContentView.setMovementMethod(LinkMovementMethod.getInstance());
		}
		mContentView.setOnTextLinkClickListener(mTextLinkListener);

		// The left button hides with left_separator_line. The center and right buttons both hide
		// right_separator_line, so that line disappears when either of them lacks a listener.
		if (mLeftButtonClickListener == null) {
			View v = findViewById(R.id.left_separator_line);
			v.setVisibility(View.GONE);
			mLeftButton.setVisibility(View.GONE);
		}
		if (mCenterButtonClickListener == null) {
			View v = findViewById(R.id.right_separator_line);
			v.setVisibility(View.GONE);
			mCenterButton.setVisibility(View.GONE);
		}
		if (mRightButtonClickListener == null) {
			View v = findViewById(R.id.right_separator_line);
			v.setVisibility(View.GONE);
			mRightButton.setVisibility(View.GONE);
		}

		if (mLeftButtonClickListener != null)
			mLeftButton.setOnClickListener(mLeftButtonClickListener);
		if (mCenterButtonClickListener != null)
			mCenterButton.setOnClickListener(mCenterButtonClickListener);
		if (mRightButtonClickListener != null)
			mRightButton.setOnClickListener(mRightButtonClickListener);
		// The license button is never hidden; without a listener it is shown but does nothing when
		// tapped.
		if (mLicenseButtonClickListener != null)
			mLicenseButton.setOnClickListener(mLicenseButtonClickListener);
	}

	/**
	 * Looks the view up again on each call instead of returning the field filled in onCreate.
	 */
	public LinkEnabledTextView getTextView() {
		return (LinkEnabledTextView) findViewById(R.id.txt_content);
	}

	public void setOnTextLinkClickListener(TextLinkClickListener listener) {
		mTextLinkListener = listener;
	}

	/**
	 * Only stores the listener, like the other setters; onCreate attaches it.
	 */
	public void setOnClickListenerForLicenseButton(View.OnClickListener listener) {
		mLicenseButtonClickListener = listener;
	}

	public void setMessage(String message) {
		mMessage = message;
	}

	/**
	 * A null listener hides this button at creation even when text is given.
	 */
	public void setLeftButton(CharSequence text, View.OnClickListener listener) {
		mLeftButtonText = text;
		mLeftButtonClickListener = listener;
	}

	public void setCenterButton(CharSequence text, View.OnClickListener listener) {
		mCenterButtonText = text;
		mCenterButtonClickListener = listener;
	}

	public void setRightButton(CharSequence text, View.OnClickListener listener) {
		mRightButtonText = text;
		mRightButtonClickListener = listener;
	}

}
