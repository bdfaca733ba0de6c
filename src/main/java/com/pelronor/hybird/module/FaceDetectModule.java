/*
 * Bridge module that runs face detection for a webview. detect reads mode settings from JSON,
 * remembers the callback id, and starts DetectorActivity for a result. onActivityResult turns each
 * outcome into a FaceDetectResult serialised to JSON and sends it back under that callback id. A
 * successful result first has its image bytes base64-encoded on a ThreadManager thread. Because
 * one field holds the callback id, a second detect before the first result replaces it, and both
 * results go to the newer callback.
 */
package com.pelronor.hybird.module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.util.MDGsonUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.module.common.Constants;
import com.pelronor.hybird.module.common.ThreadManager;
import com.pelronor.hybird.module.model.ErrorCode;
import com.pelronor.hybird.module.model.FaceDetectInfo;
import com.pelronor.hybird.module.model.FaceDetectParams;
import com.pelronor.hybird.module.model.FaceDetectResult;
import com.pelronor.hybird.module.ui.activity.DetectorActivity;
import com.pelronor.hybird.module.utils.Utils;

public class FaceDetectModule extends MDModule{
    public static final int FACEDETECTWHAT = 137;
    public static final int RESULTERRORWHAT = 3;
    Context mContext;
    /**
     * Callback id from the latest detect call, read by callback when any result arrives.
     */
    public String faceDetectCallback;
    public FaceDetectModule(Context context, MDWebview mdWebview) {
        super(context, mdWebview);
        mContext = context;
    }
    public void detect(String params,String callback){
        this.faceDetectCallback = callback;
        FaceDetectParams detectParams = MDGsonUtil.getInstance().fromJson(params,FaceDetectParams.class);
        Bundle mBundle = new Bundle();
        // Unparseable or null params fall back to detect mode 0.
        mBundle.putInt(Constants.SELECTED_DETECTMODE,detectParams == null ? 0 : detectParams.detectMode);
        mBundle.putBoolean(Constants.SELECTED_DETECTTIME, true);
        Intent mIntent = new Intent(mContext, DetectorActivity.class);
        mIntent.putExtras(mBundle);
        // The request code 137 must match the FACEDETECTWHAT case in onActivityResult, or the
        // result is ignored.
        startActivityForResult(mIntent,FACEDETECTWHAT);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent mIntent) {
        // Results for other request codes, and result codes other than the three handled ones,
        // send no callback.
        switch (requestCode) {
            case FACEDETECTWHAT:
                // 活体检测回调
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        FaceDetectResult faceDetectResult = new FaceDetectResult();
                        FaceDetectInfo faceDetectInfo = new FaceDetectInfo();
                        boolean hasFace = mIntent.getBooleanExtra(Constants.DETECTOR_HAS_FACE, false);
                        int width = mIntent.getIntExtra(Constants.DETECTOR_WIDTH, 0);
                        int height = mIntent.getIntExtra(Constants.DETECTOR_HEIGHT, 0);
                        byte[] mBitmapFromDetectorBytes = mIntent.getByteArrayExtra(Constants.DETECTOR_BITMAP_DATA);
                        faceDetectInfo.hasFace = hasFace;
                        faceDetectInfo.width = width;
                        faceDetectInfo.height = height;
                        // Code 0 marks success; the error paths below send non-zero codes from
                        // ErrorCode.
                        faceDetectResult.code = 0;
                        faceDetectResult.faceDetectInfo = faceDetectInfo;
                        // The callback is sent later from the background thread, after encoding,
                        // not from onActivityResult itself.
                        resultData(faceDetectResult,mBitmapFromDetectorBytes);
                        break;
                    case RESULTERRORWHAT:
                       // When the activity returns code 3 without an error code, unKownError is
                       // reported.
                       int errorcode = mIntent.getIntExtra(Constants.DETECTOR_ERROR_CODE, ErrorCode.unKownError);
                        FaceDetectResult result = new FaceDetectResult();
                        result.code = errorcode;
                        callback(result);
                        break;
                    case Activity.RESULT_CANCELED:
                        FaceDetectResult result2 = new FaceDetectResult();
                        // A cancel is reported as a result with code UserCannel, not through the
                        // error string.
                        result2.code = ErrorCode.UserCannel;
                        callback(result2);
                        break;
                }
                break;
        }
    }
    public void resultData(final  FaceDetectResult faceDetectResult,final byte[] mBitmapFromDetectorBytes){
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (faceDetectResult != null && faceDetectResult.faceDetectInfo != null) {
                    // Passes the image bytes with a second argument of 40 * 1024 = 40960 to
                    // Utils.compressToBase64, and stores the string in the result before sending
                    // it.
                    faceDetectResult.faceDetectInfo.base64 = Utils.compressToBase64(mBitmapFromDetectorBytes, 40 * 1024L);
                    callback(faceDetectResult);
                }
            }
        });
    }
    public void callback(FaceDetectResult faceDetectResult){
        String data = MDGsonUtil.getInstance().toJson(faceDetectResult);
        // The result always goes as data with an empty error string, whatever its code.
        excuteCallback(faceDetectCallback,data,"");
    }
    @Override
    public void excuteCallback(String evt, String data, String err) {
        CallbackInfo info = new CallbackInfo();
        // The given evt is used as the callback id of the outgoing CallbackInfo.
        info.callbackId = evt;
        info.data = data;
        info.error = err;
        excuteCallback(info);
    }
}
