/*
 * Checks the player's dialogs on a Robolectric activity. Each test checks which buttons and
 * separator lines a constructor or setter makes visible, that the progress dialog shows, and that
 * the license input dialog hands the field's current text to both button callbacks. Visibility is
 * read only after show(). Each pattern has one character per id in the order given: 1 for visible,
 * 0 otherwise.
 */
package com.ixmevex.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.ixmevex.wemxplayer2.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    private Activity activity;
    /**
     * A listener that does nothing; for the layout, only whether a listener is passed matters.
     */
    private final View.OnClickListener listener = v -> { };

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so dialogs can be shown on
        // it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static String shown(Dialog dialog, int... ids) {
        // show() comes first because a Dialog builds its content in onCreate on the first show,
        // and findViewById finds nothing before that.
        dialog.show();
        StringBuilder visible = new StringBuilder();
        for (int id : ids) {
            visible.append(dialog.findViewById(id).getVisibility() == View.VISIBLE ? "1" : "0");
        }
        return visible.toString();
    }

    @Test
    public void dialogsShowTheButtonsTheirListenersAskFor() {
        int[] buttons = {R.id.btn_left, R.id.split_line_1, R.id.btn_center, R.id.split_line_2, R.id.btn_right};
        // One listener shows only the center button; two add the right button and the line before
        // it; the message-only constructor with three listeners shows all five.
        assertEquals("00100", shown(new WEMXDialog(activity, "t", "m", listener), buttons));
        assertEquals("00111", shown(new WEMXDialog(activity, "t", "m", listener, listener), buttons));
        assertEquals("11111", shown(new WEMXDialog(activity, "m", listener, listener, listener), buttons));

        int[] infoButtons = {R.id.btn_left, R.id.left_separator_line, R.id.btn_center,
                R.id.right_separator_line, R.id.btn_right, R.id.btn_license_key};
        // The info dialog shows just the center button with one listener; with two it shows left,
        // its separator, right and the license key button.
        assertEquals("001001", shown(new WEMXInfoDialog(activity, "m", listener), infoButtons));
        assertEquals("110011", shown(new WEMXInfoDialog(activity, "m", listener, listener), infoButtons));

        int[] inputButtons = {R.id.btn_left, R.id.separator_line, R.id.btn_right};
        // With only the right button set, the left button and its separator stay hidden.
        WEMXLicenseInputDialog single = new WEMXLicenseInputDialog(activity);
        single.setRightButton((v, text) -> { });
        assertEquals("001", shown(single, inputButtons));

        CustomProgressDialog progress = new CustomProgressDialog(activity);
        progress.show();
        assertTrue(progress.isShowing());
    }

    @Test
    public void licenseInputPassesItsText() {
        final List<String> keys = new ArrayList<String>();
        WEMXLicenseInputDialog dialog = new WEMXLicenseInputDialog(activity);
        dialog.setText("prefilled");
        dialog.setLeftButton("Use", (v, text) -> keys.add("left " + text));
        dialog.setRightButton((v, text) -> keys.add("right " + text));
        assertEquals("111", shown(dialog, R.id.btn_left, R.id.separator_line, R.id.btn_right));
        EditText field = dialog.findViewById(R.id.et_text);
        // The field holds the text set before show().
        assertEquals("prefilled", field.getText().toString());
        field.setText("ABCD-1234");
        // Both clicks report ABCD-1234, typed after the callbacks were set, so the text is read at
        // click time.
        dialog.findViewById(R.id.btn_left).performClick();
        dialog.findViewById(R.id.btn_right).performClick();
        assertEquals("[left ABCD-1234, right ABCD-1234]", keys.toString());
    }
}
