/*
 * Maps a prompt code from the UserTips constants to its Chinese prompt text, e.g. TOO_LEFT gives a
 * prompt to move right; one static switch with no state.
 */
package com.pelronor.hybird.module.common;

import com.pingan.paeauth.config.UserTips;

/**
 * * 文本提示信息
 */
public class Tips {

    /**
     * Every case returns at once, so nothing falls through; the UserTips values must be distinct
     * compile-time constants for this switch to compile, and a code with no case returns an empty
     * string.
     */
    public static String getDescription(int code) {
        switch (code) {
            case UserTips.HAS_FACE:
                return "检测中";
            case UserTips.NO_FACE:
                return "请保持正脸在采集框内";
            case UserTips.TOO_DOWN:
                return "请向上一点";
            case UserTips.TOO_UP:
                return "请向下一点";
            case UserTips.TOO_RIGHT:
                return "请向左一点";
            case UserTips.TOO_LEFT:
                return "请向右一点";
            case UserTips.MUTII_FACE:
                return "存在多张人脸";
            case UserTips.TOO_NEAR:
                return "请稍微后退";
            case UserTips.DECTECT_MOUTH_START:
                return "请缓慢张嘴";
            case UserTips.DECTECT_HEAD_START:
                return "请缓慢摇头";
            case UserTips.TOO_DARK:
                return "光线太暗";
            case UserTips.TOO_LIGHT:
                return "光线太亮";
            case UserTips.TOO_FAR:
                return "距离太远,请稍微靠近";
            case UserTips.TOO_BLUR:
                return "图像太模糊";
            case UserTips.DETECTION_SUCCESS:
                return "检测成功";
            case UserTips.DETECTION_FAILED_DISCONTINUITYATTACK:
                return "没有连续检测到人脸";
        }
        return "";
    }
}
