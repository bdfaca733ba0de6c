package com.pelronor.hybird.md.engine.entity;

import com.google.gson.JsonObject;

/**
 * The app's config file (assets/config.json): app info, settings, the start page and the
 * third-party settings by name.
 */
public class ConfigInfo {
    public AppInfo appInfo;
    /**
     * Made here so a config without appSetting still has one; appInfo and thirdConfig may stay
     * null.
     */
    public AppSetting appSetting = new AppSetting();
    public String startPage;
    public JsonObject thirdConfig;

    public static class AppInfo {
        public String id;
        public String appName;
        public String version;
        public String releaseTime;
    }

    public static class AppSetting {
        public boolean statusBarAppearance;
    }
}
