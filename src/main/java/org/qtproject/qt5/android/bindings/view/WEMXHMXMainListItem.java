/*
 * Holds one menu row's title, main icon and settings-button icon, each null until set.
 * WEMXHMXMainAdapter reads all three when it binds a row.
 */
package org.qtproject.qt5.android.bindings.view;

import android.graphics.drawable.Drawable;

public class WEMXHMXMainListItem {
    private String mTitle = null;
    private Drawable mMainIconDrawable = null;
    /**
     * WEMXHMXMain never sets this, so its row's button gets a null drawable.
     */
    private Drawable mSettingIconDrawable = null;

    public Drawable getMainIcon() {
        return mMainIconDrawable;
    }

    public void setMainIcon(Drawable iconDrawable) {
        mMainIconDrawable = iconDrawable;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public Drawable getSettingIcon() {
        return mSettingIconDrawable;
    }

    public void setSettingIcon(Drawable iconDrawable) {
        mSettingIconDrawable = iconDrawable;
    }

}
