/*
 * Checks the face check from a page's faceDetect call through DetectorActivity to the result
 * callback. FaceRun plays the camera and the system, while JpegYuvImage makes the face image a
 * real JPEG. Each test starts a check with detect, shows frames or acts on the detector, then
 * calls answer, which returns the detector's result to the caller and parses the JSON carried by
 * callback 7. The code the tests expect is 0 for a passed check, 1 without camera permission, 2
 * when the camera fails, 3 on time-out and 4 on back.
 */
package com.pelronor.hybird.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Looper;
import android.util.Base64;

import com.pelronor.hybird.md.engine.AppRun;
import com.pelronor.hybird.md.engine.RecordingWebView;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.module.ui.activity.DetectorActivity;
import com.pingan.paeauth.camera.CameraEngine;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingWebView.class, JpegYuvImage.class})
public class FaceTest {

    // The page of the latest detect; answer reads the callback from it.
    private MDWebview page;
    private AppRun app;

    // Each call builds a new app, so a second detect in one test replaces page and app.
    private FaceRun detect(int mode, boolean cameraAllowed) {
        app = new AppRun();
        page = app.page("root");
        // Mode 0 is the plain check and mode 1 asks for an action; the answer comes to callback id
        // 7.
        AppRun.call(page, "faceDetect", "detect", "{\"detectMode\":" + mode + "}", "7");
        // The intent the module started is what FaceRun opens the detector with and later returns
        // the result for.
        return new FaceRun(app.activity, shadowOf(app.activity).getNextStartedActivity(), cameraAllowed);
    }

    /** The page's answer, FaceDetectResult. */
    private JSONObject answer(FaceRun run) throws Exception {
        // Fails if the detector has not finished or its result was already returned.
        assertTrue(run.returnResult());
        String url = AppRun.await(page, "7", 1);
        // Takes the text between the first and last comma of the callback URL, a JSON string
        // literal; wrapping it as {"a":...} lets JSONObject unescape it before the inner JSON is
        // parsed.
        return new JSONObject(new JSONObject("{\"a\":" + url.substring(url.indexOf(",") + 1, url.lastIndexOf(",")) + "}").getString("a"));
    }

    private static void showFace(FaceRun run) {
        // Contrast steps 40, 60, 80, 100 and 120, two frames each, on grey 140, stopping once the
        // detector finishes.
        for (int contrast = 40; contrast <= 120 && !run.detector.isFinishing(); contrast += 20) {
            run.show(FaceRun.frame(140, contrast, 0, false), 2);
        }
    }

    private static void showUntil(FaceRun run, byte[] frame, String tip) {
        // Up to 12 rounds of two frames, until the tip shown matches.
        for (int i = 0; i < 12 && !tip.equals(run.tip()); i++) {
            run.show(frame, 2);
        }
        assertEquals(tip, run.tip());
    }

    @Test
    public void clearFacePassesWithTheFaceImage() throws Exception {
        FaceRun run = detect(0, true);
        showFace(run);
        JSONObject result = answer(run);
        assertEquals(0, result.getInt("code"));
        JSONObject info = result.getJSONObject("faceDetectInfo");
        assertTrue(info.getBoolean("hasFace"));
        byte[] jpeg = Base64.decode(info.getString("base64"), Base64.DEFAULT);
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(info.getInt("width") + "x" + info.getInt("height"), image.getWidth() + "x" + image.getHeight());
        // The reported size matches the decoded JPEG, and its width lies between the 160-pixel
        // face and the 480-pixel upright frame.
        assertTrue(info.getInt("width") > 160 && info.getInt("width") < 480);
    }

    @Test
    public void darkFrameNoFaceAndTimeOut() throws Exception {
        FaceRun run = detect(0, true);
        // A grey 50 face with contrast 10 is expected to bring the first tip.
        showUntil(run, FaceRun.frame(50, 10, 0, false), "光线太暗");
        // Contrast -1 gives a uniform grey 120 frame with no face, which brings the second tip.
        showUntil(run, FaceRun.frame(120, -1, 0, false), "请保持正脸在采集框内");
        // Advancing the main looper by the time limit ends the check with code 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DetectorActivity.DETECT_TIME_LIMIT));
        assertEquals(3, answer(run).getInt("code"));
    }

    @Test
    public void backAndNoPermission() throws Exception {
        FaceRun run = detect(0, true);
        run.detector.onBackPressed();
        assertEquals(4, answer(run).getInt("code"));
        // detect runs before answer, so answer reads the page of the new run without permission.
        assertEquals(1, answer(detect(0, false)).getInt("code"));
    }

    @Test
    public void aPlainCheckAfterALeftActionCheckAsksForNoAction() throws Exception {
        FaceRun run = detect(1, true);
        run.detector.onBackPressed();
        assertEquals(4, answer(run).getInt("code"));
        // A new plain check after a cancelled action check must pass on plain face frames alone,
        // asking for no action.
        run = detect(0, true);
        showFace(run);
        assertEquals(0, answer(run).getInt("code"));
    }

    @Test
    public void aCameraClosedWhileOpeningIsReleasedAndOneThatFailsEndsTheCheck() throws Exception {
        FaceRun run = detect(0, true);
        // A separate engine opened and closed at once must release the camera it was still
        // opening.
        CameraEngine engine = new CameraEngine(app.activity);
        engine.openCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
        engine.closeCamera();
        Thread.sleep(200);
        // After 200 ms the late-opened camera has been released, leaving mCamera null.
        assertNull(engine.mCamera);
        run.controller.pause();
        // With no camera left, resuming must fail to open one.
        ShadowCamera.clearCameraInfo();
        run.controller.resume();
        // Gives the failed open up to 40 rounds of 10 ms to finish the detector.
        for (int i = 0; i < 40 && !run.detector.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, answer(run).getInt("code"));
    }

    @Test
    public void actionModeAsksForAnActionAndPassesWhenItIsMade() throws Exception {
        FaceRun run = detect(1, true);
        showFace(run);
        // Four more frames at full contrast let the detector pick its action and show the tip for
        // it.
        run.show(FaceRun.frame(140, 120, 0, false), 4);
        boolean mouth = run.tip().equals("请缓慢张嘴");
        // The tip is one of two action prompts; mouth records whether it was the first.
        assertTrue(run.tip(), mouth || run.tip().equals("请缓慢摇头"));
        for (int step = 1; step <= 8 && !run.detector.isFinishing(); step++) {
            // For the first prompt the frames show an open mouth in place; otherwise the face
            // moves down 8 pixels per step, 8 to 64.
            run.show(FaceRun.frame(140, 120, mouth ? 0 : 8 * step, mouth), 2);
        }
        assertEquals(0, answer(run).getInt("code"));
    }
}
