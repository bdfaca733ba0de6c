/*
 * Integer result codes for failed face detection: camera permission, unknown error, timeout, user
 * cancel.
 */
package com.pelronor.hybird.module.model;

public class ErrorCode {

    // 无相机权限
    public static final int CameraNoPermissError = 1;

    //未知错误
    public static final int unKownError = 2;

    //超时
    public static final int TimeOutError = 3;

    //用户取消操作
    public static final int UserCannel = 4;
}
