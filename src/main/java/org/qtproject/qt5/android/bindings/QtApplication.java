/*
 * Stores the application instance in a static field when the process starts, so getContext returns
 * it afterwards and null before onCreate.
 */
package org.qtproject.qt5.android.bindings;

import android.app.Application;
import android.content.Context;

/**
 * The manifest's Application. It keeps the application context for code that has no other.
 */
public class QtApplication extends Application {
    private static Context sContext = null;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = this;
    }

    public static Context getContext() {
        return sContext;
    }
}
