/*
 * Checks WEMXJavaDriverLoader's loader cache and runtime root path. A class loader is cached per
 * jar path only when getDriverClass is called with true. A later call for the same jar reuses the
 * entry even with another output folder. setRuntimeRootPath ignores every value after the first.
 */
package com.ixmevex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WEMXJavaDriverLoaderTest {

    @Test
    public void loaderIsCachedPerJarOnlyWhenStaticAndRootPathKeepsItsFirstValue() throws Exception {
        // The private static cache is cleared first so entries left by other tests do not change
        // the counts.
        Field field = WEMXJavaDriverLoader.class.getDeclaredField("dexClassLoaderHash");
        field.setAccessible(true);
        Hashtable<?, ?> cache = (Hashtable<?, ?>) field.get(null);
        cache.clear();

        // Without ART no class can be loaded from a jar, so the result is null either way.
        assertNull(WEMXJavaDriverLoader.getDriverClass("/data/a.jar", "x.Driver", "/data/out", true));
        Object first = cache.get("/data/a.jar");
        assertNull(WEMXJavaDriverLoader.getDriverClass("/data/a.jar", "x.Driver", "/data/other", true));
        // Same jar, different output folder: the cached entry is the same one.
        assertEquals(first, cache.get("/data/a.jar"));
        assertNull(WEMXJavaDriverLoader.getDriverClass("/data/b.jar", "x.Driver", "/data/out", false));
        // b.jar was asked for with false, so only a.jar's entry is cached.
        assertEquals(1, cache.size());

        WEMXJavaDriverLoader.setRuntimeRootPath("/first");
        WEMXJavaDriverLoader.setRuntimeRootPath("/second");
        assertEquals("/first", WEMXJavaDriverLoader.getRuntimeRootPath());
    }
}
