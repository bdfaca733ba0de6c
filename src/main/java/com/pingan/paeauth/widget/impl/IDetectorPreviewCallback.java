package com.pingan.paeauth.widget.impl;

import android.hardware.Camera;

/**
 * Gets each preview frame (NV21) of the detector's surface view.
 */
public interface IDetectorPreviewCallback {
    /**
     * The view does not move this call to the main thread, unlike cameraOpenFailed.
     */
    void onPreviewFrame(byte[] nv21, Camera camera);

    /** On the main thread: the camera could not be opened. */
    void cameraOpenFailed();
}
