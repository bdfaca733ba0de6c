/*
 * Receives the WeChat SDK result delivered to this activity and turns it into an in-app broadcast.
 * onCreate reads the WeChat app id from the "weiXin" third-party config and builds the API, and
 * handleIntent routes the result to onResp. onResp sends share results under the action "share"
 * and auth results under "auth", each as a JSON string under ModuleConstant.FLAG_DATA, then
 * finishes the activity.
 */
package com.pelronor.mdlife.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.module.wx.ModuleConstant;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	private IWXAPI api;
	private BaseResp bresp = null;
	/**
	 * Stays null when the config is empty, is not valid JSON or lacks "apiKey"; createWXAPI then
	 * receives null.
	 */
	private String weixinAppId = null;
	/**
	 * Compared with resp.getType() in onResp; a response of any other type sends no broadcast but
	 * still finishes the activity.
	 */
	private int WXAPI_SHARE = 2;
	private int WXAPI_AUTH = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 微信Appid
		String configInfo = MDModlueUtil.getThirdConfigInfo("weiXin", WXEntryActivity.this);
		if (!TextUtils.isEmpty(configInfo)) {
			try {
				JSONObject jsonObject = new JSONObject(configInfo);
				// getString throws JSONException when "apiKey" is missing, which is caught and
				// leaves weixinAppId null.
				weixinAppId = jsonObject.getString("apiKey");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		api = WXAPIFactory.createWXAPI(this, weixinAppId, true);
		// Dispatches the incoming intent to onReq/onResp on this object, so results arrive during
		// onCreate; an intent the API rejects has no result, and the activity ends.
		if (!api.handleIntent(getIntent(), this)) {
			finish();
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onReq(BaseReq req) {
		// 接收来自微信端的请求结果
	}

	@Override
	public void onResp(BaseResp resp) {
		// 1 登陆的回调、2 分享的回调
		if (resp != null) {
			bresp = resp;
		}
		MDModlueUtil.log("!!!!!!!+++resp" + resp.getType());
		MDModlueUtil.log("!!!!!!!+++resp" + resp.errCode);
		if (resp.getType() == WXAPI_SHARE) {
			try {
				JSONObject jsonObject = new JSONObject();
				if (resp.errCode == 0) {
					jsonObject.put("status", true);
				} else {
					jsonObject.put("status", false);
				}
				// Share payload example: errCode -2 gives {"status":false,"code":-2}; only errCode
				// 0 sets status true.
				jsonObject.put("code", resp.errCode);
				Intent intent = new Intent(
						"share");
				intent.putExtra(ModuleConstant.FLAG_DATA, jsonObject.toString());
				sendBroadcast(intent);
			} catch (Exception ioe) {
			}
		} else if (resp.getType() == WXAPI_AUTH) {
			try {
				JSONObject jsonObject = new JSONObject();
				// The cast runs only for responses of the auth type.
				String code = ((SendAuth.Resp) resp).code;
				if (resp.errCode == 0) {
					jsonObject.put("status", true);
					jsonObject.put("code", code);
				} else {
					jsonObject.put("status", false);
				}
				// The error code goes under "errCode" here because "code" holds the auth code,
				// e.g. {"status":true,"code":"abc","errCode":0}.
				jsonObject.put("errCode", resp.errCode);
				Intent intent = new Intent(
						"auth");
				// Limits delivery of the auth result to receivers in this app's own package.
				intent.setPackage(getPackageName());
				intent.putExtra(ModuleConstant.FLAG_DATA, jsonObject.toString());
				sendBroadcast(intent);
			} catch (Exception ioe) {
			}
		}
		// Runs for every response type, so the activity closes after any result.
		finish();

	}
}
