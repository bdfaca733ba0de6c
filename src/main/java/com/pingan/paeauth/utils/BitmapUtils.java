/*
 * Converts detector frames into Bitmaps. getLivnessBitmap compresses the frame's NV21 data to
 * JPEG, decodes it and rotates it by the frame's rotate code. getLivnessHeadBitmap crops an
 * enlarged face box out of a frame bitmap. refineRect grows an x, y, width, height box and clamps
 * it to an image.
 */
package com.pingan.paeauth.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.YuvImage;

import com.pingan.paeauth.entity.PAFaceDetectorFrame;

import java.io.ByteArrayOutputStream;

public class BitmapUtils {

    public final static String TAG = BitmapUtils.class.getSimpleName();

    public static Bitmap getLivnessBitmap(PAFaceDetectorFrame face) {
        Bitmap bm = null;

        // Rotate code 0 maps to 90 degrees, 1 to 180, 2 to 270, and any other code to no rotation.
        float degree = 0;
        if (face.getDetectFrameRotate() == 0)
            degree = 90;
        else if (face.getDetectFrameRotate() == 2)
            degree = 270;
        else if (face.getDetectFrameRotate() == 1)
            degree = 180;
        else
            degree = 0;

        int width = face.getFrameWidth();
        int height = face.getFrameHeight();
        // For 90 and 270 the frame's width and height are swapped before the buffer is read; a 640
        // by 480 frame with code 0 is decoded as 480 wide and 640 high.
        if (degree == 270 || degree == 90) {
            width = face.getFrameHeight();
            height = face.getFrameWidth();
        }

        try {
            YuvImage image = new YuvImage(face.getYuvData(), ImageFormat.NV21, width, height, null);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Full-frame rect at quality 100; the JPEG round trip is how the NV21 bytes become a
            // decodable Bitmap.
            image.compressToJpeg(new Rect(0, 0, width, height), 100, stream);
            bm = BitmapFactory.decodeByteArray(stream.toByteArray(), 0, stream.size());
            stream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // A decode failure or exception leaves bm null, and null is returned.
        if (bm != null) // rotate bitmap
            bm = rotateBitmap(bm, degree);
        return bm;
    }

    public static Bitmap getLivnessHeadBitmap(PAFaceDetectorFrame face, Bitmap bm) {
        return getBitmapImage(face, bm);
    }

    /**
     * Degree 90 also mirrors horizontally after rotating. The input is recycled whenever a
     * different bitmap comes back, so callers must not use it afterwards.
     */
    private static Bitmap rotateBitmap(Bitmap image, float degree) {
        if (image == null) {
            return null;
        }

        int ww = image.getWidth();
        int hh = image.getHeight();
        Matrix m = new Matrix();
        m.setRotate(degree);
        if (degree == 90)
            m.postScale(-1, 1);
        Bitmap bm2 = Bitmap.createBitmap(image, 0, 0, ww, hh, m, false);
        if (bm2 == null || !bm2.equals(image)) {
            image.recycle();
        }
        return bm2;
    }

    /**
     * RectF takes right and bottom, so rect_width and rect_height act as the box's right and
     * bottom edges here. Worked example with box values 100, 100, 300, 300 in a 640 by 480 frame:
     * w and h start at 300; x becomes 32 and w 467; y becomes -35 and h 467. Clamping sets y to 0,
     * giving a crop at 32, 0 of 436 by 468.
     */
    private static Bitmap getBitmapImage(PAFaceDetectorFrame face, Bitmap frameBmp) {
        try {
            int rect_x = face.getRect_x();
            int rect_y = face.getRect_y();
            int rect_width = face.getRect_width();
            int rect_height = face.getRect_height();
            int width = face.getFrameWidth();
            int height = face.getFrameHeight();
            if (rect_x >= 0 && rect_y >= 0 && rect_width >= 0 && rect_height >= 0) {
                RectF rect = new RectF(rect_x, rect_y, rect_width, rect_height);
                byte[] data = face.getYuvData();
                // An empty YUV buffer yields null; the buffer is only checked here, and pixels
                // come from frameBmp.
                if (data.length != 0) {
                    float ratio = 1.45f;
                    int x = (int) rect.left;
                    int y = (int) rect.top;
                    int w = (int) rect.width() + x;
                    int h = (int) rect.height() + y;

                    x -= w * (ratio - 1) * 0.5;
                    w = (int) (x + w * ratio);

                    y -= h * (ratio - 1.0f);
                    h = (int) (y + h * (1 + 1.5 * (ratio - 1.0f)));

                    // Bounds are inclusive, hence the +1; w and h are clamped to the last pixel
                    // column and row of the frame.
                    if (x < 0) x = 0;
                    if (w > width - 1) w = width - 1;
                    int iw = w - x + 1;

                    if (y < 0) y = 0;
                    if (h > height - 1) h = height - 1;
                    int ih = h - y + 1;

                    // create bitmap
                    return Bitmap.createBitmap(frameBmp, x, y, iw, ih);
                }
            }
        } catch (NullPointerException ne) {
            ne.printStackTrace();
        }

        return null;
    }

    /**
     * rect is x, y, width, height. The box moves left by 0.2 of its width and up by about 0.38 of
     * its height, and grows by 0.4 of its width and 0.5 of its height. Example with 640 by 480 and
     * 100, 100, 200, 200: result 60, 23, 280, 300; y truncates from just under 24.
     */
    public static int[] refineRect(int w, int h, int[] rect) {
        float ratio_x = 0.2f;
        double ratio_y = 0.38000000566244124;
        float ratio_w = 0.4f;
        double ratio_h = 0.5000000074505806;

        int[] new_rect = new int[4];
        new_rect[0] = (int) (rect[0] - ratio_x * rect[2]);
        new_rect[1] = (int) (rect[1] - ratio_y * rect[3]);
        new_rect[2] = (int) (rect[2] + ratio_w * rect[2]);
        new_rect[3] = (int) (rect[3] + ratio_h * rect[3]);

        if (new_rect[0] < 0) new_rect[0] = 0;
        if (new_rect[1] < 0) new_rect[1] = 0;
        // Keeps x plus width and y plus height strictly below the image size.
        if (new_rect[2] + new_rect[0] >= w) new_rect[2] = w - new_rect[0] - 1;
        if (new_rect[3] + new_rect[1] >= h) new_rect[3] = h - new_rect[1] - 1;
        return new_rect;
    }
}
