package com.pingan.paeauth.algorithm;

/**
 * Stand-in for the vendor's native face detector (a JNI library that cannot be had here), with the
 * members PaLiveDetector calls. It is no face recogniser: it computes plain measures from the grey
 * frame it is given (one float per pixel, row by row, width per row):
 * <ul>
 * <li>the face box is where the frame differs from its border (by more than 30 grey levels);</li>
 * <li>brightness is the mean grey in the box, blurness the mean gradient (|dx| + |dy|) / 255;</li>
 * <li>pose comes from how far the box has moved from where it was first seen since initial_Global:
 * yaw and pitch are 45 degrees per face width or height of movement; the caller takes 8 degrees
 * off the pitch, so the pose the box was first seen in is reported with pitch 8;</li>
 * <li>mouth movement is the mean change of the lower third of the box from that first sight;</li>
 * <li>a box that jumps by more than the given threshold between frames, or a face lost for 10
 * frames in a row, is an attack.</li>
 * </ul>
 * Boxes are returned as {flag, x, y, width, height}.
 */
public class CallFaceDetect {

    private static final float FACE_DIFFERENCE = 30;
    private static final int LOST_FRAMES = 10;

    private int[] box;
    private int[] firstBox;
    private int[] lastBox;
    private float[] firstMouth;
    private float[] frame;
    private int frameWidth;
    private int lostFrames;

    public int init(String modelPath) {
        initial_Global();
        return 0;
    }

    public void initial_Global() {
        box = null;
        firstBox = null;
        lastBox = null;
        firstMouth = null;
        lostFrames = 0;
    }

    public void destroy() {
        initial_Global();
        frame = null;
    }

    /** {1, x, y, w, h} with the face box; {0, 0, 0, 0, 0} without; -1 for a wrong size. */
    public int[] LMS_GetFaceRect(float[] gray, int height, int width) {
        if (gray == null || gray.length != width * height) {
            return new int[] {-1, 0, 0, 0, 0};
        }
        frame = gray;
        frameWidth = width;
        box = findBox(gray, width, height);
        if (box == null) {
            return new int[] {0, 0, 0, 0, 0};
        }
        if (firstBox == null) {
            firstBox = box;
            firstMouth = mouth(box);
        }
        return new int[] {1, box[0], box[1], box[2], box[3]};
    }

    public int[] LMS_TrackFaceRect(float[] gray, int height, int width) {
        return LMS_GetFaceRect(gray, height, width);
    }

    private static int[] findBox(float[] gray, int width, int height) {
        double border = 0;
        for (int x = 0; x < width; x++) {
            border += gray[x] + gray[(height - 1) * width + x];
        }
        for (int y = 0; y < height; y++) {
            border += gray[y * width] + gray[y * width + width - 1];
        }
        border /= 2 * (width + height);
        int[] rows = new int[height];
        int[] cols = new int[width];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (Math.abs(gray[y * width + x] - border) > FACE_DIFFERENCE) {
                    rows[y]++;
                    cols[x]++;
                }
            }
        }
        int top = first(rows, 1), bottom = first(rows, -1), left = first(cols, 1), right = first(cols, -1);
        if (top < 0 || left < 0 || (bottom - top) * (right - left) < width * height / 50) {
            return null;
        }
        return new int[] {left, top, right - left + 1, bottom - top + 1};
    }

    /** The first (step 1) or last (step -1) index with at least 3 differing pixels, or -1. */
    private static int first(int[] counts, int step) {
        for (int i = step > 0 ? 0 : counts.length - 1; i >= 0 && i < counts.length; i += step) {
            if (counts[i] >= 3) {
                return i;
            }
        }
        return -1;
    }

    public float Brightness(float[] gray, int height, int width, int x, int y, int w, int h) {
        double sum = 0;
        for (int r = y; r < y + h; r++) {
            for (int c = x; c < x + w; c++) {
                sum += gray[r * width + c];
            }
        }
        return (float) (sum / Math.max(1, w * h));
    }

    public float getMotionBlurness(float[] gray, int height, int width, int x, int y, int w, int h) {
        double sum = 0;
        for (int r = y; r < y + h - 1; r++) {
            for (int c = x; c < x + w - 1; c++) {
                float v = gray[r * width + c];
                sum += Math.abs(gray[r * width + c + 1] - v) + Math.abs(gray[(r + 1) * width + c] - v);
            }
        }
        return (float) (sum / Math.max(1, (w - 1) * (h - 1)) / 255);
    }

    /** {0, yaw, pitch, rotate}, each in hundredths of a degree; {-1} before a face is seen. */
    public int[] Get_Pose_Detect(float[] landmarks) {
        if (box == null || firstBox == null) {
            return new int[] {-1, 0, 0, 0};
        }
        float yaw = 45f * ((box[0] + box[2] / 2f) - (firstBox[0] + firstBox[2] / 2f)) / firstBox[2];
        float pitch = 8 + 45f * ((box[1] + box[3] / 2f) - (firstBox[1] + firstBox[3] / 2f)) / firstBox[3];
        return new int[] {0, Math.round(yaw * 100), Math.round(pitch * 100), 0};
    }

    /** Grey levels of the lower third of the box. */
    private float[] mouth(int[] b) {
        int top = b[1] + b[3] * 2 / 3;
        float[] patch = new float[b[2] * (b[1] + b[3] - top)];
        for (int r = top, i = 0; r < b[1] + b[3]; r++) {
            for (int c = b[0]; c < b[0] + b[2]; c++) {
                patch[i++] = frame[r * frameWidth + c];
            }
        }
        return patch;
    }

    /** 1 when the mouth has changed by more than threshold since first seen; diff[0] is the change. */
    public int MouthActiveDetector(float threshold, float[] diff) {
        if (box == null || firstMouth == null) {
            return 0;
        }
        float[] now = mouth(box);
        int n = Math.min(now.length, firstMouth.length);
        double sum = 0;
        for (int i = 0; i < n; i++) {
            sum += Math.abs(now[i] - firstMouth[i]);
        }
        diff[0] = (float) (sum / Math.max(1, n) / 255);
        return diff[0] > threshold ? 1 : 0;
    }

    /** 0 when the head has turned by more than 10 degrees, else 1. */
    public int HeadActiveDetector(float yaw, float rotate, float pitch) {
        return Math.abs(yaw) > 10 ? 0 : 1;
    }

    /**
     * 1 when the box (x, y, w, h) moved by more than thresT pixels since the last frame
     * with a face, else 0.
     */
    public int VelocityEstimate(int x, int y, int w, int h, float rotate, float yaw, float pitch,
                                float time, int thresT, float thresR) {
        if (w <= 0) {
            return 0;
        }
        int[] now = {x, y, w, h};
        int[] last = lastBox;
        lastBox = now;
        if (last == null) {
            return 0;
        }
        int moved = Math.abs(now[0] - last[0]) + Math.abs(now[1] - last[1]) + Math.abs(now[2] - last[2])
                + Math.abs(now[3] - last[3]);
        return moved > thresT ? 1 : 0;
    }

    /** 1 once the face has been lost for 10 frames in a row. */
    public int NoncontinuityAttack(int faceResult) {
        lostFrames = faceResult == 1 ? 0 : lostFrames + 1;
        return lostFrames >= LOST_FRAMES ? 1 : 0;
    }
}
