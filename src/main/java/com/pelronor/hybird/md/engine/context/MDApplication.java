/*
 * Saves the application context in a static field in onCreate and registers itself for activity
 * lifecycle callbacks to count started activities. Until onCreate runs, getContext returns null
 * and the count is zero.
 */
package com.pelronor.hybird.md.engine.context;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * The app's Application: keeps the application context for code that has none of its own, and
 * counts the app's started activities.
 */
public class MDApplication extends Application implements Application.ActivityLifecycleCallbacks {

    private static Context context;
    /**
     * Goes up in onActivityStarted and down in onActivityStopped. With two activities started and
     * one stopped it is 1, and 0 means none is between start and stop.
     */
    private static int startedActivities;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // Reset before the callbacks are registered, so counting begins from zero.
        startedActivities = 0;
        registerActivityLifecycleCallbacks(this);
    }

    public static int getStartedActivities() {
        return startedActivities;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    public static Context getContext() {
        return context;
    }
}
