/*
 * Builds and drives a settings list screen. The constructor inflates the layout, fills mItems from
 * WEMXPreferences, the license file and marker files, and binds them to a WEMXSettingAdapter. Row
 * taps go to mItemListener and toggle taps go to mSettingListener, and both dispatch on list
 * position, so the order in which loadItems adds items is the contract between them. Toggle values
 * use 1 for off and 2 for on; each handler saves the flipped value, updates the matching item and
 * refreshes the adapter. onChanged re-reads the license file and stored counters to enable or
 * disable the register, initialize, notification and hide rows.
 */
package org.qtproject.qt5.android.bindings.view;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.ixmevex.wemxplayer2.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import org.qtproject.qt5.android.bindings.data.WEMXPreferences;

public class WEMXSetting extends WEMXBase
								implements WEMXLicenseListener
{
	private static final String TAG = "WEMXSetting";
	public static final String MANUAL_KO = "http://manual.example/products/player-android/";
	public static final String MANUAL_EN = "http://manual.example/en/products/player-android/";
	private static final String LICENSE_FILE_PATH = "/files/license.txt";

	/**
	 * Codes passed to WEMXEventListener.onSelect: TYPE_HMX_LIST after the hide toggle is saved,
	 * and TYPE_PREVIOUS when the outer view is touched.
	 */
	public static final int TYPE_HMX_LIST = 1;
	public static final int TYPE_SETTING = 2;
	public static final int TYPE_PREVIOUS = 9;
	public static final int TYPE_RESTART = 10;

	private ArrayList<WEMXSettingItem> mItems;
	private WEMXSettingAdapter mAdapter;

	private View mView = null;

	/**
	 * True only when the latest onCheckLicenseFile call returned VALID; loadItems and onChanged
	 * both recompute it.
	 */
	private boolean IS_REGISTERED = false;

	private WEMXPreferences mPreference;

	private WEMXHideListener mHideListener = null;
	private WEMXEventListener mEventListener = null;

	private WEMXPurchaseInterface mPurchaseListener = null;

	/**
	 * Row-tap handler. Positions follow loadItems: 0 manual, 1 buy, 2 register or unregister, 3
	 * initialize, 4 notification, 5 hide list, 6 always replace, 7 run on boot, 8 information, and
	 * 9 the debug entry, which exists only when the debug marker file does. The adapter attaches
	 * this listener only to enabled rows.
	 */
	private WEMXSettingAdapter.ListClickListener mItemListener =
		new WEMXSettingAdapter.ListClickListener()
		{
			@Override
			public void onClick(int position)
			{
				long hideListValue = 0;
				long uValue = 0;

				long replaceValue = 0;
				long runPlayerValue = 0;
				long registerValue = 0;
				switch(position)
				{
				default:
					break;
				case 0:
					showManual();
					break;
				case 1:
					mPurchaseListener.onShowPurchaseLicensePopup("license_1", "");
					break;
				case 2:
					// Item 2 holds 1 when registered and 0 otherwise, as set by loadItems and
					// onChanged, so its value chooses the popup.
					WEMXSettingItem item = mItems.get(2);
					registerValue = item.getValue();

					if(registerValue == 0) {
						mPurchaseListener.onShowRegisterDevicePopup();
					}
					else {
						mPurchaseListener.onShowUnregisterDevicePopup();
					}
					break;
				case 3:
					mPurchaseListener.onShowClearDevicePopup();
					break;
				case 4:
					long advertingValue = mPreference.getLong(WEMXPreferences.INIT_ADVERTING_SET);

					// Every toggle follows the same flip rule: a stored 0 or 1 becomes 2, and
					// anything above 1 becomes 1. For example, 1 becomes 2 and 2 becomes 1.
					if(advertingValue <= 1) {
						advertingValue = 2;
					}
					else {
						advertingValue = 1;
					}
					mPreference.savePreferences(WEMXPreferences.INIT_ADVERTING_SET, advertingValue);
					// Changing the notification setting also resets WEMXPreferences.INIT_ADVERTING to 0.
					mPreference.savePreferences(WEMXPreferences.INIT_ADVERTING, 0L);

					// Updating the item in place keeps the row in step with the saved preference
					// without rebuilding the list.
					item = mItems.get(position);
					item.setValue((int)advertingValue);
					mAdapter.notifyDataSetChanged();
					break;
				case 5:
					hideListValue = mPreference.getLong(WEMXPreferences.HIDE_HMX_LIST);

					if(hideListValue <= 1) {
						uValue = 2;
					}
					else {
						uValue = 1;
					}

					mPreference.savePreferences(WEMXPreferences.HIDE_HMX_LIST, uValue);

					item = mItems.get(position);
					item.setValue((int)uValue);
					mAdapter.notifyDataSetChanged();
					// The listener is called only after the new value is saved.
					if(mEventListener != null) {
						mEventListener.onSelect(TYPE_HMX_LIST);
					}
					break;
				case 6:
					replaceValue = mPreference.getLong(WEMXPreferences.ALWAYS_REPLACE_HMX);

					if(replaceValue <= 1) {
						replaceValue = 2;
					}
					else {
						replaceValue = 1;
					}

					mPreference.savePreferences(WEMXPreferences.ALWAYS_REPLACE_HMX, replaceValue);

					item = mItems.get(position);
					item.setValue((int)replaceValue);
					mAdapter.notifyDataSetChanged();
					break;
				case 7:
					runPlayerValue = mPreference.getLong(WEMXPreferences.RUN_ON_BOOT);

					if(runPlayerValue <= 1) {
						runPlayerValue = 2;
					}
					else {
						runPlayerValue = 1;
					}

					mPreference.savePreferences(WEMXPreferences.RUN_ON_BOOT, runPlayerValue);

					// The _run_on_boot_ file in the app's files directory mirrors RUN_ON_BOOT, and
					// loadItems rebuilds the preference from whether the file exists. If creation
					// throws, the error is ignored, and the next loadItems reads the absent file
					// as 1.
					if(runPlayerValue == 1) { // disable run on boot
						String wemxPath = mContext.getApplicationInfo().dataDir + "/files/_run_on_boot_";
						File wemxFile = new File(wemxPath);
						wemxFile.delete();
					} else { // enable run on boot
						String wemxPath = mContext.getApplicationInfo().dataDir + "/files/_run_on_boot_";
						File wemxFile = new File(wemxPath);
						try {
							wemxFile.createNewFile();
						} catch (Throwable t) {
						}
					}

					item = mItems.get(position);
					item.setValue((int)runPlayerValue);
					mAdapter.notifyDataSetChanged();
					break;
				case 8:
					mPurchaseListener.onShowInformation();
					break;
				// debug menu entry
				case 9:
					// Reachable only when loadItems added the tenth row, which requires the
					// _debug_ file.
					Log.d(TAG, "Consume PLC");
					mPurchaseListener.onConsumePlcLicense();
					break;
				}
			}
		};

	/**
	 * Toggle-tap handler. Only rows 4 to 7 carry a toggle, and each case repeats the matching case
	 * in mItemListener, so a change to one must be mirrored in the other to keep row taps and
	 * toggle taps consistent.
	 */
	private WEMXSettingAdapter.ListClickListener mSettingListener
		= new WEMXSettingAdapter.ListClickListener()
		{
			@Override
			public void onClick(int position)
			{
				long value = 0;
				Log.d(TAG, "position : " + position);
				switch(position)
				{
				default:
					break;
				case 4:
					value = mPreference.getLong(WEMXPreferences.INIT_ADVERTING_SET);

					if(value <= 1) {
						value = 2;
					}
					else {
						value = 1;
					}
					mPreference.savePreferences(WEMXPreferences.INIT_ADVERTING_SET, value);
					// INIT_ADVERTING is reset to 0 here too, just as in the row-tap path.
					mPreference.savePreferences(WEMXPreferences.INIT_ADVERTING, 0L);

					WEMXSettingItem item = mItems.get(position);
					item.setValue((int)value);
					mAdapter.notifyDataSetChanged();
					break;
				case 5:
					value = mPreference.getLong(WEMXPreferences.HIDE_HMX_LIST);

					if(value <= 1) {
						value = 2;
					}
					else {
						value = 1;
					}

					mPreference.savePreferences(WEMXPreferences.HIDE_HMX_LIST, value);

					item = mItems.get(position);
					item.setValue((int)value);
					mAdapter.notifyDataSetChanged();
					if(mEventListener != null) {
						mEventListener.onSelect(TYPE_HMX_LIST);
					}
					break;
				case 6:
					value = mPreference.getLong(WEMXPreferences.ALWAYS_REPLACE_HMX);

					if(value <= 1) {
						value = 2;
					}
					else {
						value = 1;
					}

					mPreference.savePreferences(WEMXPreferences.ALWAYS_REPLACE_HMX, value);

					item = mItems.get(position);
					item.setValue((int)value);
					mAdapter.notifyDataSetChanged();
					break;
				case 7:
					value = mPreference.getLong(WEMXPreferences.RUN_ON_BOOT);

					if(value <= 1) {
						value = 2;
					}
					else {
						value = 1;
					}

					mPreference.savePreferences(WEMXPreferences.RUN_ON_BOOT, value);

					if(value == 1) { // disable run on boot
						String wemxPath = mContext.getApplicationInfo().dataDir + "/files/_run_on_boot_";
						File wemxFile = new File(wemxPath);
						wemxFile.delete();
					} else { // enable run on boot
						String wemxPath = mContext.getApplicationInfo().dataDir + "/files/_run_on_boot_";
						File wemxFile = new File(wemxPath);
						try {
							wemxFile.createNewFile();
						} catch (Throwable t) {
						}

					}

					item = mItems.get(position);
					item.setValue((int)value);
					mAdapter.notifyDataSetChanged();
					break;
				}
			}
		};

	/**
	 * Order matters: initBaseDirectory must run before loadItems, which builds the debug file path
	 * from mBaseWEMXPath. mPreference must exist before loadItems reads it, and mItems must be
	 * filled before the adapter wraps the list.
	 */
	public WEMXSetting(Context context, ComponentName componentName,
			WEMXEventListener eventListener, WEMXHideListener hideListener,
			WEMXPurchaseInterface purchaseListener)
	{
		super(context, componentName);
		mHideListener = hideListener;
		mEventListener = eventListener;

		mPurchaseListener = purchaseListener;
		initBaseDirectory();

		mPreference = new WEMXPreferences(mContext);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The view is inflated with no parent; callers attach it themselves through getView.
		mView = inflater.inflate(R.layout.hmx_setting, null);

		mItems = new ArrayList<WEMXSettingItem>();

		loadItems();

		mAdapter = new WEMXSettingAdapter(mContext, R.layout.hmx_setting_item, mItems,
											mItemListener,
											mSettingListener);

		final ListView listview = (ListView)mView.findViewById(R.id.hmx_list_view);
		listview.setAdapter(mAdapter);

		// On a touch of the outer view, ACTION_DOWN reports TYPE_PREVIOUS. Returning true consumes
		// every touch event so that none passes beneath.
		View dummyView = mView.findViewById(R.id.hmx_setting_main_view);
		dummyView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if(mEventListener != null) {
						mEventListener.onSelect(TYPE_PREVIOUS);
					}
					break;
				case MotionEvent.ACTION_MOVE:
				case MotionEvent.ACTION_UP:
				default:
					break;
				}

				return true;
			}
		});
	}

	/**
	 * Returns true only when the stored "plc_tester_pro" string is non-empty and equal to
	 * WEMXViewUtil.getLicenseString. A null or empty value returns false without that call.
	 */
	private boolean isPlcTesterProPurchased()
	{
		boolean result = false;

		String lsText = mPreference.getString("plc_tester_pro");
		if(lsText != null && !lsText.isEmpty()) {
			String rsText = WEMXViewUtil.getLicenseString(mContext);
			if(rsText.equals(lsText)) {
				result = true;
			}
		}

		return result;
	}

	/**
	 * Appends to mItems without clearing it, so each call adds a full set of rows; the constructor
	 * calls it once. It always returns true.
	 */
	private boolean loadItems()
	{
		if(mItems == null) {
			mItems = new ArrayList<WEMXSettingItem>();
		}

		WEMXPurchaseInterface.FileCheck check = onCheckLicenseFile();
		if(check == WEMXPurchaseInterface.FileCheck.VALID) {
			IS_REGISTERED = true;
		} else {
			IS_REGISTERED = false;
		}

		WEMXSettingItem item = new WEMXSettingItem();
		item.setIconDrawable(mContext.getResources().getDrawable(R.drawable.hmx_main_icon));
		item.setTitle(mContext.getResources().getString(R.string.wemx_hmi_scada));
		item.setHasButton(false);
		mItems.add(item);

		item = new WEMXSettingItem();
		item.setIconDrawable(mContext.getResources().getDrawable(R.drawable.hmx_main_icon));
		item.setTitle(mContext.getResources().getString(R.string.buy));
		item.setHasButton(false);
		mItems.add(item);

		item = new WEMXSettingItem();
		item.setIconDrawable(mContext.getResources().getDrawable(R.drawable.hmx_main_icon));
		// When not registered, the register row starts disabled; onChanged enables it once the
		// stored limit is above 0.
		if(IS_REGISTERED == true) {
			item.setTitle(mContext.getResources().getString(R.string.unregister));
			item.setValue(1);
		} else {
			item.setTitle(mContext.getResources().getString(R.string.register));
			item.setValue(0);
			item.setEnable(false);
		}
		item.setHasButton(false);
		mItems.add(item);

		item = new WEMXSettingItem();
		item.setIconDrawable(mContext.getResources().getDrawable(R.drawable.hmx_main_icon));
		item.setTitle(mContext.getResources().getString(R.string.initialize));
		item.setHasButton(false);
		mItems.add(item);

		long value = 0;

		value = mPreference.getLong(WEMXPreferences.INIT_ADVERTING_SET);

		Log.d(TAG, "show_notification value : " + value);
		item = new WEMXSettingItem();
		item.setIconDrawable(mContext.getResources().getDrawable(R.drawable.hmx_main_icon));
		item.setTitle(mContext.getResources().getString(R.string.show_notification));
		// The notification value is stored as read, without the 1-or-2 normalisation used below.
		// The adapter still treats 0 or 1 as off.
		item.setValue((int)value);
		item.setHasButton(true);

		// Enabled when the license file is valid or the "plc_tester_pro" string matches.
		if(IS_REGISTERED == true || isPlcTesterProPurchased() == true) {
			item.setEnable(true);
		} else {
			item.setEnable(false);
		}
		Log.d(TAG, "isPlcTesterProPurchased : " + isPlcTesterProPurchased());
		mItems.add(item);

		long uValue = mPreference.getLong(WEMXPreferences.HIDE_HMX_LIST);

		// Normalised to 1 or 2 before display: for example, 0 becomes 1 and 5 becomes 2.
		if(uValue <= 1) {
			value = 1;
		}
		else {
			value = 2;
		}

		item = new WEMXSettingItem();
		item.setIconDrawable(mContext.getResources().getDrawable(R.drawable.hmx_main_icon));
		item.setTitle(mContext.getResources().getString(R.string.hide_installed_hmx));
		item.setValue((int)value);

		item.setHasButton(true);
		// The hide-list row is usable only with a valid license file.
		item.setEnable(IS_REGISTERED);
		mItems.add(item);

		uValue = mPreference.getLong(WEMXPreferences.ALWAYS_REPLACE_HMX);

		if(uValue <= 1) {
			value = 1;
		}
		else {
			value = 2;
		}

		item = new WEMXSettingItem();
		item.setIconDrawable(mContext.getResources().getDrawable(R.drawable.hmx_main_icon));
		item.setTitle(mContext.getResources().getString(R.string.always_replace_info));
		item.setValue((int)value);

		item.setHasButton(true);

		mItems.add(item);

		// the marker file's presence decides the run-on-boot setting
		String wemxPath = mContext.getApplicationInfo().dataDir + "/files/_run_on_boot_";
		File wemxFile = new File(wemxPath);
		if(wemxFile.exists() == true) {
			value = 2;
		} else {
			value = 1;
		}
		// The preference is overwritten from the file on every load, so the two agree even if they
		// drifted apart.
		mPreference.savePreferences(WEMXPreferences.RUN_ON_BOOT, value);

		item = new WEMXSettingItem();
		item.setIconDrawable(mContext.getResources().getDrawable(R.drawable.hmx_main_icon));
		item.setTitle(mContext.getResources().getString(R.string.run_player_on_boot));
		item.setValue((int)value);
		item.setHasButton(true);
		mItems.add(item);

		item = new WEMXSettingItem();
		item.setIconDrawable(mContext.getResources().getDrawable(R.drawable.hmx_main_icon));
		item.setTitle(mContext.getResources().getString(R.string.show_information));
		item.setHasButton(false);
		mItems.add(item);

		// debug menu, shown only when the debug marker file exists
		String debugFileName	= mBaseWEMXPath + "/_debug_";
		Log.d(TAG, "debug file name: " + debugFileName );

		File debug = new File(debugFileName);
		// When present, this row lands at position 9, matching case 9 in mItemListener.
		if(debug.exists() == true)
		{
			Log.d(TAG, "debug file exist!!! " );
			item = new WEMXSettingItem();
			item.setIconDrawable(mContext.getResources().getDrawable(R.drawable.hmx_main_icon));
			item.setTitle(mContext.getResources().getString(R.string.consume_plc_license));
			item.setHasButton(false);
			mItems.add(item);
		}

		return true;
	}

	/**
	 * setVisibility, getVisibility and setPadding all check mView for null; getVisibility reports
	 * VISIBLE when there is no view.
	 */
	public void setVisibility(int visibility)
	{
		if(mView != null) {
			mView.setVisibility(visibility);
		}
	}

	public int getVisibility() {
		if(mView != null) {
			return mView.getVisibility();
		}

		return View.VISIBLE;
	}

	public void setPadding(int left, int top, int right, int bottom)
	{
		if(mView != null) {
			mView.setPadding(left, top, right, bottom);
		}
	}

	/**
	 * Unlike the methods above, this dereferences mView without a null check.
	 */
	public View getRootView()
	{
		return mView.getRootView();
	}

	public View getView()
	{
		return mView;
	}


	/**
	 * Refreshes the rows from current license state. It updates the existing items by fixed index,
	 * 2 to 5, rather than rebuilding the list.
	 */
	@Override
	public void onChanged()
	{
		Log.d(TAG, "onChanged()");

		String limitText = mPreference.getString("limit");
		String usageText = mPreference.getString("usage");
		String clearCountText = mPreference.getString("clearCount");

		WEMXPurchaseInterface.FileCheck check = onCheckLicenseFile();
		if(check == WEMXPurchaseInterface.FileCheck.VALID) {
			IS_REGISTERED = true;
		} else {
			IS_REGISTERED = false;
		}

		Log.d(TAG, "limit : " + limitText);
		Log.d(TAG, "usage : " + usageText);
		Log.d(TAG, "clearCount : " + clearCountText);
		Log.d(TAG, "isRegistered : " + IS_REGISTERED);

		// Parsing stops at the first failure. If usageText fails, limit is never parsed and both
		// stay 0. If limitText fails (a null string also throws NumberFormatException), a usage of
		// "3" stays 3 while limit stays 0.
		int limit = 0;
		int usage = 0;
		try {
			usage = Integer.parseInt(usageText);
			limit = Integer.parseInt(limitText);
		} catch (NumberFormatException e) {
		}

		WEMXSettingItem item = mItems.get(2);
		if(IS_REGISTERED == true) {
			item.setTitle(mContext.getResources().getString(R.string.unregister));
			item.setValue(1);
			item.setEnable(true);
		} else {
			item.setTitle(mContext.getResources().getString(R.string.register));
			item.setValue(0);

			// Without a valid license, the register row is enabled only when the limit is above 0.
			if(limit <= 0) {
				item.setEnable(false);
			} else {
				item.setEnable(true);
			}
		}

		// With neither license form present, the notification row shows as on (2) and is disabled.
		// This changes only the item, not the saved preference.
		if(IS_REGISTERED == false && isPlcTesterProPurchased() == false) {
			mItems.get(4).setValue(2);
			mItems.get(4).setEnable(false);
		}

		if(IS_REGISTERED == true || isPlcTesterProPurchased() == true) {
			mItems.get(4).setEnable(true);
		}

		mItems.get(5).setEnable(IS_REGISTERED);

		// A missing or unparsable clearCount leaves 0, which disables the initialize row below.
		int clearCount = 0;
		try {
			clearCount = Integer.parseInt(clearCountText);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		// The initialize row is disabled if any counter is at or below its threshold; for example,
		// clearCount 0 with usage 5 and limit 10 still disables it. This method never turns it
		// back on.
		if(clearCount < 1 || usage <= 0 || limit <= 0) {
			item = mItems.get(3);
			item.setEnable(false);
		}

		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Chooses MANUAL_KO when the configured language is "ko" (ignoring case) and MANUAL_EN
	 * otherwise, then opens it with ACTION_VIEW.
	 */
	private void showManual()
	{
		String manualUrl = MANUAL_KO;
		Locale locale = mContext.getResources().getConfiguration().locale;
		String lang = locale.getLanguage();

		if(lang.compareToIgnoreCase("ko") != 0) {
			manualUrl = MANUAL_EN;			
		}

		Intent intent = new Intent(Intent.ACTION_VIEW,
									Uri.parse(manualUrl));
		mContext.startActivity(intent);
	}

	/**
	 * Returns NOFILE when license.txt is absent or reading it throws IOException. Otherwise it
	 * returns VALID when the contents equal WEMXViewUtil.getLicenseString and INVALID when they
	 * differ.
	 */
	private WEMXPurchaseInterface.FileCheck onCheckLicenseFile()
	{
		Log.d(TAG, "onCheckLicenseFile()");

		String licensePath = mContext.getApplicationInfo().dataDir + LICENSE_FILE_PATH;
		WEMXPurchaseInterface.FileCheck result = WEMXPurchaseInterface.FileCheck.NOFILE;

		File licenseFile = new File(licensePath);
		if(licenseFile.exists() == true) {
			String licenseString = null;
			try {
				InputStream is = new FileInputStream(licensePath);
				// The buffer is sized by available() and filled with one read, and the bytes are
				// decoded with the platform default charset.
				int size = is.available();
				byte[] buffer = new byte[size];
				is.read(buffer);
				is.close();
				licenseString = new String(buffer);
			} catch(IOException e) {
				Log.d(TAG, "FileCheck.NOFILE");
				result = WEMXPurchaseInterface.FileCheck.NOFILE;
				return result;
			}

			String rsText = WEMXViewUtil.getLicenseString(mContext);
			if(rsText.equals(licenseString)) {
				result = WEMXPurchaseInterface.FileCheck.VALID;
			} else {
				result = WEMXPurchaseInterface.FileCheck.INVALID;
			}
		}

		Log.d(TAG, "check File result: " + result);
		return result;
	}
}
