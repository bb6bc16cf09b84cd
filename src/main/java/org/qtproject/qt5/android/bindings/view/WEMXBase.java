/*
 * Works out where the app's Qt support files live, using the activity's manifest metadata, and
 * from that picks a private base path and a shared base path for app data. initBaseDirectory calls
 * getApkDataPath, stores both base paths in protected fields and returns the Qt path. Those fields
 * stay null until initBaseDirectory has run, so any code that reads them must call it first. The
 * constructor also creates a progress dialog bound to the given context.
 */
package org.qtproject.qt5.android.bindings.view;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.ixmevex.dialog.WEMXDialog;

import java.io.IOException;

public class WEMXBase {

    private static final String TAG = "WEMXBase";

    protected static final String DEFAULT_APK_QT_DATA_PATH = "/data/data/com.ixmevex.wemxplayer2/qt-reserved-files";
    protected static final String QT_RESERVED_FILES = "qt-reserved-files/";
    protected static final String AROMA_HMI_INI = "/Project.wex";

    protected static final String ANDROID_APP_BUNDLE_LOCAL_QT_LIBS = "android.app.bundle_local_qt_libs";
    protected static final String ANDROID_APP_LIBS_PREFIX = "android.app.libs_prefix";
    protected static final String LOCAL_PREFIX = "/data/local/tmp/qt/";

    protected static final int CONFIG_FILE_SIGNATURE = 1055407848;

    protected String mBaseWEMXPath = null;
    protected String mPrivateBaseWEMXPath = null;
    protected Context mContext;
    protected ComponentName mComponentName = null;
    protected WEMXDialog mWEMXDialog = null;
    protected ProgressDialog mProgress = null;

    public WEMXBase(Context context, ComponentName component) {
        mContext = context;
        mComponentName = component;
        mProgress = new ProgressDialog(mContext);
    }

    /**
     * Returns null if the activity's metadata cannot be read. Otherwise it starts from
     * LOCAL_PREFIX, which the libs_prefix metadata can replace. When bundle_local_qt_libs is 1, it
     * uses dataDir plus "/qt-reserved-files/" instead.
     */
    public String getApkDataPath() {

        Log.d(TAG, "getApkDataPath()");

        ActivityInfo activityInfo = null;
        try {
            activityInfo = mContext.getPackageManager().getActivityInfo(mComponentName,
                    PackageManager.GET_META_DATA);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        String localPrefix = LOCAL_PREFIX;
        if (activityInfo.metaData.containsKey(ANDROID_APP_LIBS_PREFIX))
            localPrefix = activityInfo.metaData.getString(ANDROID_APP_LIBS_PREFIX);

        String pluginsPrefix = localPrefix;
        if (activityInfo.metaData.containsKey(ANDROID_APP_BUNDLE_LOCAL_QT_LIBS)
                && activityInfo.metaData.getInt(ANDROID_APP_BUNDLE_LOCAL_QT_LIBS) == 1) {
            localPrefix = mContext.getApplicationInfo().dataDir + "/";
            pluginsPrefix = localPrefix + QT_RESERVED_FILES;
        }

        Log.d(TAG, "localPrefix : " + localPrefix);
        Log.d(TAG, "pluginsPrefix : " + pluginsPrefix);

        // An empty prefix, for example an empty libs_prefix string, falls back to the fixed
        // default path.
        if (pluginsPrefix.isEmpty())
            pluginsPrefix = DEFAULT_APK_QT_DATA_PATH;

        // Only the final slash is removed: "/data/local/tmp/qt/" becomes "/data/local/tmp/qt". A
        // path without a trailing slash is returned unchanged.
        if (pluginsPrefix.endsWith("/")) {
            pluginsPrefix = pluginsPrefix.substring(0, pluginsPrefix.lastIndexOf("/"));
        }
        return pluginsPrefix;
    }

    /**
     * Must run before anything reads mPrivateBaseWEMXPath or mBaseWEMXPath. It returns the same
     * value getApkDataPath gave, which can be null.
     */
    public String initBaseDirectory() {

        Log.d(TAG, "initBaseDirectory()");

        String apkDataPath = getApkDataPath();
        Log.d(TAG, "apkDataPath : " + apkDataPath);

        String path = null;
        try {
            path = mContext.getFilesDir().getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Uses the canonical files directory when it resolves. If getCanonicalPath throws or gives
        // an empty string, it falls back to a "files" directory beside the Qt path's parent.
        if (path != null && !path.isEmpty())
            mPrivateBaseWEMXPath = path;
        else
            mPrivateBaseWEMXPath = apkDataPath + "/../files";

        Log.d(TAG, "mPrivateBaseWEMXPath : " + mPrivateBaseWEMXPath);

        // get external storage path
        String externalPath = WEMXViewUtil.checkExternalStorage();
        // Both branches append "/wemx2". External storage is preferred whenever
        // checkExternalStorage returns a path, and the private directory is used only when it
        // returns null.
        if (externalPath == null) {
            mBaseWEMXPath = mPrivateBaseWEMXPath + "/wemx2";
        } else {
            mBaseWEMXPath = externalPath + "/wemx2";
        }

        Log.d(TAG, "mBaseWEMXPath : " + mBaseWEMXPath);

        return apkDataPath;
    }

}
