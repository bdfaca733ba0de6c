/*
 * Replaces YuvImage's JPEG compression in tests: it converts the NV21 bytes inside rect to RGB
 * pixel by pixel and writes them with ImageIO, so the face image really comes from the camera
 * frame.
 */
package com.pelronor.hybird.module;

import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Test code: a YuvImage that really encodes its NV21 data to JPEG (Robolectric's writes nothing),
 * so that the face image is computed from the camera frame.
 */
@Implements(YuvImage.class)
public class JpegYuvImage {

    @RealObject
    private YuvImage real;

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
        byte[] nv21 = real.getYuvData();
        int w = real.getWidth();
        int h = real.getHeight();
        // The output has rect's size, and pixel (rect.left, rect.top) of the frame becomes (0, 0).
        BufferedImage image = new BufferedImage(rect.width(), rect.height(), BufferedImage.TYPE_INT_RGB);
        for (int y = rect.top; y < rect.bottom; y++) {
            for (int x = rect.left; x < rect.right; x++) {
                // The luma plane comes first, one byte per pixel, w bytes per row.
                int lum = nv21[y * w + x] & 0xff;
                // Chroma follows luma, one row per two pixel rows, with one V,U pair for each two
                // pixels; x & ~1 rounds down to the pair's first byte, so x 241 reads at offset
                // 240 of its row.
                int uv = w * h + (y / 2) * w + (x & ~1);
                int v = (nv21[uv] & 0xff) - 128;
                // NV21 stores V before U; both are centred on 128.
                int u = (nv21[uv + 1] & 0xff) - 128;
                // Standard full-range YUV to RGB: with chroma 128 the colour is grey, so luma 140
                // gives r = g = b = 140, and values past 255, such as 250 + 1.402 * 20, clamp to
                // 255.
                int r = clamp(lum + 1.402 * v);
                int g = clamp(lum - 0.344 * u - 0.714 * v);
                int b = clamp(lum + 1.772 * u);
                image.setRGB(x - rect.left, y - rect.top, (r << 16) | (g << 8) | b);
            }
        }
        try {
            // Returns whatever ImageIO.write reports, which is false when no JPEG writer is
            // available.
            return ImageIO.write(image, "jpg", stream);
        } catch (IOException e) {
            return false;
        }
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, value));
    }
}
