package com.pelronor.hybird.module;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelronor.hybird.md.engine.AppRun;
import com.pelronor.hybird.module.ui.activity.DetectorActivity;
import com.pelronor.mdloader.R;
import com.pingan.paeauth.camera.CameraEngine;
import com.pingan.paeauth.widget.PaDtcSurfaceView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;

/**
 * Test code: plays the device's part in the face check: the front camera (Robolectric's), the
 * preview surface, the frames a person in front of it would give, and the system handing the
 * detector's result back to the activity that asked.
 */
public class FaceRun {

    /** The camera's preview size (landscape); the detector sees it turned upright, 480 x 640. */
    public static final int W = 640, H = 480;

    private final Activity caller;
    private final Intent request;
    public final ActivityController<DetectorActivity> controller;
    public final DetectorActivity detector;
    private Camera camera;
    private boolean returned;

    /** Opens the detector the caller asked for (request), with or without the camera permission. */
    public FaceRun(Activity caller, Intent request, boolean cameraAllowed) {
        this.caller = caller;
        this.request = request;
        // The only camera is a front one mounted at 270 degrees. Clearing first drops any camera
        // left by an earlier test.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo(0, front);
        if (cameraAllowed) {
            shadowOf(caller.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        } else {
            shadowOf(caller.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        }
        // setup runs the activity through resume, so it has already asked for the camera.
        controller = Robolectric.buildActivity(DetectorActivity.class, request).setup();
        detector = controller.get();
        if (!cameraAllowed) {
            // With the permission denied, the test answers the request (code 1) with a denial
            // itself, and no camera is opened.
            detector.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA},
                    new int[] {PackageManager.PERMISSION_DENIED});
            return;
        }
        PaDtcSurfaceView view = (PaDtcSurfaceView) ((ViewGroup) detector.findViewById(R.id.framelayout)).getChildAt(0);
        // Robolectric's fake surface announces nothing, so the callbacks are called here as if the
        // preview surface had been created.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
        }
        CameraEngine engine = (CameraEngine) view.getCameraEngine();
        // The camera may come up after setup returns. This waits up to 200 x 10 ms, running
        // main-thread tasks, until the preview runs. camera stays null if it never does.
        for (int i = 0; i < 200 && (engine.mCamera == null || !shadowOf(engine.mCamera).isPreviewing()); i++) {
            pause(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        camera = engine.mCamera;
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The camera gives the frame count times, as a steady scene; the detector's answers come in. */
    public void show(byte[] nv21, int count) {
        // Frames stop once the detector finishes. The pause gives work started by a frame time to
        // post its answers before the main looper runs.
        for (int i = 0; i < count && !detector.isFinishing(); i++) {
            shadowOf(camera).invokePreviewCallback(nv21);
            pause(15);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A last pause and idle let answers to the final frame arrive.
        pause(50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public String tip() {
        return ((TextView) detector.findViewById(R.id.tv_warn)).getText().toString();
    }

    /**
     * Once the detector has ended, the system takes it down and hands its result to the caller
     * (once).
     */
    public boolean returnResult() {
        // This answers false while the detector still runs, or once the result was handed back, so
        // a second call changes nothing.
        if (!detector.isFinishing() || returned) {
            return false;
        }
        returned = true;
        // The activity is taken down before its result reaches the caller, in the order the system
        // uses.
        controller.pause().stop().destroy();
        shadowOf(caller).receiveResult(request, shadowOf(detector).getResultCode(), shadowOf(detector).getResultIntent());
        AppRun.idle();
        return true;
    }

    /**
     * An NV21 frame: a dark ground (grey 20) with a checkered face (mean grey, +-contrast/2) in the
     * middle, moved by shift pixels, with an open mouth or not; no face when contrast is negative.
     */
    public static byte[] frame(int grey, int contrast, int shift, boolean mouthOpen) {
        // NV21 holds W*H luma bytes, then W*H/2 interleaved chroma bytes. For 640 x 480 that is
        // 460800 bytes.
        byte[] nv21 = new byte[W * H * 3 / 2];
        Arrays.fill(nv21, 0, W * H, (byte) (contrast < 0 ? grey : 20));
        // Chroma 128 means no colour, so the frame is pure grey.
        Arrays.fill(nv21, W * H, nv21.length, (byte) 128);
        // The face is a 160 x 160 square, x 240..399 and y 160..319, moved down by shift.
        for (int y = 160 + shift; contrast >= 0 && y < 320 + shift; y++) {
            for (int x = 240; x < 400; x++) {
                // The mouth is a dark band (10) in the face's left 50 columns, rows 180..299.
                boolean mouth = mouthOpen && y >= 180 + shift && y < 300 + shift && x < 290;
                // Neighbouring pixels alternate grey + contrast/2 and grey - contrast/2. For
                // example grey 140 and contrast 40 give 160 and 120.
                nv21[y * W + x] = (byte) (mouth ? 10 : grey + ((x + y) % 2 == 0 ? contrast / 2 : -contrast / 2));
            }
        }
        return nv21;
    }
}
