/*
 * Web bridge module that reads orderInfo and userInfo from a JSON string and launches a fixed
 * payment activity in another package with them as extras.
 */
package com.pelronor.hybird.module.rstPay;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.util.MDGsonUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import java.util.Map;

public class ModulePay extends MDModule {

    public ModulePay(Context context, MDWebview webview) {
        super(context, webview);
    }

    /**
     * params must be a JSON object; mContext is cast to Activity, so the module needs an Activity
     * context.
     */
    public void startPay(String params, String callBack) {
        Map<String, String> map = MDGsonUtil.jsonToMap(params);
        String orderInfo = map.get("orderInfo");
        String userInfo = map.get("userInfo");
        startPay((Activity) mContext, orderInfo, userInfo);
    }


    public static void startPay(Activity context, String orderInfo, String sendParams) {
        Intent intent = new Intent();
        ComponentName componentName = new ComponentName("com.pelronor.yinhaipay", "com.pelronor.app.user.MainForPayActivity");
        intent.setComponent(componentName);
        intent.setAction("com.pelronor.sipay");
        intent.putExtra("orderInfo", orderInfo);
        // userInfo is attached only when non-empty, so a null or empty value leaves the extra
        // absent.
        if (!TextUtils.isEmpty(sendParams)) {
            intent.putExtra("userInfo", sendParams);
        }
        // The result returns to this Activity's onActivityResult with request code 1.
        context.startActivityForResult(intent, 1);//requestCode
    }

}
