/*
 * Sends local broadcasts that carry a JSON string. Each overload builds an Intent for the given
 * action, stores the payload text under the extra key ModuleConstant.FLAG_DATA and posts it
 * through LocalBroadcastManager, so only receivers registered with that manager in the same app
 * process get it.
 */
package com.pelronor.hybird.module.wx;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.pelronor.hybird.md.engine.util.MDGsonUtil;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 发送广播工具类
 *
 */
public class BroadCastTool {


    /**
     * 广播
     *
     * @param deviceDataList 广播携带的数据
     * @param context
     * @param action 广播动作
     */
    public static void sendBoradcast(HashMap<String, Object> deviceDataList, Context context, String action) {
        Intent intent = new Intent(action);
        // The map is turned into JSON text first, so receivers read one string extra whichever
        // overload sent it.
        String temData = MDGsonUtil.mapToJson(deviceDataList).toString();
        intent.putExtra(ModuleConstant.FLAG_DATA, temData);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
    /**
     * 广播
     *
     * @param deviceDataList 广播携带的数据
     * @param context
     * @param action 广播动作
     */
    public static void sendBoradcast(JSONObject deviceDataList, Context context, String action) {
        Intent intent = new Intent(action);
        // A null deviceDataList throws NullPointerException here, before any broadcast is posted.
        String temData = deviceDataList.toString();
        intent.putExtra(ModuleConstant.FLAG_DATA, temData);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
