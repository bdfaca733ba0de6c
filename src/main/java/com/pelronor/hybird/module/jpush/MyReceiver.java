/*
 * Receives JPush broadcasts and forwards them to the MDJpush instance held in a static field set
 * by intMdJpush. A registration broadcast triggers handleInit; a custom message is packed into
 * JSON with id, title, content and extra and passed to handleMessageCallback. An opened
 * notification is packed the same way and, when the app is not in the foreground, first relaunches
 * MDMainActivity carrying that data. Other actions are only logged, and each forward is skipped
 * while no MDJpush is registered.
 */
package com.pelronor.hybird.module.jpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Jpush 消息监听接收器
 *
 */
public class MyReceiver extends BroadcastReceiver {
	private static final String TAG = "JPush";

	/**
	 * Static so that every receiver instance the system creates reaches the same module; null
	 * before init and after clean.
	 */
	private static MDJpush mdjpush;

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();

		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			if (mdjpush != null) {
				mdjpush.handleInit();
			}
		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent
				.getAction())) {
			processCustomMessage(bundle);
		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent
				.getAction())) {
			// 收到通知时不做处理
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent
				.getAction())) {
			String data = getNotificationData(bundle);
			// Launching from a receiver context needs FLAG_ACTIVITY_NEW_TASK; CLEAR_TOP brings an
			// existing MDMainActivity forward instead of stacking another.
			if (!MDModlueUtil.isAppForeground()) {
				Intent i = new Intent(context, MDMainActivity.class);
				i.setAction("jpush");
				i.putExtra("jpushData", data);
				i.putExtras(bundle);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(i);
			}
			// Runs after any relaunch too, so a registered module still gets the notifyclicked
			// event.
			if (mdjpush != null) {
				mdjpush.handleNotificationClick(data);
			}
		} else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent
				.getAction())) {
			Log.d(TAG, "[MyReceiver] 用户收到到RICH PUSH CALLBACK: "
					+ bundle.getString(JPushInterface.EXTRA_EXTRA));
		} else if (JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent
				.getAction())) {
			boolean connected = intent.getBooleanExtra(
					JPushInterface.EXTRA_CONNECTION_CHANGE, false);

			Log.w(TAG, "[MyReceiver]" + intent.getAction()
					+ " connected state change to " + connected);
		} else {
			Log.d(TAG, "[MyReceiver] Unhandled intent - " + intent.getAction());
		}
	}

	/**
	 * type is fixed at 0 here; extra defaults to {} when absent, and if it is not valid JSON the
	 * exception leaves obj with the earlier fields but no extra.
	 */
	private String getNotificationData(Bundle bundle) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("type", 0);
			obj.put("id",
					bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID));
			obj.put("title",
					bundle.getString(JPushInterface.EXTRA_NOTIFICATION_TITLE));
			obj.put("content", bundle.getString(JPushInterface.EXTRA_ALERT));
			JSONObject extraObj = new JSONObject(
					bundle.getString(JPushInterface.EXTRA_EXTRA, "{}"));
			obj.put("extra", extraObj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj.toString();
	}

	/**
	 * Unlike notification data this has no type field; a non-JSON extra drops only the extra key,
	 * and the message is still forwarded.
	 */
	private void processCustomMessage(Bundle bundle) {
		String content = bundle.getString(JPushInterface.EXTRA_MESSAGE);
		String extra = bundle.getString(JPushInterface.EXTRA_EXTRA, "{}");
		String id = bundle.getString(JPushInterface.EXTRA_MSG_ID);
		String title = bundle.getString(JPushInterface.EXTRA_TITLE);
		JSONObject obj = new JSONObject();
		try {
			obj.put("id", id);
			obj.put("title", title);
			obj.put("content", content);
			JSONObject extraObj = new JSONObject(extra);
			obj.put("extra", extraObj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (mdjpush != null) {
			mdjpush.handleMessageCallback(obj.toString());
		}
	}

	/**
	 * Passing null, as MDJpush.clean does, stops all forwarding from this receiver.
	 */
	public static void intMdJpush(MDJpush mdJpus) {
		mdjpush = mdJpus;
	}
}
