/*
 * Opens an Android camera of a requested facing on a background thread, sets its preview size and
 * focus mode, works out its display orientation and reports the result through a CamOpenCallback.
 * Preview is then started and stopped against a SurfaceHolder, and the getters hand facing,
 * orientation and preview size to the caller. The orientation and size are filled in only after an
 * open that succeeds while a callback is registered. closeCamera waits for any running open thread
 * before releasing, so a camera being opened is never left behind.
 */
package com.pingan.paeauth.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.pingan.paeauth.camera.impl.CamOpenCallback;
import com.pingan.paeauth.camera.impl.ICameraEngine;
import com.pingan.paeauth.config.FaceDetectorConfig;
import com.pingan.paeauth.utils.CameraUtil;

public class CameraEngine implements ICameraEngine {

    private static final String TAG = CameraEngine.class.getSimpleName();
    /**
     * Value handed to setDisplayOrientation; stays 0 until an open succeeds with a callback
     * registered.
     */
    private int mCameraOrientation;
    /**
     * Facing to look for; after a one-camera device is opened it holds the facing actually opened,
     * which may differ from the one asked for.
     */
    private int mCameraMode = Camera.CameraInfo.CAMERA_FACING_FRONT;
    /**
     * Preview size as the device accepted it; both stay 0 until setCameraParameters runs.
     */
    private int mImageHeight, mImageWidth;
    private Context mContext;
    /**
     * Written on the open thread and read on the caller's thread; null whenever no camera is held.
     */
    public Camera mCamera = null;
    private Camera.Parameters mParameters;
    private CamOpenCallback mCamOpenCallback;
    /**
     * Most recent open thread; closeCamera joins it so an open in progress cannot outlive a close.
     */
    private Thread mOpenThread;

    public CameraEngine(Context context) {
        mContext = context;
    }

    @Override
    public void openCamera(int mode) {
        try {
            // Releasing first means a second openCamera call never holds two cameras at once.
            closeCamera();
            // Any other value is ignored and the previous facing is kept.
            if (mode == Camera.CameraInfo.CAMERA_FACING_BACK || mode
                    == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                mCameraMode = mode;
            }
            // Opening runs on a new thread, so mCamera is still null when this returns; callers
            // learn of success or failure only through the callback.
            mOpenThread = new Thread() {
                @Override
                public void run() {
                    doOpenCamera();
                }
            };
            mOpenThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the first camera whose facing matches and stops the scan there. On a device with
     * exactly one camera, that camera is opened whatever its facing and its facing is adopted. For
     * example, a single back camera with front requested opens index 0, and cameraHasOpened
     * receives CAMERA_FACING_BACK.
     */
    private synchronized void doOpenCamera() {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int numCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == mCameraMode) {
                try {
                    // Camera.open throws when the camera is in use or access is refused; mCamera
                    // then stays null and the failure branch below runs.
                    mCamera = Camera.open(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            } else {
                if (numCameras == 1) {
                    try {
                        mCamera = Camera.open(i);
                        mCameraMode = cameraInfo.facing;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        //set parameters
        if (mCamera != null && mCamOpenCallback != null) {
            setCameraParameters();
            mCameraOrientation = CameraUtil.getCameraDisplayOrientation(mContext, mCameraMode);
            mCamOpenCallback.cameraHasOpened(mCameraMode);
        } else if (mCamOpenCallback != null) {
            mCamOpenCallback.cameraOpenFailed();
        }

    }

    /**
     * Blocks the caller until a pending open finishes, since join waits for Camera.open to return.
     */
    public void closeCamera() {
        try {
            // An open still under way ends first, so the camera it opens is released here too.
            if (mOpenThread != null) {
                mOpenThread.join();
            }
            if (mCamera != null) {
                mCamera.release();
                mCamera = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing while no camera is held, for example before the open thread has finished. On
     * any exception the camera is released and nulled without notifying anyone, so later calls do
     * nothing until openCamera runs again.
     */
    public void startCameraPreview(SurfaceHolder holder, Camera.PreviewCallback previewCallback) {


        try {
            if (mCamera != null) {
                mCamera.setDisplayOrientation(mCameraOrientation);
                mCamera.setPreviewCallback(previewCallback);
                mCamera.setPreviewDisplay(holder);
                mCamera.startPreview();
            }
        } catch (Exception e) {
            if (mCamera != null) {
                mCamera.release();
                mCamera = null;
            }
        }

    }

    /**
     * Stops frames and detaches the frame callback but keeps the camera held; only closeCamera
     * releases it.
     */
    public void stopCameraPreview() {
        if (mCamera != null) {
            try {
                mCamera.stopPreview();
                mCamera.setPreviewCallback(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Requests a supported preview size chosen by CameraUtil around the 480 by 640 recommendation,
     * passed height first. Continuous-video focus is used only when the device lists it.
     */
    public void setCameraParameters() {
        if (mCamera != null) {
            mParameters = mCamera.getParameters();
            Camera.Size previewSize = CameraUtil.getPropPreviewSize(
                    mParameters.getSupportedPreviewSizes(), FaceDetectorConfig.recommendHeight,
                    FaceDetectorConfig.recommendWidth);
            mParameters.setPreviewSize(previewSize.width, previewSize.height);

            if (mParameters.getSupportedFocusModes().contains(
                    Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                mParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            mCamera.setParameters(mParameters);
            // Read back after setting so the stored width and height are what the device applied,
            // not what was asked for.
            mParameters = mCamera.getParameters();
            mImageHeight = mParameters.getPreviewSize().height;
            mImageWidth = mParameters.getPreviewSize().width;
        }
    }


    public int getCameraOrientation() {
        return mCameraOrientation;
    }

    public int getCameraMode() {
        return mCameraMode;
    }

    public int getImageWidth() {
        return mImageWidth;
    }

    public int getImageHeight() {
        return mImageHeight;
    }

    /**
     * Must be set before openCamera; see the condition in doOpenCamera.
     */
    public void setCamOpenCallback(CamOpenCallback camOpenCallback) {
        mCamOpenCallback = camOpenCallback;
    }
}
