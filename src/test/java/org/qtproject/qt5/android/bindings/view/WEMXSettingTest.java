/*
 * Checks the settings list shown after QtActivity.onSelect(TYPE_SETTING): which rows are titled
 * and enabled with and without license.txt, how each toggle or row click rewrites its preference
 * or marker file, the manual link per locale, and the extra row a debug file adds. The static
 * helpers openSettings, row and writeLicenseFile are shared with WEMXPurchaseTest, which relies on
 * them too.
 */
package org.qtproject.qt5.android.bindings.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixmevex.wemxplayer2.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.bindings.QtActivity;
import org.qtproject.qt5.android.bindings.TestSupport;
import org.qtproject.qt5.android.bindings.data.WEMXPreferences;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class WEMXSettingTest {
    private WEMXPreferences preferences;
    private QtActivity player;

    @Before
    public void setUp() throws Exception {
        TestSupport.installStandIns();
        preferences = new WEMXPreferences(RuntimeEnvironment.getApplication());
        player = TestSupport.startPlayer(new Intent());
    }

    /**
     * The list is found inside hmx_setting_main_view rather than from the activity root.
     */
    static ListView openSettings(QtActivity player) {
        player.onSelect(WEMXHMXMain.TYPE_SETTING);
        return player.findViewById(R.id.hmx_setting_main_view).findViewById(R.id.hmx_list_view);
    }

    /**
     * Returns the adapter's item model, not a view, so getTitle, getEnable and getValue reflect
     * the data behind the row.
     */
    static WEMXSettingItem row(ListView list, int position) {
        return (WEMXSettingItem) list.getAdapter().getItem(position);
    }

    /**
     * Writes WEMXViewUtil.getLicenseString(player) to files/license.txt; after that the settings
     * rows read as registered, as rowsFollowTheLicenseFile shows.
     */
    static void writeLicenseFile(QtActivity player) throws Exception {
        FileOutputStream out = new FileOutputStream(player.getApplicationInfo().dataDir + "/files/license.txt");
        out.write(WEMXViewUtil.getLicenseString(player).getBytes());
        out.close();
    }

    @Test
    public void rowsFollowTheLicenseFile() throws Exception {
        ListView list = openSettings(player);
        // Nine rows without the debug file; with no licence, rows 2, 4 and 5 are disabled while
        // row 6 stays enabled.
        assertEquals(9, list.getAdapter().getCount());
        assertEquals(player.getString(R.string.register), row(list, 2).getTitle());
        assertFalse(row(list, 2).getEnable());
        assertFalse(row(list, 4).getEnable());
        assertFalse(row(list, 5).getEnable());
        assertTrue(row(list, 6).getEnable());
        assertFalse(list.getAdapter().isEnabled(2));
        // A disabled row's view reused for an enabled row loses the grey.
        android.view.View reused = list.getAdapter().getView(6, list.getAdapter().getView(2, null, list), list);
        // Row 2's disabled view was passed back as convertView for row 6, so black text shows that
        // binding reset the grey.
        assertEquals(0xFF000000, ((TextView) reused.findViewById(R.id.hmx_setting_item_text)).getCurrentTextColor());

        writeLicenseFile(player);
        // Leaving with TYPE_PREVIOUS and reopening rebuilds the rows, which is when license.txt is
        // read again.
        player.onSelect(WEMXSetting.TYPE_PREVIOUS);
        list = openSettings(player);
        assertEquals(player.getString(R.string.unregister), row(list, 2).getTitle());
        assertTrue(row(list, 2).getEnable());
        assertTrue(row(list, 4).getEnable());
        assertTrue(row(list, 5).getEnable());
    }

    /**
     * toggle picks the row's toggle button, otherwise the row itself is clicked; a fresh view is
     * built on each call.
     */
    private static void click(ListView list, int position, boolean toggle) {
        ListAdapter adapter = list.getAdapter();
        android.view.View view = adapter.getView(position, null, list);
        (toggle ? view.findViewById(R.id.hmx_setting_item_toggleButton) : view).performClick();
    }

    @Test
    public void togglesFlipTheirStoredValues() throws Exception {
        writeLicenseFile(player);
        ListView list = openSettings(player);

        // The toggle stores 2 and the row click sets it back to 1, so both flip the same value,
        // and the item reads 1 afterwards.
        click(list, 6, true);
        assertEquals(2L, preferences.getLong(WEMXPreferences.ALWAYS_REPLACE_HMX));
        click(list, 6, false);
        assertEquals(1L, preferences.getLong(WEMXPreferences.ALWAYS_REPLACE_HMX));
        assertEquals(1, row(list, 6).getValue());

        // Toggling row 4 sets INIT_ADVERTING_SET to 1 and resets the stored INIT_ADVERTING of 99
        // to 0.
        preferences.savePreferences(WEMXPreferences.INIT_ADVERTING, 99L);
        click(list, 4, true);
        assertEquals(1L, preferences.getLong(WEMXPreferences.INIT_ADVERTING_SET));
        assertEquals(0L, preferences.getLong(WEMXPreferences.INIT_ADVERTING));

        // Run on boot is also kept as the file _run_on_boot_ under files, created on the first
        // flip and deleted on the second, after which RUN_ON_BOOT reads 1.
        File marker = new File(player.getApplicationInfo().dataDir + "/files/_run_on_boot_");
        click(list, 7, true);
        assertTrue(marker.exists());
        click(list, 7, false);
        assertFalse(marker.exists());
        assertEquals(1L, preferences.getLong(WEMXPreferences.RUN_ON_BOOT));

        // Turning the list off hides the main menu behind the settings.
        click(list, 5, false);
        // HIDE_HMX_LIST reads 2 while hidden; flipping back makes hmx_main_view visible again.
        assertEquals(2L, preferences.getLong(WEMXPreferences.HIDE_HMX_LIST));
        assertEquals(android.view.View.GONE, player.findViewById(R.id.hmx_main_view).getVisibility());
        click(list, 5, true);
        assertEquals(android.view.View.VISIBLE, player.findViewById(R.id.hmx_main_view).getVisibility());
    }

    @Test
    public void manualOpensTheEnglishPage() {
        click(openSettings(player), 0, false);
        // Without a locale qualifier the manual row starts an activity whose data is MANUAL_EN.
        assertEquals(WEMXSetting.MANUAL_EN, shadowOf(player).getNextStartedActivity().getDataString());
    }

    @Test
    @Config(qualifiers = "ko")
    public void manualOpensTheKoreanPageInKorean() {
        click(openSettings(player), 0, false);
        assertEquals(WEMXSetting.MANUAL_KO, shadowOf(player).getNextStartedActivity().getDataString());
    }

    @Test
    public void debugRowOnlyWithTheDebugFile() throws Exception {
        // The debug file lives in files/wemx2; with it the list grows to ten rows, the last being
        // consume_plc_license.
        assertTrue(new File(player.getFilesDir(), "wemx2/_debug_").createNewFile());
        ListView list = openSettings(player);
        assertEquals(10, list.getAdapter().getCount());
        assertEquals(player.getString(R.string.consume_plc_license), row(list, 9).getTitle());
    }
}
