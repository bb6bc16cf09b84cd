/*
 * Binds three items in different states through WEMXHMXListAdapter and checks each row's enabled
 * flag, colour and typeface, including on a recycled view, and which callback each click reaches;
 * a second test pins down WEMXViewUtil's byte, hash, name and escape conversions.
 */
package org.qtproject.qt5.android.bindings.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixmevex.wemxplayer2.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WEMXHMXListAdapterTest {

    @Test
    public void rowsShowTheirStateAndReportTheirPosition() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<WEMXHMXListItem> items = new ArrayList<WEMXHMXListItem>();
        for (int i = 0; i < 3; i++) {
            WEMXHMXListItem item = new WEMXHMXListItem();
            item.setTitle("Project " + i);
            item.setButton("Run");
            items.add(item);
        }
        // Item 0 is disabled with a grey title colour, item 1 is marked running, and item 2 keeps
        // the defaults.
        items.get(0).setEnable(false);
        items.get(0).setTitleColor(0xFF888888);
        items.get(1).setRunning(true);
        final List<String> clicks = new ArrayList<String>();
        // The first lambda receives row clicks and the second receives button clicks, each with
        // the row's position.
        WEMXHMXListAdapter adapter = new WEMXHMXListAdapter(activity, R.layout.hmx_list_item, items,
                position -> clicks.add("row " + position), position -> clicks.add("button " + position));
        ListView list = new ListView(activity);

        View disabled = adapter.getView(0, null, list);
        TextView title = disabled.findViewById(R.id.hmx_list_item_text);
        assertEquals(0xFF888888, title.getCurrentTextColor());
        assertFalse(title.isEnabled());
        assertFalse(adapter.isEnabled(0));
        assertTrue(adapter.isEnabled(1));
        // A disabled row's view reused for an enabled row shows it enabled again.
        adapter.getView(2, disabled, list);
        // Binding resets both the enabled flag and the colour to black instead of keeping item
        // 0's.
        assertTrue(title.isEnabled());
        assertEquals(0xFF000000, title.getCurrentTextColor());

        View running = adapter.getView(1, null, list);
        assertEquals(Typeface.BOLD, ((TextView) running.findViewById(R.id.hmx_list_item_text)).getTypeface().getStyle());
        running.findViewById(R.id.hmx_list_item_button).performClick();
        // The button click on row 1 and the row click on row 2 arrive in that order, each through
        // its own callback.
        adapter.getView(2, null, list).performClick();
        assertEquals("[button 1, row 2]", clicks.toString());
    }

    @Test
    public void viewUtilRules() {
        // Bytes are read little-endian: 0x50 is the lowest byte and 0x04 the highest, giving
        // 0x04034b50.
        assertEquals(0x04034b50, WEMXViewUtil.byteToInt(new byte[] {0x50, 0x4B, 0x03, 0x04}));
        assertEquals(0x06054b50, WEMXViewUtil.byteToInt(new byte[] {0x50, 0x4B, 0x05, 0x06}));
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        String[] names = activity.getResources().getStringArray(R.array.hmx_list);
        String[] folders = activity.getResources().getStringArray(R.array.hmx_md5_list);
        // Each project name in hmx_list hashes with makeMd5 to the folder name at the same index
        // in hmx_md5_list.
        for (int i = 0; i < names.length; i++) {
            assertEquals(folders[i], WEMXViewUtil.makeMd5(names[i]));
        }
        assertEquals(folders[0], WEMXViewUtil.getFindDirectory(activity, "plc_tester_pro"));
        // Only the last extension is dropped, so the inner ".v1" stays.
        assertEquals("Demo.v1", WEMXViewUtil.removeHMXExtention("Demo.v1.w7z"));
        // Each \x followed by four hex digits becomes that code point; a \x with no digits after
        // it stays as written.
        assertEquals("\uc548\ub155 HMI", WEMXViewUtil.getUnicode("\\xc548\\xb155 HMI"));
        assertEquals("C:\\x", WEMXViewUtil.getUnicode("C:\\x"));
    }
}
