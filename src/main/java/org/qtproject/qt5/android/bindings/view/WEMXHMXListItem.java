/*
 * Holds the data for one list row. Its fields are a title, button label, time text and colours, a
 * directory, a button type, an icon, a preload string, a price, a running flag and two enable
 * flags. WEMXHMXListAdapter reads the title, title colour, button label, running flag and both
 * enable flags. By default the item is not running and both the row and its button are enabled.
 */
package org.qtproject.qt5.android.bindings.view;

import android.graphics.drawable.Drawable;

public class WEMXHMXListItem {
    private String mTitle = null;
    private String mButton = null;
    private String mTime = null;
    private int mTimeColor = 0;
    /**
     * Used only while the row is disabled; 0 means the text is drawn transparent.
     */
    private int mTitleColor = 0;
    private String mDirectory = null;
    private int mButtonType = 0;
    private Drawable mMainIconDrawable = null;
    private String mPreload = null;
    private int mPrice = 0;
    private boolean mRunning = false;
    private boolean mEnable = true;
    private boolean mBtnEnable = true;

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

    public String getButton() {
        return mButton;
    }

    public void setButton(String title) {
        mButton = title;
    }

    public String getTime() {
        return mTime;
    }

    public void setTime(String title) {
        mTime = title;
    }

    public int getTitleColor() {
        return mTitleColor;
    }

    public void setTitleColor(int titleColor) {
        mTitleColor = titleColor;
    }

    public int getTimeColor() {
        return mTimeColor;
    }

    public void setTimeColor(int timeColor) {
        mTimeColor = timeColor;
    }

    public String getDirectory() {
        return mDirectory;
    }

    public void setDirectory(String directory) {
        mDirectory = directory;
    }

    public int getButtonType() {
        return mButtonType;
    }

    public void setButtonType(int buttonType) {
        mButtonType = buttonType;
    }

    public void setPreload(String preload) {
        mPreload = preload;
    }

    public String getPreload() {
        return mPreload;
    }

    /**
     * Parses a decimal string, so "12" gives 12. If parsing fails, for example "1.5", "abc" or
     * null, it prints the stack trace and stores 0 instead of throwing.
     */
    public void setPrice(String price) {
        int pr = 0;
        try {
            pr = Integer.parseInt(price);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        mPrice = pr;
    }

    public int getPrice() {
        return mPrice;
    }

    public void setRunning(boolean run) {
        mRunning = run;
    }

    public boolean getRunning() {
        return mRunning;
    }

    public void setEnable(boolean enable) {
        mEnable = enable;
    }

    public boolean getEnable() {
        return mEnable;
    }

    /**
     * Sets the flag that getBtnEnable returns. The adapter applies it only to the row's button.
     */
    public void setBtnEanble(boolean enable) {
        mBtnEnable = enable;
    }

    public boolean getBtnEnable() {
        return mBtnEnable;
    }
}
