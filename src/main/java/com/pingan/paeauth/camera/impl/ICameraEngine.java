/*
 * Contract for the camera wrapper that the manager hands to the surface view: open and close by
 * facing, preview start and stop on a SurfaceHolder, and read-back of facing, display orientation
 * and preview size.
 */
package com.pingan.paeauth.camera.impl;

import android.hardware.Camera;
import android.view.SurfaceHolder;

public interface ICameraEngine {

  public void openCamera(int mode);

  public void closeCamera();

  public void startCameraPreview(SurfaceHolder holder, Camera.PreviewCallback previewCallback);

  public void stopCameraPreview();

  public int getCameraOrientation();

  public int getCameraMode();

  public int getImageWidth();

  public int getImageHeight();

  public void setCamOpenCallback(CamOpenCallback camOpenCallback);
}
