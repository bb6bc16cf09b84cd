/*
 * Walks a first launch from start to finish and prints what each screen shows, with no assertions.
 * It starts the activity named by the package manager's launch intent and accepts the permission
 * rationale. It then lets the overlay settings screen return with the overlay allowed and taps
 * approval and close on the splash. Finally it taps the project row on the player and reports
 * whether a licence file exists and which project runs.
 */
package org.qtproject.qt5.android.bindings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.QtPlayerStandIn;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

/**
 * The README's start: launches the app as Android does, from the manifest's LAUNCHER activity,
 * with the stand-ins in place, taps through a first run and prints each screen that comes up.
 * Surefire leaves it out of the test run; `mvn -q test -Dtest=LaunchRun` runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchRun {

    /**
     * Prints the activity's class name, the visible texts under its decor view, and the texts of
     * the dialog on top when one is showing.
     */
    private static void print(Activity activity) {
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        System.out.println("  texts: " + TestSupport.texts(activity.getWindow().getDecorView()));
        System.out.println("  dialog: " + TestSupport.dialogTexts());
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws Exception {
        // An activity started by the app is only recorded as an intent, so its class is loaded by
        // name and built through Robolectric to bring it up.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    @Test
    public void launch() throws Exception {
        TestSupport.installStandIns();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);

        // The overlay is not allowed yet: the first run asks it on its settings screen.
        ShadowSettings.setCanDrawOverlays(false);
        Activity splash = start(launch);
        print(splash);
        // Accepts the rationale dialog; the looper run after it lets the splash start
        // PermissionActivity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idleFor(0);
        Activity permission = start(shadowOf(splash).getNextStartedActivity());
        // PermissionActivity sends the user to the overlay settings screen. Its intent is printed
        // rather than started.
        Intent settings = shadowOf(permission).getNextStartedActivity();
        System.out.println("Opens: " + settings.getAction() + " " + settings.getData());
        // The overlay is allowed before the result arrives, so PermissionActivity sees it granted
        // even though the result code is RESULT_CANCELED.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(permission).receiveResult(settings, Activity.RESULT_CANCELED, null);
        // Gives the splash a second of looper time to go on to the agreement.
        TestSupport.idleFor(1000);
        print(splash);
        splash.findViewById(com.ixmevex.wemxplayer2.R.id.approval).performClick();
        // 3.5 s of looper time is longer than the 3 s in which the advertisement page must show
        // progress, so the page has either loaded or fallen back before close is tapped.
        TestSupport.idleFor(3500);
        print(splash);
        splash.findViewById(com.ixmevex.wemxplayer2.R.id.close).performClick();

        Activity player = start(shadowOf(splash).getNextStartedActivity());
        print(player);
        // A tap on the project row runs the licence check, whose answer starts the project.
        QtActivityTest.touch(QtActivityTest.menuRow((QtActivity) player));
        TestSupport.idleFor(100);
        // Reports whether the licence check left a licence file behind.
        System.out.println("Licence file: " + new File(player.getFilesDir(), "license.txt").exists());
        System.out.println("Player runs: " + QtPlayerStandIn.getRunningProject());
    }
}
