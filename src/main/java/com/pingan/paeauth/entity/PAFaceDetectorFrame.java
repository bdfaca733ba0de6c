/*
 * Carries the detector's result as plain fields that are filled through setters: the chosen
 * frame's YUV bytes and size, the face box, quality and pose measures, and two bitmaps. Nothing is
 * checked or derived here, and every field keeps Java's default (null, 0 or 0.0) until it is set.
 */
package com.pingan.paeauth.entity;

import android.graphics.Bitmap;

/**
 * The detector's result: the best frame, the face box in it, its measures and the images made from
 * it.
 */
public class PAFaceDetectorFrame {
    /**
     * Kept as given, not copied; frameWidth and frameHeight hold its size.
     */
    private byte[] yuvData;
    /**
     * The face box is these four ints: its position, then its size.
     */
    private int rect_x;
    private int rect_y;
    private int rect_width;
    private int rect_height;
    /**
     * brightness, motionblurness, yaw, pitch, rotate and mouthMotion are stored as floats exactly
     * as set, while headMotion is an int.
     */
    private float brightness;
    private float motionblurness;
    private float yaw;
    private float pitch;
    private float rotate;
    private float mouthMotion;
    private int headMotion;
    private int frameWidth;
    private int frameHeight;
    /**
     * Stored as given; frameWidth and frameHeight are not swapped to match it here.
     */
    private int detectFrameRotate;
    /**
     * Both bitmaps are held by reference; the class neither creates nor recycles them.
     */
    private Bitmap livnessBitmap;
    private Bitmap livnessHeadBitmap;

    public byte[] getYuvData() {
        return yuvData;
    }

    public void setYuvData(byte[] yuvData) {
        this.yuvData = yuvData;
    }

    public int getRect_x() {
        return rect_x;
    }

    public void setRect_x(int rect_x) {
        this.rect_x = rect_x;
    }

    public int getRect_y() {
        return rect_y;
    }

    public void setRect_y(int rect_y) {
        this.rect_y = rect_y;
    }

    public int getRect_width() {
        return rect_width;
    }

    public void setRect_width(int rect_width) {
        this.rect_width = rect_width;
    }

    public int getRect_height() {
        return rect_height;
    }

    public void setRect_height(int rect_height) {
        this.rect_height = rect_height;
    }

    public float getBrightness() {
        return brightness;
    }

    public void setBrightness(float brightness) {
        this.brightness = brightness;
    }

    public void setMotionblurness(float motionblurness) {
        this.motionblurness = motionblurness;
    }

    public void setYaw(float yaw) {
        this.yaw = yaw;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    public void setRotate(float rotate) {
        this.rotate = rotate;
    }

    public void setMouthMotion(float mouthMotion) {
        this.mouthMotion = mouthMotion;
    }

    public void setHeadMotion(int headMotion) {
        this.headMotion = headMotion;
    }

    public int getFrameWidth() {
        return frameWidth;
    }

    public void setFrameWidth(int frameWidth) {
        this.frameWidth = frameWidth;
    }

    public int getFrameHeight() {
        return frameHeight;
    }

    public void setFrameHeight(int frameHeight) {
        this.frameHeight = frameHeight;
    }

    public int getDetectFrameRotate() {
        return detectFrameRotate;
    }

    public void setDetectFrameRotate(int detectFrameRotate) {
        this.detectFrameRotate = detectFrameRotate;
    }

    public void setLivnessBitmap(Bitmap livnessBitmap) {
        this.livnessBitmap = livnessBitmap;
    }

    public Bitmap getLivnessHeadBitmap() {
        return livnessHeadBitmap;
    }

    public void setLivnessHeadBitmap(Bitmap livnessHeadBitmap) {
        this.livnessHeadBitmap = livnessHeadBitmap;
    }
}
