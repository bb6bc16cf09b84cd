/*
 * Shows a message with clickable links and up to three buttons over a dimmed background.
 * Constructors only store the message and click listeners. onCreate inflates dialog_layout and
 * applies them. It hides the left or right button together with its split line when that side has
 * no listener, while the center button always stays visible. The link listener from
 * setOnTextLinkClickListener is also read only in onCreate, so it must be set before the dialog is
 * first created.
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

public class WEMXDialog extends Dialog {
	private Context mContext;
	private String mContent;
	private Button mLeftButton;
	private Button mCenterButton;
	private Button mRightButton;
	private LinkEnabledTextView mContentView;
	private View.OnClickListener mLeftClickListener = null;
	private View.OnClickListener mCenterClickListener = null;
	private View.OnClickListener mRightClickListener = null;
	private TextLinkClickListener mTextLinkListener = null;

	public WEMXDialog(Context context, String title, View.OnClickListener listener) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		mContext = context;
		mCenterClickListener = listener;
	}

	public WEMXDialog(Context context, String title, String content, String[] items, 
						View.OnClickListener okListener, View.OnClickListener noListener) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		mContext = context;
		mContent = content;
		mCenterClickListener = okListener;
		mRightClickListener = noListener;
	}

	public WEMXDialog(Context context, String title, String content,
						   View.OnClickListener okListener) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		mContext = context;
		mContent = content;
		mCenterClickListener = okListener;
	}

	public WEMXDialog(Context context, String title, String content,
						View.OnClickListener okListener, View.OnClickListener cancelListener) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		mContext = context;
		mContent = content;
		mCenterClickListener = okListener;
		mRightClickListener = cancelListener;
	}

	public WEMXDialog(Context context, String message, View.OnClickListener leftListener, View.OnClickListener centerListener,
					  View.OnClickListener rightListener) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		mContext = context;
		mContent = message;
		mLeftClickListener = leftListener;
		mCenterClickListener = centerListener;
		mRightClickListener = rightListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A fresh LayoutParams with FLAG_DIM_BEHIND and dimAmount 0.5 darkens the content behind
		// the dialog by half.
		WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
		lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lpWindow.dimAmount = 0.5f;
		getWindow().setAttributes(lpWindow);

		setContentView(R.layout.dialog_layout);
		mContentView = (LinkEnabledTextView) findViewById(R.id.txt_content);
		mLeftButton = (Button) findViewById(R.id.btn_left);
		mCenterButton = (Button) findViewById(R.id.btn_center);
		mRightButton = (Button) findViewById(R.id.btn_right);

		// Links are found in the message text. LinkMovementMethod is installed only when another
		// method is set and links are clickable, since link spans receive taps only through it.
		mContentView.gatherLinksForText(mContent);
		MovementMethod m = mContentView.getMovementMethod();
		if ((m == null || !(m instanceof LinkMovementMethod)) && mContentView.getLinksClickable()) {
			mContentView.setMovementMethod(LinkMovementMethod.getInstance());
		}
		mContentView.setOnTextLinkClickListener(mTextLinkListener);

		// GONE removes the button and its split line from layout entirely rather than leaving
		// empty space.
		if (mLeftClickListener == null) {
			View v = findViewById(R.id.split_line_1);
			v.setVisibility(View.GONE);
			mLeftButton.setVisibility(View.GONE);
		}
		if (mRightClickListener == null) {
			View v = findViewById(R.id.split_line_2);
			v.setVisibility(View.GONE);
			mRightButton.setVisibility(View.GONE);
		}

		if (mLeftClickListener != null)
			mLeftButton.setOnClickListener(mLeftClickListener);
		// Without a center listener the center button is still shown but does nothing when tapped.
		if (mCenterClickListener != null)
			mCenterButton.setOnClickListener(mCenterClickListener);
		if (mRightClickListener != null)
			mRightButton.setOnClickListener(mRightClickListener);
	}

	public int getCheckedRadioButtonIndex() {
		return 0;
	}

	/**
	 * Looks the view up again on each call instead of returning the field filled in onCreate.
	 */
	public LinkEnabledTextView getTextView() {
		return (LinkEnabledTextView) findViewById(R.id.txt_content);
	}

	/**
	 * Only stores the listener; it reaches the text view when onCreate runs.
	 */
	public void setOnTextLinkClickListener(TextLinkClickListener listener) {
		mTextLinkListener = listener;
	}
}
