package com.pelronor.hybird.md.engine.util;

import android.content.Context;
import android.util.Log;

import com.pelronor.hybird.md.engine.context.MDApplication;
import com.pelronor.hybird.md.engine.entity.ConfigInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Helpers for the modules: the config's third-party settings, logging and the app's paths
 * (widget:// is the page folder in assets, fs:// the app's files directory).
 */
public class MDModlueUtil {

    public static final String WIDGET_SCHEME = "widget://";
    public static final String FS_SCHEME = "fs://";
    public static final String WIDGET_ASSET_DIR = "widget/";
    private static final String ASSET_URL = "file:///android_asset/";

    /**
     * Returns the named thirdConfig entry as JSON text, so a string value keeps its quotes. Null
     * when the entry is not there.
     */
    public static String getThirdConfigInfo(String name, Context context) {
        ConfigInfo config = MDConfigLoad.loadConfigInfo(context);
        if (config.thirdConfig == null || !config.thirdConfig.has(name)) {
            return null;
        }
        return config.thirdConfig.get(name).toString();
    }

    /**
     * Whether an activity of the app is started (seen by the user).
     */
    public static boolean isAppForeground() {
        return MDApplication.getStartedActivities() > 0;
    }

    public static void log(String msg) {
        Log.d("MDModule", msg);
    }

    /**
     * widget:// to the asset URL the web view loads, fs:// to a path in the files directory; any
     * other path or URL as it is.
     */
    public static String getRealFilePath(String path, Context context) {
        if (path == null) {
            return null;
        }
        if (path.startsWith(WIDGET_SCHEME)) {
            return ASSET_URL + WIDGET_ASSET_DIR + path.substring(WIDGET_SCHEME.length());
        }
        if (path.startsWith(FS_SCHEME)) {
            return new File(context.getFilesDir(), path.substring(FS_SCHEME.length())).getAbsolutePath();
        }
        return path;
    }

    /**
     * Opens a widget:// asset or a file (fs:// or a plain path); null when it cannot be read.
     */
    public static InputStream getPathStream(String path, Context context) {
        if (MDTextUtil.isEmpty(path)) {
            return null;
        }
        try {
            if (path.startsWith(WIDGET_SCHEME)) {
                return context.getAssets().open(WIDGET_ASSET_DIR + path.substring(WIDGET_SCHEME.length()));
            }
            // A plain path is opened as it is. A missing file throws FileNotFoundException, so the
            // catch returns null.
            return new FileInputStream(getRealFilePath(path, context));
        } catch (IOException e) {
            log("cannot open " + path + ": " + e);
            return null;
        }
    }
}
