/*
 * Holds one camera frame together with how it was taken, plus a detect frame and its rotation,
 * which are set after construction. The frame bytes, camera facing and orientation are fixed,
 * while width and height can be changed later.
 */
package com.pingan.paeauth.entity;

/**
 * One camera frame (NV21) with its camera facing and orientation, and the grey detect frame made
 * from it.
 */
public class ImageData {
    /**
     * The array is kept, not copied, so later changes to the caller's array show here.
     */
    private final byte[] image;
    private final int cameraMode;
    private final int ori;
    private int width;
    private int height;
    /**
     * Null until setDetectFrame is called.
     */
    private float[] detectFrame;
    /**
     * Stays 0 until it is set.
     */
    private int detectFrameRotate;

    public ImageData(byte[] image, int cameraMode, int ori, int width, int height) {
        this.image = image;
        this.cameraMode = cameraMode;
        this.ori = ori;
        this.width = width;
        this.height = height;
    }

    public byte[] getImage() {
        return image;
    }

    public int getCameraMode() {
        return cameraMode;
    }

    public int getOri() {
        return ori;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public float[] getDetectFrame() {
        return detectFrame;
    }

    public void setDetectFrame(float[] detectFrame) {
        this.detectFrame = detectFrame;
    }

    public int getDetectFrameRotate() {
        return detectFrameRotate;
    }

    public void setDetectFrameRotate(int detectFrameRotate) {
        this.detectFrameRotate = detectFrameRotate;
    }
}
