/*
 * Keeps one process-wide instance that builds a list of bundled project records from four parallel
 * string-array resources, giving each record an MD5-hex directory name. The same instance carries
 * the current project path and the remote viewer session settings between callers. The first
 * getInstance call must pass an Activity, because the static base paths are resolved from that
 * activity's manifest metadata and storage before the instance is built. The remote viewer project
 * counts as installed when its .revision file is valid; installing unpacks its bundled archive
 * under the private base path.
 */
package com.ixmevex.services;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import com.ixmevex.wemxplayer2.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.qtproject.qt5.android.bindings.QtActivity;
import org.qtproject.qt5.android.bindings.util.HMXUncompress;

public class ProjectService {

    private static final String TAG = "ProjectService";
    /**
     * Name of the descriptor file that must exist next to .revision for isRemoteViewerInstalled to
     * report true.
     */
    private static final String AROMA_HMI_INI = "/Project.wex";

    //key string for getting Manifest metadata (android.app.bundle_local_qt_libs)
    private static final String ANDROID_APP_BUNDLE_LOCAL_QT_LIBS = "android.app.bundle_local_qt_libs";
    //key string for getting Manifest metadata (android.app.libs_prefix)
    private static final String ANDROID_APP_LIBS_PREFIX = "android.app.libs_prefix";
    private static final String LOCAL_PREFIX = "/data/local/tmp/qt/"; // Default location of Qt libs on Android
    private static final String QT_RESERVED_FILES = "qt-reserved-files/"; // Files that hosted in /data/data/<qtprojectexample>/qt-reserved-files/ for system use
    private static final String DEFAULT_APK_QT_DATA_PATH = "/data/data/com.ixmevex.wemxplayer2/qt-reserved-files"; // Default if not set in Manifest

    /**
     * Written as the first int of every .revision file and compared on read, so a file without it
     * is rejected.
     */
    private static final int REVISION_FILE_SIGNATURE = 1055407848;
    public static final String REMOTE_VIEWER_PROJECT = "Remote Viewer";
    /**
     * Set by initBaseDirectory to the app files directory plus /wemx2; the remote viewer install
     * and check both resolve their project directory under it.
     */
    private static String sPrivateBaseWEMXPath = null;
    /**
     * Set by initBaseDirectory to the external storage root plus /wemx2, or, when no external path
     * is found, to a folder nested inside the private base.
     */
    private static String sBaseWEMXPath = null;
    /**
     * Created by the first getInstance call that receives an Activity; later calls return it
     * whatever context they pass.
     */
    private static ProjectService sInstance = null;

    private String mCurrentProjectPath = null;
    private boolean mIsCurrentProjectRemoteViewer = false;
    private boolean mIsRemoteViewerLaunchedByWEMXPush = false;
    private String mRemoteViewerIp = null;
    private int mRemoteViewerPort = 0;
    private String mRemoteViewerStartScreen = null;
    private String mComponentName = null;
    private Context mContext;
    private List<ProjectInfo> mProjectInfoList;

    /**
     * Index i of each resource array describes the same project, and the loop runs over the name
     * array. A shorter companion array throws, and a price or revision entry that is not an
     * integer makes parseInt throw, failing construction.
     */
    private ProjectService(Context context) {
        super();
        mContext = context;
        mProjectInfoList = new ArrayList<ProjectInfo>();

        //Make WEx Project information
        String projectList[] =
                mContext.getResources().getStringArray(R.array.hmx_list);
        String priceList[] =
                mContext.getResources().getStringArray(R.array.hmx_price_list);
        String productIdList[] =
                mContext.getResources().getStringArray(R.array.hmx_product_id);
        String revisionList[] =
                mContext.getResources().getStringArray(R.array.hmx_revision);
        for (int i = 0; i < projectList.length; i++) {
            ProjectInfo info = new ProjectInfo();
            info.setName(projectList[i]);
            // The directory name is the 32-digit hex MD5 of the project name, so the same name
            // always maps to the same folder.
            info.setDirectory(getMD5(info.getName()));
            info.setPrice(Integer.parseInt(priceList[i]));
            // Each entry built here comes from bundled resources, so each is marked as preloaded.
            info.setIsPreload(true);
            info.setProductId(productIdList[i]);
            info.setRevision(Integer.parseInt(revisionList[i]));
            mProjectInfoList.add(info);
        }
    }

    /**
     * Returns null without creating anything when no instance exists yet and the context is null
     * or not an Activity. The instance keeps the application context, not the Activity.
     */
    public static ProjectService getInstance(Context context) {
        if (null == sInstance) {
            if (null == context) {
                return null;
            }
            if (false == (context instanceof Activity)) {
                return null;
            }
            // The static base paths must be set before construction, since install and check calls
            // read them.
            initBaseDirectory((Activity)context);
            sInstance = new ProjectService(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Prefers the canonical files directory. If that lookup throws, it falls back to the
     * getDataPath result plus /../files; for example, <dataDir>/qt-reserved-files resolves to
     * <dataDir>/files.
     */
    private static void initBaseDirectory(Activity context) {
        Log.d(TAG, "initBaseDirectory()");
        String dataPath = getDataPath(context);
        Log.d(TAG, "DataPath : " + dataPath);

        String filePath = null;

        try {
            filePath = context.getFilesDir().getCanonicalPath();

        }catch(IOException ie) {
            ie.printStackTrace();
        }

        if (filePath != null && !filePath.isEmpty()) {
            Log.d(TAG, "filePath : " + filePath);
            sPrivateBaseWEMXPath = filePath + "/wemx2";
        } else {
            sPrivateBaseWEMXPath = dataPath + "/../files/wemx2";
        }

        Log.d(TAG, "mPrivateBaseWEMXPath : " + sPrivateBaseWEMXPath);

        String externalPath = getExternalPath();
        if (null == externalPath) {
            // Without external storage the result is the private base plus another /wemx2, so the
            // two paths differ.
            sBaseWEMXPath = sPrivateBaseWEMXPath + "/wemx2";
        } else {
            sBaseWEMXPath = externalPath + "/wemx2";
        }

        Log.d(TAG, "mBaseWEMXPath : " + sBaseWEMXPath);
    }

    /**
     * Reports true only when both files exist, .revision is a regular file starting with the
     * signature, and its stored revision is at least 1 and not below the resource revision. Any
     * read failure yields false, including a file shorter than eight bytes, where readInt throws.
     */
    public boolean isRemoteViewerInstalled() {
        ProjectInfo remoteViewerProjectInfo = getProjectInfo(REMOTE_VIEWER_PROJECT);
        String revisionFilePath = sPrivateBaseWEMXPath + "/" + remoteViewerProjectInfo.getDirectory() + "/.revision";
        String infoFilePath = sPrivateBaseWEMXPath + "/" + remoteViewerProjectInfo.getDirectory() + AROMA_HMI_INI;
        File revisionFile = new File(revisionFilePath);
        File infoFile = new File(infoFilePath);
        if (!revisionFile.exists() || !infoFile.exists()) {
            return false;
        }

        FileInputStream revisionIn = null;
        DataInputStream revisionDataIn = null;
        try {
            if (!revisionFile.isFile()) {
                Log.d(TAG, ".revision file is not file!!!");
                return false;
            }
            revisionIn = new FileInputStream(revisionFile);
            revisionDataIn = new DataInputStream(revisionIn);
            int signature = revisionDataIn.readInt();
            if(signature != REVISION_FILE_SIGNATURE) {
                Log.e(TAG, ".revision signature is corrupted !!!");
                return false;
            }
            int revisionCode = revisionDataIn.readInt(); 
            Log.d(TAG, "revisionCode=" + revisionCode);
            // Example: with a resource revision of 3, a stored code of 0 or 2 returns false, while
            // 3 or 5 pass, so a newer install is still accepted.
            if (revisionCode < 1 ) {
                Log.d(TAG, ".revision revision is wrong!");
                return false;
            } else if (revisionCode < remoteViewerProjectInfo.getRevision()) {
                Log.d(TAG, ".revision revision is old!");
                return false;
            }
        } catch (Exception e) {
            Log.d(TAG, "isRemoteViewerInstalled:Exception!!!");
            e.printStackTrace();
            return false;
        } finally {
            // Closing the data stream also closes revisionIn, so the second close has nothing left
            // to do.
            if (null != revisionDataIn) {
                try {
                    revisionDataIn.close();
                } catch (IOException e) {
                    //do nothing
                }
            }
            if (null != revisionIn) {
                try {
                    revisionIn.close();
                } catch (IOException e) {
                    //do nothing
                }
            }
        }
        return true;
    }

    /**
     * Order matters. The old directory is removed, the archive is unpacked, and .revision is
     * written last. A failed mkdirs or unpack therefore leaves no .revision, and
     * isRemoteViewerInstalled keeps reporting false.
     */
    public void installRemoteViewer() {
        ProjectInfo remoteViewerProjectInfo = getProjectInfo(REMOTE_VIEWER_PROJECT);
        // The archive is named after the project and sits in qt-reserved-files/defaultHMI under
        // the app data directory.
        String projectFilePath = mContext.getApplicationInfo().dataDir + "/" + QT_RESERVED_FILES + "defaultHMI/" + REMOTE_VIEWER_PROJECT + ".w7z";
        Log.d(TAG, "installRemoteViewer() : " + projectFilePath);

        String projectDir = sPrivateBaseWEMXPath + "/" + remoteViewerProjectInfo.getDirectory();
        String revisionFilePath = projectDir + "/.revision";

        FileOutputStream revisionOut = null;
        DataOutputStream revisionDataOut = null;

        File projectDirFile = new File(projectDir);
        try {
            if (projectDirFile.exists()) {
                Log.d(TAG, "installRemoteViewer(): delete directory: " + projectDirFile);
                // Removes any previous install together with its .revision, so a failure in a
                // later step cannot leave an old marker beside partial content.
                QtActivity.DeleteDir(projectDir);
            }

            boolean success = projectDirFile.mkdirs();
            if (!success) {
                Log.d(TAG, "installRemoteViewer(): Fail to make dir!!");
                return;
            }

            HMXUncompress unzipHMX = new HMXUncompress(projectFilePath, projectDir + "/");
            if (!unzipHMX.unzipFull()) {
                Log.d(TAG, "installRemoteViewer(): Fail to unzip!!");
                return;
            }

            File revisionFile = new File(revisionFilePath);
            revisionOut = new FileOutputStream(revisionFile);
            revisionDataOut = new DataOutputStream(revisionOut);
            // Uses the same two-int layout that isRemoteViewerInstalled reads: the signature
            // first, then the resource revision.
            revisionDataOut.writeInt(REVISION_FILE_SIGNATURE);
            revisionDataOut.writeInt(remoteViewerProjectInfo.getRevision());

            Log.d(TAG, "installRemoteViewer() installed: " + projectDir);
        } catch (Exception e) {
            // Failures are only logged and nothing is returned, so callers learn the outcome
            // through isRemoteViewerInstalled.
            e.printStackTrace();
        } finally {
            if (null != revisionDataOut) {
                try {
                    revisionDataOut.close();
                } catch (IOException e) {
                    //do nothing.
                }
            }
            if (null != revisionOut) {
                try {
                    revisionOut.close();
                } catch (IOException e) {
                    //do nothing.
                }
            }
        }
    }

    /**
     * Returns just the MD5 directory name, not a full path, or null when no project has that
     * title.
     */
    public String getPath(String project_title) {
        String path = null;
        ProjectInfo info = getProjectInfo(project_title);
        if (null != info) {
            path = info.getDirectory();
        }
        return path;
    }

    public void setCurrentHmxPath(String path) {
        mCurrentProjectPath = path;
    }

    /**
     * These flags and the IP, port and start screen are plain fields on the singleton. A value set
     * by one caller is seen by every later getInstance caller until it is overwritten.
     */
    public void setIsCurrentProjectRemoteViewer(boolean is_remoteviewer) {
        mIsCurrentProjectRemoteViewer = is_remoteviewer;
    }

    public boolean IsCurrentProjectRemoteViewer() {
        return mIsCurrentProjectRemoteViewer;
    }

    public void setIsRemoteViewerLaunchedByWEMXPush(boolean is_wemx_push) {
        mIsRemoteViewerLaunchedByWEMXPush = is_wemx_push;
    }

    public boolean IsRemoteViewerLaunchedByWEMXPush() {
        return mIsRemoteViewerLaunchedByWEMXPush;
    }

    public void setRemoteViewerIp(String ip) {
        mRemoteViewerIp = ip;
    }

    public String getRemoteViewerIp() {
        return mRemoteViewerIp;
    }

    public void setRemoteViewerPort(int port) {
        mRemoteViewerPort = port;
    }

    public int getRemoteViewerPort() {
        return mRemoteViewerPort;
    }

    public void setRemoteViewerStartScreen(String startScreen) {
        mRemoteViewerStartScreen = startScreen;
    }

    public String getRemoteViewerStartScreen() {
        return mRemoteViewerStartScreen;
    }

    public String getCurrentHmxPath() {

        return mCurrentProjectPath;
    }

    /**
     * Derives the Qt data directory from manifest metadata. A libs_prefix entry replaces the
     * /data/local/tmp/qt/ default, and bundle_local_qt_libs equal to 1 switches to
     * <dataDir>/qt-reserved-files. The default therefore yields /data/local/tmp/qt. Returns null
     * if the activity info cannot be read.
     */
    private static String getDataPath (Activity context)
    {
        Log.d(TAG, "getDataPath()");
        String dataPath;

        ActivityInfo ai = null;
        try
        {
            ai = context.getPackageManager().getActivityInfo(context.getComponentName(),
                    PackageManager.GET_META_DATA);

        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }

        // Checking if a custom library path (to where actually installed Qt libs) is provided.
        // Default is LOCAL_PREFIX (test).
        String pathPrefix = LOCAL_PREFIX;
        if (ai.metaData.containsKey(ANDROID_APP_LIBS_PREFIX))
            pathPrefix = ai.metaData.getString(ANDROID_APP_LIBS_PREFIX);

        // If Qt libs are bundled in the APK itself, use the app data directory instead.
        String qtDataPath = pathPrefix;
        if (ai.metaData.containsKey(ANDROID_APP_BUNDLE_LOCAL_QT_LIBS)
                && ai.metaData.getInt(ANDROID_APP_BUNDLE_LOCAL_QT_LIBS) == 1)
        {
            pathPrefix = context.getApplicationInfo().dataDir + "/";
            qtDataPath = pathPrefix + QT_RESERVED_FILES;
        }

        Log.d(TAG, "LOCAL_PREFIX : " + pathPrefix);

        // An empty libs_prefix value falls back to the package's default reserved-files path.
        if (qtDataPath.isEmpty())
            qtDataPath = DEFAULT_APK_QT_DATA_PATH;
        // Cuts one trailing slash, so <dataDir>/qt-reserved-files/ becomes
        // <dataDir>/qt-reserved-files.
        if (qtDataPath.endsWith("/"))
            qtDataPath = qtDataPath.substring(0, qtDataPath.lastIndexOf("/"));
        dataPath = qtDataPath;

        return dataPath;
    }

    /**
     * Returns the canonical external storage root only when the state is mounted. Otherwise, or if
     * canonicalization throws, it returns null, which sends initBaseDirectory to its private
     * fallback.
     */
    private static String getExternalPath() {
        Log.d(TAG, "getExternalPath()");
        String external_path = null;
        String external_storage_state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(external_storage_state))
        {
            File external_storage_dir = Environment.getExternalStorageDirectory();
            try {
                Log.d(TAG, "ExternalPath: " + external_storage_dir.getCanonicalPath());
                external_path = external_storage_dir.getCanonicalPath();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            Log.d(TAG, "getExternalPath:NOT MOUNTED");
        }

        return external_path;
    }

    // MD5 String
    private String getMD5 (String s)
    {
        String md5_data = null;

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Hashes the string's bytes in the platform default charset and reads the digest as a
            // non-negative number. Formatting with %032x zero-pads to 32 hex digits, so leading
            // zero bytes are kept. The result is null only if MD5 is unavailable.
            BigInteger magnitude = new BigInteger(1, md.digest(s.getBytes()));
            md5_data = String.format("%032x", magnitude);

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return md5_data;
    }

    /**
     * Linear search by exact, case-sensitive name that returns the first match or null, so a
     * duplicate name in the resources hides the later entries.
     */
    public ProjectInfo getProjectInfo(String project_title){
        ProjectInfo info = null;
        for(int i=0; i < mProjectInfoList.size(); i++){
            if(project_title.compareTo(mProjectInfoList.get(i).getName()) == 0){
                info = mProjectInfoList.get(i);
                break;
            }
        }
        return info;
    }
}
