/*
 * Detector constants: the 640 by 480 preview request used by CameraEngine, the version string the
 * manager returns, and a few counts and asset file names.
 */
package com.pingan.paeauth.config;

public class FaceDetectorConfig {
  public static final int recommendWidth = 640;//推荐采集宽度640
  public static final int recommendHeight = 480;//推荐采集高度480

  public static final String VERSION = "4.2.2";
  public static final int TIPS_SHOW_GAP = 5;
  public static final int DETECTION_BLOCKING_DEQUE_MAX_SIZE = 5;
  public static final int BEST_IMAGE_COUNT_LIMIT = 2;
  public static final String BIN_NAME = "3dmodel.bin";
  public static final String XML_NAME = "haarcascade_frontalface_alt2.xml";


}
