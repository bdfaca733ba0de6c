/*
 * Parses assets/config.json with Gson into one ConfigInfo kept for the process, and hands back
 * that same object on later calls.
 */
package com.pelronor.hybird.md.engine.util;

import android.content.Context;

import com.pelronor.hybird.md.engine.entity.ConfigInfo;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Reads the app's config file, assets/config.json, once.
 */
public class MDConfigLoad {

    public static final String CONFIG_FILE = "config.json";

    private static ConfigInfo configInfo;

    /**
     * Synchronized so that two threads cannot both parse the file. A file that cannot be opened or
     * read yields an empty ConfigInfo, which is cached like a parsed one.
     */
    public static synchronized ConfigInfo loadConfigInfo(Context context) {
        if (configInfo == null) {
            try (Reader reader = new InputStreamReader(context.getAssets().open(CONFIG_FILE), "UTF-8")) {
                configInfo = MDGsonUtil.getInstance().fromJson(reader, ConfigInfo.class);
            } catch (IOException e) {
                MDModlueUtil.log("no " + CONFIG_FILE + ": " + e);
                configInfo = new ConfigInfo();
            }
        }
        return configInfo;
    }
}
