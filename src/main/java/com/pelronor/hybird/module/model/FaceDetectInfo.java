/*
 * Face detection outcome: whether a face was found, its size, Base64 data.
 */
package com.pelronor.hybird.module.model;

public class FaceDetectInfo {
    /**
     * 是否有脸
     */
    public boolean hasFace;

    public int width;

    public int height;
    /**
     * base64数据
     */
    public String base64;
}
