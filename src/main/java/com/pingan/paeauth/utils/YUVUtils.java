/*
 * Copies the first width times height bytes of a YUV buffer, its luma plane, into a float
 * grayscale array of the same size, with each method placing pixels differently to match an
 * orientation. upsideDown flips the rows of such an array in place. Masking with 0xff keeps every
 * value in 0 to 255. The gray array must hold at least width times height entries, and so must
 * yuv.
 */
package com.pingan.paeauth.utils;

public class YUVUtils {

    /**
     * Swaps row i with row height-1-i; with an odd height the middle row stays, so for height 5
     * rows 0 and 4 and rows 1 and 3 swap.
     */
    public static void upsideDown(float[] mat, int width, int height) {
        for (int i = 0; i < height / 2; i++) {
            for (int j = 0; j < width; j++) {
                float tmp = mat[i * width + j];
                mat[i * width + j] = mat[(height - 1 - i) * width + j];
                mat[(height - 1 - i) * width + j] = tmp;
            }
        }
    }

    /**
     * Reads the input in runs of height bytes, each run filling one output column from bottom to
     * top; the mapping is the same as yuv2grayRotate90. With width 2 and height 3, input 0, 1 and
     * 2 land at gray 4, 2 and 0.
     */
    public static void yuv2gray(float[] gray, byte[] yuv, int width, int height) {
        for (int j = 0, yp = 0; j < width; j++) {
            for (int i = 0; i < height; i++, yp++) {
                gray[(height - 1 - i) * width + j] = yuv[yp] & 0xff;
                if(gray[(height - 1 - i) * width + j] < 0)
                    gray[(height - 1 - i) * width + j] = 0;
            }
        }
    }

    /**
     * Straight copy: input index and output index are equal.
     */
    public static void yuv2grayRotate0(float[] gray, byte[] yuv, int width, int height) {
        for (int j = 0, yp = 0; j < height; j++)
            for (int i = 0; i < width; i++, yp++) {
                gray[j * width + i] = yuv[yp] & 0xff;
                if(gray[j * width + i] < 0)
                    gray[j * width + i] = 0;
            }
    }

    public static void yuv2grayRotate90(float[] gray, byte[] yuv, int width, int height) {
        for (int j = 0, yp = 0; j < width; j++)
            for (int i = 0; i < height; i++, yp++) {
                gray[(height - 1 - i) * width + j] = yuv[yp] & 0xff;
                if(gray[(height - 1 - i) * width + j] < 0)
                    gray[(height - 1 - i) * width + j] = 0;

            }
    }

    /**
     * Input index k lands at width*height-1-k, reversing the whole image.
     */
    public static void yuv2grayRotate180(float[] gray, byte[] yuv, int width, int height) {
        for (int j = 0, yp = 0; j < height; j++)
            for (int i = 0; i < width; i++, yp++) {
                gray[(height - j - 1) * width + (width - i - 1)] = yuv[yp] & 0xff;
                if(gray[(height - j - 1) * width + (width - i - 1)] < 0)
                    gray[(height - j - 1) * width + (width - i - 1)] = 0;
            }
    }

    /**
     * Each run of height bytes fills one output column from top to bottom; with width 2 and height
     * 3, input 0, 1 and 2 land at gray 0, 2 and 4.
     */
    public static void yuv2grayRotate270(float[] gray, byte[] yuv, int width, int height) {
        for (int j = 0, yp = 0; j < width; j++)
            for (int i = 0; i < height; i++, yp++) {
                gray[i * width + j] = yuv[yp] & 0xff;
                if(gray[i * width + j] < 0)
                    gray[i * width + j] = 0;
            }
    }
}
