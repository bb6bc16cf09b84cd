/*
 * Asks for text in an edit field and reports it through its own OnClickListener, whose onClick
 * receives the tapped view and the field's text. Listeners, labels and initial text are stored by
 * the constructors and setters and applied in onCreate when the dialog is first created. Each
 * button is hidden without a listener, and the separator line is kept only when both buttons have
 * one.
 */
package com.ixmevex.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.ixmevex.wemxplayer2.R;

public class WEMXLicenseInputDialog extends Dialog {
	private CharSequence mText = null;
	private CharSequence mLeftButtonText = null;
	private CharSequence mRightButtonText = null;
	private Button mLeftButton;
	private Button mRightButton;
	private EditText mEditText;
	private Context mContext;
	/**
	 * These use the nested OnClickListener interface, which passes the entered text, not
	 * View.OnClickListener.
	 */
	private OnClickListener mLeftButtonClickListener = null;
	private OnClickListener mRightButtonClickListener = null;

	public WEMXLicenseInputDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		mContext = context;
	}

	public WEMXLicenseInputDialog(Context context, View.OnClickListener listener) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		mContext = context;
	}

	public WEMXLicenseInputDialog(Context context, WEMXLicenseInputDialog.OnClickListener leftListener,
								  WEMXLicenseInputDialog.OnClickListener rightListener) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		mContext = context;
		mLeftButtonClickListener = leftListener;
		mRightButtonClickListener = rightListener;

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
		lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lpWindow.dimAmount = 0.65f;
		getWindow().setAttributes(lpWindow);
		
		setContentView(R.layout.license_input_dialog_layout);
		mLeftButton = (Button) findViewById(R.id.btn_left);
		mRightButton = (Button) findViewById(R.id.btn_right);
		mEditText = (EditText) findViewById(R.id.et_text);

		if (mText != null) {
			mEditText.setText(mText);
		}
		if (mLeftButtonText != null) {
			mLeftButton.setText(mLeftButtonText);
		}
		if (mRightButtonText != null) {
			mRightButton.setText(mRightButtonText);
		}
		if (mLeftButtonClickListener == null) {
			mLeftButton.setVisibility(View.GONE);
		}
		if (mRightButtonClickListener == null) {
			mRightButton.setVisibility(View.GONE);
		}

		if (mLeftButtonClickListener == null || mRightButtonClickListener == null) {
			View v = findViewById(R.id.separator_line);
			v.setVisibility(View.GONE);
		}

		if (mLeftButtonClickListener != null) {
			// Wrapping the listener makes the click read the edit field at tap time, so the
			// callback gets what the user typed rather than the initial text.
			mLeftButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					mLeftButtonClickListener.onClick(view, mEditText.getText());
				}
			});
		}

		if (mRightButtonClickListener != null) {
			mRightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					mRightButtonClickListener.onClick(view, mEditText.getText());
				}
			});
		}
	}
	

	/**
	 * A null listener hides this button when the dialog is created.
	 */
	public void setLeftButton(CharSequence text, OnClickListener listener) {
		mLeftButtonText = text;
		mLeftButtonClickListener = listener;
	}

	/**
	 * Changes only the listener; the label stays as set earlier or as given by the layout.
	 */
	public void setLeftButton(OnClickListener listener) {
		mLeftButtonClickListener = listener;
	}

	public void setRightButton(CharSequence text, OnClickListener listener) {
		mRightButtonText = text;
		mRightButtonClickListener = listener;
	}

	public void setRightButton(OnClickListener listener) {
		mRightButtonClickListener = listener;
	}
	
	/**
	 * Initial field text, copied into the EditText only in onCreate.
	 */
	public void setText(CharSequence text) {
		mText = text;
	}

	/**
	 * Button callback that also receives the field's current text, the value returned by getText
	 * when the button is tapped.
	 */
	public interface OnClickListener {
		void onClick(View v, CharSequence text);
	}
}
