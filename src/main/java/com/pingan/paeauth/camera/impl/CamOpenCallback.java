package com.pingan.paeauth.camera.impl;

/**
 * Called on the camera open thread, not the caller's thread, with the facing actually opened.
 */
public interface CamOpenCallback {
  public void cameraHasOpened(int cameraMode);

  /**
   * No camera could be opened (none of that facing, in use, or not allowed).
   */
  public void cameraOpenFailed();
}
