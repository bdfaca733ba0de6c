package com.pingan.paeauth.widget.impl;

import com.pingan.paeauth.camera.impl.ICameraEngine;

/**
 * The detector's preview view: shows the camera of its engine and hands on its frames.
 */
public interface ISurfaceView {

    ICameraEngine getCameraEngine();

    void setCameraEngine(ICameraEngine cameraEngine);

    /**
     * Opens the camera of that facing once the surface exists; setCameraEngine must be called
     * first.
     */
    void startPreview(int cameraMode);

    void setCallback(IDetectorPreviewCallback callback);

    void removeCallback();
}
