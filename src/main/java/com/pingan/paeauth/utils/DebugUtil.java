/*
 * Logs detector messages under the tag PaFaceDetector, but only after setDebug(true); until then
 * every call is silent, since debug starts false.
 */
package com.pingan.paeauth.utils;

import android.util.Log;

/**
 * The detector's log, written only while debug is on.
 */
public class DebugUtil {
    private static final String TAG = "PaFaceDetector";
    private static boolean debug;

    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    public static void i(String msg) {
        if (debug) {
            Log.i(TAG, msg);
        }
    }

    public static void error(String msg) {
        if (debug) {
            Log.e(TAG, msg);
        }
    }
}
