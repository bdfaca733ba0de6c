/*
 * Integer feedback codes grouped by hundreds: 101 to 112 report lighting, blur, face count and
 * face position problems, 201 and 202 cue the next user action, and 301 to 303 end a detection.
 * The manager sends 303 through detectFailed when no camera could be opened.
 */
package com.pingan.paeauth.config;

/**
 * 交互性反馈接口对应定义
 */
public class UserTips {

  public static final int TOO_DARK = 101;
  public static final int TOO_LIGHT = 102;
  public static final int TOO_FAR = 103;
  public static final int TOO_BLUR = 104;

  public static final int MUTII_FACE = 105;
  public static final int HAS_FACE = 106;
  public static final int NO_FACE = 107;

  public static final int TOO_RIGHT = 108;
  public static final int TOO_LEFT = 109;
  public static final int TOO_UP = 110;
  public static final int TOO_DOWN = 111;
  public static final int TOO_NEAR = 112;

  /**
   * 检测提示语已经可以张嘴
   */
  public static final int DECTECT_MOUTH_START = 201;
  /**
   * 检测提示语已经可以摇头
   */
  public static final int DECTECT_HEAD_START = 202;

  public static final int DETECTION_SUCCESS = 301;

  public static final int DETECTION_FAILED_DISCONTINUITYATTACK = 302;

  public static final int DETECTION_FAILED_CAMERA = 303;
}
