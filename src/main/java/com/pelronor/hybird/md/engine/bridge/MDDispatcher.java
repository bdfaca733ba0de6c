/*
 * Runs page calls on native modules by reflection and builds modules from a registry of names to
 * class names. A call enters through dispatch, which makes sure invoke runs on the main thread.
 * invoke finds the module through the web view, calls its method by name and returns the result as
 * a string. getRegistry loads the registry once and caches it for every later caller, and
 * createModule uses it to build a module from its class name. Every failure is logged and turns
 * into null rather than an exception to the page.
 */
package com.pelronor.hybird.md.engine.bridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.mdloader.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import jsbridge.LogUtil;

/**
 * The object each page sees as mdDispatcher: md.X(params, callback) arrives here and is run as the
 * module's method X(params, callback) on the main thread.
 */
public class MDDispatcher {

    /**
     * Stays null until the first getRegistry call. After that it always holds an unmodifiable map,
     * even an empty one after a failed read, so a failed read is never retried.
     */
    private static Map<String, String> registry;

    private final MDWebview webview;

    public MDDispatcher(MDWebview webview) {
        this.webview = webview;
    }

    /**
     * @return what the method returns, as a string, or null
     */
    @JavascriptInterface
    public String dispatch(final String navObj, final String method, final String params, final String callbackId) {
        // Posting to the main looper and waiting on it from the main thread itself would never
        // return, so here invoke runs directly.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return invoke(navObj, method, params, callbackId);
        }
        FutureTask<String> task = new FutureTask<String>(new Callable<String>() {
            @Override
            public String call() {
                return invoke(navObj, method, params, callbackId);
            }
        });
        new Handler(Looper.getMainLooper()).post(task);
        try {
            // Blocks the calling thread until the main thread has run invoke. invoke handles its
            // own reflective failures, so an ExecutionException comes only from some other
            // unchecked exception.
            return task.get();
        } catch (InterruptedException | ExecutionException e) {
            LogUtil.log(navObj + "." + method + " failed: " + e);
            return null;
        }
    }

    private String invoke(String navObj, String method, String params, String callbackId) {
        MDModule module = webview.getModule(navObj);
        if (module == null) {
            LogUtil.log("no module " + navObj);
            return null;
        }
        try {
            // Only a public method, inherited ones included, taking exactly two String parameters
            // matches. For example, md.toast(p, cb) needs toast(String, String).
            Method m = module.getClass().getMethod(method, String.class, String.class);
            Object result = m.invoke(module, params, callbackId);
            // A void method gives a null result and so null. An int result 3 becomes "3".
            return result == null ? null : String.valueOf(result);
        } catch (NoSuchMethodException | IllegalAccessException e) {
            LogUtil.log("no method " + navObj + "." + method);
        } catch (InvocationTargetException e) {
            LogUtil.log(navObj + "." + method + " failed: " + e.getCause());
        }
        return null;
    }

    /**
     * The module registry, res/raw/module: navObj name to module class name.
     */
    public static synchronized Map<String, String> getRegistry(Context context) {
        if (registry == null) {
            Map<String, String> map = new LinkedHashMap<String, String>();
            try (InputStream in = context.getResources().openRawResource(R.raw.module)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
                JSONObject obj = new JSONObject(out.toString("UTF-8"));
                Iterator<String> keys = obj.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    map.put(key, obj.getString(key));
                }
            } catch (IOException | JSONException e) {
                // Entries put into the map before the failure are kept, so a bad value midway
                // leaves a partial registry.
                LogUtil.log("cannot read the module registry: " + e);
            }
            registry = Collections.unmodifiableMap(map);
        }
        return registry;
    }

    /**
     * A new instance of the module registered as navObj, through its (Context, MDWebview)
     * constructor; null when there is none or it cannot be made.
     */
    public static MDModule createModule(String navObj, Context context, MDWebview webview) {
        String className = getRegistry(context).get(navObj);
        if (className == null) {
            return null;
        }
        try {
            // The class must be an MDModule with a public (Context, MDWebview) constructor.
            // Otherwise a ClassCastException or a reflective exception ends in null.
            return (MDModule) Class.forName(className).getConstructor(Context.class, MDWebview.class)
                    .newInstance(context, webview);
        } catch (ReflectiveOperationException | ClassCastException e) {
            LogUtil.log("cannot make module " + navObj + ": " + e);
            return null;
        }
    }
}
