/*
 * Shows a splash layout and asks for runtime permissions, then sends the user to a one-time
 * agreement screen, an advertisement popup, or straight into QtActivity. After the permission
 * callback, a delayed runnable reads the stored agreement flag and the advertisement timestamps
 * from WEMXPreferences to choose the route. The advertisement popup loads a locale-dependent page
 * into a WebView while a Timer races it. If neither progress past 70 nor a load error arrives
 * within AD_LOAD_WAIT_MILLIS, a fallback screen with the logo is shown instead. The timer, the
 * isAdLoaded and isAdLoadError flags and the view fields are shared by these callbacks, and the
 * close and no-show buttons record a preference before starting QtActivity.
 */
package org.qtproject.qt5.android.bindings;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.ixmevex.permission.Permission;
import com.ixmevex.permission.PermissionListener;
import com.ixmevex.view.ClickableFrameLayout;
import com.ixmevex.wemxplayer2.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.qtproject.qt5.android.bindings.data.WEMXPreferences;

public class SplashScreen extends Activity {

    /**
     * Static reference set to the current instance in onCreate and readable from other classes
     * through this public field.
     */
    public static Activity _wemx_intro_ = null;

    /**
     * Delay in milliseconds between a permission callback and the routing decision, so the splash
     * layout stays on screen at least this long.
     */
    private static int SPLASH_TIME_OUT = 800;

    private static final String ADVERT_URL_EN = "https://vendor.example/en/android-banner-full/";
    private static final String ADVERT_URL_KR = "https://vendor.example/android-banner-full/";
    /**
     * Set in setupAdvertisementPopup to the English page for any locale whose language is not
     * "ko", otherwise to the Korean page.
     */
    private static String ADVERT_URL= null;

    /**
     * Prefixes, covering both schemes and both language variants, that shouldOverrideUrlLoading
     * keeps inside the WebView; any other URL is handed to an external viewer.
     */
    private static final String ADVERT_URLS[] = {"http://vendor.example/android-banner-full/",
                                                 "https://vendor.example/android-banner-full/",
                                                 "http://vendor.example/en/android-banner-full/",
                                                 "https://vendor.example/en/android-banner-full/"};

    private static final String TAG = "SplashScreen";

    private Button             mCloseBtn;
    private Button             mNoshowBtn;
    private WebView            mWebview;
    private ClickableFrameLayout mFrameLayout;
    private ProgressBar        mProgressBar;
    private ImageView          mLogo;

    private Context mContext;
    private WEMXPreferences mPreference = null;

    /**
     * Longest wait for the advertisement before the fallback screen; if progress is still at 40
     * after 3000 ms and no error was reported, the timer task shows the logo instead.
     */
    private final static int    AD_LOAD_WAIT_MILLIS     = 3000;
    private Timer               mTerminateAdLoadWaitTimer = null;
    public Handler              viewHandler             = new Handler();
    /**
     * Set true only by the chrome client once progress passes 70. Together with isAdLoadError it
     * tells the timer task whether the load already resolved, and setupAdvertisementPopup resets
     * both on each call.
     */
    private boolean             isAdLoaded              = false;
    private boolean             isAdLoadError           = false;

    private enum LicenseFileStatus {
        INVALID,
        VALID,
        NOFILE
    }

    private static final String LICENSE_FILE_PATH = "/files/license.txt";

    /**
     * When true, the agreement and advertisement share one layout, so the WebView starts loading
     * while the agreement is still on screen.
     */
    private static boolean IMPROVE_WEBVIEW_LOADING_TIME = true;

    /**
     * Layout id last passed to setContentView, or -1 before onCreate; showAdvertisementPopup
     * checks it to see whether the combined layout is already in place.
     */
    private int mCurrentContentView = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        mCurrentContentView = R.layout.splash;
        findViewById(R.id.progress_bar).setVisibility(View.INVISIBLE);

        this._wemx_intro_ = this;
        mContext = this;
        // The preferences object must exist before any permission callback, because both routing
        // runnables read from it.
        mPreference = new WEMXPreferences(this);

        PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                // The agreement flag is compared case-insensitively with "true", so "TRUE" counts
                // as accepted while any other value, such as "false", shows the agreement popup
                // first.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String approval = mPreference.getString(WEMXPreferences.INIT_AGREEMENT);
                        Log.d(TAG, "approval : " + approval);
                        if(approval.compareToIgnoreCase("true") != 0) {
                            showAgreementPopup();
                        }
                        else {
                            if(isNeededToShowAdvertisement()) {
                                showAdvertisementPopup();
                            }
                            else {
                                startWeMxActivity();
                            }
                        }
                    }
                }, SPLASH_TIME_OUT);
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                // On API 29 and later, a denial of the overlay permission alone is tolerated and
                // the normal routing runs. Any other denied set, or any denial on older versions,
                // finishes the activity: [SYSTEM_ALERT_WINDOW] routes on, while [CAMERA] or
                // [CAMERA, SYSTEM_ALERT_WINDOW] finishes.
                if(Build.VERSION.SDK_INT >= 29) {
                    if(deniedPermissions.size() == 1 && deniedPermissions.get(0).equals(Manifest.permission.SYSTEM_ALERT_WINDOW)) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                String approval = mPreference.getString(WEMXPreferences.INIT_AGREEMENT);
                                Log.d(TAG, "approval : " + approval);
                                if(approval.compareToIgnoreCase("true") != 0) {
                                    showAgreementPopup();
                                }
                                else {
                                    if(isNeededToShowAdvertisement()) {
                                        showAdvertisementPopup();
                                    }
                                    else {
                                        startWeMxActivity();
                                    }
                                }
                            }
                        }, SPLASH_TIME_OUT);
                    }
                    else {
                        finish();
                    }
                }
                else {
                    finish();
                }
            }
        };
        Log.d(TAG, "android.os.Build.VERSION.SDK_INT:" + android.os.Build.VERSION.SDK_INT);
        // On API 29 and later the overlay permission joins the request only while the stored flag
        // is not "YES". The else branch writes "YES" first, so later launches ask only for
        // storage, audio and camera.
        if(android.os.Build.VERSION.SDK_INT >= 29) {
            String isReqed = mPreference.getString(WEMXPreferences.IS_REQUESTED_FOR_SYSTEM_ALERT_WINDOW);
            Log.d(TAG, "isReqed : " + isReqed);
            if(isReqed.equals("YES")) {
                Permission.with(this)
                        .setPermissionListener(permissionlistener)
                        .setRationaleTitle(R.string.app_permissions)
                        .setRationaleMessage(R.string.app_permissions_message)
                        .setDeniedTitle(R.string.app_permissions)
                        .setDeniedMessage(R.string.app_permissions_denied_message)
                        .setGotoSettingButtonText(R.string.app_permissions_setting)
                        .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        Manifest.permission.RECORD_AUDIO,
                                        Manifest.permission.CAMERA)
                        .check();
            }
            else {
                // The flag is saved before the check runs, so the overlay permission is added to
                // the request on only one launch.
                mPreference.savePreferences(WEMXPreferences.IS_REQUESTED_FOR_SYSTEM_ALERT_WINDOW, "YES");
                Permission.with(this)
                        .setPermissionListener(permissionlistener)
                        .setRationaleTitle(R.string.app_permissions)
                        .setRationaleMessage(R.string.app_permissions_message_inc_overlay)
                        .setDeniedTitle(R.string.app_permissions)
                        .setDeniedMessage(R.string.app_permissions_denied_message)
                        .setGotoSettingButtonText(R.string.app_permissions_setting)
                        .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        Manifest.permission.RECORD_AUDIO,
                                        Manifest.permission.CAMERA,
                                        Manifest.permission.SYSTEM_ALERT_WINDOW)
                        .check();
            }
        }
        else {
            Permission.with(this)
                    .setPermissionListener(permissionlistener)
                    .setRationaleTitle(R.string.app_permissions)
                    .setRationaleMessage(R.string.app_permissions_message)
                    .setDeniedTitle(R.string.app_permissions)
                    .setDeniedMessage(R.string.app_permissions_denied_message)
                    .setGotoSettingButtonText(R.string.app_permissions_setting)
                    .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.RECORD_AUDIO,
                                    Manifest.permission.CAMERA)
                    .check();
        }
    }

    @Override
    protected void onDestroy() {
        // The ad wait timer's thread would otherwise outlive the activity.
        if(mTerminateAdLoadWaitTimer != null) {
            mTerminateAdLoadWaitTimer.cancel();
        }
        super.onDestroy();
    }

    private void startWeMxActivity() {
        // The fade transition plays over the outgoing splash, and finish removes the splash from
        // the back stack so Back does not return to it.
        Intent i = new Intent(SplashScreen.this, QtActivity.class);
        startActivity(i);
        overridePendingTransition(R.anim.fade, R.anim.hold);
        finish();
    }

    private void hideSystemUi() {
        if (android.os.Build.VERSION.SDK_INT >= 19) {
           getWindow().getDecorView().setSystemUiVisibility(0
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION    // hide nav bar
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);       // hide status bar
        }
    }

    /**
     * An INIT_ADVERTING_SET value of 1 suppresses the advertisement outright. Otherwise
     * INIT_ADVERTING holds the time the no-show button was pressed, or 0 after close. The
     * advertisement shows when that value is 0 or less, or when at least one whole day has passed
     * since it.
     */
    private boolean isNeededToShowAdvertisement() {
        boolean adverts = false;
        long advertising_time = mPreference.getLong(WEMXPreferences.INIT_ADVERTING);
        long advertising_set = mPreference.getLong(WEMXPreferences.INIT_ADVERTING_SET);
        Log.d(TAG, "advertisement time : " + advertising_time);
        Log.d(TAG, "advertisement set : " + advertising_set);

        if (advertising_set == 1) {
            adverts = false;
        }
        else {
            if (advertising_time > 0) {
                Log.d(TAG, "time : " + advertising_time);
                long curTime = System.currentTimeMillis();
                Log.d(TAG, "curTime : " + curTime);
                long diff = curTime - advertising_time;
                Log.d(TAG, "diff : " + diff);
                // Integer division by 86400000 truncates to whole days: a value stored 30 hours
                // ago gives diff 108000000 and diffDays 1, so the advertisement shows, while 20
                // hours ago gives 0 and it is skipped.
                long diffDays = diff / (24 * 60 * 60 * 1000);
                Log.d(TAG, "diffDays : " + diffDays);
                if (1 <= diffDays) {
                    adverts = true;
                }
            }
            else {
                adverts = true;
            }
        }

        return adverts;
    }

    /**
     * Returns true when no clear time is stored (0 or less) or when the last clear is 7 or more
     * whole days old. The caller then clears the cache and stores the current time, which restarts
     * the window; 6 days 23 hours gives diffDays 6, so the cache is kept.
     */
    private boolean isNeededToClearWebViewCache() {
        boolean adverts = true;
        long advertisement_cache_time = mPreference.getLong(WEMXPreferences.ADVERTISEMENT_CACHE_TIME);

        if (advertisement_cache_time > 0) {
            long curTime = System.currentTimeMillis();
            long diff = curTime - advertisement_cache_time;
            long diffDays = diff / (24 * 60 * 60 * 1000);
            if (7 > diffDays) {
                adverts = false;
            }
        }

        return adverts;
    }

    private LicenseFileStatus getLicenseFileStatus() {
        String path = getApplicationInfo().dataDir + LICENSE_FILE_PATH;
        LicenseFileStatus status = LicenseFileStatus.NOFILE;

        File file = new File(path);
        if (file.exists()) {
            String license_string = null;

            try {
                FileInputStream fileInputStream = new FileInputStream(file);

                int size = fileInputStream.available();
                byte[] buffer = new byte[size];

                fileInputStream.read(buffer);
                fileInputStream.close();

                license_string = new String(buffer);
            }
            catch (IOException e) {
                Log.d(TAG, "License file read error!!!");
                status = LicenseFileStatus.NOFILE;
                return status;
            }

            String licenseFileString = getLicenseString();
            if (licenseFileString.equals(license_string)) {
                status = LicenseFileStatus.VALID;
            }
            else {
                status = LicenseFileStatus.INVALID;
            }

        }

        Log.d(TAG, "License File Status: " + status);
        return status;
    }


    private String getLicenseString() {
        String returnString = null;
        try {
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            String version = pInfo.versionName;

            String android_id = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            String input_string = android_id + version;

            MessageDigest sh = MessageDigest.getInstance("SHA-256");
            sh.update(input_string.getBytes());
            byte byteData[] = sh.digest();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < byteData.length; i++) {
                sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
            }
            returnString = sb.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return returnString;
    }

    private void showAgreementPopup() {
        Log.d(TAG, "showAgreementPopup()");

        // In the combined layout the advertisement half is hidden, but setupAdvertisementPopup
        // already starts the WebView load and the timer behind the agreement. Accepting then only
        // has to toggle visibility.
        if(IMPROVE_WEBVIEW_LOADING_TIME) {
            setContentView(R.layout.agreement_advertisement_popup);
            mCurrentContentView = R.layout.agreement_advertisement_popup;
            findViewById(R.id.advertisement_layout).setVisibility(View.INVISIBLE);

            setupAdvertisementPopup();
        }
        else {
            setContentView(R.layout.agreement_popup);
            mCurrentContentView = R.layout.agreement_popup;
        }

        findViewById(R.id.approval).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The agreement is stored before moving on, so the routing on the next launch
                // skips this screen.
                mPreference.savePreferences(WEMXPreferences.INIT_AGREEMENT, "true");
                showAdvertisementPopup();
            }
        });
    }

    /**
     * The TimerTask runs on the Timer's own thread, so the flag check and the UI change are posted
     * through viewHandler. That handler was created with the activity on the main thread, and the
     * fallback appears only if neither a load nor an error has been recorded.
     */
    private TimerTask getTerminateAdLoadWaitTimerTask() {
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                viewHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if((isAdLoaded == false) && (isAdLoadError == false)) {
                            showDefaultAdScreen();
                        }
                    }
                });
            }
        };

        return timerTask;
    }

    /**
     * Precondition: the current layout must contain all six view ids, since every field is used
     * right away to attach listeners and set state.
     */
    private void setupAdvertisementPopup() {
        mNoshowBtn       = (Button) findViewById(R.id.noshow_week);
        mCloseBtn        = (Button) findViewById(R.id.close);
        mWebview         = (WebView) findViewById(R.id.webview);
        mFrameLayout     = (ClickableFrameLayout) findViewById(R.id.view_frame);
        mProgressBar     = (ProgressBar) findViewById(R.id.progress_bar);
        mLogo            = (ImageView) findViewById(R.id.logo);

        // 광고가 로딩되는데 일정 시간이 소요됨. 일정 시간 안에 로딩이 끝났는지 확인하기 위해 타이머 동작.
        isAdLoaded       = false;
        isAdLoadError    = false;
        // The timer starts before the page load, so the wait covers the whole load; each call
        // creates a new Timer and reassigns the field.
        mTerminateAdLoadWaitTimer = new Timer();
        mTerminateAdLoadWaitTimer.schedule(getTerminateAdLoadWaitTimerTask(), AD_LOAD_WAIT_MILLIS);

        // Until the advertisement has loaded, a tap on the frame opens the product page matching
        // the locale's language. The chrome client removes this listener once the page passes 70
        // percent.
        mFrameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Locale locale = getResources().getConfiguration().locale;
                String  lang = locale.getLanguage();
                String str_url = null;

                if (lang.compareToIgnoreCase("ko") != 0) {
                    str_url = "http://vendor.example/en/products/player-android/";
                }
                else {
                    str_url = "http://vendor.example/products/player-android/";
                }
                try {
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(str_url)));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });

        mCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close stores 0, so the advertisement shows again on the next launch. The no-show
                // button stores the current time, which suppresses it until a whole day has
                // passed.
                mPreference.savePreferences(WEMXPreferences.INIT_ADVERTING, 0L);
                startWeMxActivity();
            }
        });

        mNoshowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPreference.savePreferences(WEMXPreferences.INIT_ADVERTING, System.currentTimeMillis());
                startWeMxActivity();
            }
        });


        // Starting state while loading: the logo and spinner are visible, the WebView is hidden,
        // and no-show stays disabled until the load either succeeds or falls back.
        mProgressBar.setVisibility(View.VISIBLE);
        mLogo.setVisibility(View.VISIBLE);
        mNoshowBtn.setEnabled(false);
        mWebview.setVisibility(View.INVISIBLE);

        // The cache is cleared on this schedule because LOAD_CACHE_ELSE_NETWORK below serves any
        // cached copy instead of fetching the page again.
        if(isNeededToClearWebViewCache()) {
            Log.d(TAG, "Clear WebView Cache");
            mWebview.clearCache(true);
            mPreference.savePreferences(WEMXPreferences.ADVERTISEMENT_CACHE_TIME, System.currentTimeMillis());
        }
        mWebview.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        mWebview.setVerticalScrollBarEnabled(false);
        mWebview.setHorizontalScrollBarEnabled(false);
        mWebview.getSettings().setJavaScriptEnabled(true);
        mWebview.getSettings().setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());
        mWebview.getSettings().setAllowFileAccess(false);
        mWebview.getSettings().setAppCacheEnabled(true);
        mWebview.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        Locale locale = getResources().getConfiguration().locale;
        if (locale.getLanguage().compareToIgnoreCase("ko") != 0) {
            ADVERT_URL = ADVERT_URL_EN;
        }
        else {
            ADVERT_URL = ADVERT_URL_KR;
        }

        mWebview.loadUrl(ADVERT_URL);

        mWebview.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {

                super.onPageFinished(view, url);
                Log.d(TAG, "onPageFinished() ");



            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                // On an error the timer is cancelled and the fallback appears at once. Setting
                // isAdLoadError also stops a later progress callback from revealing the WebView.
                if(mTerminateAdLoadWaitTimer != null) {
                    mTerminateAdLoadWaitTimer.cancel();
                    mTerminateAdLoadWaitTimer.purge();
                }

                isAdLoadError = true;
                showDefaultAdScreen();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                super.onPageStarted(view, url, favicon);
                Log.d(TAG, "onPageStarted()");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load the URL itself, and returning true means
                // the URL was handed to an ACTION_VIEW intent. A URL beginning with any
                // ADVERT_URLS entry stays in the WebView, while a link to any other site opens
                // externally.
                boolean retV = true;

                boolean isValidAdvUrl = false;

                for(int i = 0; i < ADVERT_URLS.length; i++) {
                    if(url != null && url.startsWith(ADVERT_URLS[i])) {
                        isValidAdvUrl = true;
                        break;
                    }
                }

                if (url != null && isValidAdvUrl) {
                    // advertisement pages stay inside the WebView
                                retV = false;
                } else {
                    try {
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                            retV = true;
                }

                return retV;
            }
        });


        mWebview.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int newProgress) {
                Log.i("WebView", "Progress: " + String.valueOf(newProgress));
                super.onProgressChanged(view, newProgress);

                // Progress above 70 counts as loaded. The block keeps running until it hides the
                // logo, and the error check leaves the fallback screen untouched.
                if (newProgress > 70 && mLogo.getVisibility() != View.GONE) {

                    if(mTerminateAdLoadWaitTimer != null) {
                        mTerminateAdLoadWaitTimer.cancel();
                        mTerminateAdLoadWaitTimer.purge();
                    }

                    if(isAdLoadError) {  // 에러가 났을 때에는 UI 표시를 하지 않는다.
                        return;
                    }

                    isAdLoaded = true;

                    mLogo.setVisibility(View.GONE);
                    mProgressBar.setVisibility(View.GONE);
                    mNoshowBtn.setEnabled(true);
                    // Clearing the listener means later taps on the frame no longer open the
                    // product page.
                    mFrameLayout.setOnClickListener(null);

                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        mWebview.setPadding(0, 0, 0, 0);
        // Sets the initial zoom to 100 percent, so the page's scale does not depend on the default
        // overview zoom.
        mWebview.setInitialScale(100);
    }

    /**
     * If the agreement screen already set up the combined layout, this method only swaps which
     * half is visible and reuses the load in progress. Otherwise it sets the advertisement layout
     * and runs the full setup, which starts a fresh load and timer.
     */
    private void showAdvertisementPopup() {
        Log.d(TAG, "showAdvertisementPopup()");

        if(IMPROVE_WEBVIEW_LOADING_TIME) {
            if (mCurrentContentView == R.layout.agreement_advertisement_popup) {
                findViewById(R.id.agreement_layout).setVisibility(View.INVISIBLE);
                findViewById(R.id.advertisement_layout).setVisibility(View.VISIBLE);
            } else {
                setContentView(R.layout.advertisement_popup);
                mCurrentContentView = R.layout.advertisement_popup;
                setupAdvertisementPopup();
            }
        }
        else {
            setContentView(R.layout.advertisement_popup);
            mCurrentContentView = R.layout.advertisement_popup;
            setupAdvertisementPopup();
        }
    }

    /**
     * Fallback screen: the logo is shown, the spinner and WebView are removed, and no-show is
     * enabled so the user can still leave through either button.
     */
    private void showDefaultAdScreen() {
        mLogo.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
        mNoshowBtn.setEnabled(true);
        mWebview.setVisibility(View.GONE);
    }

    private int getScale(){
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int width = display.getWidth();
        Double val = new Double(width)/new Double(800);
        val = val * 100d;
        return val.intValue();
    }
}
