/*
 * Sets up the player screen in onCreate. Bundled projects are copied out of the assets, a project
 * the activity was opened on is copied in, WEMXHMXManager installs the project, billing starts and
 * the main menu view is added. An opened project then goes through the replace check and
 * unpacking, and every path ends in applyHideList, which either shows the menu or starts the
 * player. Menu and settings choices come back through onSelect, and startApp hands the project
 * name to the Qt player. The static qtthis exposes the current instance.
 */
package org.qtproject.qt5.android.bindings;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.ixmevex.dialog.WEMXDialog;
import com.ixmevex.services.ProjectService;
import com.ixmevex.wemxplayer2.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.qtproject.qt5.android.QtPlayerStandIn;
import org.qtproject.qt5.android.bindings.data.WEMXPreferences;
import org.qtproject.qt5.android.bindings.util.HMXUncompress;
import org.qtproject.qt5.android.bindings.view.WEMXEventListener;
import org.qtproject.qt5.android.bindings.view.WEMXHMXMain;
import org.qtproject.qt5.android.bindings.view.WEMXHMXManager;
import org.qtproject.qt5.android.bindings.view.WEMXHideListener;
import org.qtproject.qt5.android.bindings.view.WEMXLicenseListener;
import org.qtproject.qt5.android.bindings.view.WEMXPurchase;
import org.qtproject.qt5.android.bindings.view.WEMXPurchaseInterface;
import org.qtproject.qt5.android.bindings.view.WEMXSendIntentForResult;
import org.qtproject.qt5.android.bindings.view.WEMXSetting;

/**
 * The player screen. It installs the bundled and opened projects, shows the main menu and the
 * settings over the player's view, and hands the chosen project to the Qt player.
 */
public class QtActivity extends Activity implements WEMXEventListener, WEMXHideListener,
        WEMXLicenseListener, WEMXSendIntentForResult {
    private static final String TAG = "QtActivity";
    private static final String DEFAULT_HMI = "defaultHMI";

    /**
     * Set in onCreate and never cleared, so it refers to the most recently created instance.
     */
    public static QtActivity qtthis = null;

    private FrameLayout mLayout;
    private WEMXPreferences mPreference;
    private WEMXHMXManager mHMXManager;
    private WEMXHMXMain mHMXMain;
    /**
     * Non-null while the settings view is on screen; applyHideList and onSelect use it to tell
     * whether settings are open.
     */
    private WEMXSetting mSetting = null;
    private WEMXPurchase mPurchase;
    /**
     * Kept in a field so its own button handlers can dismiss it.
     */
    private WEMXDialog mReplaceDialog = null;
    /**
     * Starts empty, so getUSBPrinterList returns an empty string until setUSBPrinterList is
     * called.
     */
    private String mUSBPrinterList = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        qtthis = this;
        mPreference = new WEMXPreferences(this);
        mLayout = new FrameLayout(this);
        setContentView(mLayout);

        copyBundledProjects();
        // The manager goes first: without external storage its base folder is the private one,
        // which it clears when it finds no .config there.
        mHMXManager = new WEMXHMXManager(this, getComponentName());
        // Holds the opened URI as a string, or null when the activity was not opened on a file;
        // installPreHMX receives it either way.
        String openedProject = copyOpenedProject(getIntent());
        mHMXManager.installPreHMX(openedProject);
        if (openedProject != null && mHMXManager.mHmxName.isEmpty()) {
            // No project name could be read from the opened file: it installs nothing and deletes
            // nothing, and the project that was there is set again.
            mHMXManager.removeWEMXProject();
            openedProject = null;
            mHMXManager = new WEMXHMXManager(this, getComponentName());
            mHMXManager.installPreHMX(null);
        }
        ProjectService projectService = ProjectService.getInstance(this);
        if (!projectService.isRemoteViewerInstalled()) {
            projectService.installRemoteViewer();
        }

        mPurchase = new WEMXPurchase(this, this, this, this, this);
        mPurchase.startBillingThread();

        // The menu is built with the project name the manager settled on, after any fallback
        // above.
        mHMXMain = new WEMXHMXMain(this, mHMXManager.mHmxName, this, this);
        mLayout.addView(mHMXMain.getView());

        // For an opened project, applyHideList runs only at the end of the install path, after the
        // user answers the replace dialog when one is shown.
        if (openedProject != null) {
            installOpenedProject();
        } else {
            applyHideList();
        }
    }

    /**
     * Puts the bundled projects where Qt's loader puts bundled files, under qt-reserved-files.
     */
    private void copyBundledProjects() {
        // mkdirs leaves an existing folder in place, and copy overwrites files with the same name.
        File dir = new File(getApplicationInfo().dataDir + "/qt-reserved-files/" + DEFAULT_HMI);
        dir.mkdirs();
        try {
            // An IOException from any entry ends the loop, so the entries after it are not copied;
            // the error is only logged.
            for (String name : getAssets().list(DEFAULT_HMI)) {
                copy(getAssets().open(DEFAULT_HMI + "/" + name), new File(dir, name));
            }
        } catch (IOException e) {
            Log.e(TAG, "copyBundledProjects", e);
        }
    }

    /**
     * A project file the activity was opened on is copied to where WEMXHMXManager looks for it.
     * Returns the opened path, or null.
     */
    private String copyOpenedProject(Intent intent) {
        Uri uri = intent.getData();
        if (!Intent.ACTION_VIEW.equals(intent.getAction()) || uri == null) {
            return null;
        }
        // The manager reads the name from the Project.wex it unpacks into temp; one left from an
        // earlier open must not stand in for this file's.
        new File(getFilesDir(), "temp/Project.wex").delete();
        try {
            // The archive always lands at weMXProject.w7z in the files folder and replaces any
            // earlier copy; unpackOpenedProject reads it from there.
            copy(getContentResolver().openInputStream(uri), new File(getFilesDir(), "weMXProject.w7z"));
            return uri.toString();
        } catch (IOException e) {
            Log.e(TAG, "copyOpenedProject", e);
            return null;
        }
    }

    private static void copy(InputStream in, File target) throws IOException {
        OutputStream out = new FileOutputStream(target);
        try {
            byte[] buffer = new byte[8192];
            int count;
            // Copies in 8 KB chunks until read returns -1; the finally block closes both streams
            // even when a read or write fails.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * An opened project is unpacked into its folder; one already installed is replaced only when
     * always_replace_hmx is on or the user agrees.
     */
    private void installOpenedProject() {
        // A preference value of 2 means on, as for hide_hmx_list; the installed project is then
        // replaced without asking.
        if (!mHMXManager.isInstalledHMX() || mPreference.getLong(WEMXPreferences.ALWAYS_REPLACE_HMX) == 2) {
            unpackOpenedProject();
            return;
        }
        mReplaceDialog = new WEMXDialog(this, getString(R.string.app_name), getString(R.string.replace_hmx_msg),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mReplaceDialog.dismiss();
                        unpackOpenedProject();
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Declining skips unpacking, so the installed project's folder is not
                        // deleted, and the menu or player follows through applyHideList.
                        mReplaceDialog.dismiss();
                        mHMXManager.removeWEMXProject();
                        applyHideList();
                    }
                });
        mReplaceDialog.show();
    }

    private void unpackOpenedProject() {
        String projectDir = mHMXManager.getBaseWEMXPath() + "/" + mHMXManager.getHMXDirectory();
        // The old folder is emptied first so that files the new archive lacks do not survive; on
        // an absent folder DeleteDir finds no children and its delete has no effect.
        DeleteDir(projectDir);
        // Unpacking runs on this thread and completes before the menu or player is shown.
        new HMXUncompress(mHMXManager.getPrivateBaseWEMXPath() + "/weMXProject.w7z", projectDir + "/").unzipFull();
        mHMXManager.removeWEMXProject();
        applyHideList();
    }

    /**
     * With hide_hmx_list on (2) the menu stays hidden and the project starts at once.
     */
    private void applyHideList() {
        if (mPreference.getLong(WEMXPreferences.HIDE_HMX_LIST) == 2) {
            mHMXMain.setVisibility(View.GONE);
            // With settings open, only the menu is hidden and the player is not started.
            if (mSetting == null) {
                startApp(false);
            }
        } else {
            mHMXMain.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSelect(int id) {
        Log.d(TAG, "onSelect : " + id);
        switch (id) {
            case WEMXHMXMain.TYPE_HMX_LIST:
                if (mSetting != null) {
                    // With settings open, choosing the list applies the hide setting again instead
                    // of starting a project.
                    applyHideList();
                } else if (mPurchase.onCheckLicenseFile() == WEMXPurchaseInterface.FileCheck.VALID) {
                    startApp(true);
                } else {
                    // The licence check's answer starts the project.
                    mPurchase.onCheckLicenseServer();
                }
                break;
            case WEMXHMXMain.TYPE_SETTING:
                // The settings view is added on top of the menu, and TYPE_PREVIOUS removes it
                // again.
                mSetting = new WEMXSetting(this, getComponentName(), this, this, mPurchase);
                mLayout.addView(mSetting.getView());
                break;
            case WEMXSetting.TYPE_PREVIOUS:
                if (mSetting != null) {
                    mLayout.removeView(mSetting.getView());
                    mSetting = null;
                }
                break;
            case WEMXSetting.TYPE_RESTART:
                restartWeMX();
                break;
        }
    }

    private void restartWeMX() {
        Intent start = getPackageManager().getLaunchIntentForPackage(getPackageName());
        start.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with this request code before
        // the new one is scheduled.
        PendingIntent pending = PendingIntent.getActivity(this, 221029065, start,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC, System.currentTimeMillis() + 3000, pending);
        // The alarm is set before the process exits and fires three seconds later, relaunching the
        // app in a fresh process.
        System.exit(0);
    }

    @Override
    protected void onDestroy() {
        // Releases WEMXPurchase's service connection before the activity is destroyed.
        mPurchase.unbindService();
        super.onDestroy();
    }

    @Override
    public void onChanged() {
        if (mSetting != null) {
            mSetting.onChanged();
        }
    }

    @Override
    public boolean isActivityFinishing() {
        return isFinishing();
    }

    @Override
    public void onHide() {
        mHMXMain.setVisibility(View.GONE);
    }

    @Override
    public void startApp(boolean withSound) {
        // The menu is hidden first so that it does not cover the player's view.
        mHMXMain.setVisibility(View.GONE);
        QtPlayerStandIn.start(mHMXManager.mHmxName);
    }

    @Override
    public void onSendIntent(IntentSender intent, int requestCode, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags) {
        try {
            startIntentSenderForResult(intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result goes to WEMXPurchase, whatever its request code, including results
        // of senders started through onSendIntent.
        mPurchase.onActivityResult(requestCode, resultCode, data);
    }

    public void exitWemxPlayer() {
        QtPlayerStandIn.stop();
        finish();
    }

    /**
     * The player reads the list of attached USB printers from here.
     */
    public void setUSBPrinterList(String list) {
        mUSBPrinterList = list;
    }

    public String getUSBPrinterList() {
        return mUSBPrinterList;
    }

    /**
     * Deletes a file or a folder with all it holds.
     */
    public static void DeleteDir(String path) {
        // Children are deleted depth-first before their folder, since File.delete removes only
        // empty folders. For a plain file listFiles returns null and the file is deleted directly.
        // Failures are not reported.
        File file = new File(path);
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                DeleteDir(child.getPath());
            }
        }
        file.delete();
    }
}
