package com.pelronor.hybird.md.engine;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Toast;

import com.pelronor.hybird.md.engine.bridge.MDDispatcher;
import com.pelronor.hybird.md.engine.window.MDWindow;
import com.pelronor.hybird.module.FaceRun;
import com.pelronor.hybird.module.JpegYuvImage;
import com.pelronor.hybird.module.ui.activity.DetectorActivity;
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
import java.time.Duration;

import stubserver.WeiXinServer;

/**
 * Starts the app under Robolectric, as Android would, and plays its pages: each line read from
 * standard input, "navObj method {json}", is called on the top window's page as md.X would call
 * it; what dispatch returns and every javascript: URL the web views get (the callbacks) are
 * printed. WeChat's web API is the stand-in server on this machine, and "$CODE" in a line is a
 * sign-in code it has issued.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingWebView.class, JpegYuvImage.class})
public class Launcher {

    private int shown;
    private FaceRun face;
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
        System.out.println("WeChat stand-in: " + weiXin.url("http://host/") + ", sign-in code of user o_launcher ($CODE): " + code);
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
            if (parts[0].equals("camera")) {
                camera(app, parts[1], parts.length > 2 ? Integer.parseInt(parts[2]) : 10);
            } else {
                MDWindow top = app.windows().getTopWindowFragment();
                String callback = String.valueOf(callbackId++);
                String params = parts.length > 2 ? parts[2].replace("$CODE", code) : null;
                String ret = AppRun.call(top.getMainWebview(), parts[0], parts[1], params, callback);
                System.out.println("[" + top.getWindowParam().name + "] " + parts[0] + "." + parts[1]
                        + " (callback " + callback + ") returned: " + ret);
            }
            for (int i = 0; i < 20; i++) {
                Thread.sleep(50);
                AppRun.idle();
            }
            printUrls();
        }
    }

    /**
     * The face check's camera: "camera face|dark|none|mouth|turn [frames]" shows that scene,
     * "camera back" leaves, "camera wait" lets its time run out, "camera deny" refuses the
     * camera. The detector ending hands its result to the page's module.
     */
    private void camera(AppRun app, String kind, int frames) {
        if (face == null && shadowOf(app.activity).peekNextStartedActivity() == null) {
            System.out.println("  no face check is open: faceDetect detect {...} opens one");
            return;
        }
        if (face == null) {
            face = new FaceRun(app.activity, !kind.equals("deny"));
        }
        for (int i = 0; i < frames; i++) {
            if (kind.equals("face")) {
                face.show(FaceRun.frame(140, 40 + 10 * i, 0, false), 2);
            } else if (kind.equals("dark") || kind.equals("none") || kind.equals("mouth")) {
                face.show(FaceRun.frame(kind.equals("dark") ? 50 : 140, kind.equals("none") ? -1 : 20,
                        0, kind.equals("mouth")), 2);
            } else if (kind.equals("turn")) {
                face.show(FaceRun.frame(140, 120, 8 * i, false), 2);
            }
        }
        if (kind.equals("back")) {
            face.detector.onBackPressed();
        } else if (kind.equals("wait")) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DetectorActivity.DETECT_TIME_LIMIT));
        }
        System.out.println("  detector tip: " + face.tip());
        if (face.returnResult()) {
            System.out.println("  detector ended");
            face = null;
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
