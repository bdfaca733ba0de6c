/*
 * Holds string keys for the face detection code of this module. The DETECTOR_ group names the
 * fields of a detection result, such as error code and message, image size and data, brightness,
 * face presence, pose angles, eye ratio, head and mouth motion and blur. The SELECTED_ pair names
 * extra fields for the chosen detection time and mode.
 */
package com.pelronor.hybird.module.common;

/**
 * * 本模块中定义的常量字段
 */
public class Constants {

    /**
     * 检测结果字段常量
     */
    // 提示代码
    public final static String DETECTOR_ERROR_CODE = "DetectorErrorCode";
    // 提示信息
    public final static String DETECTOR_ERROR_MSG = "DetectorErrorMsg";
    // 图像宽度
    public final static String DETECTOR_WIDTH = "DetectorWidth";
    // 图像高度
    public final static String DETECTOR_HEIGHT = "DetectorHeight";
    // 图像数据
    public final static String DETECTOR_BITMAP_DATA = "DetectorBitmapData";
    // 光照
    public final static String DETECTOR_BRIGHTNESS = "DetectorBrightness";
    // 是否存在人脸
    public final static String DETECTOR_HAS_FACE = "DetectorHasFace";
    /**
     * Result key for the rotation value.
     */
    public final static String DETECTOR_ROTATE = "DetectorRotate";
    // 俯仰角
    public final static String DETECTOR_PITCH = "DetectorPitch";
    // 偏航角
    public final static String DETECTOR_YAW = "DetectorYaw";
    // 眼睛宽长比
    public final static String DETECTOR_EYE_HWRATIO = "DetectorEyeHwratio";
    // 头部动作
    public final static String DETECTOR_HEAD_MOTION = "DetectorHeadMotion";
    // 嘴部动作
    public final static String DETECTOR_MOUTH_MOTION = "DetectorMouthMotion";
    // 模糊度
    public final static String DETECTOR_MOTIONBLURNESS = "DetectorMotionblurness";

    /**
     * extra字段常量
     */
    public final static String SELECTED_DETECTTIME = "SelectedDetectTime";
    public final static String SELECTED_DETECTMODE = "SelectedDetectMode";
}
