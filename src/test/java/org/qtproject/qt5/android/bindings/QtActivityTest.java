/*
 * Robolectric tests of QtActivity, the player's main screen. They cover installing bundled
 * projects and opened project files under wemx2 in the files directory, the project list with its
 * settings panel and hide option, and the licence check that a project tap runs, along with
 * unbinding billing on destroy. Players are started through TestSupport.startPlayer, which clears
 * ProjectService and stops QtPlayerStandIn first, so a second player in the same test starts from
 * the same process state. Files and preferences persist across those launches, and the later steps
 * of each test rely on that.
 */
package org.qtproject.qt5.android.bindings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.ixmevex.wemxplayer2.R;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.QtPlayerStandIn;
import org.qtproject.qt5.android.bindings.data.WEMXPreferences;
import org.qtproject.qt5.android.bindings.view.WEMXViewUtil;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class QtActivityTest {
    /**
     * Directory under wemx2 that holds the bundled PLC Tester project and is stored as LAST_HMX
     * after a first run.
     */
    private static final String DEFAULT_DIR = "7e3103a67646ab08ca039ec595b8e044";
    /**
     * Directory under wemx2 of the bundled Remote Viewer project, which a later launch opens when
     * LAST_HMX names it.
     */
    private static final String REMOTE_VIEWER_DIR = "45317218538f4704cc0d9aee3a594775";

    private WEMXPreferences preferences;
    /**
     * Root in which projects are installed, one subdirectory per project.
     */
    private File wemx2;

    @Before
    public void setUp() throws Exception {
        TestSupport.installStandIns();
        preferences = new WEMXPreferences(RuntimeEnvironment.getApplication());
        wemx2 = new File(RuntimeEnvironment.getApplication().getFilesDir(), "wemx2");
    }

    /**
     * Sends only an ACTION_DOWN at (1, 1). The row and panel handlers tested below act on the down
     * event, so no up event is needed.
     */
    static void touch(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    /**
     * Asks the list's adapter for a new view of row 0 rather than finding an attached child; the
     * tests trigger the handlers the adapter sets on that view.
     */
    static View menuRow(QtActivity player) {
        ListView list = player.findViewById(R.id.hmx_main_view).findViewById(R.id.hmx_list_view);
        return list.getAdapter().getView(0, null, list);
    }

    @Test
    public void firstLaunchInstallsTheBundledProjectsAndLaterLaunchesKeepThem() throws Exception {
        QtActivity player = TestSupport.startPlayer(new Intent());
        assertTrue(new File(wemx2, DEFAULT_DIR + "/Project.wex").exists());
        assertTrue(TestSupport.texts(player.findViewById(R.id.hmx_main_view)).contains("PLC Tester"));
        assertEquals(DEFAULT_DIR, preferences.getString(WEMXPreferences.LAST_HMX));
        assertEquals("run", preferences.getString(WEMXPreferences.FIRST_RUN));

        // The Remote Viewer install writes a .revision file holding two big-endian ints, read back
        // here with DataInputStream and pinned to the values the install writes.
        File revision = new File(wemx2, REMOTE_VIEWER_DIR + "/.revision");
        DataInputStream in = new DataInputStream(new FileInputStream(revision));
        assertEquals(1055407848, in.readInt());
        assertEquals(1, in.readInt());
        in.close();
        // A marker file inside the installed project shows later whether the directory was
        // replaced.
        File marker = new File(wemx2, REMOTE_VIEWER_DIR + "/marker");
        assertTrue(marker.createNewFile());

        // A later launch opens last_hmx and leaves the installed Remote Viewer alone.
        preferences.savePreferences(WEMXPreferences.LAST_HMX, REMOTE_VIEWER_DIR);
        // The second launch sees the same files and preferences. Remote Viewer shows because
        // LAST_HMX names it, and the marker surviving shows that the bundled projects were not
        // installed over it again.
        QtActivity later = TestSupport.startPlayer(new Intent());
        assertTrue(TestSupport.texts(later.findViewById(R.id.hmx_main_view)).contains("Remote Viewer"));
        assertTrue(marker.exists());
    }

    /**
     * Writes a zip with a .w7z suffix holding a Databases directory, a one-byte sqlite file, and a
     * Project.wex whose [Information] section sets ProjectName to the given name.
     */
    private static File projectFile(String projectName) throws Exception {
        File file = File.createTempFile("project", ".w7z");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        zip.putNextEntry(new ZipEntry("Databases/"));
        zip.putNextEntry(new ZipEntry("Databases/0b23eb213bfdf6e58468b21ce3e98ab5.sqlite"));
        zip.write(1);
        zip.putNextEntry(new ZipEntry("Project.wex"));
        zip.write(("[Information]\nProjectName=" + projectName + "\n").getBytes("UTF-8"));
        zip.close();
        return file;
    }

    @Test
    public void openingAProjectFileInstallsItUnderTheMd5OfItsName() throws Exception {
        // A ProjectName of "My Line.v2" installs under makeMd5("My Line"), so the trailing ".v2"
        // is dropped before hashing and before display.
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.fromFile(projectFile("My Line.v2")));
        QtActivity player = TestSupport.startPlayer(open);
        String dir = WEMXViewUtil.makeMd5("My Line");
        File installed = new File(wemx2, dir);
        assertTrue(new File(installed, "Project.wex").exists());
        assertTrue(TestSupport.texts(player.findViewById(R.id.hmx_main_view)).contains("My Line"));
        assertEquals(dir, preferences.getString(WEMXPreferences.LAST_HMX));
        // No weMXProject.w7z is left in the files directory after the install.
        assertFalse(new File(player.getFilesDir(), "weMXProject.w7z").exists());

        // Installed already: replaced only after the user agrees ...
        File marker = new File(installed, "marker");
        assertTrue(marker.createNewFile());
        TestSupport.startPlayer(open);
        // Opening the same file a second time raises a dialog with replace_hmx_msg, and the old
        // files stay in place until it is answered.
        assertTrue(TestSupport.dialogTexts().contains(player.getString(R.string.replace_hmx_msg)));
        assertTrue(marker.exists());
        // Clicking btn_center on that dialog replaces the directory, so the marker made in the old
        // install is gone.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btn_center).performClick();
        assertFalse(marker.exists());

        // ... or at once when always_replace_hmx is on.
        assertTrue(marker.createNewFile());
        // ALWAYS_REPLACE_HMX is stored as the long 2 to turn it on, the same way HIDE_HMX_LIST is
        // set below.
        preferences.savePreferences(WEMXPreferences.ALWAYS_REPLACE_HMX, 2L);
        TestSupport.startPlayer(open);
        assertFalse(marker.exists());
    }

    @Test
    public void aFileWithNoProjectNameInstallsNothingAndDeletesNothing() throws Exception {
        // A .w7z file that is not a zip and has no ProjectName: the player falls back to the
        // first-run install and shows PLC Tester.
        File text = File.createTempFile("broken", ".w7z");
        Files.write(text.toPath(), "not a project".getBytes("UTF-8"));
        QtActivity fresh = TestSupport.startPlayer(new Intent(Intent.ACTION_VIEW, Uri.fromFile(text)));
        assertTrue(new File(wemx2, DEFAULT_DIR + "/Project.wex").exists());
        assertTrue(TestSupport.texts(fresh.findViewById(R.id.hmx_main_view)).contains("PLC Tester"));
        assertFalse(new File(fresh.getFilesDir(), "weMXProject.w7z").exists());

        // An empty file after another project was opened leaves that project as it was.
        TestSupport.startPlayer(new Intent(Intent.ACTION_VIEW, Uri.fromFile(projectFile("Tank Farm.v3"))));
        File installed = new File(wemx2, WEMXViewUtil.makeMd5("Tank Farm") + "/Project.wex");
        // A zero-byte file. Opening it must not touch the Tank Farm install or change what the
        // menu shows.
        Uri empty = Uri.fromFile(File.createTempFile("empty", ".w7z"));
        QtActivity later = TestSupport.startPlayer(new Intent(Intent.ACTION_VIEW, empty));
        assertTrue(installed.exists());
        assertTrue(TestSupport.texts(later.findViewById(R.id.hmx_main_view)).contains("Tank Farm"));
    }

    @Test
    public void mainMenuStartsTheProjectOpensSettingsAndHides() throws Exception {
        QtActivity player = TestSupport.startPlayer(new Intent());
        View menu = player.findViewById(R.id.hmx_main_view);
        assertNull(QtPlayerStandIn.getRunningProject());

        // The row's button opens the settings panel, and a touch on the panel closes it and
        // removes it from the view hierarchy.
        menuRow(player).findViewById(R.id.hmx_main_item_button).performClick();
        View settings = player.findViewById(R.id.hmx_setting_main_view);
        assertNotNull(settings);
        touch(settings);
        assertNull(player.findViewById(R.id.hmx_setting_main_view));

        // A touch on the row starts the project once the looper has run, and hides the menu.
        touch(menuRow(player));
        TestSupport.idleFor(100);
        assertEquals("PLC Tester", QtPlayerStandIn.getRunningProject());
        assertEquals(View.GONE, menu.getVisibility());

        // On a fresh player, a touch on the menu background only hides the menu and starts
        // nothing.
        QtActivity other = TestSupport.startPlayer(new Intent());
        touch(other.findViewById(R.id.hmx_main_view));
        assertEquals(View.GONE, other.findViewById(R.id.hmx_main_view).getVisibility());
        assertNull(QtPlayerStandIn.getRunningProject());

        // With HIDE_HMX_LIST on, the player opens with the menu hidden and starts the last project
        // by itself.
        preferences.savePreferences(WEMXPreferences.HIDE_HMX_LIST, 2L);
        QtActivity hidden = TestSupport.startPlayer(new Intent());
        assertEquals(View.GONE, hidden.findViewById(R.id.hmx_main_view).getVisibility());
        assertEquals("PLC Tester", QtPlayerStandIn.getRunningProject());
    }

    @Test
    public void aTapOnTheProjectChecksTheLicenceUnlessItsFileIsValidAndFinishingUnbindsBilling() throws Exception {
        // The player is built directly rather than through startPlayer so the controller can be
        // kept for the destroy at the end; these two calls repeat what startPlayer does first.
        TestSupport.resetProjectService();
        QtPlayerStandIn.stop();
        ActivityController<QtActivity> controller =
                Robolectric.buildActivity(QtActivity.class, new Intent()).setup();
        QtActivity player = controller.get();
        File license = new File(player.getApplicationInfo().dataDir + "/files/license.txt");
        // The file's content differs from getLicenseString for this device, so it does not count
        // as a valid licence.
        Files.write(license.toPath(), "another device".getBytes("UTF-8"));
        touch(menuRow(player));
        // Nothing runs yet, because the project waits for the licence check's answer.
        assertNull(QtPlayerStandIn.getRunningProject());
        // The check is refused: the licence file goes and the project starts.
        TestSupport.idleFor(100);
        assertEquals("PLC Tester", QtPlayerStandIn.getRunningProject());
        assertFalse(license.exists());

        QtPlayerStandIn.stop();
        // A file holding exactly getLicenseString counts as valid: the tap starts the project at
        // once and the file stays.
        Files.write(license.toPath(), WEMXViewUtil.getLicenseString(player).getBytes("UTF-8"));
        touch(menuRow(player));
        assertEquals("PLC Tester", QtPlayerStandIn.getRunningProject());
        TestSupport.idleFor(100);
        assertTrue(license.exists());

        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Waits until at least one service connection is bound, then copies the set so that
        // destroy can be checked against exactly those connections.
        TestSupport.idleUntil(() -> !app.getBoundServiceConnections().isEmpty());
        List<ServiceConnection> billing = new ArrayList<ServiceConnection>(app.getBoundServiceConnections());
        // Driving the activity through pause, stop and destroy must unbind every connection
        // captured above.
        controller.pause().stop().destroy();
        assertTrue(app.getUnboundServiceConnections().containsAll(billing));
    }
}
