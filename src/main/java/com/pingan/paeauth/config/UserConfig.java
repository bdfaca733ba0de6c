/*
 * Detection mode codes; each value is a distinct power of two (1, 2, 4), so no two share a bit.
 */
package com.pingan.paeauth.config;

/**
 * 用户配置变量
 */

public class UserConfig {
    public final static int LDM_NORMAL_FACE = 1;    //人脸检测
    public final static int LDM_RANDOM_SINGLE = 2;  //动态口令
    public final static int LDM_OPEN_MOUTH = 4;     //动作配合
}
