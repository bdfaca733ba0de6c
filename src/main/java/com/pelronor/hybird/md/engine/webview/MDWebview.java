package com.pelronor.hybird.md.engine.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelronor.hybird.md.engine.bridge.MDDispatcher;
import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.entity.CallbackInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;

import jsbridge.BridgeScript;
import jsbridge.LogUtil;
import jsbridge.WindowUtil;

/**
 * A page of a window or of a frame: each loaded page gets the bridge script and the dispatcher
 * (mdDispatcher); the page's modules live here, one instance each.
 */
@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
public class MDWebview extends WebView {

    private final String windowName;
    private final String frameName;
    // Event name to the callback the page gave when it began listening, so there is one listener
    // per name.
    private final HashMap<String, CallbackInfo> events = new HashMap<String, CallbackInfo>();
    private final HashMap<String, MDModule> modules = new HashMap<String, MDModule>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String pageParam;
    private boolean released;

    public MDWebview(Context context, String windowName, String frameName) {
        super(context);
        this.windowName = windowName;
        this.frameName = frameName;
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        // Pages call native code through the object named mdDispatcher.
        addJavascriptInterface(new MDDispatcher(this), "mdDispatcher");
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs on every finished load, so each page, also after navigation, gets the
                // bridge script. It goes before pageParam and onViewCreate, which call md.
                loadUrl(BridgeScript.bridgeScript);
                if (pageParam != null) {
                    // JSONObject.quote turns pageParam into a JS string literal, quotes and
                    // backslashes escaped.
                    runScript("md.setmdpinfo('pageParam'," + JSONObject.quote(pageParam) + ")");
                }
                runScript(BridgeScript.onViewCreateScript);
            }
        });
        // Registered under the window name; release takes it out again.
        WindowUtil.addWebview(windowName, this);
    }

    public String getWindowName() {
        return windowName;
    }

    public String getFrameName() {
        return frameName;
    }

    /**
     * The page's md.pageParam (a JSON text), given to each page it loads.
     */
    public void setPageParam(String pageParam) {
        this.pageParam = pageParam;
    }

    public HashMap<String, CallbackInfo> getEvents() {
        return events;
    }

    /**
     * The names of the events this page listens to, as a JSON list.
     */
    public String getEventListeners() {
        return new JSONArray(events.keySet()).toString();
    }

    /**
     * The module registered as navObj, made on first use; null when there is none.
     */
    public MDModule getModule(String navObj) {
        MDModule module = modules.get(navObj);
        // After release no module is made, so a late call from the page gets null.
        if (module == null && !released) {
            module = MDDispatcher.createModule(navObj, getContext(), this);
            if (module != null) {
                modules.put(navObj, module);
            }
        }
        return module;
    }

    /**
     * Runs md.callByMDNativie(callbackId, data, error) in the page, on the main thread.
     */
    public void sendCallback(CallbackInfo info) {
        // Each value becomes a JS string literal or the bare word null. Example: data {"a":1}
        // reaches the page as the string "{\"a\":1}".
        runOnMain("javascript:md.callByMDNativie(" + quote(info.callbackId) + "," + quote(info.data) + ","
                + quote(info.error) + ")");
    }

    public void runScript(String script) {
        runOnMain("javascript:" + script);
    }

    private void runOnMain(final String url) {
        // loadUrl must run on the main thread. Calls from other threads, such as JavaScript
        // interface calls, are posted there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Checked when the script actually runs, so one posted before release is dropped after
            // it.
            if (!released) {
                loadUrl(url);
            }
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    runOnMain(url);
                }
            });
        }
    }

    private static String quote(String s) {
        return s == null ? "null" : JSONObject.quote(s);
    }

    /**
     * Cleans up the page's modules and destroys the web view; later calls do nothing.
     */
    public void release() {
        if (released) {
            return;
        }
        released = true;
        // A failing clean is logged, so the other modules are still cleaned and the view still
        // destroyed.
        for (MDModule module : modules.values()) {
            try {
                module.clean();
            } catch (RuntimeException e) {
                LogUtil.log("clean failed: " + e);
            }
        }
        modules.clear();
        events.clear();
        WindowUtil.removeWebview(windowName, this);
        // Detached from its parent first, so destroy is not called on a view still in the view
        // tree.
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        destroy();
    }
}
