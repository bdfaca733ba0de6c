package com.pelronor.hybird.module.model;

/**
 * 静默检测或动作活体检测参数
 */
public class FaceDetectParams {//detectMode 0-静默检测 1-动作活体检测
    /**
     * Only 0 (silent check) and 1 (action liveness check) have a meaning. The default 0 applies
     * when the caller sets nothing.
     */
    public int detectMode = 0;
}
