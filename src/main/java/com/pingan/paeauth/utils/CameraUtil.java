/*
 * Helps set up the camera preview: it works out the angle that turns the preview to match the
 * display's rotation, and picks the supported preview size closest to a wanted one.
 */
package com.pingan.paeauth.utils;

import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

import java.util.List;

public class CameraUtil {

    /**
     * The display orientation for the first camera of that facing, given how the display is
     * turned.
     */
    public static int getCameraDisplayOrientation(Context context, int facing) {
        // If no camera has the wanted facing, info keeps the last camera's data; with no cameras
        // at all it keeps its defaults.
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                break;
            }
        }
        int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        // Any rotation other than 90, 180 or 270 counts as 0.
        int degrees = rotation == Surface.ROTATION_90 ? 90 : rotation == Surface.ROTATION_180 ? 180
                : rotation == Surface.ROTATION_270 ? 270 : 0;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // A front camera's preview is mirrored, so the sum is turned the other way:
            // orientation 270 with the display at 90 gives (360 - 0) % 360 = 0.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        // Back camera: orientation 90 with the display at 0 gives 90, and adding 360 keeps the
        // result from going negative.
        return (info.orientation - degrees + 360) % 360;
    }

    /**
     * The supported preview size nearest height x width.
     */
    public static Camera.Size getPropPreviewSize(List<Camera.Size> sizes, int height, int width) {
        Camera.Size best = null;
        for (Camera.Size size : sizes) {
            // Distance is the width gap plus the height gap, and on a tie the earlier size stays.
            // Note that height comes before width in the parameters. For 640x480 wanted, 640x360
            // (gap 120) beats 800x600 (gap 280); an empty list gives null.
            if (best == null || Math.abs(size.width - width) + Math.abs(size.height - height)
                    < Math.abs(best.width - width) + Math.abs(best.height - height)) {
                best = size;
            }
        }
        return best;
    }
}
