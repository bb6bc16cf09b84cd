/*
 * Robolectric tests of two view-level rules: how a weighted layout sizes and centres its child,
 * and the emptiness and string-difference results of ObjectUtils and StringUtil. The layout test
 * inflates block_layout once and lays the same root out twice, first landscape and then portrait,
 * and reads the purchase button's bounds through the layout helper each time.
 */
package com.ixmevex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;

import com.ixmevex.permission.ObjectUtils;
import com.ixmevex.wemxplayer2.R;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /**
     * Forces an exact measure and layout at the given size, so the bounds read afterwards come
     * from this pass alone, and returns the purchase button, the child whose geometry is checked.
     */
    private static View layout(View root, int width, int height) {
        root.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        return root.findViewById(R.id.block_purchase_button);
    }

    @Test
    public void dualWeightedLayoutShrinksTheLongerSideByItsWeightAndCentres() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // block_layout weighs 40 in landscape width and 20 in portrait height.
        View root = LayoutInflater.from(activity).inflate(R.layout.block_layout, null);
        // Landscape 1000x600: a width weight of 40 gives 400 of 1000, the height stays 600, and
        // centring leaves (1000 - 400) / 2 = 300 on the left.
        View child = layout(root, 1000, 600);
        assertEquals(400, child.getWidth());
        assertEquals(600, child.getHeight());
        assertEquals(300, child.getLeft());

        // Portrait 600x1000: a height weight of 20 gives 200 of 1000, centred at (1000 - 200) / 2
        // = 400 from the top, and the width keeps the full 600.
        child = layout(root, 600, 1000);
        assertEquals(600, child.getWidth());
        assertEquals(200, child.getHeight());
        assertEquals(400, child.getTop());
    }

    @Test
    public void emptinessAndDifferenceRules() {
        // Null, a blank string, and an empty array, list or map all count as empty.
        assertTrue(ObjectUtils.isEmpty(null));
        assertTrue(ObjectUtils.isEmpty("  "));
        assertTrue(ObjectUtils.isEmpty(new String[0]));
        assertTrue(ObjectUtils.isEmpty(new ArrayList<String>()));
        assertTrue(ObjectUtils.isEmpty(Collections.emptyMap()));
        assertEquals(false, ObjectUtils.isEmpty(new String[] {"a"}));
        // The empty set is asserted as not empty, so changing ObjectUtils to treat every
        // Collection alike would break this line.
        assertEquals(false, ObjectUtils.isEmpty(Collections.emptySet()));

        // difference returns the second string from the first index where the two differ: "abd"
        // against "abc" differs at 2, which gives "d". Equal strings give "", and a null first
        // string gives the second string whole.
        assertEquals("d", StringUtil.difference("abc", "abd"));
        assertEquals("c", StringUtil.difference("ab", "abc"));
        assertEquals("", StringUtil.difference("abc", "abc"));
        assertEquals("x", StringUtil.difference(null, "x"));
        // indexOfDifference gives -1 for equal strings. When one string is a prefix of the other,
        // it gives the shorter length, which is 2 for "ab".
        assertEquals(-1, StringUtil.indexOfDifference("abc", "abc"));
        assertEquals(2, StringUtil.indexOfDifference("abc", "ab"));
    }
}
