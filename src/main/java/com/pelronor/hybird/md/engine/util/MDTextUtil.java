/*
 * Null-safe emptiness test: null and zero-length text both count as empty.
 */
package com.pelronor.hybird.md.engine.util;

public class MDTextUtil {

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }
}
