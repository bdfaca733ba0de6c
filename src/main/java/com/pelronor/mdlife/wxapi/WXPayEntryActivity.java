/*
 * Receives the WeChat SDK's answer to a payment, turns it into a JSON broadcast named pay for the
 * app's own package, and closes itself. onCreate makes the SDK handle with the app id from the
 * weiXin config and passes it the launching intent, and the SDK then calls onResp.
 */
package com.pelronor.mdlife.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.module.wx.ModuleConstant;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity the WeChat SDK launches to deliver pay results; it turns each into the broadcast "pay"
 * (devicedata {status, code}) and finishes itself.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stays null when the config is empty or its JSON lacks apiKey; the handle is still
		// created with that null.
		String weixinAppId = null;
		String configInfo = MDModlueUtil.getThirdConfigInfo("weiXin", this);
		if (!TextUtils.isEmpty(configInfo)) {
			try {
				weixinAppId = new JSONObject(configInfo).getString("apiKey");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		IWXAPI api = WXAPIFactory.createWXAPI(this, weixinAppId, true);
		api.handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			try {
				JSONObject jsonObject = new JSONObject();
				// errCode 0 is the SDK's success code; any other value gives status false and is
				// passed on unchanged as code.
				jsonObject.put("status", resp.errCode == 0);
				jsonObject.put("code", resp.errCode);
				Intent intent = new Intent("pay");
				// setPackage keeps the broadcast inside this app.
				intent.setPackage(getPackageName());
				intent.putExtra(ModuleConstant.FLAG_DATA, jsonObject.toString());
				sendBroadcast(intent);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Runs for every response, pay or not, so the activity closes after any response.
		finish();
	}
}
