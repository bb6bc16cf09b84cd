/*
 * Full-screen block activity whose purchase button starts a license purchase through WEMXPurchase.
 * The activity itself serves as that helper's hide, intent-sending and license listener. The
 * helper is created on the first button press, starts its billing thread, and receives results
 * forwarded from onActivityResult. Its event listener can restart the app. A double back press, or
 * destroying the activity, ends the whole process.
 */
package org.qtproject.qt5.android.bindings;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ixmevex.wemxplayer2.R;

import org.qtproject.qt5.android.bindings.view.WEMXEventListener;
import org.qtproject.qt5.android.bindings.view.WEMXHideListener;
import org.qtproject.qt5.android.bindings.view.WEMXLicenseListener;
import org.qtproject.qt5.android.bindings.view.WEMXPurchase;
import org.qtproject.qt5.android.bindings.view.WEMXSendIntentForResult;
import org.qtproject.qt5.android.bindings.view.WEMXViewUtil;

public class ExpireScreen extends Activity implements WEMXHideListener, WEMXSendIntentForResult, WEMXLicenseListener {
	private static final String TAG = "ExpireScreen";

	/**
	 * Stays null until the first purchase click; onActivityResult and onDestroy also use it.
	 */
	private WEMXPurchase mPurchase = null;
	/**
	 * Set only after exitWemxPlayer returns normally, so a call that throws is retried on the next
	 * resume.
	 */
	private boolean isAfterCallExitWeMXPlayer = false;

    @Override
    public void onHide() {
        Log.d(TAG, "onHide()");
    }

	@Override
	public boolean isActivityFinishing() {
        Log.d(TAG, "isActivityFinishing()");
		return false;
	}

	@Override
	public void startApp(boolean withSound) {
		Log.d(TAG, "startApp()");
	}
	
	@Override
	public void onChanged() {
		Log.d(TAG, "onChanged()");
	}

	@Override
	public void onSendIntent(IntentSender intent, int requestCode, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags) {
		Log.d(TAG, "onSendIntent()");
		
		try {
			startIntentSenderForResult(intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags);
		} catch (IntentSender.SendIntentException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		LayoutInflater li = getLayoutInflater();
		// Inflated without a parent, so the layout params are set explicitly before
		// setContentView.
		View blockView = li.inflate(R.layout.block_layout, null);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		blockView.setLayoutParams(lp);
		setContentView(blockView);
	}
	
	public void onClick(View view) {
		// Clicks are ignored unless checkGooglePlayService passes.
		if (WEMXViewUtil.checkGooglePlayService(this)) {
			switch (view.getId()) {
			case R.id.block_purchase_button:
				if (mPurchase == null) {
					createPurchase();
				}
				if (mPurchase != null) {
					mPurchase.onShowPurchaseLicensePopup("license_1", "");
				}
				break;
			}
		}
	}
	
	private void createPurchase() {
		if (mPurchase == null) {
			// The event listener restarts the app only when the helper reports id 10.
			mPurchase = new WEMXPurchase(ExpireScreen.this, ExpireScreen.this, ExpireScreen.this, new WEMXEventListener() {
				@Override
				public void onSelect(int id) {
					Log.d(TAG, "WEMXPurchase onSelect() : " + id);
					if (id == 10) {
						restartWeMX();
					}
				}
			}, this);
			
			if (mPurchase != null) {
				mPurchase.startBillingThread();
			}
		}
	}
	
	public void restartWeMX() {
		Log.d(TAG, "restartWeMX()");
		
		// Schedules a relaunch of the app's launch activity 3 seconds later with AlarmManager,
		// then kills the process. If there is no package manager or launch intent, nothing
		// happens.
		PackageManager pm = getPackageManager();
		if (pm != null) {
			Intent mStartActivity = pm.getLaunchIntentForPackage(getPackageName());
			if (mStartActivity != null) {
				mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				int mPendingIntentId = 221029065;
				PendingIntent mPendingIntent = PendingIntent.getActivity(this, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
				AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 3000, mPendingIntent);
				System.exit(0);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult()");

		// Only results that carry data reach the purchase helper.
		if (data != null) {
			if (mPurchase.onActivityResult(requestCode, resultCode, data)) {
			} else {
			}
		}
	}
	
	private Toast backkey_toast;
	/**
	 * Time of the last press that showed the toast; starting at 0 makes the first press always
	 * show it.
	 */
	private long backKeyPressedTime = 0;
	
	private void showBackToast() {
		backkey_toast = Toast.makeText(getApplicationContext(), R.string.backkey_exit_msg, 2000);
		backkey_toast.show();
	}
	
	private void procBackKey() {
		// With a first press at t, a second press by t+2000 exits, while a press at t+2500 shows
		// the toast again and restarts the window.
		if (System.currentTimeMillis() > backKeyPressedTime + 2000) {
			backKeyPressedTime = System.currentTimeMillis();
			showBackToast();
		} else if (System.currentTimeMillis() <= backKeyPressedTime + 2000) {
			backkey_toast.cancel();
			System.exit(0);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		// The back key never reaches super.onKeyDown and is handled only by procBackKey.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			procBackKey();
			return false; 
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!isAfterCallExitWeMXPlayer) {
			// QtActivity.qtthis is a static reference; any exception, including a null one, is
			// swallowed.
			try {
				Log.d(TAG, "onResume() call QtActivity.qtthis.exitWemxPlayer");
				QtActivity.qtthis.exitWemxPlayer();
				isAfterCallExitWeMXPlayer = true;
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected void onPause() {
        super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// Unbinds the purchase service and removes the license file before the process exits, so
		// destroying this screen closes the app.
		if (mPurchase != null) {
			mPurchase.unbindService();
			mPurchase.removeLicenseFile();
		}

		super.onDestroy();
		System.exit(0);
	}

	
}
