package com.pelronor.hybird.module.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class Utils {

    /**
     * The image as JPEG, its quality lowered in steps of 10 until it fits in maxBytes (or reaches
     * 10), in Base64; null when there is no image.
     */
    public static String compressToBase64(byte[] image, long maxBytes) {
        // Null both when there is no image and when the bytes do not decode as a bitmap.
        Bitmap bitmap = image == null ? null : BitmapFactory.decodeByteArray(image, 0, image.length);
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        // Qualities tried are 100, 90, ..., 10, so at most ten encodings; the result can still be
        // larger than maxBytes at quality 10.
        while (out.size() > maxBytes && quality > 10) {
            quality -= 10;
            // Only the last encoding may remain in the buffer.
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
