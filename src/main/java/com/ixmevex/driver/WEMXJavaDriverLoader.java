/*
 * Loads a class by name from a dex or jar file through DexClassLoader and returns null when that
 * fails. getDriverClass either reuses one loader cached per jar path or builds a new loader on
 * every call. A runtime root path is also kept here and can be set only once.
 */
package com.ixmevex.driver;

import android.util.Log;

import dalvik.system.DexClassLoader;

import java.util.Hashtable;

public final class WEMXJavaDriverLoader
{
    private final static  String TAG = "WEMX_DRIVER";
    private static String runtimeRootPath = null;
    /**
     * Keyed by jarPath and used only when isStatic is true, so repeated static loads from one jar
     * share a single loader and get the same Class object back.
     */
    private static Hashtable<String, DexClassLoader> dexClassLoaderHash = new Hashtable<String, DexClassLoader>();

    /**
     * Returns null when the loader can't be built or the class isn't found; the exception goes to
     * the log only.
     */
    public static Class getDriverClass(String jarPath, String qualifiedClassName, String outPath, boolean isStatic)
    {
        Class driverClass = null;
        DexClassLoader dexClassLoader = null;

        if(isStatic)
        {
            dexClassLoader = dexClassLoaderHash.get(jarPath);
            if(dexClassLoader == null)
            {
                try {
                    // The parent is this class's own loader, so driver code resolves shared
                    // classes through the app's loader; outPath is the optimized-dex output
                    // directory and no native library path is given.
                    dexClassLoader = new DexClassLoader(jarPath, outPath, null, getDriverLoaderClass().getClassLoader());
                } catch (Exception ex) {
                    Log.d(TAG, "WEMXUserDriverLoader k1 ------------- " + ex);
                    return driverClass;
                }
                // Cached only after the loader is built, so a path that failed is tried again on
                // the next call.
                dexClassLoaderHash.put(jarPath, dexClassLoader);
            }
        }
        else
        {
            try {
                // A new loader on each call means the same class name gives a distinct Class each
                // time, and the cache is neither read nor filled.
                dexClassLoader = new DexClassLoader(jarPath, outPath, null, getDriverLoaderClass().getClassLoader());
            } catch (Exception ex) {
                Log.d(TAG, "WEMXUserDriverLoader k2 ------------- " + ex);
                return driverClass;
            }
        }

        try {
            driverClass = dexClassLoader.loadClass(qualifiedClassName);
        }
        catch (Exception ex) {
            Log.d(TAG, "WEMXUserDriverLoader loading error : " + ex);
        }
        return driverClass;
    }

    public static Class getDriverLoaderClass()
    {
        return WEMXJavaDriverLoader.class;
    }

    /**
     * Once a non-null path is stored, later calls change nothing; a null argument leaves the field
     * open to a later set.
     */
    public static void setRuntimeRootPath(String path)
    {
        if(runtimeRootPath == null)
            runtimeRootPath = path;
    }

    public static String getRuntimeRootPath()
    {
        return runtimeRootPath;
    }
}
