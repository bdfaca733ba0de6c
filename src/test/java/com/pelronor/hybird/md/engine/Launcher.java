package com.pelronor.hybird.md.engine;

import android.widget.Toast;

import com.pelronor.hybird.md.engine.bridge.MDDispatcher;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.md.engine.window.MDWindow;
import com.pelronor.hybird.module.wx.MDWeiXin;
import com.pelronor.hybird.module.wx.PayTool;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import stubserver.WeiXinServer;

/**
 * Starts the app under Robolectric, as Android would, and plays its pages: each line read from
 * standard input, "navObj method {json}", is called on the top window's page as md.X would call
 * it; what dispatch returns and every javascript: URL the web views get (the callbacks) are
 * printed. WeChat's web API is the stand-in server on this machine, and "$CODE" in a line is a
 * sign-in code it has issued.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class Launcher {

    private int shown;
    private Toast toast;

    public static void main(String[] args) {
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws IOException, InterruptedException {
        WeiXinServer weiXin = new WeiXinServer();
        MDWeiXin.GetCodeRequest = weiXin.url(MDWeiXin.GetCodeRequest);
        MDWeiXin.GetUserInfo = weiXin.url(MDWeiXin.GetUserInfo);
        MDWeiXin.GetRefresh = weiXin.url(MDWeiXin.GetRefresh);
        PayTool.UnifiedOrder = weiXin.url(PayTool.UnifiedOrder);
        String code = weiXin.authorize("o_launcher");
        System.out.println("WeChat stand-in: " + weiXin.url("/") + ", sign-in code of user o_launcher ($CODE): " + code);
        AppRun app = new AppRun();
        System.out.println("root window: " + app.window("root").getWindowParam().realUrl);
        System.out.println("modules: " + MDDispatcher.getRegistry(app.activity));
        printUrls();
        System.out.println("type: navObj method {json}");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        int callbackId = 100;
        String line;
        while ((line = in.readLine()) != null) {
            String[] parts = line.trim().split("\\s+", 3);
            if (parts.length < 2 || parts[0].startsWith("#")) {
                continue;
            }
            MDWindow top = app.windows().getTopWindowFragment();
            MDWebview page = top.getMainWebview();
            String callback = String.valueOf(callbackId++);
            if (parts.length > 2) {
                parts[2] = parts[2].replace("$CODE", code);
            }
            String ret = AppRun.call(page, parts[0], parts[1], parts.length > 2 ? parts[2] : null, callback);
            System.out.println("[" + top.getWindowParam().name + "] " + parts[0] + "." + parts[1]
                    + " (callback " + callback + ") returned: " + ret);
            for (int i = 0; i < 20; i++) {
                Thread.sleep(50);
                AppRun.idle();
            }
            printUrls();
        }
    }

    private void printUrls() {
        if (ShadowToast.getLatestToast() != toast) {
            toast = ShadowToast.getLatestToast();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (; shown < RecordingWebView.log.size(); shown++) {
            String url = RecordingWebView.log.get(shown);
            System.out.println("  page " + (url.length() > 200 ? url.substring(0, 200) + "..." : url));
        }
    }
}
