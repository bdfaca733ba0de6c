package com.pelronor.hybird.md.engine;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.pelronor.hybird.md.engine.bridge.MDDispatcher;
import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.md.engine.window.MDFragmentManager;
import com.pelronor.hybird.md.engine.window.MDWindow;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Test code: starts the app as Android does and plays the page's part: calls mdDispatcher as the
 * bridge script would, and reads the javascript: URLs the web views are given.
 */
public class AppRun {

    /**
     * The controller stays reachable so a test can drive the activity through later lifecycle
     * steps.
     */
    public final ActivityController<MDMainActivity> controller;
    public final MDMainActivity activity;

    public AppRun() {
        this(null);
    }

    /** Starts MDMainActivity with the intent the system hands it (null: from the launcher icon). */
    public AppRun(Intent intent) {
        // Recorded URLs are kept in static state shared by all tests. Clearing them first keeps
        // one test's answers out of the next.
        RecordingWebView.clear();
        // Each test has its own files directory: FileProvider's roots, kept for the process, go.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        controller = Robolectric.buildActivity(MDMainActivity.class, intent).setup();
        activity = controller.get();
        idle();
    }

    /** Lets the main looper run half a second, and the pages asked for load. */
    public static void idle() {
        // Moves the looper's clock 500 ms, so delayed posts up to that far ahead also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        RecordingWebView.finishLoads();
        // Runs what finishing the loads posted, without moving the clock further.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Real time passes as between two taps: MDFragmentManager drops a window request that comes
     * less than 400 ms after the last, by the system clock.
     */
    public static void tapLater() {
        try {
            // 410 ms clears the 400 ms limit by 10 ms. A real sleep is used because idle() moves
            // only the looper's time.
            Thread.sleep(410);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    public MDFragmentManager windows() {
        return activity.getMDFragmentManager();
    }

    public MDWindow window(String name) {
        return windows().findWindowFragment(name);
    }

    public MDWebview page(String windowName) {
        return window(windowName).getMainWebview();
    }

    /** What the page's md.X(params, callback) does: dispatch, then time passes. */
    public static String call(MDWebview page, String navObj, String method, String params, String callback) {
        // With no interface under that name the cast gives null, and dispatch throws
        // NullPointerException.
        MDDispatcher dispatcher = (MDDispatcher) shadowOf(page).getJavascriptInterface("mdDispatcher");
        // ret is the synchronous answer. Answers sent by callback arrive later as recorded URLs.
        String ret = dispatcher.dispatch(navObj, method, params, callback);
        idle();
        return ret;
    }

    public static String md(MDWebview page, String method, String params, String callback) {
        return call(page, "md", method, params, callback);
    }

    public static List<String> urls(MDWebview page) {
        return RecordingWebView.urls(page);
    }

    /**
     * Lets the main looper and worker threads run until the page gets an answer for callback
     * id (as many as count), then gives the last one.
     */
    public static String await(MDWebview page, String id, int count) {
        // The quoted id and the trailing comma stop id "1" from also matching answers for "12".
        String prefix = "javascript:md.callByMDNativie(" + JSONObject.quote(id) + ",";
        // 200 rounds of 25 ms is at least 5 s of real time, and 100 s of looper time at 500 ms per
        // idle().
        for (int i = 0; i < 200; i++) {
            List<String> answers = new ArrayList<String>();
            for (String url : urls(page)) {
                if (url.startsWith(prefix)) {
                    answers.add(url);
                }
            }
            // count counts from 1. With 0, get(-1) throws at once.
            if (answers.size() >= count) {
                return answers.get(count - 1);
            }
            try {
                // Real time for worker threads; idle() only runs the main looper.
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            idle();
        }
        throw new AssertionError("no answer " + count + " for " + id);
    }

    /** The URL that answers callback id with data and error. */
    public static String callback(String id, String data, String error) {
        // Data and error are quoted as JS string literals and null stays bare. For example ("1",
        // "{}", null) gives javascript:md.callByMDNativie("1","{}",null).
        return "javascript:md.callByMDNativie(" + JSONObject.quote(id) + ","
                + (data == null ? "null" : JSONObject.quote(data)) + ","
                + (error == null ? "null" : JSONObject.quote(error)) + ")";
    }
}
