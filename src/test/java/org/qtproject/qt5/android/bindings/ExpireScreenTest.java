/*
 * Robolectric tests of ExpireScreen. Opening it finishes a running player and stops its project, a
 * later pause and resume leaves a restarted project running, its purchase button leads to the
 * purchase popup, and a second back press calls System.exit. The first test needs installStandIns
 * and a started player before the screen is built. The second catches the exit through a temporary
 * SecurityManager.
 */
package org.qtproject.qt5.android.bindings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.view.KeyEvent;

import com.ixmevex.wemxplayer2.R;

import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.QtPlayerStandIn;
import org.qtproject.qt5.android.bindings.data.WEMXPreferences;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExpireScreenTest {

    @Test
    public void purchaseButtonReachesThePurchasePopupAndResumeStopsThePlayerOnce() throws Exception {
        TestSupport.installStandIns();
        QtActivity player = TestSupport.startPlayer(new Intent());
        new WEMXPreferences(player).savePreferences(WEMXPreferences.USER_ID, "user@example.com");
        QtPlayerStandIn.start("PLC Tester");

        ActivityController<ExpireScreen> controller = Robolectric.buildActivity(ExpireScreen.class).setup();
        // Building the screen alone finishes the player activity and stops the running project.
        assertTrue(player.isFinishing());
        assertNull(QtPlayerStandIn.getRunningProject());

        // The project is restarted so that pause and resume can be checked against a running
        // project. It is still running afterwards, so the stop happens when the screen is created
        // and not on each resume.
        QtPlayerStandIn.start("PLC Tester");
        controller.pause().resume();
        assertEquals("PLC Tester", QtPlayerStandIn.getRunningProject());

        controller.get().findViewById(R.id.block_purchase_button).performClick();
        assertTrue(TestSupport.dialogTexts().contains(player.getString(R.string.purchase_info_msg)));
    }

    /**
     * Thrown from checkExit so that System.exit unwinds back into the test instead of ending the
     * JVM; it extends SecurityException, which is the type checkExit may throw.
     */
    private static class ExitCalled extends SecurityException {
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() {
        ExpireScreen screen = Robolectric.buildActivity(ExpireScreen.class).setup().get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press only shows the exit toast and does not exit.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(screen.getString(R.string.backkey_exit_msg), ShadowToast.getTextOfLatestToast());

        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitCalled();
            }
        });
        try {
            screen.onKeyDown(KeyEvent.KEYCODE_BACK, back);
            // Reached only if the second back press returned without calling System.exit.
            fail("no exit");
        } catch (ExitCalled expected) {
        } finally {
            // Restores the previous manager even when the test fails, so later tests run without
            // the exit trap.
            System.setSecurityManager(previous);
        }
    }
}
