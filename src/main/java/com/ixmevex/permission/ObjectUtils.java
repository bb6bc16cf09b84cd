/*
 * Tests whether a value is null or holds nothing; any other type, such as an empty Set or an
 * int[], counts as non-empty.
 */
package com.ixmevex.permission;

import java.util.List;
import java.util.Map;

public class ObjectUtils {

    public static boolean isEmpty(Object s) {
        if (s == null) {
            return true;
        }
        // Text made only of spaces, like "  ", trims to length 0 and counts as empty.
        if ((s instanceof String) && (((String) s).trim().length() == 0)) {
            return true;
        }
        if (s instanceof Map) {
            return ((Map<?, ?>) s).isEmpty();
        }
        if (s instanceof List) {
            return ((List<?>) s).isEmpty();
        }
        if (s instanceof Object[]) {
            return (((Object[]) s).length == 0);
        }
        return false;
    }

}
