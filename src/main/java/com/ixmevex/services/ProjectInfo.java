/*
 * Holds the descriptive values of one project: name, directory, price, preload flag, product ID
 * and revision. Its getters and setters are package-private, so only code in this package can fill
 * or read a record.
 */
package com.ixmevex.services;

public class ProjectInfo {

    private String mName = null;
    private String mDirectory = null;
    private int mPrice = 0;
    private boolean mIsPreload = false;
    private String mProductId = null;
    /**
     * Stays -1 until setRevision runs, so an unset record lets isRemoteViewerInstalled accept any
     * stored code of 1 or more.
     */
    private int mRevision = -1;

    String getName() {
        return mName;
    }

    void setName(String name) {
        mName = name;
    }

    String getDirectory() {
        return mDirectory;
    }

    void setDirectory(String directory) {
        mDirectory = directory;
    }

    int getPrice() {
        return mPrice;
    }

    void setPrice(int price) {
        mPrice = price;
    }

    boolean getIsPreload() {
        return mIsPreload;
    }

    void setIsPreload(boolean is_preload) {
        mIsPreload = is_preload;
    }

    String getProductId() {
        return mProductId;
    }

    void setProductId(String product_id) {
        mProductId = product_id;
    }

    int getRevision() {
        return mRevision;
    }

    void setRevision(int revision) {
        mRevision = revision;
    }
}
