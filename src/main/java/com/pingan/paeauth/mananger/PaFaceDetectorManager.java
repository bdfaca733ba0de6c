/*
 * Connects a PaDtcSurfaceView, a camera engine and the shared PaLiveDetector. The constructor
 * initialises the detector, reuses the view's camera engine or creates and attaches one, and
 * registers itself as the view's frame callback. Each preview frame goes to detectWithImage
 * together with the engine's facing, orientation and size, and results go to the listener set with
 * setOnFaceDetectorListener. The expected order is startPreview then startDetector; onPause stops
 * both, and onDestory releases the camera and tears down the detector.
 */
package com.pingan.paeauth.mananger;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;

import com.pingan.paeauth.algorithm.PaLiveDetector;
import com.pingan.paeauth.camera.CameraEngine;
import com.pingan.paeauth.camera.impl.ICameraEngine;
import com.pingan.paeauth.config.FaceDetectorConfig;
import com.pingan.paeauth.config.UserTips;
import com.pingan.paeauth.mananger.impl.IPaFaceDetector;
import com.pingan.paeauth.utils.DebugUtil;
import com.pingan.paeauth.widget.PaDtcSurfaceView;
import com.pingan.paeauth.widget.impl.IDetectorPreviewCallback;
import com.pingan.paeauth.widget.impl.ISurfaceView;

public class PaFaceDetectorManager implements IDetectorPreviewCallback {
  private static final String TAG = PaFaceDetectorManager.class.getSimpleName();
  private final PaLiveDetector mLiveDetector;
  private Context mContext;
  private ISurfaceView mSurfaceView;
  /**
   * Facing requested from the view; a device with one camera may open the other facing, and the
   * engine's getters report the one actually opened.
   */
  private int mCameraMode = Camera.CameraInfo.CAMERA_FACING_FRONT;
  private IPaFaceDetector mIPaFaceDetector;
  private int detectorMode;
  private ICameraEngine cameraEngine;

  public PaFaceDetectorManager(Activity activity, PaDtcSurfaceView surfaceView) {

    // Checked before the detector is touched, so a null view leaves no initialised detector
    // behind.
    if(surfaceView ==  null){
      throw  new RuntimeException("surfaceView can not be null");
    }
    mContext = activity;
    mSurfaceView = surfaceView;
    // Singleton, so every manager drives the same detector instance.
    mLiveDetector = PaLiveDetector.getInstance();
    mLiveDetector.init(mContext);
    // Reusing the view's engine keeps a single camera owner per view across managers.
    if(mSurfaceView.getCameraEngine() != null){
      cameraEngine = mSurfaceView.getCameraEngine();
    }

    if(cameraEngine == null){
      cameraEngine = new CameraEngine(mContext);
      mSurfaceView.setCameraEngine(cameraEngine);
    }
    mSurfaceView.setCallback(this);
  }

    /**
     * 设置检测的模式
     * @param modes
     */
  public void setDetectModes(int modes) {
    detectorMode = modes;
    if (mLiveDetector != null) {
      mLiveDetector.setDetectMode(modes);
    }
  }

    /**
     * 设置摄像机模式
     * @param cameraMode
     */
  public void setCameraMode(int cameraMode) {
    // Other values are ignored and the current facing is kept.
    if (cameraMode == Camera.CameraInfo.CAMERA_FACING_BACK
        || cameraMode == Camera.CameraInfo.CAMERA_FACING_FRONT) {
      mCameraMode = cameraMode;
    }
  }

  /**
   * 开启预览画面
   */
  public void startPreview() {
      mSurfaceView.startPreview(mCameraMode);
      // Registered again because stopPreview removes the callback, so a restart after onPause
      // receives frames again.
      mSurfaceView.setCallback(this);
  }

  /**
   * 停止预览画面
   */
  public void stopPreview() {
      // The camera stays held; it is released only in onDestory.
      cameraEngine.stopCameraPreview();
      mSurfaceView.removeCallback();

  }

    /**
     * 开始检测
     */
  public void startDetector() {
    mLiveDetector.startLivnessDetect();
  }

    /**
     * 停止检测
     */
  public void stopDetector() {
    mLiveDetector.stopLivnessDetect();
  }

    /**
     * 活动onpause时需要调用
     */
  public void onPause() {
    stopPreview();
    stopDetector();
  }

    /**
     * 活动onDestory 时需要调用
     */
  public void onDestory() {

      // The camera is released before the detector is deinitialised.
      cameraEngine.closeCamera();
      mLiveDetector.deInit();
  }


  @Override
  public void onPreviewFrame(byte[] nv21, Camera camera) {
    // Image height is passed before width; both are 0 if the engine opened without its open
    // callback set.
    mLiveDetector.detectWithImage(nv21, cameraEngine.getCameraMode(), cameraEngine.getCameraOrientation(),
        cameraEngine.getImageHeight(), cameraEngine.getImageWidth(), mIPaFaceDetector );
  }

  @Override
  public void cameraOpenFailed() {
    if (mIPaFaceDetector != null) {
      mIPaFaceDetector.detectFailed(UserTips.DETECTION_FAILED_CAMERA);
    }
  }

    /**
     * 获取当前ICameraEngine
     * @return  ICameraEngine
     */
  public ICameraEngine getCamera() {
    return cameraEngine;
  }

    /**
     *获取当前的版本号
     * @return 版本号
     */
  public String getVersion() {
    return FaceDetectorConfig.VERSION;
  }

    /**
     * 设置对检测的监听
     * @param iPaFaceDetector IPaFaceDetector
     */
  public void setOnFaceDetectorListener(IPaFaceDetector iPaFaceDetector) {
    mIPaFaceDetector = iPaFaceDetector;
  }


    /**
     * 开启debug 模式
     * @param isSeeLog true: 为开启; false: 为关闭
     */
  public void setLogEnable(boolean isSeeLog) {
    // Sets a global flag in DebugUtil, so it affects every manager, not just this one.
    DebugUtil.setDebug(isSeeLog);
  }

}
