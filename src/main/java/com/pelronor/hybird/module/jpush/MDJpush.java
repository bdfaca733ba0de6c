/*
 * Bridges JPush registration, alias and tag binding, notification clearing and message delivery to
 * the web layer through callback ids. init starts the SDK and registers this instance with
 * MyReceiver, whose broadcasts then call handleInit, handleMessageCallback and
 * handleNotificationClick; clean undoes that registration. bindAliasAndTags filters the alias and
 * tags by a character pattern before passing them to JPush, and the SDK's asynchronous result
 * returns through a Handler to handleBindAliasAndTags. Each kind of operation keeps its own
 * callback id field, so a newer call of the same kind replaces the earlier id.
 */
package com.pelronor.hybird.module.jpush;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推送注册插件
 *
 */
public class MDJpush extends MDModule {

	/**
	 * Set by init, so clean only clears MyReceiver's static reference if this instance may have
	 * set it.
	 */
	private boolean isInit;
	/**
	 * Callback id for custom messages; while null or empty, handleMessageCallback drops incoming
	 * messages.
	 */
	private String msgCallback;
	private String tagAliasCallback;
	private String initCallback;


	/**
	 * JPush reports the bind result on its own thread; only the code is forwarded, as arg1 of a
	 * what = -1 message, and the returned alias and tags are ignored.
	 */
	private final TagAliasCallback mAliasCallback = new TagAliasCallback() {
		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			Message msg = Message.obtain();
			msg.what = -1;
			msg.arg1 = code;
			handler.sendMessage(msg);
		}
	};

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == -1) {
				int code = msg.arg1;
				handleBindAliasAndTags(code);
			}
		}
	};

	public MDJpush(Context c, MDWebview b) {
		super(c, b);
	}

	/**
	 * 初始化
	 */
	public void init(String param, String callback) {

		JPushInterface.setDebugMode(false);
		JPushInterface.init(mContext.getApplicationContext());
		initCallback = callback;
		// From here MyReceiver routes broadcasts to this instance; initCallback is answered only
		// when the registration broadcast reaches handleInit, not by this method.
		MyReceiver.intMdJpush(this);
		isInit = true;
	}

	public void getRegistrationId(String param, String callback) {
		String id = JPushInterface.getRegistrationID(mContext
				.getApplicationContext());
		CallbackInfo cbi = new CallbackInfo();
		cbi.callbackId = callback;

		JSONObject msgObj = new JSONObject();
		try {
			// A JSONException here is only printed, so the callback still fires with {}.
			msgObj.put("id", id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		cbi.data = msgObj.toString();
		excuteCallback(cbi);
	}

	public void setListener(String param, String callback) {
		msgCallback = callback;
	}

	public void removeListener(String param, String callback) {
		msgCallback = null;
	}

	/**
	 * Empty param sends no callback and leaves tagAliasCallback unchanged.
	 */
	public void bindAliasAndTags(String param, String callback) {
		if (!MDTextUtil.isEmpty(param)) {
			tagAliasCallback = callback;
			try {
				JSONObject obj = new JSONObject(param);
				String alias = null;
				Set<String> tagSet = new LinkedHashSet<String>();
				if (obj.has("alias")) {
					alias = obj.getString("alias");
					// An alias failing the pattern becomes null instead of rejecting the whole
					// call.
					if (!isValidTagAndAlias(alias)) {
						alias = null;
					}
				}
				if (obj.has("tags")) {
					JSONArray array = obj.getJSONArray("tags");
					int len = array.length();
					for (int i = 0; i < len; i++) {
						String tag = array.getString(i);
						// Invalid tags are skipped one by one and the LinkedHashSet keeps the
						// first of any duplicates in order; e.g. ["a","b c","a"] becomes {a}.
						if (isValidTagAndAlias(tag)) {
							tagSet.add(tag);
						}
					}
				}
				// The result comes back later through mAliasCallback, not from this call.
				JPushInterface.setAliasAndTags(
						mContext.getApplicationContext(), alias, tagSet,
						mAliasCallback);

			} catch (JSONException e) {
				e.printStackTrace();
				// Malformed JSON reports statusCode -1 at once, without calling JPush.
				handleBindAliasAndTags(-1);
			}
		}
	}

	public void clearNotification(String param, String callback) {
		if (!MDTextUtil.isEmpty(param)) {
			try {
				JSONObject obj = new JSONObject(param);
				// -1 means no id was given, so both an absent id and an explicit -1 clear all
				// notifications.
				int id = -1;
				if (obj.has("id")) {
					id = obj.getInt("id");
				}
				if (id == -1) {
					JPushInterface.clearAllNotifications(mContext
							.getApplicationContext());
				} else {
					JPushInterface
							.clearNotificationById(
									mContext.getApplicationContext(), id);
				}
				// Reports status 1 after clearing; the catch below reports -1.
				handleClearNotification(1,callback);
			} catch (JSONException e) {
				e.printStackTrace();
				handleClearNotification(-1, callback);
			}

		}
	}

	private void handleClearNotification(int status,String callback) {
		CallbackInfo cbi = new CallbackInfo();
		cbi.callbackId = callback;
		JSONObject infoObj = new JSONObject();
		try {
			infoObj.put("status", status);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		cbi.data = infoObj.toString();
		excuteCallback(cbi);
	}

	/**
	 * Always targets tagAliasCallback, the id saved by the last bindAliasAndTags.
	 */
	private void handleBindAliasAndTags(int code) {
		JSONObject codeObj = new JSONObject();
		try {
			codeObj.put("statusCode", code);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		CallbackInfo cbi = new CallbackInfo();
		cbi.callbackId = tagAliasCallback;
		cbi.data = codeObj.toString();
		excuteCallback(cbi);
	}

	public void handleMessageCallback(String data) {
		if (!TextUtils.isEmpty(msgCallback)) {
			CallbackInfo cbi = new CallbackInfo();
			cbi.callbackId = msgCallback;
			cbi.data = data;
			excuteCallback(cbi);
		}
	}

	/**
	 * Called by MyReceiver on the registration broadcast; reports {"status":1} to the id saved by
	 * init.
	 */
	public void handleInit() {
		CallbackInfo cbi = new CallbackInfo();
		cbi.callbackId = initCallback;
		JSONObject obj = new JSONObject();
		try {
			obj.put("status", 1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		cbi.data = obj.toString();
		excuteCallback(cbi);
	}

	/**
	 * Sent as a named event, not through a callback id, so it needs no listener to be set.
	 */
	public void handleNotificationClick(String info) {
		sendEvent("notifyclicked", info);
	}

	private boolean isValidTagAndAlias(String s) {
		// Matches one or more CJK characters U+4E00 to U+9FA5, digits, ASCII letters, underscore
		// and the listed symbols; an empty string or one with a space fails.
		Pattern p = Pattern.compile("^[\\u4E00-\\u9FA50-9a-zA-Z_@!#$&*+=.|￥¥]+$");
		Matcher m = p.matcher(s);
		return m.matches();
	}

	@Override
	public void clean() {
		// Only an initialised module registered itself, so only then is MyReceiver's reference
		// cleared.
		if (isInit) {
			MyReceiver.intMdJpush(null);
		}
	}



}
