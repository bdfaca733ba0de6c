/*
 * Reads device facts from Android: OS release and model from Build, a per-install id from private
 * shared preferences, carrier name and connection type from system services, and screen size from
 * display metrics. Each method is static and stands alone, and the ones that take a context read
 * from it on each call.
 */
package com.pelronor.hybird.md.engine.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.UUID;

/**
 * The device values the bridge script gives each page.
 */
public class MDNativeUtils {

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getMoblileType() {
        return Build.MODEL;
    }

    /**
     * An id made once for this install and kept in the app's preferences.
     */
    public static String getUUIDString(Context context) {
        // The id lives with the app's data, so clearing that data or reinstalling makes a new one.
        // apply writes to disk asynchronously.
        SharedPreferences prefs = context.getSharedPreferences("md_device", Context.MODE_PRIVATE);
        String id = prefs.getString("uuid", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("uuid", id).apply();
        }
        return id;
    }

    public static String getOperator(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? "" : tm.getNetworkOperatorName();
    }

    /**
     * "none" without a network, else its type: "wifi", "mobile", "ethernet" or "unknown".
     */
    public static String getConnectionType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "none";
        }
        // Any other connected type, such as Bluetooth, falls to unknown.
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            case ConnectivityManager.TYPE_MOBILE:
                return "mobile";
            case ConnectivityManager.TYPE_ETHERNET:
                return "ethernet";
            default:
                return "unknown";
        }
    }

    public static int getScreenWidth(Context context) {
        // Pixels from the current display metrics, which follow the orientation, so width and
        // height swap on rotation.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
