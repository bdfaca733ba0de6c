/*
 * Runs a face liveness check and returns its outcome as an activity result. onCreate builds the
 * views and the detector's surface, and asks for camera permission when it is missing.
 * startDetection, reached from onResume or from a granted permission, makes the detector manager
 * once, starts preview and detection, and may start a countdown. The detector's callbacks update
 * the tip and the action animation, or end the activity. Every exit goes through end, whose ended
 * flag keeps only the first result.
 */
package com.pelronor.hybird.module.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelronor.hybird.module.FaceDetectModule;
import com.pelronor.hybird.module.common.Constants;
import com.pelronor.hybird.module.common.Tips;
import com.pelronor.hybird.module.model.ErrorCode;
import com.pelronor.mdloader.R;
import com.pingan.paeauth.config.UserConfig;
import com.pingan.paeauth.config.UserTips;
import com.pingan.paeauth.entity.PAFaceDetectorFrame;
import com.pingan.paeauth.mananger.PaFaceDetectorManager;
import com.pingan.paeauth.mananger.impl.IPaFaceDetector;
import com.pingan.paeauth.widget.PaDtcSurfaceView;

import java.io.ByteArrayOutputStream;

/**
 * The liveness check: the front camera's preview, the detector's tips, the action asked for, and
 * (with SelectedDetectTime) a time limit counting down. It ends with the best face image
 * (RESULT_OK), an error code (FaceDetectModule.RESULTERRORWHAT) or RESULT_CANCELED on back.
 */
public class DetectorActivity extends Activity implements IPaFaceDetector {

    /**
     * 30000 ms, which the countdown shows as 30 whole seconds.
     */
    public static final long DETECT_TIME_LIMIT = 30000;
    private static final int REQUEST_CAMERA = 1;

    private PaDtcSurfaceView surfaceView;
    private PaFaceDetectorManager manager;
    private TextView tipView;
    private TextView timeView;
    private ImageView actionView;
    private CountDownTimer timer;
    private boolean ended;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detector);
        tipView = (TextView) findViewById(R.id.tv_warn);
        timeView = (TextView) findViewById(R.id.tv_time);
        actionView = (ImageView) findViewById(R.id.iv_action);
        findViewById(R.id.detect_back_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        surfaceView = new PaDtcSurfaceView(this);
        ((FrameLayout) findViewById(R.id.framelayout)).addView(surfaceView, 0);
        // From API 23 the camera permission is asked at run time; before that it is granted at
        // install.
        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    private boolean hasCamera() {
        return Build.VERSION.SDK_INT < 23 || checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every request code is handled the same way. An empty result array, as when the request
        // is cancelled, counts as denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startDetection();
        } else {
            fail(ErrorCode.CameraNoPermissError);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without permission onResume does nothing, and the permission callback starts detection
        // instead.
        if (hasCamera()) {
            startDetection();
        }
    }

    private void startDetection() {
        // Once a result is set, no detector or timer starts again.
        if (ended) {
            return;
        }
        // The manager is made once and reused across pause and resume, so modes and listener are
        // set only here.
        if (manager == null) {
            manager = new PaFaceDetectorManager(this, surfaceView);
            int mode = getIntent().getIntExtra(Constants.SELECTED_DETECTMODE, 0);
            // Mode extra 1 adds random single actions to the plain face check. Any other value, or
            // no extra, uses the face check alone.
            manager.setDetectModes(mode == 1 ? UserConfig.LDM_NORMAL_FACE | UserConfig.LDM_RANDOM_SINGLE
                    : UserConfig.LDM_NORMAL_FACE);
            manager.setOnFaceDetectorListener(this);
        }
        manager.startPreview();
        manager.startDetector();
        // The timer is made once and is not stopped on pause, so the limit also counts time spent
        // in the background.
        if (timer == null && getIntent().getBooleanExtra(Constants.SELECTED_DETECTTIME, false)) {
            timer = new CountDownTimer(DETECT_TIME_LIMIT, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Rounds up to whole seconds: 29001 ms left gives (29001+999)/1000 = 30, and
                    // 500 ms gives 1.
                    timeView.setText(String.valueOf((millisUntilFinished + 999) / 1000));
                }

                @Override
                public void onFinish() {
                    timeView.setText("0");
                    // Running out of time ends with TimeOutError unless a result came first.
                    fail(ErrorCode.TimeOutError);
                }
            }.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (manager != null) {
            manager.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
        }
        if (manager != null) {
            manager.onDestory();
        }
    }

    @Override
    public void detecting(int signal) {
        if (ended) {
            return;
        }
        tipView.setText(Tips.getDescription(signal));
        // Only the mouth and head start signals change the action image; other signals just update
        // the tip text.
        if (signal == UserTips.DECTECT_MOUTH_START || signal == UserTips.DECTECT_HEAD_START) {
            actionView.setImageResource(signal == UserTips.DECTECT_MOUTH_START ? R.drawable.anim_mouth : R.drawable.anim_head);
            ((AnimationDrawable) actionView.getDrawable()).start();
        }
    }

    @Override
    public void detectSuccess(PAFaceDetectorFrame frame) {
        // The liveness head bitmap is the face returned. Without it the check fails with
        // unKownError.
        Bitmap face = frame == null ? null : frame.getLivnessHeadBitmap();
        if (ended || face == null) {
            fail(ErrorCode.unKownError);
            return;
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Encoded as JPEG at quality 100; the bytes, width and height go back in the intent.
        face.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        Intent data = new Intent();
        data.putExtra(Constants.DETECTOR_HAS_FACE, true);
        data.putExtra(Constants.DETECTOR_WIDTH, face.getWidth());
        data.putExtra(Constants.DETECTOR_HEIGHT, face.getHeight());
        data.putExtra(Constants.DETECTOR_BITMAP_DATA, jpeg.toByteArray());
        end(RESULT_OK, data);
    }

    @Override
    public void detectFailed(int reason) {
        fail(ErrorCode.unKownError);
    }

    private void fail(int code) {
        // An error result uses FaceDetectModule.RESULTERRORWHAT as the result code, with the
        // ErrorCode under DETECTOR_ERROR_CODE.
        end(FaceDetectModule.RESULTERRORWHAT, new Intent().putExtra(Constants.DETECTOR_ERROR_CODE, code));
    }

    private void end(int resultCode, Intent data) {
        // Only the first call sets the result and finishes. Later successes, failures or timeouts
        // are dropped.
        if (!ended) {
            ended = true;
            setResult(resultCode, data);
            finish();
        }
    }
}
