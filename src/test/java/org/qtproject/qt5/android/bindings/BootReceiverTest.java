/*
 * Checks that a boot-completed broadcast starts SplashScreen only when a _run_on_boot_ marker file
 * exists in the app's files directory. The first broadcast is sent with no marker and must start
 * nothing; the second is sent after the marker has been created.
 */
package org.qtproject.qt5.android.bindings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    @Test
    public void bootStartsTheAppOnlyWithTheMarker() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs the queued main-looper work so the receiver has handled the broadcast before the
        // started-activity queue is read.
        TestSupport.idleFor(0);
        assertNull(shadowOf(app).getNextStartedActivity());

        File marker = new File(app.getApplicationInfo().dataDir + "/files/_run_on_boot_");
        // The files directory is created first because the marker's parent may not exist yet in a
        // fresh data directory.
        marker.getParentFile().mkdirs();
        marker.createNewFile();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        TestSupport.idleFor(0);
        assertEquals(SplashScreen.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
