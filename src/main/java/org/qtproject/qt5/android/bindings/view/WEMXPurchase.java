package org.qtproject.qt5.android.bindings.view;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.ixmevex.dialog.WEMXDialog;
import com.ixmevex.dialog.WEMXInfoDialog;
import com.ixmevex.dialog.WEMXLicenseInputDialog;
import com.ixmevex.licensing.WEMXLicenseChecker;
import com.ixmevex.server.WEMXServerCallback;
import com.ixmevex.server.WEMXServerConnector;
import com.ixmevex.services.ProjectService;
import com.ixmevex.view.TextLinkClickListener;
import com.ixmevex.wemxplayer2.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.qtproject.qt5.android.bindings.data.WEMXPreferences;

public class WEMXPurchase implements WEMXPurchaseInterface, WEMXIntentResultListener {
    private final static String TAG = "WEMXPurchase";

    /**
     * Request code handed to mSenderIntent together with the buy intent; onActivityResult treats a
     * result as a purchase reply only when it carries this code and non-null data.
     */
    private static final int RC_REQUEST = 10111;
    public static final int TYPE_HMX_LIST = 1;
    public static final int TYPE_SETTING = 2;
    /**
     * Value passed to mEventListener.onSelect by the restart dialogs after a license, device or
     * purchase change.
     */
    public static final int TYPE_RESTART = 10;

    private Context mContext;
    /**
     * Billing service proxy, set in onServiceConnected and cleared on disconnect. Before the
     * connection exists, the calls in getPurchases, onConsumePlcLicense, Buy and
     * AlreadyPurchaseItems fail inside their catch-all blocks, while consumePurchase and
     * onShowPurchaseLicensePopup test for null first.
     */
    private IInAppBillingService mService = null;
    /**
     * Purchase data, or a server reply, that the purchase steps pass along. It is set by
     * getPurchases, onActivityResult and requsetHMXPurcharse, and read by readyLicenseBuy,
     * consumePurchase, doneLicenseBuy and completeHMXPurchase, so only one purchase flow can be
     * tracked at a time.
     */
    private JSONObject mJson = null;
    /**
     * Set true when onCheckLicenseFile finds a matching file or a license callback sees VALID.
     * doneLicenseBuy reads it to choose between registering the device and only updating the
     * stored counts.
     */
    private boolean mIsRegister = false;
    /**
     * Result of bindService; unbindService unbinds only when this is true.
     */
    public boolean mIsBindServiceConn = false;
    private WEMXHideListener mHideListener;
    private WEMXLicenseListener mLicenseListener;
    private WEMXEventListener mEventListener;
    /**
     * Handler() without a looper argument attaches to the looper of the constructing thread, so
     * this object must be built on a thread with a looper. Every posted UI step in this class runs
     * on that looper.
     */
    private Handler mViewHandler = new Handler();
    /**
     * Used only by LicenseResult to post mHideListener.startApp after a denied license check.
     */
    private Handler mLicenseHandler = new Handler();
    protected WEMXDialog mWEMXDialog = null;
    protected WEMXInfoDialog mWEMXInfoDialog = null;
    protected WEMXLicenseInputDialog mWEMXLicenseInputDialog = null;
    private WEMXPreferences mPreference;
    /**
     * Built once in the constructor and shown and dismissed around every server and billing call.
     * Because all flows share it, each server callback must dismiss it itself.
     */
    protected ProgressDialog mProgress = null;
    /**
     * Product the user picked or that is being recovered. Buy requests this id, onActivityResult
     * checks it for response code 7, and completeHMXPurchase and requsetHMXPurcharse use it as the
     * preference key for the saved license string.
     */
    private String mProductIDString = null;
    /**
     * Becomes true only in onShowPurchaseLicensePopup. Until then, flows started from getPurchases
     * show no progress dialog and no error popups, so a background recovery at start-up stays
     * silent.
     */
    private boolean mShowProgress = false;
    /**
     * Set on the first startBillingThread call and never cleared, so the service is bound at most
     * once per instance.
     */
    private Thread mThread = null;
    /**
     * mPayload and mDeviceID are filled by onShowInformation and read by the email text in
     * showPurchaseErrorPopup; until then they are null.
     */
    private String mPayload = null;
    private String mUserID = null;
    private String mDeviceID = null;

    /**
     * Product id for the time requests. It is held in a field because the server callbacks read it
     * after sendHMXTime or sendGetHMXTime has returned.
     */
    private String mProductID;
    /**
     * Payload sent with the last buy intent. It is kept so onActivityResult can verify a purchase
     * whose data has no developerPayload field.
     */
    private String mDeveloperPayload = null;
    /**
     * Key typed into showLicenseInputDialog with whitespace removed; showLicenseInfoDialog sends
     * it again when consuming the key.
     */
    private String mLicenseKey = null;
    private String mWEMXLicenseFilePath;

    /**
     * In-app billing API version passed on every service call.
     */
    private static final int API_VERSION = 3;
    private static final String INAPP = "inapp";
    /**
     * Response code 0 means success in this billing API; every result Bundle is compared against
     * it.
     */
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int PURCHASE_LIMIT = 5;
    private static final String LICENSE_FILE_PATH = "/files/license.txt";
    private static final boolean SKIP_LICENSE_CHECK = false;
    private static final boolean IS_ENABLE_INAPP = true;

    private static String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

    private static final byte[] SALT = new byte[]{
            0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0
    };
    /**
     * Launches the buy PendingIntent for an activity; the outcome returns through
     * onActivityResult.
     */
    private WEMXSendIntentForResult mSenderIntent;

    /**
     * Same values as Activity.RESULT_OK, RESULT_CANCELED and RESULT_FIRST_USER, so the resultCode
     * from the purchase screen can be compared directly.
     */
    public final static int    RESULT_OK = -1;
    public final static int    RESULT_CANCELED = 0;
    public final static int    RESULT_FIRST_USER = 1;

    private WEMXLicenseChecker mChecker;
    private LicenseCheckerCallback mLicenseCheckerCallback;

    /**
     * Stores the listeners and the sender, creates the preference store and the progress dialog,
     * and derives the license file path. For example, a dataDir of /data/data/pkg gives
     * /data/data/pkg/files/license.txt. Binding and checks start later, through getUserID and the
     * license callbacks.
     */
    public WEMXPurchase(Context context, WEMXHideListener hideListener, WEMXLicenseListener licenseListener, WEMXEventListener eventListener, WEMXSendIntentForResult sender) {
        mContext = context;
        mHideListener = hideListener;
        mLicenseListener = licenseListener;
        mEventListener = eventListener;
        mSenderIntent = sender;
        mPreference = new WEMXPreferences(mContext);
        mProgress =  new ProgressDialog(mContext, R.style.CustomProgressDialogStyle);
        mWEMXLicenseFilePath = mContext.getApplicationInfo().dataDir + LICENSE_FILE_PATH;
    }

    /**
     * Connection used for the billing bind; the framework delivers both callbacks on the main
     * thread.
     */
    private ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            // Wraps the raw binder in the AIDL proxy that all later billing calls go through.
            mService = IInAppBillingService.Stub.asInterface(service);
            Log.d(TAG, "mService : " + mService.toString());
            // getPurchases is posted rather than called, so it runs as its own message after this
            // callback returns. It finishes any owned purchase that an earlier run left open.
            mViewHandler.post(new Runnable() {
                public void run() {
                    getPurchases();
                }
            });
        }
    };

    public void unbindService() {
        // Unbinding a connection that was never bound would throw, so the flag from bindService
        // gates the call.
        if (mServiceConn != null && mIsBindServiceConn) {
            mContext.unbindService(mServiceConn);
        }
    }

    /**
     * Binds to the billing service from a background thread. bindService returns at once, and the
     * connection arrives later through mServiceConn. Later calls, such as one from each license
     * callback, do nothing because mThread stays set.
     */
    public void startBillingThread() {
        if (mThread == null) {
            mThread = new Thread() {
                @Override
                public void run() {
                    // Setting the explicit action and the package limits the bind to the store
                    // app's billing service.
                    Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                    serviceIntent.setPackage("com.android.vending");
                    mIsBindServiceConn = mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
                }
            };

            mThread.start();
        }
    }

    public boolean isRegister() {
        return mIsRegister;
    }

    @Override
    public void onConsumePlcLicense() {
        Log.d(TAG, "onConsumePlcLicense()");
        try {
            // A null continuation token asks for the first page only. The returned token is only
            // logged, so later pages are never read.
            Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), INAPP, null);
            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == BILLING_RESPONSE_RESULT_OK) {
                ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE");
                String continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");

                Log.d(TAG, "continuationToken : " + continuationToken);

                String[] tokens = new String[purchaseDataList.size()];
                for (int i = 0; i < purchaseDataList.size(); i++) {
                    String purchaseData = purchaseDataList.get(i);
                    JSONObject jo = new JSONObject(purchaseData);
                    Log.d(TAG, "----------------------------");
                    Log.d(TAG, jo.toString());
                    Log.d(TAG, "----------------------------");
                    tokens[i] = jo.getString("purchaseToken");
                    String productId = jo.getString("productId");
                    Log.d(TAG, "productId : " + productId);
                    String purchaseState = jo.getString("purchaseState");
                    Log.d(TAG, "purchaseState : " + purchaseState);

                    // In this API's purchase JSON, purchaseState "0" means purchased; canceled and
                    // refunded states are skipped.
                    if (purchaseState.compareToIgnoreCase("0") == 0 && productId.equals("plc_tester_pro")) {
                        String text = mPreference.getString("plc_tester_pro");
                        Log.d(TAG, "saved : " + text);
                        // The saved string is cleared before consuming, so even if the consume
                        // fails, the next getPurchases finds no saved value and asks the server
                        // again through requsetHMXPurcharse.
                        mPreference.savePreferences("plc_tester_pro", "");
                        int responseCode = mService.consumePurchase(API_VERSION, mContext.getPackageName(), jo.getString("purchaseToken"));
                        Log.d(TAG, "consumePurchase responseCode : " + responseCode);
                        if (responseCode != BILLING_RESPONSE_RESULT_OK) {
                            Log.d(TAG, "consumePurchase error : " + responseCode);
                            if (mShowProgress) {
                                showPurchaseErrorPopup();
                            }
                        } else {
                            Log.d(TAG, "consumePurchase success");
                            showRestartPopup();
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resumes purchases after the service connects. The first purchased "license_1" is handed to
     * readyLicenseBuy and the scan stops. A purchased "plc_tester_pro" counts as finished only
     * when its saved preference equals WEMXViewUtil.getLicenseString; otherwise
     * requsetHMXPurcharse syncs it with the server. When no finished "plc_tester_pro" is found,
     * sendGetHMXTime fetches that product's time.
     */
    private void getPurchases() {
        Log.d(TAG, "getPurchases()");

        boolean isBuyHMX = false;

        // _________________________________________________ check already purchased
        try {
            // A failure here, such as a null mService, lands in the catch below and still reaches
            // sendGetHMXTime, because isBuyHMX stays false.
            Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), INAPP, null);
            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == BILLING_RESPONSE_RESULT_OK) {
                ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE");
                String continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");

                Log.d(TAG, "continuationToken : " + continuationToken);

                String[] tokens = new String[purchaseDataList.size()];
                for (int i = 0; i < purchaseDataList.size(); i++) {
                    String purchaseData = purchaseDataList.get(i);
                    JSONObject jo = new JSONObject(purchaseData);
                    Log.d(TAG, "----------------------------");
                    Log.d(TAG, jo.toString());
                    Log.d(TAG, "----------------------------");
                    tokens[i] = jo.getString("purchaseToken");
                    String productId = jo.getString("productId");
                    Log.d(TAG, "productId : " + productId);
                    String purchaseState = jo.getString("purchaseState");
                    Log.d(TAG, "purchaseState : " + purchaseState);

                    if (purchaseState.compareToIgnoreCase("0") == 0) {

                        if (productId.equals("license_1")) {
                            // mJson must be set before readyLicenseBuy, which sends it to the
                            // server and later consumes its token.
                            mJson = jo;
                            readyLicenseBuy();
                            return;
                        } else if (productId.equals("plc_tester_pro")) {
                            mJson = jo;
                            String text = mPreference.getString("plc_tester_pro");
                            Log.d(TAG, "saved : " + text);
                            // A missing value, an empty string and the literal text "null" all
                            // count as having no saved license.
                            if (text == null || text.isEmpty() || text.equals("null")) {
                                requsetHMXPurcharse(productId);
                                return;
                            }

                            String licenseFileString = WEMXViewUtil.getLicenseString(mContext);
                            Log.d(TAG, "create : " + licenseFileString);
                            // The saved value must match exactly; any difference sends the
                            // purchase back to the server instead of accepting it.
                            if (!licenseFileString.equals(text)) {
                                Log.d(TAG, "is different ");
                                requsetHMXPurcharse(productId);
                                return;
                            }

                            isBuyHMX = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // _________________________________________________ check already purchased

        if (isBuyHMX == false) {
            sendGetHMXTime("plc_tester_pro");
        }
    }

    @Override
    public FileCheck onCheckLicenseFile() {
        Log.d(TAG, "onCheckLicenseFile()");

        FileCheck result;

        // _________________________________________________ if remote viewer
        if (ProjectService.getInstance(mContext).IsCurrentProjectRemoteViewer()) {
            Log.d(TAG, "onCheckLicenseFile(): It's Remote Viewer");
            return FileCheck.VALID;
        }
        // _________________________________________________ if remote viewer

        result = FileCheck.NOFILE;

        // _________________________________________________ check license file ( valid/nofile/invalid )
        File file = new File(mWEMXLicenseFilePath);
        if(file.exists() == true) {
            InputStream is;
            String text = null;

            try {
                is = new FileInputStream(mWEMXLicenseFilePath);
                // For a local file, available() gives the current length, so the buffer holds the
                // whole file in a single read.
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();
                text = new String(buffer);
            } catch (IOException e) {
                Log.d(TAG, "FileCheck.NOFILE");
                mIsRegister = false;
                return FileCheck.NOFILE;
            }

            String s = getLicenseString();
            // The comparison is exact: the file must hold only the 64-character hex digest written
            // by createLicenseFile, with no newline or trailing text.
            if (s.equals(text) == true) {
                result = FileCheck.VALID;
                mIsRegister = true;
            } else {
                result = FileCheck.INVALID;
            }
        }

        Log.d(TAG, "check File result: " + result);

        return result;
    }

    @Override
    public void onCheckLicenseServer() {
        Log.d(TAG, "onCheckLicenseServer()");

        String deviceId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);

        // The callback and checker are held in fields so they stay reachable while the check runs.
        mLicenseCheckerCallback = new WEMXLicenseCheckerCallback();
        mChecker = new WEMXLicenseChecker(mContext, new ServerManagedPolicy(mContext,
                new AESObfuscator(SALT, mContext.getPackageName(), deviceId)),
                BASE64_PUBLIC_KEY);

        mChecker.checkAccess(mLicenseCheckerCallback);
    }

    @Override
    public String getUserID() {
        Log.d(TAG, "getUserId()");
        String userId = mPreference.getString("userId");
        Log.d(TAG, "userId: " + userId);

        String deviceId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);

        LicenseCheckerCallback licenseCheckerCallback;
        licenseCheckerCallback = new DummyLicenseCheckerCallback();
        mChecker = new WEMXLicenseChecker(mContext, new ServerManagedPolicy(mContext,
                new AESObfuscator(SALT, mContext.getPackageName(), deviceId)),
                BASE64_PUBLIC_KEY);

        mChecker.checkAccess(licenseCheckerCallback);

        return userId;
    }

    @Override
    public void onShowPurchaseLicensePopup(String productId, String title) {
        Log.d(TAG, "onShowPurchaseLicensePopup() productId: " + productId);

        final boolean isGoogleServiceAvailable = WEMXViewUtil.checkGooglePlayService(mContext);

        if (isGoogleServiceAvailable == false)
            return;

        String userId = mPreference.getString("userId");
        if (userId == null || userId.isEmpty()) {
            showWarningForUserId();
            return;
        }

        if (mService != null) {
            // Starting at -1 means a RemoteException is never read as OK, so a failed call shows
            // the version warning.
            int response = -1;
            try {
                response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), INAPP);
            } catch (RemoteException e) {
                Log.d(TAG, "RemoteException while setting up in-app billing.");
            }

            if (response != BILLING_RESPONSE_RESULT_OK) {
                showGooglePlayerVersionWarning();
                return;
            }
        }

        mProductIDString = productId;
        mShowProgress = true;

        // Matching ignores case. "license_1" only shows an information dialog, and
        // "plc_tester_pro" opens the purchase dialog; any other id is only logged.
        if (productId.compareToIgnoreCase("license_1") == 0) {
            showPurchaseLicenseForApp();
        } else if (productId.compareToIgnoreCase("plc_tester_pro") == 0) {
            showPurchaseLicenseForHMX(title);
        } else {
            Log.d(TAG, "Not found productId.");
        }
    }

    @Override
    public void onShowRegisterDevicePopup() {
        mWEMXDialog = new WEMXDialog(
                mContext,
                mContext.getResources().getString(R.string.app_name),
                mContext.getResources().getString(R.string.register_device_msg),
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mWEMXDialog.dismiss();
                        registerDevice(getUserID(), Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));
                    }
                },
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mWEMXDialog.dismiss();
                    }
                }
        );

        mWEMXDialog.show();
    }

    @Override
    public void onShowUnregisterDevicePopup() {
        mWEMXDialog = new WEMXDialog(
                mContext,
                mContext.getResources().getString(R.string.app_name),
                mContext.getResources().getString(R.string.unregister_device_msg),
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mWEMXDialog.dismiss();
                        unregisterDevice(getUserID(), Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));
                    }
                },
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mWEMXDialog.dismiss();
                    }
                }
        );

        mWEMXDialog.show();
    }

    @Override
    public void onShowClearDevicePopup() {
        mWEMXDialog = new WEMXDialog(
                mContext,
                mContext.getResources().getString(R.string.app_name),
                mContext.getResources().getString(R.string.clear_msg),
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mWEMXDialog.dismiss();
                        clearDevices(getUserID());
                    }
                },
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mWEMXDialog.dismiss();
                    }
                }
        );
        mWEMXDialog.show();
    }

    @Override
    public void onShowInformation() {
        final String userId = getUserID();
        // Kept in fields because the email link below and showPurchaseErrorPopup read them after
        // this method returns.
        mUserID = userId;
        mDeviceID = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        mPayload = null;

        mProgress.show();
        WEMXServerConnector.getInstance().getUserInfo(userId, new WEMXServerCallback() {
            @Override
            public void onResult(String result) {
                long limit;
                long usage;
                // Dismissed before parsing, so every exit from this callback, including the JSON
                // failure return, hides the progress dialog.
                mProgress.dismiss();

                if (result.equals("") == false) {
                    try {
                        JSONObject json = new JSONObject(result);
                        limit = json.getInt("limit");
                        usage = json.getInt("use");
                    } catch (JSONException e) {
                        Log.d(TAG, e.toString());
                        return;
                    }
                } else {
                    String storedLimit = mPreference.getString("limit");
                    String storedUsage = mPreference.getString("usage");
                    limit = storedLimit.isEmpty() ? 0 : Long.parseLong(storedLimit);
                    usage = storedUsage.isEmpty() ? 0 : Long.parseLong(storedUsage);
                }

                String pincode = mPreference.getString("pincode");
                StringBuffer strBuffer = new StringBuffer();
                strBuffer.append(mContext.getResources().getString(R.string.used_license_text) + ": ");
                strBuffer.append(usage);
                strBuffer.append("/");
                strBuffer.append(limit);
                strBuffer.append("\n\n");
                strBuffer.append(mContext.getResources().getString(R.string.user_id) + ": ");
                strBuffer.append(mUserID);
                strBuffer.append("\n\n");
                strBuffer.append(mContext.getResources().getString(R.string.device_id) + ": ");
                strBuffer.append(mDeviceID);
                strBuffer.append("\n\n");
                strBuffer.append("Pin Code: ");
                strBuffer.append(pincode);
                strBuffer.append("\n\n");
                strBuffer.append(mContext.getResources().getString(R.string.contact_us) + ": ");
                strBuffer.append(mContext.getResources().getString(R.string.sales_mail));

                mWEMXInfoDialog = new WEMXInfoDialog(
                        mContext,
                        strBuffer.toString(),
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mWEMXInfoDialog.dismiss();
                            }
                        }
                );
                mWEMXInfoDialog.setOnTextLinkClickListener(new TextLinkClickListener() {
                    @Override
                    public void onTextLinkClick(View textView, String clickedString) {
                        final String subject = mContext.getResources().getString(R.string.info_email_subject);
                        String message = mContext.getResources().getString(R.string.info_email_message);
                        // The info_email_message template receives the user id and the device id,
                        // in that order.
                        message = String.format(message, mUserID, mDeviceID);

                        WEMXViewUtil.sendEmail(mContext, clickedString, subject, message);
                    }
                });

                // The license button leads to manual key entry in showLicenseInputDialog.
                mWEMXInfoDialog.setOnClickListenerForLicenseButton(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mWEMXInfoDialog.dismiss();
                        showLicenseInputDialog();
                    }
                });

                mWEMXInfoDialog.show();
            }
        });
    }

    /**
     * Shown when an entered key is already registered or the server returns nothing for it.
     */
    private void showLicenseErrorDialog() {
        mWEMXDialog = new WEMXDialog(
                mContext,
                mContext.getResources().getString(R.string.app_name),
                mContext.getResources().getString(R.string.license_key_invalid),
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mWEMXDialog.dismiss();
                    }
                }
        );

        mWEMXDialog.show();
    }

    private void showRegisteredDialog() {
        mWEMXDialog = new WEMXDialog(
                mContext,
                mContext.getResources().getString(R.string.app_name),
                mContext.getResources().getString(R.string.registered_message),
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mWEMXDialog.dismiss();
                    }
                }
        );

        mWEMXDialog.show();
    }

    /**
     * Shows the count the server reported for the entered key. On confirm, it consumes the key by
     * sending {"licensekey": key, "data": {"registered", "type": "android", "userid", "deviceid"}}
     * to sendConsumeLicense, and on any non-empty reply registers this device.
     */
    private void showLicenseInfoDialog(String count) {
        String message = mContext.getResources().getString(R.string.proceed_for_registration);
        // The count string fills the resource's format placeholder as is, without being parsed.
        message = String.format(message, count);

        mWEMXDialog = new WEMXDialog(
                mContext,
                mContext.getResources().getString(R.string.app_name),
                message,
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mWEMXDialog.dismiss();
                        mProgress.show();
                        JSONObject jsonObject = new JSONObject();
                        JSONObject dataJsonObject = new JSONObject();
                        try {
                            Date currentDate = new Date();
                            // The registration time has minute precision and uses the device's
                            // default time zone and locale.
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                            String registerTime = dateFormat.format(currentDate);
                            String type = "android";
                            String userId = mPreference.getString("userId");
                            if (userId == null || userId.isEmpty()) {
                                Log.d(TAG, "userId is empty");
                                return;
                            }
                            String deviceId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
                            dataJsonObject.put("registered", registerTime);
                            dataJsonObject.put("type", type);
                            dataJsonObject.put("userid", userId);
                            dataJsonObject.put("deviceid", deviceId);
                            jsonObject.put("licensekey", mLicenseKey);
                            jsonObject.put("data", dataJsonObject);
                        } catch (JSONException e) {
                            Log.d(TAG, e.toString());
                            return;
                        }

                        WEMXServerConnector.getInstance().sendConsumeLicense(jsonObject, new WEMXServerCallback() {
                            @Override
                            public void onResult(String result) {
                                mProgress.dismiss();
                                // Any non-empty reply counts as a successful consume; its content
                                // is only logged before registerDevice runs.
                                if (result.equals("") == false) {
                                    Log.d(TAG, "License Consume Response : " + result);
                                    registerDevice(mPreference.getString("userId"), Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));
                                } else {
                                    Log.d(TAG, "License Consume Response : Error");
                                }
                            }
                        });
                    }
                },
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mWEMXDialog.dismiss();
                    }
                }
        );

        mWEMXDialog.show();
    }

    /**
     * Key entry dialog. The left button removes all whitespace, so "AB12 CD34\n" becomes
     * "AB12CD34", stores the key in mLicenseKey and asks the server about it. A non-empty
     * "registered" field means the key was already used and shows an error. Otherwise the "count"
     * field goes to showLicenseInfoDialog, and an empty reply shows an error.
     */
    private void showLicenseInputDialog() {
        final WEMXLicenseInputDialog dialog = new WEMXLicenseInputDialog(mContext);
        dialog.setLeftButton(new WEMXLicenseInputDialog.OnClickListener() {
            @Override
            public void onClick(View view, CharSequence text) {
                Log.d(TAG, "showLicenseInputDialog(): Left Click");
                mLicenseKey = text.toString().replaceAll("\\s", "");
                dialog.dismiss();

                mProgress.show();

                WEMXServerConnector.getInstance().sendGetLicenseInfo(mLicenseKey, new WEMXServerCallback() {

                    @Override
                    public void onResult(String result) {
                        mProgress.dismiss();

                        if (result.equals("") == false) {
                            try {
                                Log.d(TAG, "LicenseInfo Respose = " + result);
                                JSONObject json = new JSONObject(result);
                                // getString throws when a field is absent; the catch below only
                                // prints it, so no dialog appears.
                                boolean registered = !json.getString("registered").isEmpty();

                                if (registered) {
                                    showLicenseErrorDialog();
                                } else {
                                    String count = json.getString("count");
                                    showLicenseInfoDialog(count);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            showLicenseErrorDialog();
                        }
                    }
                });

                dialog.dismiss();
            }
        });
        dialog.setRightButton(new WEMXLicenseInputDialog.OnClickListener() {
            @Override
            public void onClick(View view, CharSequence text) {
                Log.d(TAG, "showLicenseInputDialog(): Right Click");
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * "license_1" is not bought from here. The dialog only shows purchase information, and its
     * link opens an email with a blank subject and body.
     */
    private void showPurchaseLicenseForApp() {
        mWEMXDialog = new WEMXDialog(
                mContext,
                mContext.getResources().getString(R.string.app_name),
                mContext.getResources().getString(R.string.purchase_info_msg),
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mWEMXDialog.dismiss();
                    }
                }
        );
        mWEMXDialog.setOnTextLinkClickListener(new TextLinkClickListener() {
            @Override
            public void onTextLinkClick(View textView, String clickedString) {
                WEMXViewUtil.sendEmail(mContext, clickedString, "", "");
            }
        });
        mWEMXDialog.show();
    }

    /**
     * Purchase dialog for the second product. Confirming acts only when a radio option is checked
     * (index 0 or more); otherwise the tap leaves the dialog open. It then fetches a payload tied
     * to the user and device and starts billing with it, or shows an error when the payload is
     * empty.
     */
    private void showPurchaseLicenseForHMX(String title) {
        String[] licenseItems = null;
        mWEMXDialog = new WEMXDialog(
                mContext,
                mContext.getResources().getString(R.string.app_name),
                mContext.getResources().getString(R.string.purchase_hmx_info_msg, title), licenseItems,
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mWEMXDialog.getCheckedRadioButtonIndex() >= 0) {
                            mWEMXDialog.dismiss();
                            mProgress.show();

                            // Calling getUserID here also restarts the license check, as it does
                            // everywhere.
                            WEMXServerConnector.getInstance().getPayload(getUserID(), Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID) , new WEMXServerCallback() {
                                @Override
                                public void onResult(final String payload) {
                                    mProgress.dismiss();
                                    if (payload.equals("") == false) {
                                        startBillingFlow(payload);
                                    } else {
                                        showPurchaseErrorPopup();
                                    }
                                }
                            });
                        }
                    }
                },
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mWEMXDialog.dismiss();
                    }
                }
        );
        mWEMXDialog.show();
    }

    /**
     * Buys "license_1" with the given payload; the stored limit is parsed only to be logged.
     */
    private void startBillingFlowForApp(String payload) {
        String choosedItem = "license_1";
        int addCount = 1;
        final String limit = mPreference.getString("limit");
        int alreadyUsedCount = Integer.parseInt(limit);

        Log.d(TAG, "startBillingFlow::alreadyUsedCount = " + alreadyUsedCount);
        Log.d(TAG, "startBillingFlow::addCount = " + addCount);

        Buy(payload, choosedItem);
    }

    /**
     * Buys whatever product onShowPurchaseLicensePopup or requsetHMXPurcharse last stored in
     * mProductIDString.
     */
    private void startBillingFlow(String payload) {
        Buy(payload, mProductIDString);
    }

    /**
     * Final dialog after a successful change. OK asks mEventListener to handle TYPE_RESTART; with
     * no listener, it only closes.
     */
    public void showRestartPopup() {
        mWEMXDialog = new WEMXDialog(
                mContext,
                mContext.getResources().getString(R.string.app_name),
                mContext.getResources().getString(R.string.restart_msg),
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mWEMXDialog.dismiss();
                        if (mEventListener != null) {
                            mEventListener.onSelect(TYPE_RESTART);
                        }
                    }
                }
        );
        mWEMXDialog.show();
    }

    /**
     * Shown by onShowPurchaseLicensePopup when no user id is stored.
     */
    private void showWarningForUserId() {
        mWEMXDialog = new WEMXDialog(
                mContext,
                mContext.getResources().getString(R.string.app_name),
                mContext.getResources().getString(R.string.google_account_error),
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mWEMXDialog.dismiss();
                    }
                }
        );
        mWEMXDialog.show();
    }

    /**
     * Shown when the connected billing service does not report in-app support.
     */
    private void showGooglePlayerVersionWarning() {
        mWEMXDialog = new WEMXDialog(
                mContext,
                mContext.getResources().getString(R.string.app_name),
                mContext.getResources().getString(R.string.google_player_version_not_compatible_error),
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mWEMXDialog.dismiss();
                    }
                }
        );
        mWEMXDialog.show();
    }

    /**
     * Requests a buy intent for the item, carrying the payload that the store echoes back in the
     * purchase data for onActivityResult to verify with the server. The payload is copied to
     * mDeveloperPayload before launch as a fallback. A null BUY_INTENT, which this API returns
     * when the item cannot be bought (for example, when it is already owned), leads to
     * AlreadyPurchaseItems instead.
     */
    private void Buy(String payload, String id_item)
    {
        try {
            Bundle bundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(),
                    id_item, INAPP, payload);
            PendingIntent pendingIntent = bundle.getParcelable("BUY_INTENT");

            Log.d(TAG, "Buy:prepareIntent = " + id_item);
            Log.d(TAG, "Buy:payload = " + payload);

            mDeveloperPayload = new String(payload);

            if (pendingIntent != null) {
                // The progress dialog stays up until onActivityResult dismisses it on every path.
                mProgress.show();
                if (mSenderIntent != null) {
                    // The empty fill-in intent and zero flags launch the PendingIntent unchanged,
                    // under RC_REQUEST.
                    mSenderIntent.onSendIntent(pendingIntent.getIntentSender(), RC_REQUEST,
                            new Intent(), 0, 0, 0);
                }
            }else{
                Log.d(TAG, "Buy:pendingIntent is null");
                AlreadyPurchaseItems();
            }
        } catch (Exception e) {
            Log.d(TAG, "Buy:Exception = " + id_item);
            e.printStackTrace();
        }
    }

    private void showFailToReceiveMessagePopup() {
        // Throws and catches at once only to print the current stack, which shows in the log which
        // path reached this popup.
        try{
            throw new Exception();
        }catch (Exception ex) {
            ex.printStackTrace();
        }

        mWEMXDialog = new WEMXDialog(
                mContext,
                mContext.getResources().getString(R.string.app_name),
                mContext.getResources().getString(R.string.receive_fail_msg),
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mWEMXDialog.dismiss();
                    }
                }
        );
        mWEMXDialog.show();
    }

    /**
     * Error dialog whose link opens an email from the info_email templates, filled with mDeviceID
     * and mPayload as they stand at tap time; both are set by onShowInformation.
     */
    private void showPurchaseErrorPopup() {
        mWEMXDialog = new WEMXDialog(
                mContext,
                mContext.getResources().getString(R.string.app_name),
                mContext.getResources().getString(R.string.purchase_error),
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mWEMXDialog.dismiss();
                    }
                }
        );
        mWEMXDialog.setOnTextLinkClickListener(new TextLinkClickListener() {
            @Override
            public void onTextLinkClick(View textView, String clickedString) {
                final String subject = mContext.getResources().getString(R.string.info_email_subject);
                String message = mContext.getResources().getString(R.string.info_email_message);
                message = String.format(message, mDeviceID, mPayload);
                WEMXViewUtil.sendEmail(mContext, clickedString, subject, message);
            }
        });
        mWEMXDialog.show();
    }

    private void showDoneHMXBuyMessagePopup() {
        mWEMXDialog = new WEMXDialog(
                mContext,
                mContext.getResources().getString(R.string.app_name),
                mContext.getResources().getString(R.string.done_hmx_buy_msg),
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mWEMXDialog.dismiss();
                    }
                }
        );
        mWEMXDialog.show();
    }

    /**
     * The server replies with a plain number or "INVALID". A positive count, such as "3", deletes
     * the license file, resets "usage" to "0" and the two init_adverting values, and shows the
     * clear dialog with "3". "INVALID" or an empty reply shows the failure popup; "0" or other
     * text shows nothing. The return value is always true, given before the reply.
     */
    private boolean clearDevices(String userId) {
        mProgress.show();
        WEMXServerConnector.getInstance().clearDevices(userId, new WEMXServerCallback() {
            @Override
            public void onResult(final String result) {
                mProgress.dismiss();

                if (result.equals("") == false) {
                    int usageCnt = -1;
                    try {
                        // A reply that is not a number keeps -1, so it fails the positive test
                        // below.
                        usageCnt = Integer.parseInt(result);
                    } catch (NumberFormatException e) {
                        Log.d(TAG, "Usage Cnt NumberFormatException Occurred!!!");
                    }

                    if (usageCnt > 0) {
                        removeLicenseFile();
                        try {
                            String usage = "0";
                            mPreference.savePreferences("usage", usage);
                            // The same pair of values, 2 and 0, is also written after register and
                            // unregister.
                            mPreference.savePreferences("init_adverting_set", 2L);
                            mPreference.savePreferences("init_adverting", (long)0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        showClearRestartPopup(result);
                    } else if (result.equals("INVALID") == true) {
                        showFailToReceiveMessagePopup();
                    }
                } else {
                    showFailToReceiveMessagePopup();
                }
            }
        });

        return true;
    }

    private void showClearRestartPopup(String count) {
        String str = mContext.getResources().getString(R.string.clear_complete_msg);
        str = String.format(str, count);

        mWEMXDialog = new WEMXDialog(
                mContext,
                mContext.getResources().getString(R.string.app_name),
                str,
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mWEMXDialog.dismiss();
                        if (mEventListener != null) {
                            mEventListener.onSelect(TYPE_RESTART);
                        }
                    }
                }
        );

        mWEMXDialog.show();
    }

    /**
     * Same dialog and action as onShowRegisterDevicePopup, for callers inside this class.
     */
    private void showRegisterDevicePopup() {
        mWEMXDialog = new WEMXDialog(
                mContext,
                mContext.getResources().getString(R.string.app_name),
                mContext.getResources().getString(R.string.register_device_msg),
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mWEMXDialog.dismiss();
                        registerDevice(getUserID(), Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));
                    }
                },
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mWEMXDialog.dismiss();
                    }
                }
        );
        mWEMXDialog.show();
    }

    /**
     * Same dialog and action as onShowUnregisterDevicePopup, for callers inside this class.
     */
    private void showUnregisterDevicePopup() {
        mWEMXDialog = new WEMXDialog(
                mContext,
                mContext.getResources().getString(R.string.app_name),
                mContext.getResources().getString(R.string.unregister_device_msg),
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mWEMXDialog.dismiss();
                        unregisterDevice(getUserID(), Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));
                    }
                },
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mWEMXDialog.dismiss();
                    }
                }
        );
        mWEMXDialog.show();
    }

    /**
     * Deletes the license file when present, so onCheckLicenseFile then reports NOFILE. It returns
     * false whether or not a file was deleted.
     */
    public boolean removeLicenseFile() {
        Log.d(TAG, "removeLicenseFile");

        File file = new File(mWEMXLicenseFilePath);
        if (file.exists() == true) {
            try {
                file.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Replaces the license file with getLicenseString() in the platform default charset and no
     * newline, matching the exact comparison in onCheckLicenseFile. Returns false only on an
     * IOException.
     */
    private boolean createLicenseFile() {
        boolean result = true;
        try {
            File file = new File(mWEMXLicenseFilePath);
            if (file.exists() == true) {
                file.delete();
            }
            OutputStream out = new FileOutputStream(mWEMXLicenseFilePath);
            byte[] buf = getLicenseString().getBytes();
            out.write(buf);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * On any non-empty reply it writes the license file, stores "limit" and "use" (each "0" when
     * missing), marks the device registered, resets the init_adverting values and shows the
     * restart dialog. The file is written before parsing, so a reply that is not JSON still leaves
     * a file and the restart dialog. An empty reply shows the failure popup. Returns true at once.
     */
    private boolean registerDevice(String userId, String deviceId) {
        Log.d(TAG, "Register Device");
        mProgress.show();
        WEMXServerConnector.getInstance().registerDevice(userId, deviceId, new WEMXServerCallback() {
            @Override
            public void onResult(String result) {
                mProgress.dismiss();

                if (result.equals("") == false) {
                    createLicenseFile();
                    try {
                        JSONObject json = new JSONObject(result);

                        String limit = "0";
                        String usage = "0";

                        // The inner try keeps the "0" defaults when either field is missing, so
                        // the preferences are still saved.
                        try {
                            long l = json.getLong("limit");
                            long u = json.getLong("use");
                            limit = String.valueOf(l);
                            usage = String.valueOf(u);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Log.d(TAG, "User limit = " + limit);
                        Log.d(TAG, "User useage = " + usage);

                        mPreference.savePreferences("limit", limit);
                        mPreference.savePreferences("usage", usage);
                        mPreference.savePreferences("isRegistered", true);
                        mPreference.savePreferences("init_adverting_set", 2L);
                        mPreference.savePreferences("init_adverting", (long)0);

                        createLicenseFile();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    showRestartPopup();
                } else {
                    showFailToReceiveMessagePopup();
                }
            }
        });
        return true;
    }

    /**
     * Mirror of registerDevice: on any non-empty reply it deletes the license file, stores the
     * counts, clears "isRegistered" and shows the restart dialog. The init_adverting values are
     * reset outside the parsing try, so they change even when the reply is not JSON.
     */
    private boolean unregisterDevice(String userId, String deviceId) {
        Log.d(TAG, "Unregister Device");
        mProgress.show();
        WEMXServerConnector.getInstance().unregisterDevice(userId, deviceId, new WEMXServerCallback() {
            @Override
            public void onResult(String result) {
                mProgress.dismiss();

                if (result.equals("") == false) {
                    removeLicenseFile();
                    try {
                        JSONObject json = new JSONObject(result);

                        String limit = "0";
                        String usage = "0";

                        try {
                            long l = json.getLong("limit");
                            long u = json.getLong("use");
                            limit = String.valueOf(l);
                            usage = String.valueOf(u);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Log.d(TAG, "User limit = " + limit);
                        Log.d(TAG, "User useage = " + usage);

                        mPreference.savePreferences("limit", limit);
                        mPreference.savePreferences("usage", usage);
                        mPreference.savePreferences("isRegistered", false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mPreference.savePreferences("init_adverting_set", 2L);
                    mPreference.savePreferences("init_adverting", (long)0);
                    showRestartPopup();
                } else {
                    showFailToReceiveMessagePopup();
                }
            }
        });
        return true;
    }

    /**
     * Runs when no buy intent is returned. It consumes every owned in-app purchase whatever its
     * product or state, ignoring each response code, and then the static test product's token
     * built from the package name. The consumed items become buyable again; the server is not
     * told.
     */
    private void AlreadyPurchaseItems()
    {
        Log.d(TAG, "AlreadyPurchaseItems");
        try {
            Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), INAPP, null);
            int response = ownedItems.getInt("RESPONSE_CODE");
            if(response == BILLING_RESPONSE_RESULT_OK) {
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                String[] tokens = new String[purchaseDataList.size()];
                for(int i=0; i < purchaseDataList.size(); ++i)
                {
                    String purchaseData = purchaseDataList.get(i);
                    JSONObject jo = new JSONObject(purchaseData);
                    tokens[i] = jo.getString("purchaseToken");
                    mService.consumePurchase(API_VERSION, mContext.getPackageName(), tokens[i]);
                }
            }

            mService.consumePurchase(API_VERSION, mContext.getPackageName(), "inapp:"+ mContext.getPackageName() + ":android.test.purchased");

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds the device license value: the SHA-256 of ANDROID_ID followed by versionName, as 64
     * lowercase hex characters. Because the version is part of the input, an app update changes
     * the value, and an old file reads as INVALID until it is rewritten. Returns null when the
     * package info or the algorithm is unavailable.
     */
    private String getLicenseString() {
        String SHA = null;

        try {
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            String version = pInfo.versionName;
            String s = "";
            s += Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            s += version;

            MessageDigest sh = MessageDigest.getInstance("SHA-256");
            // getBytes uses the platform default charset; createLicenseFile writes the hex string
            // the same way.
            sh.update(s.getBytes());
            byte byteData[] = sh.digest();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < byteData.length; i++) {
                // Adding 0x100 forces three hex digits, so substring(1) keeps exactly two with any
                // leading zero. For example, 0x0a gives 10+256=266, "10a", then "0a"; -1 gives
                // 255+256=511, "1ff", then "ff".
                sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
            }

            SHA = sb.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return SHA;
    }

    /**
     * Last step for "license_1": reports the mJson purchase to the server. On result "Ok", an
     * unregistered device is registered; otherwise the server's limit, use and clearCount are
     * stored and the restart dialog shows. Other results, a reply that is not JSON and an empty
     * reply show an error only when mShowProgress is set.
     */
    private void doneLicenseBuy() {
        Log.d(TAG, "doneLicenseBuy()");

        if (mJson == null) {
            Log.d(TAG, "doneLicenseBuy() : json is null");
            return;
        }

        if (mShowProgress) {
            mProgress.show();
        }

        String userId = mPreference.getString("userId");
        String deviceId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);

        WEMXServerConnector.getInstance().sendDoneLicenseBuy(userId, deviceId, mJson, new WEMXServerCallback() {
            @Override
            public void onResult(String result) {
                if (mShowProgress) {
                    mProgress.dismiss();
                }

                if (result.equals("") == false) {
                    try {
                        JSONObject json = new JSONObject(result);
                        // json.get throws a JSONException when "result" is absent, which the catch
                        // below reports as a wrong response.
                        String r = (String) json.get("result");
                        if (r != null && !r.isEmpty() && r.compareToIgnoreCase("Ok") == 0) {
                            Log.d(TAG, "doneLicenseBuy() is success");
                            if (mIsRegister == false) {
                                registerDevice(mPreference.getString("userId"), Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));
                            } else {
                                long limit = 0L;
                                long usage = 0L;
                                long clearCount = 0L;
                                try {
                                    limit = json.getLong("limit");
                                    usage = json.getLong("use");
                                    clearCount = json.getLong("clearCount");
                                    final Context context = mContext;
                                    // Writes straight to the "pref" SharedPreferences file rather
                                    // than through mPreference, and commit() writes synchronously.
                                    // If any of the three fields is missing, commit is skipped and
                                    // nothing is saved, but the restart dialog still shows.
                                    final SharedPreferences pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = pref.edit();
                                    editor.putString("limit", String.valueOf(limit));
                                    editor.putString("usage", String.valueOf(usage));
                                    editor.putString("clearCount", String.valueOf(clearCount));
                                    editor.commit();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                showRestartPopup();
                            }
                        } else {
                            Log.d(TAG, "doneLicenseBuy() : response is empty or wrong");
                            if (mShowProgress) {
                                showFailToReceiveMessagePopup();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.d(TAG, "doneLicenseBuy() : wrong reponse");
                        if (mShowProgress) {
                            showFailToReceiveMessagePopup();
                        }
                    }
                } else {
                    Log.d(TAG, "doneLicenseBuy():onResult() is empty");
                    if (mShowProgress) {
                        showFailToReceiveMessagePopup();
                    }
                }
            }
        });
    }

    /**
     * Consumes the token in mJson so the store lets "license_1" be bought again, then calls
     * doneLicenseBuy. The server hears of the purchase (readyLicenseBuy) before the consume and is
     * told it is done only after a successful consume. The AIDL call blocks the calling thread
     * until the service answers.
     */
    private void consumePurchase() {
        Log.d(TAG, "consumePurchase()");
        if (mService != null) {
            String tocken;
            String productId;
            try {
                tocken = (String) mJson.getString("purchaseToken");
                productId = mJson.getString("productId");

                int responseCode = mService.consumePurchase(API_VERSION, mContext.getPackageName(), tocken);
                Log.d(TAG, "consumePurchase responseCode : " + responseCode);
                if (responseCode != BILLING_RESPONSE_RESULT_OK) {
                    Log.d(TAG, "consumePurchase error : " + responseCode);
                    if (mShowProgress) {
                        showPurchaseErrorPopup();
                    }
                } else {
                    Log.d(TAG, "consumePurchase success");
                    doneLicenseBuy();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                if (mShowProgress) {
                    showPurchaseErrorPopup();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d(TAG, "consumePurchase() json parsing error : " + mJson.toString());
                if (mShowProgress) {
                    showPurchaseErrorPopup();
                }
            }
        } else {
            Log.d(TAG, "consumePurchase() google pay server is not connected.");
            if (mShowProgress) {
                showPurchaseErrorPopup();
            }
        }
    }

    /**
     * First server step for "license_1": sends the user, the device and mJson. "Ok" or "Fail
     * duplicate" (already recorded) both lead to consumePurchase, so a flow interrupted after this
     * step can finish on a later run. Without a user id it returns silently and leaves the
     * purchase unconsumed for the next getPurchases.
     */
    private void readyLicenseBuy() {
        Log.d(TAG, "readyLicenseBuy()");
        String userId = mPreference.getString("userId");
        if (userId == null || userId.isEmpty()) {
            Log.d(TAG, "userId is empty");
            return;
        }
        String deviceId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (mShowProgress) {
            mProgress.show();
        }

        WEMXServerConnector.getInstance().sendReadyLicenseBuy(userId, deviceId, mJson, new WEMXServerCallback() {
            @Override
            public void onResult(String result) {
                if (mShowProgress) {
                    mProgress.dismiss();
                }

                if (result.equals("") == false) {
                    try {
                        JSONObject json = new JSONObject(result);
                        String r = (String) json.get("result");
                        if (r != null && !r.isEmpty() && r.compareToIgnoreCase("Ok") == 0
                                || r.compareToIgnoreCase("Fail duplicate") == 0) {
                            Log.d(TAG, "readyLicenseBuy() is success");
                            consumePurchase();
                        } else {
                            Log.d(TAG, "readyLicenseBuy() : response is empty or wrong");
                            if (mShowProgress) {
                                showPurchaseErrorPopup();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.d(TAG, "readyLicenseBuy() : wrong reponse");
                        if (mShowProgress) {
                            showPurchaseErrorPopup();
                        }
                    }
                } else {
                    Log.d(TAG, "readyLicenseBuy():onResult() is empty");
                    if (mShowProgress) {
                        showPurchaseErrorPopup();
                    }
                }
            }
        });
    }

    /**
     * Reports a non-"license_1" purchase to the server. "Ok" or "Fail duplicate" store
     * getLicenseString() under mProductIDString and show the restart dialog; getPurchases compares
     * that stored value with WEMXViewUtil.getLicenseString on a later run. The purchase is not
     * consumed here, so it stays owned. Any other outcome shows an error when mShowProgress is
     * set.
     */
    private void completeHMXPurchase() {
        Log.d(TAG, "completeHMXPurchase()");
        String userId = mPreference.getString("userId");
        String deviceId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (mShowProgress) {
            mProgress.show();
        }

        WEMXServerConnector.getInstance().sendHMXBuy(userId, deviceId, mJson, new WEMXServerCallback() {
            @Override
            public void onResult(String result) {
                if (mShowProgress) {
                    mProgress.dismiss();
                }

                if (result.equals("") == false) {
                    try {
                        JSONObject json = new JSONObject(result);
                        String r = (String) json.get("result");
                        if (r != null && !r.isEmpty() && (r.compareToIgnoreCase("Ok") == 0 || r.compareToIgnoreCase("Fail duplicate") == 0)) {
                            Log.d(TAG, "completeHMXPurchase() is success");

                            String license = getLicenseString();
                            mPreference.savePreferences(mProductIDString, license);

                            showRestartPopup();
                        } else if (r != null && !r.isEmpty()) {
                            Log.d(TAG, "completeHMXPurchase() : response is empty or wrong : " + r);
                            if (mShowProgress) {
                                showPurchaseErrorPopup();
                            }
                        } else {
                            Log.d(TAG, "completeHMXPurchase() : response is empty or wrong");
                            if (mShowProgress) {
                                showPurchaseErrorPopup();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.d(TAG, "completeHMXPurchase() : wrong reponse");
                        if (mShowProgress) {
                            showPurchaseErrorPopup();
                        }
                    }
                } else {
                    Log.d(TAG, "completeHMXPurchase():onResult() is empty");
                    if (mShowProgress) {
                        showPurchaseErrorPopup();
                    }
                }
            }
        });
    }

    /**
     * Asks the server whether the product is already recorded for the user. The device is sent as
     * "IGNORE", so the lookup is by user. "Ok" with a non-empty productId stores the license
     * string and shows the restart dialog without a new report. Any other result, a missing
     * productId or a reply that is not JSON goes to completeHMXPurchase.
     */
    private void requsetHMXPurcharse(String productId) {
        Log.d(TAG, "requsetHMXPurcharse()");
        String userId = mPreference.getString("userId");
        if (userId == null || userId.isEmpty()) {
            Log.d(TAG, "userId is empty");
            return;
        }
        Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        mProductIDString = productId;
        if (mShowProgress) {
            mProgress.show();
        }

        WEMXServerConnector.getInstance().sendHMXBuyInfo(userId, "IGNORE", productId, new WEMXServerCallback() {
            @Override
            public void onResult(String result) {
                if (mShowProgress) {
                    mProgress.dismiss();
                }

                if (result.equals("") == false) {
                    try {
                        // mJson is replaced by the server reply, and that reply is what
                        // completeHMXPurchase then sends.
                        mJson = new JSONObject(result);
                        if (((String) mJson.get("result")).compareToIgnoreCase("Ok") == 0) {
                            String p = (String) mJson.get("productId");
                            if (p != null && !p.isEmpty()) {
                                Log.d(TAG, "requsetHMXPurcharse() is success");
                                mPreference.savePreferences(mProductIDString, getLicenseString());
                                showRestartPopup();
                            } else {
                                Log.d(TAG, "requsetHMXPurcharse() : response is empty or wrong");
                                completeHMXPurchase();
                            }
                        } else {
                            Log.d(TAG, "requsetHMXPurcharse() : not register server");
                            completeHMXPurchase();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // When parsing fails, completeHMXPurchase is posted to mViewHandler
                        // instead of being called directly.
                        mViewHandler.post(new Runnable() {
                            public void run() {
                                completeHMXPurchase();
                            }
                        });
                    }
                } else {
                    Log.d(TAG, "requsetHMXPurcharse():onResult() is empty");
                    if (mShowProgress) {
                        showFailToReceiveMessagePopup();
                    }
                }
            }
        });
    }

    /**
     * Runs after the server accepted the payload. It dismisses the progress dialog and routes on
     * the product id from the purchase data: exactly "license_1" starts the readyLicenseBuy chain,
     * and anything else goes to completeHMXPurchase.
     */
    public void completePurchase(String productId)
    {
        Log.d(TAG, "completePurchase()");

        mProgress.dismiss();

        try {
            Log.d(TAG, "completePurchase() productId : " + productId);

            if (productId.equals("license_1")) {
                readyLicenseBuy();
            } else {
                completeHMXPurchase();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d(TAG, "onActivityResult()");

        try {
            if (data != null && requestCode == RC_REQUEST) {
                if (resultCode == RESULT_OK) {
                    // A missing extra defaults to 0, which is read as success.
                    int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
                    String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                    data.getStringExtra("INAPP_DATA_SIGNATURE");

                    Log.d(TAG, "onActivityResult:requestCode : " + requestCode);
                    Log.d(TAG, "onActivityResult:resultCode : " + resultCode);
                    Log.d(TAG, "onActivityResult:responseCode : " + responseCode);

                    if (responseCode == 0) {
                        mJson = new JSONObject(purchaseData);
                        Log.d(TAG, "INAPP_PURCHASE_DATA : " + mJson.toString());

                        String developerPayload = null;
                        if (mJson.has("developerPayload") == false) {
                            if (mDeveloperPayload != null) {
                                developerPayload = new String(mDeveloperPayload);
                            } else {
                                mProgress.dismiss();
                                showPurchaseErrorPopup();
                                return false;
                            }
                        } else {
                            developerPayload = mJson.getString("developerPayload");
                        }

                        // getUserID here also restarts the license check, as it does everywhere.
                        WEMXServerConnector.getInstance().verifyPayload(getUserID(), Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID), developerPayload, new WEMXServerCallback() {

                            @Override
                            public void onResult(String result) {
                                // Only the exact reply "TRUE" passes; any other text, including an
                                // empty reply, shows the error popup.
                                if (result.equals("TRUE") == true) {
                                    try {
                                        completePurchase(mJson.getString("productId"));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    // payload verification failed on the server
                                    mProgress.dismiss();
                                    showPurchaseErrorPopup();
                                }
                            }
                        });
                        // Cleared as soon as the verification request starts; the callback does
                        // not read it, and the next Buy sets a new one.
                        mDeveloperPayload = null;
                    } else {
                        Log.d(TAG, "onActivityResult:responseCode = " + responseCode);
                        mProgress.dismiss();

                        // Codes follow this billing API: 1 user canceled and 0 stay silent, 2
                        // service unavailable shows the receive-fail popup, 7 item already owned
                        // gets special handling, and the rest show the purchase error.
                        switch (responseCode) {
                            case 0:
                                break;
                            case 1:
                                break;
                            case 2:
                                showFailToReceiveMessagePopup();
                                break;
                            case 3:
                                showPurchaseErrorPopup();
                                break;
                            case 4:
                                showPurchaseErrorPopup();
                                break;
                            case 5:
                                showPurchaseErrorPopup();
                                break;
                            case 6:
                                showPurchaseErrorPopup();
                                break;
                            case 7:
                                // For an already owned "license_1", it consumes using whatever
                                // mJson an earlier step left, since this result's data is not
                                // parsed on this path.
                                if (mProductIDString != null && mProductIDString.compareToIgnoreCase("license_1") == 0) {
                                    consumePurchase();
                                } else {
                                    showPurchaseErrorPopup();
                                }
                                break;
                            case 8:
                                showPurchaseErrorPopup();
                                break;
                        }
                    }
                } else {
                    Log.d(TAG, "onActivityResult:resultCode = " + resultCode);
                    mProgress.dismiss();
                    if (data != null) {
                        int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
                        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                        Log.d(TAG, "onActivityResult:responseCode = " + responseCode);
                        Log.d(TAG, "onActivityResult() purchaseData : " + purchaseData);

                        switch (responseCode) {
                            case 0:
                                break;
                            case 1:
                                break;
                            case 2:
                                showFailToReceiveMessagePopup();
                                break;
                            case 3:
                                showPurchaseErrorPopup();
                                break;
                            case 4:
                                showPurchaseErrorPopup();
                                break;
                            case 5:
                                showPurchaseErrorPopup();
                                break;
                            case 6:
                                showPurchaseErrorPopup();
                                break;
                            case 7:
                                Log.d(TAG, "mProductIDString : " + mProductIDString);
                                // On a non-OK result, an already owned "license_1" is consumed
                                // using the purchase data returned in the intent, when present.
                                if (mProductIDString != null && mProductIDString.compareToIgnoreCase("license_1") == 0) {
                                    if (purchaseData != null && purchaseData.isEmpty() == false) {
                                        mJson = new JSONObject(purchaseData);
                                        consumePurchase();
                                    } else {
                                        showPurchaseErrorPopup();
                                    }
                                } else {
                                    showPurchaseErrorPopup();
                                }
                                break;
                            case 8:
                                showPurchaseErrorPopup();
                                break;
                        }
                    } else {
                        showPurchaseErrorPopup();
                    }
                }
            } else {
                // A reply with another request code or with no data also dismisses the progress
                // dialog and shows the error popup.
                mProgress.dismiss();
                showPurchaseErrorPopup();
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            mProgress.dismiss();
            showPurchaseErrorPopup();
        }

        return false;
    }

    /**
     * Callback used by getUserID. The license verdict is ignored: allow, dontAllow and
     * applicationError all recompute registration from the license file, store "isRegistered",
     * notify mLicenseListener and start billing. allow and dontAllow post to mViewHandler, while
     * applicationError runs on the calling thread. Nothing happens once the activity is finishing.
     */
    private class DummyLicenseCheckerCallback implements LicenseCheckerCallback {
        @Override
        public void allow(int policyReason) {
            mViewHandler.post(new Runnable() {
                public void run() {
                    if (mHideListener.isActivityFinishing() == false) {
                        Log.d(TAG, "DummyLicenseCheckerCallback()");

                        if (onCheckLicenseFile() == FileCheck.VALID) {
                            mIsRegister = true;
                            mPreference.savePreferences("isRegistered", true);
                        } else {
                            mIsRegister = false;
                            mPreference.savePreferences("isRegistered", false);
                        }

                        mLicenseListener.onChanged();

                        startBillingThread();
                    }
                }
            });
        }

        @Override
        public void dontAllow(int policyReason) {
            mViewHandler.post(new Runnable() {
                public void run() {
                    if (mHideListener.isActivityFinishing() == false) {
                        if (onCheckLicenseFile() == FileCheck.VALID) {
                            mIsRegister = true;
                            mPreference.savePreferences("isRegistered", true);
                        } else {
                            mIsRegister = false;
                            mPreference.savePreferences("isRegistered", false);
                        }

                        mLicenseListener.onChanged();

                        startBillingThread();
                    }
                }
            });
        }

        @Override
        public void applicationError(int errorCode) {
            if (mHideListener.isActivityFinishing() == false) {
                if (onCheckLicenseFile() == FileCheck.VALID) {
                    mIsRegister = true;
                    mPreference.savePreferences("isRegistered", true);
                } else {
                    mIsRegister = false;
                    mPreference.savePreferences("isRegistered", false);
                }

                mLicenseListener.onChanged();

                startBillingThread();
            }
        }
    }

    /**
     * An allowed license writes the license file and shows the restart dialog; mIsRegister is set
     * later, when onCheckLicenseFile runs. A denial deletes the file, clears mIsRegister, notifies
     * the listener and posts mHideListener.startApp(true) on mLicenseHandler.
     */
    private void LicenseResult(boolean result) {
        Log.d(TAG, "LicenseResult() : " + result);
        if (result == true) {
            createLicenseFile();
            showRestartPopup();
        } else {
            removeLicenseFile();
            mIsRegister = result;
            mLicenseListener.onChanged();
            mLicenseHandler.post(new Runnable() {
                @Override
                public void run() {
                    mHideListener.startApp(true);
                }
            });
        }
    }

    /**
     * Callback used by onCheckLicenseServer. applicationError is treated like a denial, and the
     * finishing check runs before posting, so nothing is queued for a finishing activity.
     */
    private class WEMXLicenseCheckerCallback implements LicenseCheckerCallback {
        @Override
        public void allow(int policyReason) {
            if (mHideListener.isActivityFinishing() == false) {
                mViewHandler.post(new Runnable() {
                    public void run() {
                        Log.d(TAG, "LicenseResult(true)");
                        LicenseResult(true);
                    }
                });
            }
        }

        @Override
        public void dontAllow(int policyReason) {
            if (mHideListener.isActivityFinishing() == false) {
                mViewHandler.post(new Runnable() {
                    public void run() {
                        Log.d(TAG, "LicenseResult(false)");
                        LicenseResult(false);
                    }
                });
            }
        }

        @Override
        public void applicationError(int errorCode) {
            if (mHideListener.isActivityFinishing() == false) {
                mViewHandler.post(new Runnable() {
                    public void run() {
                        Log.d(TAG, "LicenseResult(false)");
                        LicenseResult(false);
                    }
                });
            }
        }
    }

    /**
     * Registers the current epoch time in milliseconds as the product's time. It then stores the
     * server's returned "time" under the key from WEMXViewUtil.getFindDirectory for mProductID, or
     * 0 when that field is missing. Without a user id it does nothing.
     */
    private void sendHMXTime(String productId) {
        Log.d(TAG, "sendHMXTime() : "  + productId);
        String userId = mPreference.getString("userId");
        if (userId == null || userId.isEmpty()) {
            return;
        }

        mProductID = productId;
        long t = System.currentTimeMillis();
        String time = Long.toString(t);
        String deviceId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);

        WEMXServerConnector.getInstance().sendSetHMXTime(userId, deviceId, productId, time, new WEMXServerCallback() {
            @Override
            public void onResult(String result) {
                if (result.equals("") == false) {
                    try {
                        JSONObject json = new JSONObject(result);
                        String r = (String) json.get("result");
                        if (r != null && !r.isEmpty() && r.compareToIgnoreCase("Ok") == 0) {
                            Log.d(TAG, "sendHMXTime() is success");
                            long t = 0;
                            try {
                                t = json.getLong("time");
                                Log.d(TAG, "t : " + t);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e(TAG, "sendHMXTime() exception");
                            }

                            String directory = WEMXViewUtil.getFindDirectory(mContext, mProductID);
                            Log.d(TAG, "directory : " + directory);

                            // The saved value is the server's time, not the local t sent above.
                            mPreference.savePreferences(directory, t);
                        } else {
                            Log.d(TAG, "sendHMXTime() : response is empty or wrong");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.d(TAG, "sendHMXTime() : wrong reponse");
                    }
                } else {
                    Log.d(TAG, "sendHMXTime():onResult() is empty");
                }
            }
        });
    }

    /**
     * Fetches the product's stored time from the server. A positive value is saved under the
     * getFindDirectory key, while 0 or less makes sendHMXTime register the current time.
     * mProductID is set before the request because the callback reads it, so overlapping requests
     * share it.
     */
    private void sendGetHMXTime(final String productId) {
        String userId = mPreference.getString("userId");
        if (userId == null || userId.isEmpty()) {
            return;
        }
        String deviceId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);

        mProductID = productId;
        WEMXServerConnector.getInstance().sendGetHMXTime(userId, deviceId, productId, new WEMXServerCallback() {
            @Override
            public void onResult(String result) {
                if (result.equals("") == false) {
                    try {
                        JSONObject json = new JSONObject(result);
                        String r = (String) json.get("result");
                        if (r != null && !r.isEmpty() && r.compareToIgnoreCase("Ok") == 0) {
                            Log.d(TAG, "sendGetHMXTime() is success");
                            // getLong throws a JSONException when "time" is absent; the catch
                            // below only logs it and nothing is saved.
                            long t = json.getLong("time");

                            if (t > 0) {
                                mPreference.savePreferences(WEMXViewUtil.getFindDirectory(mContext, mProductID), t);
                            } else {
                                sendHMXTime(mProductID);
                            }
                        } else {
                            Log.d(TAG, "sendGetHMXTime() : response is empty or wrong");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.d(TAG, "sendGetHMXTime() : wrong reponse");
                    }
                } else {
                    Log.d(TAG, "sendGetHMXTime():onResult() is empty");
                }
            }
        });
    }

}
