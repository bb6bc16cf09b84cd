/*
 * Holds one settings row's icon, title, toggle flag, integer value and enabled state, for
 * WEMXSettingAdapter to read.
 */
package org.qtproject.qt5.android.bindings.view;

import android.graphics.drawable.Drawable;

/**
 * Row data for WEMXSettingAdapter. Rows start enabled, without a toggle, with value 0.
 */
public class WEMXSettingItem {
    private Drawable mIconDrawable = null;
    private String mTitle = null;
    private boolean mHasButton = false;
    /**
     * Stored as given, with no range check.
     */
    private int mValue = 0;
    private boolean mEnable = true;

    public void setIconDrawable(Drawable iconDrawable) {
        mIconDrawable = iconDrawable;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public boolean isButton() {
        return mHasButton;
    }

    public void setHasButton(boolean hasButton) {
        mHasButton = hasButton;
    }

    public int getValue() {
        return mValue;
    }

    public void setValue(int value) {
        mValue = value;
    }

    public boolean getEnable() {
        return mEnable;
    }

    public void setEnable(boolean enable) {
        mEnable = enable;
    }
}
