/*
 * Stand-in for the Qt/C++ player that runs a project, a host program that is not part of this
 * repo. It only records which project QtActivity started, until it is stopped.
 */
package org.qtproject.qt5.android;

import android.util.Log;

public class QtPlayerStandIn {
    private static final String TAG = "QtPlayerStandIn";
    private static String sRunningProject = null;

    public static void start(String projectName) {
        Log.d(TAG, "start " + projectName);
        sRunningProject = projectName;
    }

    public static void stop() {
        Log.d(TAG, "stop " + sRunningProject);
        sRunningProject = null;
    }

    public static String getRunningProject() {
        return sRunningProject;
    }
}
