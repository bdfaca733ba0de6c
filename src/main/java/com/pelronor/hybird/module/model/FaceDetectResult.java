package com.pelronor.hybird.module.model;

public class FaceDetectResult {
    /**
     * 0 means success; any other value is one of the ErrorCode constants.
     */
    public int code;//0-检测成功 1-无相机权限 2-未知错误 3-超时 4-用户取消操作
    public FaceDetectInfo faceDetectInfo;
}
