/*
 * Shows the camera preview and forwards its frames. The camera opens only once a preview has been
 * asked for (startPreview) and the surface exists (surfaceCreated), triggered by whichever of the
 * two comes second. The engine reports back on its own thread, and the view moves to the main
 * thread before it starts the preview or reports a failure. setCameraEngine must be called first,
 * since both paths call the engine.
 */
package com.pingan.paeauth.widget;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.pingan.paeauth.camera.impl.CamOpenCallback;
import com.pingan.paeauth.camera.impl.ICameraEngine;
import com.pingan.paeauth.widget.impl.IDetectorPreviewCallback;
import com.pingan.paeauth.widget.impl.ISurfaceView;

/**
 * The camera preview: opens the camera through its engine once its surface exists, starts the
 * preview when the engine says the camera opened, and hands each frame to the callback.
 */
public class PaDtcSurfaceView extends SurfaceView implements ISurfaceView, SurfaceHolder.Callback, CamOpenCallback,
        Camera.PreviewCallback {

    /**
     * Posts engine callbacks onto the main thread, where the surface and the flags are read.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ICameraEngine cameraEngine;
    private IDetectorPreviewCallback callback;
    /**
     * surfaceReady and previewWanted together decide whether the camera may be opened and its
     * preview started.
     */
    private boolean surfaceReady;
    private boolean previewWanted;
    private int cameraMode = Camera.CameraInfo.CAMERA_FACING_FRONT;

    public PaDtcSurfaceView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    @Override
    public ICameraEngine getCameraEngine() {
        return cameraEngine;
    }

    @Override
    public void setCameraEngine(ICameraEngine cameraEngine) {
        this.cameraEngine = cameraEngine;
        // Registers this view as the engine's open callback, so cameraHasOpened and
        // cameraOpenFailed arrive here.
        cameraEngine.setCamOpenCallback(this);
    }

    @Override
    public void startPreview(int cameraMode) {
        this.cameraMode = cameraMode;
        previewWanted = true;
        // Before the surface exists, only the request is recorded, and surfaceCreated opens the
        // camera later.
        if (surfaceReady) {
            cameraEngine.openCamera(cameraMode);
        }
    }

    @Override
    public void setCallback(IDetectorPreviewCallback callback) {
        this.callback = callback;
    }

    @Override
    public void removeCallback() {
        callback = null;
        // Clearing previewWanted also keeps a camera that opens later from starting its preview.
        previewWanted = false;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (previewWanted) {
            cameraEngine.openCamera(cameraMode);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        // Only the preview is stopped here; a later surfaceCreated calls openCamera again if
        // previewWanted is still set.
        if (cameraEngine != null) {
            cameraEngine.stopCameraPreview();
        }
    }

    /** On the engine's thread: the preview starts on the main thread. */
    @Override
    public void cameraHasOpened(int cameraMode) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked again on the main thread, because the surface may have gone or the
                // callback been removed since the engine opened the camera.
                if (surfaceReady && previewWanted) {
                    cameraEngine.startCameraPreview(getHolder(), PaDtcSurfaceView.this);
                }
            }
        });
    }

    /** On the engine's thread: the callback hears it on the main thread. */
    @Override
    public void cameraOpenFailed() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.cameraOpenFailed();
                }
            }
        });
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames that arrive after removeCallback are dropped.
        if (callback != null) {
            callback.onPreviewFrame(data, camera);
        }
    }
}
