/*
 * Robolectric tests of SplashScreen's first-run flow. They cover the permission rationale and
 * PermissionActivity, the overlay permission asked on its settings screen, the agreement, and the
 * advertisement page with its close, no-show and link handling; each path ends in QtActivity or a
 * finished splash. launch builds the splash and runs 800 ms of looper time so its delayed steps
 * have happened. installStandIns in setUp grants the runtime permissions and the overlay, and
 * single tests take these back before launching.
 */
package org.qtproject.qt5.android.bindings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixmevex.permission.PermissionActivity;
import com.ixmevex.view.ClickableFrameLayout;
import com.ixmevex.wemxplayer2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.bindings.data.WEMXPreferences;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {
    private WEMXPreferences preferences;

    @Before
    public void setUp() throws Exception {
        TestSupport.installStandIns();
        preferences = new WEMXPreferences(RuntimeEnvironment.getApplication());
    }

    private SplashScreen launch() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        TestSupport.idleFor(800);
        return splash;
    }

    /**
     * Class name of the next activity the splash started, or null when it started none; each call
     * takes one intent off the queue.
     */
    private static String nextStarted(SplashScreen splash) {
        Intent next = shadowOf(splash).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void firstRunShowsAgreementThenAdvertisementThenPlayer() {
        SplashScreen splash = launch();
        // Before the agreement the advertisement stays INVISIBLE; approval stores INIT_AGREEMENT
        // as the string "true" and then shows it.
        assertEquals(View.INVISIBLE, splash.findViewById(R.id.advertisement_layout).getVisibility());
        splash.findViewById(R.id.approval).performClick();
        assertEquals("true", preferences.getString(WEMXPreferences.INIT_AGREEMENT));
        assertEquals(View.VISIBLE, splash.findViewById(R.id.advertisement_layout).getVisibility());

        // A nonzero INIT_ADVERTING is reset to 0 by close, which then starts QtActivity and
        // finishes the splash.
        preferences.savePreferences(WEMXPreferences.INIT_ADVERTING, 123L);
        splash.findViewById(R.id.close).performClick();
        assertEquals(0L, preferences.getLong(WEMXPreferences.INIT_ADVERTING));
        assertEquals(QtActivity.class.getName(), nextStarted(splash));
        assertTrue(splash.isFinishing());
    }

    /**
     * Accepts the rationale dialog, runs the looper so the splash starts PermissionActivity, and
     * builds that activity from the recorded intent.
     */
    private PermissionActivity requestAfterRationale(SplashScreen splash) {
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idleFor(0);
        Intent request = shadowOf(splash).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), request.getComponent().getClassName());
        return Robolectric.buildActivity(PermissionActivity.class, request).setup().get();
    }

    /**
     * Gives PermissionActivity a CAMERA result unless it has already finished by itself; the grant
     * value 0 or -1 is PERMISSION_GRANTED or PERMISSION_DENIED.
     */
    private void grantAfterRationale(SplashScreen splash, boolean granted) {
        PermissionActivity activity = requestAfterRationale(splash);
        if (!activity.isFinishing()) {
            activity.onRequestPermissionsResult(10, new String[] {Manifest.permission.CAMERA},
                    new int[] {granted ? 0 : -1});
        }
    }

    /**
     * The overlay is asked on its settings screen; the user comes back with it allowed or not.
     */
    private void answerOverlaySettings(SplashScreen splash, boolean allowed) {
        PermissionActivity activity = requestAfterRationale(splash);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        // The settings intent must name this package in a package: URI.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.getAction());
        assertEquals("package:" + splash.getPackageName(), settings.intent.getDataString());
        // The overlay switch is set before the result arrives. The result code is RESULT_CANCELED
        // either way, so only canDrawOverlays tells allowed from not allowed.
        ShadowSettings.setCanDrawOverlays(allowed);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        // PermissionActivity finishes once the settings screen returns.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deniedRuntimePermissionFinishesTheSplash() {
        // With CAMERA denied, the rationale is followed by the denied-permissions dialog, and its
        // negative button finishes the splash after looper time.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        SplashScreen splash = launch();
        grantAfterRationale(splash, false);
        AlertDialog denied = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(TestSupport.dialogTexts().contains(splash.getString(R.string.app_permissions_denied_message)));
        denied.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestSupport.idleFor(1000);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void onlyOverlayDeniedGoesOn() {
        ShadowSettings.setCanDrawOverlays(false);
        SplashScreen splash = launch();
        // Launching with the overlay off records IS_REQUESTED_FOR_SYSTEM_ALERT_WINDOW as "YES".
        assertEquals("YES", preferences.getString(WEMXPreferences.IS_REQUESTED_FOR_SYSTEM_ALERT_WINDOW));
        answerOverlaySettings(splash, false);
        // When only the overlay was refused, the negative button lets the splash go on to the
        // agreement, unlike a denied runtime permission.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestSupport.idleFor(1000);
        assertFalse(splash.isFinishing());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.approval).getVisibility());
    }

    @Test
    public void overlayAllowedOnItsSettingsScreenGoesOnAndIsAskedOnce() {
        ShadowSettings.setCanDrawOverlays(false);
        SplashScreen splash = launch();
        // With the overlay off, the rationale uses app_permissions_message_inc_overlay.
        assertTrue(TestSupport.dialogTexts().contains(splash.getString(R.string.app_permissions_message_inc_overlay)));
        answerOverlaySettings(splash, true);
        // When the overlay is allowed on its settings screen, no dialog follows.
        assertTrue(TestSupport.dialogTexts().isEmpty());
        TestSupport.idleFor(1000);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.approval).getVisibility());

        // The overlay is off again, yet the second launch shows no dialog and goes straight to the
        // agreement, because the overlay is asked only once.
        ShadowSettings.setCanDrawOverlays(false);
        SplashScreen later = launch();
        assertTrue(TestSupport.dialogTexts().isEmpty());
        assertEquals(View.VISIBLE, later.findViewById(R.id.approval).getVisibility());
    }

    @Test
    public void noShowHidesTheAdvertisementForAWholeDay() throws Exception {
        preferences.savePreferences(WEMXPreferences.INIT_AGREEMENT, "true");
        SplashScreen splash = launch();
        final View noShow = splash.findViewById(R.id.noshow_week);
        // No-show starts disabled and is enabled once the page loads or falls back.
        assertFalse(noShow.isEnabled());
        // Without progress within 3 s the default screen replaces the page.
        TestSupport.idleUntil(() -> noShow.isEnabled());
        assertEquals(View.GONE, splash.findViewById(R.id.webview).getVisibility());
        // No-show goes straight to QtActivity, and the launch right after it also skips the
        // advertisement.
        noShow.performClick();
        assertEquals(QtActivity.class.getName(), nextStarted(splash));

        assertEquals(QtActivity.class.getName(), nextStarted(launch()));
        long day = 24 * 60 * 60 * 1000L;
        // A day is 24 * 60 * 60 * 1000 = 86400000 ms, so a timestamp 86401000 ms old is past the
        // day and the advertisement shows again with its close button.
        preferences.savePreferences(WEMXPreferences.INIT_ADVERTING, System.currentTimeMillis() - day - 1000);
        SplashScreen later = launch();
        assertTrue(TestSupport.dialogTexts().isEmpty());
        assertEquals(View.VISIBLE, later.findViewById(R.id.close).getVisibility());

        // With INIT_ADVERTING_SET at 1, the advertisement is skipped even though INIT_ADVERTING is
        // 0.
        preferences.savePreferences(WEMXPreferences.INIT_ADVERTING_SET, 1L);
        preferences.savePreferences(WEMXPreferences.INIT_ADVERTING, 0L);
        assertEquals(QtActivity.class.getName(), nextStarted(launch()));
    }

    @Test
    public void advertisementPageProgressErrorAndLinks() {
        preferences.savePreferences(WEMXPreferences.INIT_AGREEMENT, "true");
        SplashScreen splash = launch();
        WebView webView = splash.findViewById(R.id.webview);
        ClickableFrameLayout frame = splash.findViewById(R.id.view_frame);
        // While the page has not shown, the frame carries a click listener.
        assertTrue(frame.hasOnClickListeners());
        // Until the page shows, a tap anywhere on the frame, the page included, opens the product page.
        long now = android.os.SystemClock.uptimeMillis();
        // A down and an up 10 ms apart at (5, 5) make a click, and running the looper delivers the
        // resulting product-page intent.
        frame.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        frame.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 10, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        TestSupport.idleFor(0);
        assertEquals("http://vendor.example/en/products/player-android/", shadowOf(splash).getNextStartedActivity().getDataString());

        // Progress of 80 is enough to show the page: the WebView becomes visible, the logo goes,
        // and the frame's click listener is removed.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 80);
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.logo).getVisibility());
        assertFalse(frame.hasOnClickListeners());

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Links within the banner pages stay in the WebView and return false; any other link
        // returns true and opens as ACTION_VIEW.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://vendor.example/en/android-banner-full/page2"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://elsewhere.example/"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(splash).getNextStartedActivity().getAction());

        // A load error hides the WebView, brings the logo back and enables no-show, the same state
        // the 3 s fallback reaches.
        client.onReceivedError(webView, -2, "offline", "https://vendor.example/en/android-banner-full/");
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.logo).getVisibility());
        assertTrue(splash.findViewById(R.id.noshow_week).isEnabled());
    }
}
