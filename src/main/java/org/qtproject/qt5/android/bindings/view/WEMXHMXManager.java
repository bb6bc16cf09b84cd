/*
 * Chooses and prepares the project package (a .w7z archive plus its INI) that the player opens,
 * and keeps the choice in preferences. installPreHMX is the entry point and runs initBaseDirectory
 * first, which checks the .config marker in the shared base folder and wipes and rewrites that
 * folder when the marker is bad. On the first run it also unpacks the bundled default package into
 * the private wemx2 folder. It then picks the project in this order: a copied weMXProject.w7z, the
 * last used folder, any folder holding an INI, or the bundled default. isInstalledHMX,
 * getHMXDirectory and isExistPrjInWemxProject only read the state this leaves behind.
 */
package org.qtproject.qt5.android.bindings.view;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.ixmevex.services.ProjectService;
import com.ixmevex.wemxplayer2.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

import org.qtproject.qt5.android.bindings.QtActivity;
import org.qtproject.qt5.android.bindings.data.WEMXPreferences;
import org.qtproject.qt5.android.bindings.util.HMXUncompress;
import org.qtproject.qt5.android.bindings.util.IniFile;

public class WEMXHMXManager extends WEMXBase {

    private static final String TAG = "WEMXHMXManager";
    private static final String PORTRAIT = "Portrait";

    private int mQtVersion = 0;

    /**
     * Folder that holds the chosen project's INI. selectHmxFolder and findHMX point it at a real
     * project folder, while runUnzip points it at the private temp folder, where only the INI has
     * been extracted.
     */
    private String mHMXPath;

    /**
     * Kept inside mHMXPath; readHMXInfo loads it so compareZipInfo can compare it byte for byte
     * with the tail of a package archive.
     */
    private static final String HMX_INFO_FILE = "/hmxinfo.dat";
    /**
     * ZIP signature values, each compared with the int that WEMXViewUtil.byteToInt builds from
     * four bytes read from the archive.
     */
    private static final int CENTRAL_DIRECTORY_EOCD = 0x06054b50;
    private static final int CENTRAL_DIRECTORY_ENTRY_SIGNATURE = 0x2014b50;
    private static final int VALID_ZIP_SIGNATURE = 0x4034b50;

    /**
     * ProjectName from the INI's Information section, or "" when the key is missing.
     */
    public String mHmxName = "";
    /**
     * Name of the project's folder: a hmx_md5_list entry, a folder found on disk, the LAST_HMX
     * preference, or the MD5 of the project name made by findHMXName.
     */
    private String mHmxDirectory = null;
    /**
     * findHMXName resets this to true on each call and sets it false only when the INI has a name
     * but the fixed database file was not extracted.
     */
    private boolean mFoundPrjInWemxProject = true;

    /**
     * Parsed only once: after findHMXName has loaded the temp INI, installPreHMX reads that same
     * object and does not reopen mHMXPath.
     */
    private IniFile mINIFile = null;

    /**
     * Set by runUnzip when the copied package's project folder already has an INI in the shared
     * base path.
     */
    private boolean mReplace = false;

    /**
     * Field initializers run after the superclass constructor, so this sees whatever mContext that
     * constructor left.
     */
    private WEMXPreferences mPreference = new WEMXPreferences(mContext);

    public WEMXHMXManager(Context context, ComponentName component) {
        super(context, component);
    }

    public String getPrivateBaseWEMXPath() {
        return mPrivateBaseWEMXPath;
    }

    public String getBaseWEMXPath() {
        return mBaseWEMXPath;
    }

    /**
     * Always returns true; errors during unpacking are only logged. srchmxpath only decides which
     * branch findINI takes.
     */
    public boolean installPreHMX(String srchmxpath) {
        Log.d(TAG, "installPreHMX():srcHmxPath ==> " + srchmxpath);

        // Must come first: it may delete and recreate the base folder, which the later folder
        // lookups depend on.
        String apkdatapath = initBaseDirectory();
        String firstrun = mPreference.getString(WEMXPreferences.FIRST_RUN);
        // A missing or empty FIRST_RUN preference marks the first launch; only the first entries
        // of hmx_list and hmx_md5_list are used, and the two arrays are matched by index.
        if (firstrun == null || firstrun.isEmpty()) {
            Log.d(TAG, "installPreHMX() : first run");
            mPreference.savePreferences(WEMXPreferences.FIRST_RUN, "run");
            mPreference.savePreferences(WEMXPreferences.INIT_ADVERTING_SET, 2L);
            String[] md5list = mContext.getResources().getStringArray(R.array.hmx_md5_list);
            String[] hmxlist = mContext.getResources().getStringArray(R.array.hmx_list);

    		String hmxfile = mContext.getApplicationInfo().dataDir + "/qt-reserved-files/defaultHMI/" + hmxlist[0] + ".w7z";
            Log.d(TAG, "install : " + hmxfile);

            String unzipdir = mPrivateBaseWEMXPath + "/wemx2/" + md5list[0];
            Log.d(TAG, "installPreHMX() : unzipDirectory =" + unzipdir);

            // Extracts the whole bundled package into private wemx2/<md5 entry>, the path
            // selectHmxFolder rebuilds when PRELOAD_APP is "true".
            HMXUncompress hmx = new HMXUncompress(hmxfile, unzipdir + "/");
            hmx.unzipFull();

            // Writes the app's versionCode as decimal text into a "dummy" file in the unpacked
            // folder; if the package lookup or the write fails, this is only printed and the
            // install continues.
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String version = Integer.toString(pInfo.versionCode);
                File file = new File(unzipdir + "/dummy");
                try {
                    FileOutputStream os = new FileOutputStream(file);
                    os.write(version.getBytes());
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            long t = System.currentTimeMillis();

            // Saves the current time in milliseconds under the md5 entry itself as the key.
            mPreference.savePreferences(md5list[0], t);
            mHmxDirectory = md5list[0];
            mPreference.savePreferences(WEMXPreferences.LAST_HMX, md5list[0]);
            mPreference.savePreferences(WEMXPreferences.PRELOAD_APP, "true");
            mPreference.savePreferences(WEMXPreferences.HMX_ZIP_NAME, hmxlist[0]);
        }

        // Leaves mHMXPath set, and also mINIFile when the temp INI was parsed.
        findINI(apkdatapath, srchmxpath);

        // Only reached when selectHmxFolder found a folder, so the INI is read straight from that
        // folder.
        if (mINIFile == null) {
            mINIFile = new IniFile(mHMXPath + AROMA_HMI_INI);
        }
        mHmxName = mINIFile.getString("Information", "ProjectName", "");
        Log.d(TAG, "mHmxName : " + mHmxName);

        // The path test also matches the private temp folder, so a copied or default package named
        // "Remote Viewer" takes this branch too.
        if (mHmxName.compareTo("Remote Viewer") == 0 && mHMXPath.contains(mPrivateBaseWEMXPath)) {
            String path = ProjectService.getInstance(mContext).getPath("Remote Viewer");
            ProjectService.getInstance(mContext).setCurrentHmxPath(path);
            ProjectService.getInstance(mContext).setIsCurrentProjectRemoteViewer(true);
        }
        return true;
    }

    /**
     * A non-empty srchmxpath means the package is expected at the fixed copy path under the
     * private base; otherwise existing folders are tried before the bundled default.
     */
    private void findINI(String apkdatapath, String srchmxpath) {
        if (srchmxpath != null && !srchmxpath.isEmpty()) {
            Log.d(TAG, "Content w7z path is " + srchmxpath);
            String copiedfullPath = mPrivateBaseWEMXPath + "/weMXProject.w7z";
            runUnzip(apkdatapath, copiedfullPath, srchmxpath);
        } else {
            Log.d(TAG, "Content HMX path is Empty");
            // runUnzip with null arguments always falls back to the bundled default package.
            if (!selectHmxFolder()) {
                runUnzip(apkdatapath, null, null);
            }
        }
    }

    /**
     * Any failure (missing folder, missing file, wrong magic, stored version below 1 or equal to
     * 999, or a read exception such as a file shorter than eight bytes) ends in
     * clearExternalStorage. The stored version is never compared with the running app's version.
     */
    private void checkExternalStorage() {
        Log.d(TAG, "checkExternalStorage()");
        FileInputStream fis = null;
        DataInputStream dis = null;
        int versionCode = 0;
        String baseWEMXPath = mBaseWEMXPath;
        String cfgPath = baseWEMXPath + "/.config";
        Log.d(TAG, ".config path: " + cfgPath);

        try {
            File baseDir = new File(baseWEMXPath);
            if (!baseDir.exists() || !baseDir.isDirectory()) {
                Log.d(TAG, "base dir is not exist!!! ");
                clearExternalStorage();
                return;
            }
            File cfgFile = new File(cfgPath);
            if (!cfgFile.exists() || !cfgFile.isFile()) {
                Log.d(TAG, ".config file is not exist!!!");
                clearExternalStorage();
                return;
            }
            fis = new FileInputStream(cfgPath);
            dis = new DataInputStream(fis);

            // .config starts with a fixed magic number
            if (dis.readInt() != CONFIG_FILE_SIGNATURE) {
                Log.e(TAG, ".config is corrupted !!!");
                clearExternalStorage();
                return;
            }

            versionCode = dis.readInt();
            Log.d(TAG, "versionCode=" + versionCode);
            if (versionCode < 1) {
                Log.d(TAG, ".config version is low");
                clearExternalStorage();
                return;
            } else if (versionCode == 999) {
                Log.d(TAG, ".config version is debug version");
                clearExternalStorage();
                return;
            }
        } catch (Exception e) {
            Log.d(TAG, "checkExternalStorage:Exception!!!");
            e.printStackTrace();
            clearExternalStorage();
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e) {
                }
            }

            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }

        Log.d(TAG, "checkExternalStorage : OK");
    }

    /**
     * Deletes the whole base folder, recreates it and writes an eight-byte .config: the signature,
     * then the app's versionCode, or 100 if the package lookup fails. With versionCode 57 the next
     * checkExternalStorage reads 57 and passes.
     */
    private void clearExternalStorage() {
        Log.d(TAG, "clearExternalStorage()");
        int versionCode = 100;
        FileOutputStream fos = null;
        DataOutputStream dos = null;
        String baseWEMXPath = mBaseWEMXPath;
        String cfgPath = baseWEMXPath + "/.config";

        try {
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            versionCode = pInfo.versionCode;
            Log.d(TAG, "versionCode=" + versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        try {
            File baseDir = new File(baseWEMXPath);
            if (baseDir.exists()) {
                Log.d(TAG, "clearExternalStorage(): call QtActivity.DeleteDir");
                Log.d(TAG, "clearExternalStorage(): " + baseWEMXPath);
                QtActivity.DeleteDir(baseWEMXPath);
            }

            // A failed mkdirs is only logged; opening the stream then fails and the exception is
            // printed.
            boolean ret = baseDir.mkdirs();
            if (!ret) {
                Log.d(TAG, "clearExternalStorage(): Fail to make dir!!");
            }
            File cfgFile = new File(cfgPath);
            fos = new FileOutputStream(cfgFile);
            dos = new DataOutputStream(fos);
            // .config magic number, checked in checkExternalStorage()
            dos.writeInt(CONFIG_FILE_SIGNATURE);
            dos.writeInt(versionCode);
            Log.d(TAG, "clearExternalStorage(): OK");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dos != null) {
                try {
                    dos.close();
                } catch (IOException e) {
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Returns the superclass's result unchanged. checkExternalStorage runs before makeDirectory
     * because it may delete the base folder.
     */
    @Override
    public String initBaseDirectory() {
        String apkdatapath = super.initBaseDirectory();
        checkExternalStorage();
        WEMXViewUtil.makeDirectory(mBaseWEMXPath);

        String nomediaFile = mBaseWEMXPath + "/.nomedia";
        File file = new File(nomediaFile);
        try {
            // createNewFile returns false without throwing when .nomedia already exists, so
            // repeated calls are harmless.
            file.createNewFile();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "createNewFile : " + nomediaFile);

        return apkdatapath;
    }

    /**
     * App versionCode, or 0 when the package lookup fails.
     */
    private int getQtVersion() {
        int version = 0;
        try {
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            version = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Takes the first subdirectory in listing order that contains the INI; File.listFiles gives no
     * order guarantee. Skips entries named "null" in any case, and returns false when dir is
     * missing or unreadable, because listFiles then returns null.
     */
    private boolean findHMX(String dir) {
        boolean ret = false;

        File f = new File(dir);
        File[] files = f.listFiles();

        if (files != null) {
            for (File item : files) {
                if (item.isDirectory()) {
                    String name = item.getName();
                    if (name != null && !name.isEmpty() && name.compareToIgnoreCase("null") != 0) {
                        String projectpath = dir + "/" + name + AROMA_HMI_INI;
                        if (WEMXViewUtil.isFileExists(projectpath)) {
                            Log.d(TAG, "Exist " + projectpath + " file.");
                            mHMXPath = dir + "/" + name;
                            Log.d(TAG, "mHMXPath is " + mHMXPath);
                            mHmxDirectory = name;
                            ret = true;
                            break;
                        }
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Returns true when the LAST_HMX folder still has its INI. Otherwise it scans private wemx2
     * and then the shared base path, and rewrites LAST_HMX and PRELOAD_APP for whichever scan
     * matches.
     */
    private boolean selectHmxFolder() {
        Log.d(TAG, "selectHmxFolder()");
        String lastHmx = mPreference.getString(WEMXPreferences.LAST_HMX);
        if (lastHmx != null && !lastHmx.isEmpty()) {
            Log.d(TAG, "lastHmx : " + lastHmx);
            mHmxDirectory = lastHmx;
    		String preload = mPreference.getString(WEMXPreferences.PRELOAD_APP);
    		Log.d(TAG, "preload : " + preload);
    		// PRELOAD_APP "true" means the folder sits under private wemx2; any other value means
    		// the shared base path.
    		if (preload != null && preload.compareToIgnoreCase("true") == 0) {
            	mHMXPath = mPrivateBaseWEMXPath + "/wemx2/" + lastHmx;
            } else {
            	mHMXPath = mBaseWEMXPath + "/" + lastHmx;
            }
            Log.d(TAG, "mHMXPath is " + mHMXPath);
            String iniFile = mHMXPath + AROMA_HMI_INI;
            if (WEMXViewUtil.isFileExists(iniFile)) {
                Log.d(TAG, "Exist " + iniFile + " file.");
                return true;
            }
        }

        Log.d(TAG, "lasthmx file is not found!");
        if (findHMX(mPrivateBaseWEMXPath + "/wemx2")) {
            mPreference.savePreferences(WEMXPreferences.LAST_HMX, mHmxDirectory);
            mPreference.savePreferences(WEMXPreferences.PRELOAD_APP, "true");
            String[] hmxlist = mContext.getResources().getStringArray(R.array.hmx_list);
            String[] md5list = mContext.getResources().getStringArray(R.array.hmx_md5_list);
            // Recovers the zip name by index: if the found folder equals md5list[2], ignoring
            // case, HMX_ZIP_NAME becomes hmxlist[2]. With no match, the old value stays.
            for (int index=0; index<md5list.length; index++) {
                if (mHmxDirectory.compareToIgnoreCase(md5list[index]) == 0) {
                    mPreference.savePreferences(WEMXPreferences.HMX_ZIP_NAME, hmxlist[index]);
                    break;
                }
            }
        } else {
            if (findHMX(mBaseWEMXPath)) {
                mPreference.savePreferences(WEMXPreferences.LAST_HMX, mHmxDirectory);
                mPreference.savePreferences(WEMXPreferences.PRELOAD_APP, "false");
            } else {
                Log.d(TAG, "Not found HMX!!!!!!");
                return false;
            }
        }

        return true;
    }

    /**
     * Returns null when the file is absent or the read throws; a single read call fills a buffer
     * sized to the file length.
     */
    private byte[] readHMXInfo() {
        Log.d(TAG, "readHMXInfo()");
        String oldpath = mHMXPath + HMX_INFO_FILE;
        File file = new File(oldpath);
        byte[] buffer = null;
        if (file != null && file.exists()) {
            try {
                FileInputStream in = new FileInputStream(file);
                buffer = new byte[(int)file.length()];
                in.read(buffer);
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return buffer;
    }

    /**
     * Returns the bytes from the central directory start to the end of the file, or null when the
     * first four bytes are not the local-header signature, when no end record is found, or on any
     * exception.
     */
    private byte[] readZip(String filepath) {
        Log.d(TAG, "readZip() : " + filepath);
        RandomAccessFile rf = null;
        long curPos = 0; // 初始偏移量
        long fileSize = 0; // 文件長度(bytes)
        File file = new File(filepath);
        byte[] memblock = null;

        try {
            rf = new RandomAccessFile(file, "r");
            fileSize = rf.length();
            Log.d(TAG, "fileSize : " + fileSize);

            byte[] signature = new byte[4];
            rf.read(signature);
            rf.seek(0);
            int fileSignature = WEMXViewUtil.byteToInt(signature);
            if (fileSignature != VALID_ZIP_SIGNATURE) {
                Log.d(TAG, "Nou found fileSignature");
                return memblock;
            }
            Log.d(TAG, "Read Signature");

            // 移動指針至文件末尾開始查找
            for (curPos = fileSize; curPos > 0; curPos--) {
                rf.seek(curPos);
                rf.read(signature);
                int fileSignat = WEMXViewUtil.byteToInt(signature);
                if (fileSignat == CENTRAL_DIRECTORY_EOCD) {
                    Log.d(TAG, "Read CENTRAL_DIRECTORY_EOCD");
                    break;
                }
            }

            Log.d(TAG, "curPos : " + curPos);
            if (curPos != 0) {
                byte[] offset_of_start = new byte[4];
                // In the ZIP end record, the four bytes at offset 16 hold the central directory's
                // start offset. With a 1000-byte file, an end record at 978 and a start of 900,
                // the block holds the last 100 bytes.
                rf.seek(16 + curPos);
                rf.read(offset_of_start);
                int start = WEMXViewUtil.byteToInt(offset_of_start);
                Log.d(TAG, "start : " + start);
                long memblockSize = fileSize - start;
                Log.d(TAG, "memBlockSize : " + memblockSize);
                memblock = new byte[(int)memblockSize];
                rf.seek(start);
                rf.read(memblock);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (rf != null) {
                try {
                    rf.close();
                } catch (IOException e) {
                }
            }
        }

        return memblock;
    }

    /**
     * True only when both the archive tail and hmxinfo.dat were read and are identical.
     */
    private boolean compareZipInfo(String filepath) {
        Log.d(TAG, "compareZipInfo() : " + filepath);
        boolean ret = false;
        byte[] pZipInfo = readZip(filepath);
        if (pZipInfo == null) {
            Log.d(TAG, "Failed to read hmx file.");
            return ret;
        }

        byte[] pHMXInfo = readHMXInfo();
        if (pHMXInfo != null) {
            ret = Arrays.equals(pZipInfo, pHMXInfo);
        }

        return ret;
    }

    /**
     * Extracts only the INI into the private temp folder and turns ProjectName into the folder
     * name. For "Plant.hmx", the text after the last dot is dropped and mHmxDirectory becomes
     * makeMd5("Plant"). An empty name returns false and leaves mHmxDirectory unchanged.
     */
    private boolean findHMXName(String hmxFilePath) {

        boolean ret = true;
        String tempdir = mPrivateBaseWEMXPath + "/temp";
        String prjDBPath = tempdir + "/Databases/0b23eb213bfdf6e58468b21ce3e98ab5.sqlite";
        mFoundPrjInWemxProject = true;

        WEMXViewUtil.makeDirectory(tempdir);

    	HMXUncompress hmx = new HMXUncompress(hmxFilePath, tempdir + "/");
        hmx.unzipINI();

        if (mINIFile == null) {
            mINIFile = new IniFile(tempdir + AROMA_HMI_INI);
        }
        mHmxName = mINIFile.getString("Information", "ProjectName", "");
        if (mHmxName != null && !mHmxName.isEmpty()) {
            if (mHmxName.contains(".")) {
                mHmxDirectory = mHmxName.substring(0, mHmxName.lastIndexOf('.'));
            } else {
                mHmxDirectory = mHmxName;
            }
            Log.d(TAG, "mHmxDirectory : " + mHmxDirectory);
            mHmxDirectory = WEMXViewUtil.makeMd5(mHmxDirectory);
            Log.d(TAG, "mHmxDirectory : " + mHmxDirectory);

            // Records whether the fixed database file exists, then deletes it so the next
            // extraction into temp starts without it.
            if (WEMXViewUtil.isFileExists(prjDBPath)) {
                Log.d(TAG, "findHMXName : found 0b23eb213bfdf6e58468b21ce3e98ab5.sqlite");
                mFoundPrjInWemxProject = true;
            } else {
                Log.d(TAG, "findHMXName : not found 0b23eb213bfdf6e58468b21ce3e98ab5.sqlite");
                mFoundPrjInWemxProject = false;
            }
            File file = new File(prjDBPath);

            boolean deleteSuccess = file.delete();
            if (deleteSuccess) {
                Log.d(TAG, "findHMXName : delete 0b23eb213bfdf6e58468b21ce3e98ab5.sqlite");
            } else {
                Log.d(TAG, "findHMXName : do not delete 0b23eb213bfdf6e58468b21ce3e98ab5.sqlite");
            }
        } else {
            Log.e(TAG, "HMX Name is empty!!!");
            ret = false;
        }

        return ret;
    }

    /**
     * Two cases. If the copied package exists, PRELOAD_APP is set "false" and mReplace marks an
     * existing base-path copy. Otherwise the first bundled package under apkdatapath/defaultHMI is
     * used with PRELOAD_APP "true". Either way mHMXPath becomes the temp folder.
     */
    private void runUnzip(String apkdatapath, String copiedfullPath, String srchmxpath) {
        Log.d(TAG, "runUnzip()");
        String hmxfile = null;

        if (copiedfullPath != null && WEMXViewUtil.isFileExists(copiedfullPath)) {
            Log.d(TAG, "copied weMXProject.hmx is Found!");
            hmxfile = copiedfullPath;
            Log.d(TAG, "source HMX Path = " + srchmxpath);

            // On failure nothing more is saved, so LAST_HMX keeps its previous value.
            if (!findHMXName(hmxfile)) {
                return;
            }

            mHMXPath = mPrivateBaseWEMXPath + "/temp";
            mPreference.savePreferences(WEMXPreferences.PRELOAD_APP, "false");

            String origin = mBaseWEMXPath + "/" + mHmxDirectory + "/" + AROMA_HMI_INI;
            Log.d(TAG, "path : " + origin);
            if (WEMXViewUtil.isFileExists(origin)) {
                Log.d(TAG, origin + " is exists.");
                mReplace = true;
            }

        } else {
            Log.d(TAG, "HMX not exist. set Default HMX");

            String[] hmxlist = mContext.getResources().getStringArray(R.array.hmx_list);

            hmxfile = apkdatapath + "/defaultHMI/" + hmxlist[0] + ".w7z";
            Log.d(TAG, "in-app HMX Path = " + hmxfile);

            if (!findHMXName(hmxfile)) {
                return;
            }

            mHMXPath = mPrivateBaseWEMXPath + "/temp";
            mPreference.savePreferences(WEMXPreferences.PRELOAD_APP, "true");
            mPreference.savePreferences(WEMXPreferences.HMX_ZIP_NAME, hmxlist[0]);
        }

        // Stores the MD5 folder name even though mHMXPath points at temp, so a later
        // selectHmxFolder looks for that folder under wemx2 or the base path.
        mPreference.savePreferences(WEMXPreferences.LAST_HMX, mHmxDirectory);
        Log.d(TAG, "mHMXPath : " + mHMXPath);
    }

    /**
     * True only when a copied package already had a base-path folder with its INI and its temp
     * extraction produced the database file.
     */
    public boolean isInstalledHMX() {
        return (mReplace && mFoundPrjInWemxProject);
    }

    /**
     * Deletes the copied package at the fixed path that findINI checks; File.delete just returns
     * false when the file is missing.
     */
    public void removeWEMXProject() {
        File file = new File(mPrivateBaseWEMXPath + "/weMXProject.w7z");
        try {
            file.delete();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    public String getHMXDirectory() {
        return mHmxDirectory;
    }

    public boolean isExistPrjInWemxProject() {
        return mFoundPrjInWemxProject;
    }
}
