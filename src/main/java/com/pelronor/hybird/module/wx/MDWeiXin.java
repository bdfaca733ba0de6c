/*
 * Bridges web-page calls to the WeChat Open SDK for install checks, text and media sharing, login
 * authorization, OAuth token and user-info requests, and payments. Each public method takes a JSON
 * params string and a callback id, lazily builds the shared IWXAPI from the "weiXin" third-party
 * config, and either answers at once through getRet, gethandleToken or handleisInstalled, or
 * stores the callback id in a field. SDK results that come back later arrive as "share", "pay",
 * "auth" or order-id broadcasts, which myReceive routes to whichever callback id was stored last
 * for that action. HTTP calls to the OAuth endpoints run on background threads that receive their
 * URL through the pubUrl field.
 */
package com.pelronor.hybird.module.wx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.util.MDGsonUtil;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MDWeiXin extends MDModule {
	/**
	 * Static, so the config values read by initWeixinShare are shared by every instance in the
	 * process; they stay null until a config parse succeeds.
	 */
	private static String weixinAppId;
	private static String apiSecret;
	private static String wxmchId;
	/**
	 * Created once per process by initWeixinShare; every SDK call goes through this single
	 * instance.
	 */
	private static IWXAPI wxApi;
	/**
	 * Each receiver is created and registered on first use only, so repeated calls never register
	 * twice; clean unregisters whichever ones exist.
	 */
	private myReceive mReceiveShare;
	private myReceive mReceivePay;

	/**
	 * Each field holds the callback id of the most recent call of its kind; a second call before
	 * the first result arrives overwrites it, so both results go to the second id.
	 */
	private String shareCallback;
	private String payCallback;
	private String getTokenCallback;
	private String getUserInfoCallback;
	private String refreshTokenCallback;
	private String getOrderIdCallback;
	private String getAuthCallback;
	/**
	 * Set when a background request starts and cleared by handleCallback and clean; it is only a
	 * reference, and nothing here interrupts the thread.
	 */
	private Thread nowThread;
	/**
	 * Hand-off slot for the background runnables, which copy it into their own final field when
	 * constructed, so it must be set before the runnable is created.
	 */
	private String pubUrl;
	private myReceive getOrderIdRecver;
	private myReceive getAuthReceiver;

	/**
	 * The upper-case placeholders are swapped for real values with String.replace before the
	 * request is made.
	 */
	public static String GetCodeRequest = "https://api.weixin.qq.com/sns/oauth2/access_token?"
			+ "appid=APPID&secret=SECRET&code=CODE&grant_type=authorization_code";

	public static String GetUserInfo = "https://api.weixin.qq.com/sns/userinfo?access_token=ACCESS_TOKEN&openid=OPENID";

	public static String GetRefresh = "https://api.weixin.qq.com/sns/oauth2/refresh_token?"
			+ "appid=APPID&grant_type=refresh_token&refresh_token=REFRESH_TOKEN";

	public MDWeiXin(Context context, MDWebview mdWebview) {
		super(context, mdWebview);

	}

	/**
	 * Reads apiKey, apiSecret and payMchId only while wxApi is still null; once the API exists,
	 * later config changes are not picked up. A missing key makes getString throw, leaving the
	 * later keys at their previous values.
	 */
	private void initWeixinShare() {
		if (wxApi == null) {
			String thirdConfigInfo = MDModlueUtil.getThirdConfigInfo("weiXin",mContext);

			if (!TextUtils.isEmpty(thirdConfigInfo)) {
				try {

					JSONObject obj = new JSONObject(thirdConfigInfo);
					weixinAppId = obj.getString("apiKey");
					apiSecret = obj.getString("apiSecret");
					wxmchId = obj.getString("payMchId");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// Runs even when the config is empty or failed to parse, in which case the app id
			// passed in may be null.
			wxApi = WXAPIFactory.createWXAPI(mContext, weixinAppId);
			wxApi.registerApp(weixinAppId);
		}
	}

	/**
	 * Listens for the "share" broadcast through the context, not the local broadcast manager; the
	 * result is delivered to shareCallback by myReceive.
	 */
	public void registShareRevicer() {

		if (mReceiveShare == null) {
			mReceiveShare = new myReceive();
			IntentFilter intentFilter = new IntentFilter(
					"share");
			mContext.registerReceiver(mReceiveShare, intentFilter);
		}
	}

	/**
	 * 插件是否安装接口
	 * 
	 * @param params
	 * @param callback
	 * @return
	 */

	public boolean isInstalled(String params, String callback) {

		// Installed reports error code 0 and not installed reports code 1; handleisInstalled has
		// no entry for 1, so that case sends an empty error object "{}".
		initWeixinShare();
		boolean installed = false;
		if (wxApi.isWXAppInstalled()) {
			installed = true;
			handleisInstalled(callback, installed, 0);
		} else {
			handleisInstalled(callback, installed, 1);
		}

		return installed;

	}

	/**
	 * 发送文本分享到微信
	 * 
	 * @param params
	 * @param callback
	 */
	public void shareText(String params, String callback) {
		// The receiver is registered before params are checked, so it exists even when an empty
		// params string makes the call do nothing.
		shareCallback = callback;
		registShareRevicer();
		if (!MDTextUtil.isEmpty(params)) {
			initWeixinShare();
			try {
				JSONObject obj = new JSONObject(params);
				String text = obj.getString("text");
				// A missing "scene" defaults to "friendcircle"; a missing "text" makes getString
				// throw and the call ends in the catch with no callback.
				String type = obj.optString("scene", "friendcircle");
				// Empty text returns silently without calling back.
				if (text == null || text.length() == 0) {
					return;
				}
				WXTextObject textObj = new WXTextObject();
				textObj.text = text;

				WXMediaMessage msg = new WXMediaMessage();
				msg.mediaObject = textObj;
				msg.description = text;

				SendMessageToWX.Req req = new SendMessageToWX.Req();
				// buildTransaction makes the id unique per call by appending the current
				// millisecond time.
				req.transaction = buildTransaction("textshare");
				req.message = msg;
				// Only "friendcircle", "session" and "favorite" set a scene; any other value
				// leaves scene unset on the request.
				if (type.equals("friendcircle")) {
					req.scene = SendMessageToWX.Req.WXSceneTimeline;
				} else if (type.equals("session")) {
					req.scene = SendMessageToWX.Req.WXSceneSession;
				} else if (type.equals("favorite")) {
					req.scene = SendMessageToWX.Req.WXSceneFavorite;
				}
				wxApi.sendReq(req);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 分享图片
	 * 
	 * @param params
	 * @param callback
	 */
	public void shareImage(String params, final String callback) {
		// Unlike shareText, nothing here is registered when params is empty.
		shareCallback = callback;
		if (!TextUtils.isEmpty(params)) {
			initWeixinShare();
			registShareRevicer();

			try {
				Bitmap thBitmap=null;
				JSONObject obj = new JSONObject(params);
				// "contentUrl" is optional and defaults to an empty string, while "scene" and
				// "thumb" are required and throw if absent.
				final String path = obj.optString("contentUrl");
				final String type = obj.getString("scene");
				final String thumb = obj.getString("thumb");

				Thread thread=new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							WXImageObject imageObject=new WXImageObject();
							imageObject.imagePath=path;
							WXMediaMessage msg=new WXMediaMessage();
							msg.mediaObject=imageObject;

							// Network I/O here is why this runs off the calling thread; any
							// failure in the block is only printed, with no callback.
							InputStream is =new URL(path).openStream();
							Bitmap bitmap=BitmapFactory.decodeStream(is);
							is.close();
							// Thumbnails are scaled to 120 by 150; the full bitmap is recycled
							// once scaled, since only the thumbnail bytes are kept.
							Bitmap thBitmap= Bitmap.createScaledBitmap(bitmap, 120, 150, true);
							bitmap.recycle();
							msg.thumbData=bmpByteArray(thBitmap,true);
							SendMessageToWX.Req req = new SendMessageToWX.Req();
							req.transaction = buildTransaction("image");
							req.message = msg;
							if (type.equals("friendcircle")) {
								req.scene = SendMessageToWX.Req.WXSceneTimeline;
							} else if (type.equals("session")) {
								req.scene = SendMessageToWX.Req.WXSceneSession;
							} else if (type.equals("favorite")) {
								req.scene = SendMessageToWX.Req.WXSceneFavorite;
							}
							if (!wxApi.sendReq(req)) {
								getRet(callback, false, 3);
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				//如果是网络图片就用thread开启一个线程
				//如果是本地文件就直接执行方法无需要开启线程
				if(path.contains("http://")){
					getRet(callback, false, 8);
					thread.start();
				}else{
					// The local branch reads its bitmap from the "thumb" path, not from
					// contentUrl; contentUrl is only recorded as the image path.
					InputStream is = MDModlueUtil.getPathStream(thumb, mContext);
					if(is != null){
						Bitmap bitmap=BitmapFactory.decodeStream(is);
						// The decoded bitmap is embedded in the image object before it is
						// recycled.
						WXImageObject imageObject=new WXImageObject(bitmap);
						imageObject.setImagePath(path);
						WXMediaMessage msg=new WXMediaMessage();
						msg.mediaObject=imageObject;
						thBitmap= Bitmap.createScaledBitmap(bitmap, 120, 150, true);
						bitmap.recycle();
						msg.thumbData=bmpByteArray(thBitmap,true);
						SendMessageToWX.Req req = new SendMessageToWX.Req();
						req.transaction = buildTransaction("img");
						req.message = msg;
						if (type.equals("friendcircle")) {
							req.scene = SendMessageToWX.Req.WXSceneTimeline;
						} else if (type.equals("session")) {
							req.scene = SendMessageToWX.Req.WXSceneSession;
						} else if (type.equals("favorite")) {
							req.scene = SendMessageToWX.Req.WXSceneFavorite;
						}
						if (!wxApi.sendReq(req)) {
							getRet(callback, false, 3);
						}
						if(is != null){
							is.close();
						}
					}else{
						// A thumb path that yields no stream reports -1.
						getRet(callback, false, -1);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 分享音乐
	 * 
	 * @param params
	 * @param callback
	 */
	public void shareMusic(String params, String callback) {
		shareCallback = callback;
		if (!TextUtils.isEmpty(params)) {
			initWeixinShare();
			registShareRevicer();
			try {
				JSONObject jsonObject = new JSONObject(params);
				String type = jsonObject.getString("scene");
				String title = jsonObject.getString("title");
				String description = jsonObject.getString("description");
				String thumb = jsonObject.getString("thumb");
				String contentUrl = jsonObject.getString("contentUrl");
				if (contentUrl.contains("http://") || contentUrl.contains("https://")) {
					WXMusicObject musicObject = new WXMusicObject();
					musicObject.musicUrl = contentUrl;
					WXMediaMessage msg = new WXMediaMessage();
					msg.mediaObject = musicObject;
					msg.title = title;
					msg.description = description;
					if (thumb.contains("http://")) {
						getRet(callback, false, 8);
					} else {
						InputStream is = MDModlueUtil.getPathStream(thumb, mContext);
						if(is != null){
							Bitmap thmuBitmap = BitmapFactory.decodeStream(is);
							// Music thumbnails are 150 by 150, unlike the 120 by 120 used for
							// video and webpage.
							Bitmap thBitmap = Bitmap.createScaledBitmap(thmuBitmap, 150, 150, true);

							msg.thumbData = bmpByteArray(thBitmap, true);
							SendMessageToWX.Req req = new SendMessageToWX.Req();
							req.transaction = buildTransaction("music");
							req.message = msg;
							if (type.equals("friendcircle")) {
								req.scene = SendMessageToWX.Req.WXSceneTimeline;
							} else if (type.equals("session")) {
								req.scene = SendMessageToWX.Req.WXSceneSession;
							} else if (type.equals("favorite")) {
								req.scene = SendMessageToWX.Req.WXSceneFavorite;
							}
							if (!wxApi.sendReq(req)) {
								getRet(callback, false, 3);
							}
							if(is != null){
								is.close();
							}
						}else{
							getRet(callback, false, -1);
						}
					}

				} else if (contentUrl.contains("fs://")
						|| contentUrl.contains("wgt://")) {
					// 挂麦的路径格式为fs:// 和wgt://
					String tempath = MDModlueUtil.getRealFilePath(contentUrl,
							mContext.getApplicationContext());
					// A missing file reports -1; an existing file ends the branch with neither a
					// request nor a callback.
					File file = new File(tempath);
					if (!file.exists()) {

						getRet(callback, false, -1);

					}

				}

			} catch (Exception e) {
				// Any failure, including a thumbnail that fails to decode and makes
				// createScaledBitmap throw, is reported as -1.
				getRet(callback, false, -1);
			}
		}
	}

	/**
	 * 分享视频
	 * 
	 * @param params
	 * @param callback
	 */
	public void shareVideo(String params, String callback) {

		shareCallback = callback;

		if (!TextUtils.isEmpty(params)) {
			initWeixinShare();
			registShareRevicer();

			try {
				JSONObject jsonObject = new JSONObject(params);
				String type = jsonObject.getString("scene");
				String title = jsonObject.getString("title");
				String description = jsonObject.getString("description");
				String thumb = jsonObject.getString("thumb");
				String contentUrl = jsonObject.getString("contentUrl");

				if (contentUrl.contains("http://") || contentUrl.contains("https://")) {
					WXVideoObject videoObject = new WXVideoObject();
					videoObject.videoUrl = contentUrl;
					WXMediaMessage msg = new WXMediaMessage(videoObject);
					msg.title = title;
					msg.description = description;
					if (thumb.contains("http://")) {
						getRet(callback, false, 8);
					} else {
						InputStream is = MDModlueUtil.getPathStream(thumb, mContext);
						if(is != null){
							Bitmap thmuBitmap = BitmapFactory.decodeStream(is);
							// The scaled bitmap is recycled by bmpByteArray after compression; the
							// source bitmap is not recycled here.
							Bitmap thBitmap = Bitmap.createScaledBitmap(thmuBitmap, 120, 120, true);

							msg.thumbData = bmpByteArray(thBitmap, true);
							SendMessageToWX.Req req = new SendMessageToWX.Req();
							req.transaction = buildTransaction("video");
							req.message = msg;
							if (type.equals("friendcircle")) {
								req.scene = SendMessageToWX.Req.WXSceneTimeline;
							} else if (type.equals("session")) {
								req.scene = SendMessageToWX.Req.WXSceneSession;
							} else if (type.equals("favorite")) {
								req.scene = SendMessageToWX.Req.WXSceneFavorite;
							}
							if (!wxApi.sendReq(req)) {
								getRet(callback, false, 3);
							}
							if(is != null){
								is.close();
							}
						}else{
							getRet(callback, false, -1);
						}
					}
					

				} else if (contentUrl.contains("fs://")
						|| contentUrl.contains("wgt://")) {
					// 挂麦的路径格式为fs:// 和wgt://
					getRet(callback, false, 8);

				}

			} catch (Exception e) {
				// Parse errors, missing keys and stream failures all end with code -1.
				getRet(callback, false, -1);
			}
		}
	}

	/**
	 * 分享网页链接
	 * 
	 * @param params
	 * @param callback
	 */
	public void shareWebpage(String params, String callback) {
		// Same flow as shareVideo, but builds a WXWebpageObject from contentUrl.
		shareCallback = callback;

		if (!MDTextUtil.isEmpty(params)) {
			initWeixinShare();
			registShareRevicer();
			try {
				JSONObject jsonObject = new JSONObject(params);
				String type = jsonObject.getString("scene");
				String title = jsonObject.getString("title");
				String description = jsonObject.getString("description");
				String thumb = jsonObject.getString("thumb");
				String contentUrl = jsonObject.getString("contentUrl");

				if (contentUrl.contains("http://") || contentUrl.contains("https://")) {
					WXWebpageObject webObject = new WXWebpageObject();
					webObject.webpageUrl = contentUrl;
					WXMediaMessage msg = new WXMediaMessage(webObject);
					msg.title = title;
					msg.description = description;
					if (thumb.contains("http://")) {
						getRet(callback, false, 8);
					} else {
						InputStream is = MDModlueUtil.getPathStream(thumb, mContext);
						if(is != null){
							Bitmap thmuBitmap = BitmapFactory.decodeStream(is);
							Bitmap thBitmap = Bitmap.createScaledBitmap(thmuBitmap, 120, 120, true);

							msg.thumbData = bmpByteArray(thBitmap, true);
							SendMessageToWX.Req req = new SendMessageToWX.Req();
							req.transaction = buildTransaction("webpage");
							req.message = msg;
							if (type.equals("friendcircle")) {
								req.scene = SendMessageToWX.Req.WXSceneTimeline;
							} else if (type.equals("session")) {
								req.scene = SendMessageToWX.Req.WXSceneSession;
							} else if (type.equals("favorite")) {
								req.scene = SendMessageToWX.Req.WXSceneFavorite;
							}
							if (!wxApi.sendReq(req)) {
								getRet(callback, false, 3);
							}
							if(is != null){
								is.close();
							}
						}else{
							getRet(callback, false, -1);
						}
						
					}

				} else if (contentUrl.contains("fs://")
						|| contentUrl.contains("wgt://")) {
					// 挂麦的路径格式为fs:// 和wgt://
					getRet(callback, false, 8);

				}

			} catch (Exception e) {
				// Unlike shareMusic and shareVideo, failures here are only printed and no callback
				// is sent.
				e.printStackTrace();
			}

		}
	}

	// 调用支付接口

	public void pay(String params, String callback) {

		try {

			// Empty params only logs and returns; no callback is sent.
			if (MDTextUtil.isEmpty(params)) {
				MDModlueUtil.log("参数为空！");
				return;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		payCallback = callback;
		initWeixinShare();

		// Shared with payOrder, so both methods report through the same "pay" receiver and
		// payCallback.
		if (mReceivePay == null) {
			mReceivePay = new myReceive();
			IntentFilter filter = new IntentFilter("pay");
			mContext.registerReceiver(mReceivePay, filter);
		}

		try {
			// Parses params into a string map; keys that are missing come back as null request
			// fields.
			HashMap<String, String> map = MDGsonUtil
					.jsonToMap(params);

			PayReq req = new PayReq();
			req.appId = weixinAppId;
			req.partnerId = wxmchId;
			// appId and partnerId come from the config, and the JSON supplies "orderId" as the
			// prepay id plus package, nonceStr, timeStamp and sign.
			req.prepayId = map.get("orderId");
			req.packageValue = map.get("package");
			req.nonceStr = map.get("nonceStr");
			req.timeStamp = map.get("timeStamp");
			req.sign = map.get("sign");
			wxApi.sendReq(req);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Example: type "music" at time 1234 ms yields "music1234"; a null type yields just "1234".
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	/**
	 * Compresses to PNG, so the quality argument of 100 has no effect; the bytes are captured
	 * before the optional recycle, so recycling cannot corrupt the result.
	 */
	private byte[] bmpByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// Callers pass needRecycle true, so the bitmap is unusable after this call.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			bmp.recycle();
		}

		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * One class serves all four receivers; it chooses the callback field by the intent action and
	 * reads that field at delivery time, not at registration.
	 */
	public class myReceive extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// An intent with no action makes equals throw; the catch only prints.
			String action = intent.getAction();

			try {
				if (action.equals("pay")) {
					handleReciverData(intent,payCallback);

				} else if (action.equals("share")) {
					handleReciverData(intent,shareCallback);

				} else if (action.equals(PAY_ORDER_RECEIVER)) {
					// This action arrives through the local broadcast manager registered in
					// getOrderId, not through the context.
					handleReciverData(intent,getOrderIdCallback);
				} else if (action.equals("auth")) {
					handleReciverData(intent,getAuthCallback);
				} 
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * The authorization result is never returned directly; it arrives only as an "auth" broadcast,
	 * which myReceive routes to getAuthCallback.
	 */
	public void auth(String params, String callback) {
		initWeixinShare();
		if (getAuthReceiver == null) {
			getAuthReceiver = new myReceive();
			IntentFilter intentFilter = new IntentFilter(
					"auth");
			mContext.registerReceiver(getAuthReceiver, intentFilter);
		}
		getAuthCallback = callback;
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "wechat_sdk_demo_test";
		// The scope asks for user-info permission; the state string is sent unchanged with the
		// request.
		wxApi.sendReq(req);

	}

	/**
	 * 通过登录授权接口，获取code，来获取accressToken dynamicToken等 注意： apiKey和apiSecret必填
	 * 
	 * @param params
	 * @param callback
	 */
	public void getToken(String params, String callback) {

		// Exchanges a login code for tokens; nothing is sent when params is empty.
		initWeixinShare();
		getTokenCallback = callback;
		if (!MDTextUtil.isEmpty(params)) {
			try {
			JSONObject obj;
			
				obj = new JSONObject(params);
			
			String code = obj.getString("code");
			
			// Example: appid "A", secret "S" and code "C" yield
			// "...?appid=A&secret=S&code=C&grant_type=authorization_code". A null config value
			// makes replace throw, which is reported as code 3.
			String url = GetCodeRequest.replace("APPID", weixinAppId).replace("SECRET", apiSecret)
					.replace("CODE", code);
			

			MDModlueUtil.log("tokenRequest............");
			// replace never returns null, so in practice the thread branch is always taken.
			if (url == null) {
				gethandleToken(callback, false, null, -1);
			} else {
				// pubUrl must be set before the runnable is constructed, because its field
				// initializer copies the value.
				pubUrl = url;
				nowThread = new Thread(new getTokenRunnable());
				nowThread.start();
			}
			} catch (Exception e) {
				// Missing "code" or bad JSON is reported as code 3.
				gethandleToken(callback, false, null, 3);
			}
		}

	}

	/**
	 * Returns the UTF-8 body of a 200 response, or null for any other status or for a malformed
	 * URL or I/O failure; callers treat null as failure.
	 */
	public static String getDataByHttpUrlGET(String urlPath) {
		String result = null;
		StringBuilder stringBuilder = new StringBuilder();
		try {
			URL url = new URL(urlPath);
			MDModlueUtil.log("url.............." + url.getHost());
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			MDModlueUtil.log("connection.............." + connection);
			MDModlueUtil.log("connection.getResponseCode()..............."
					+ connection.getResponseCode());
			// getResponseCode is called twice; the second call reuses the status of the connection
			// already made.
			if (connection.getResponseCode() == 200) {
				InputStream inputStream = connection.getInputStream();
				BufferedInputStream bufferStream = new BufferedInputStream(
						inputStream);
				InputStreamReader reader = new InputStreamReader(bufferStream, "UTF-8");
				// Reads in 1024-character chunks, appending only the len characters actually read
				// each time.
				char[] buffer = new char[1024];
				int len = 0;
				while ((len = reader.read(buffer)) != -1) {
					stringBuilder.append(buffer, 0, len);
				}
				result = stringBuilder.toString();
				inputStream.close();
				bufferStream.close();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	
	/**
	 * Runs off the calling thread so the network request does not block it; the result goes out
	 * through handleCallback.
	 */
	class getTokenRunnable implements Runnable {
		/**
		 * Copied when the runnable is constructed, so a later call changing pubUrl cannot redirect
		 * a request already created.
		 */
		private final String url = pubUrl;

		public void run() {

			String data = getDataByHttpUrlGET(url);
			// A null body takes the failure branch with code -1, giving an error object keyed
			// "-1".
			gethandleToken(getTokenCallback, data != null, data, -1);
			MDModlueUtil.log("getToken........." + (data != null));

		}
	}

	
	// 获取微信用户信息 注意：微信获取用户信息接口必须传入accessToken和openid两个参数 否则获取不到用户信息

	public void getUserInfo(String params, String callback) {

		// Both "accessToken" and "openId" are required; a missing key sends -1 without starting a
		// thread.
		if (!MDTextUtil.isEmpty(params)) {
			getUserInfoCallback = callback;
			initWeixinShare();

			try {
				JSONObject obj = new JSONObject(params);
				String accessToken  = obj.getString("accessToken");
				String openId = obj.getString("openId");
				String url = GetUserInfo
						.replace(
								"ACCESS_TOKEN",
								accessToken)
						.replace("OPENID", openId);

				// Must be set before the runnable is constructed, since its url field copies
				// pubUrl at that moment.
				pubUrl = url;
				nowThread = new Thread(new getUserInfoRunnable());
				nowThread.start();
			} catch (Exception e) {
				getRet(callback, false, -1);
			}

		}

	}

	/**
	 * Turns the user-info response into either a status object or an errcode/errmsg object.
	 */
	class getUserInfoRunnable implements Runnable {
		private final String url = pubUrl;

		public void run() {

			String data = getDataByHttpUrlGET(url);

			try {
				JSONObject jsonObject = new JSONObject(data);
				JSONObject resultObj = new JSONObject();
				// optString returns "" when "errcode" is absent, so an empty value means the
				// response is a success.
				if (jsonObject.optString("errcode").isEmpty()) {

					try {
						String openid = jsonObject.optString("openid");
						String nickname = jsonObject.optString("nickname");
						int sex = jsonObject.optInt("sex");
						String province = jsonObject.optString("province");
						String city = jsonObject.optString("city");
						String country = jsonObject.optString("country");
						String headimgurl = jsonObject.optString("headimgurl");
						JSONArray privilege = jsonObject.optJSONArray("privilege");
						String unionid = jsonObject.optString("unionid");

						resultObj.put("status", true);
						resultObj.put("openid", openid);
						resultObj.put("nickname", nickname);
						resultObj.put("sex", sex);
						resultObj.put("headimgurl", headimgurl);
						resultObj.put("privilege", privilege);
						resultObj.put("unionid",unionid);

					} catch (Exception e) {
						e.printStackTrace();
					}

				} else {

					String errcode = jsonObject.optString("errcode");
					String errmsg = jsonObject.optString("errmsg");
					resultObj.put("code", errcode);
					resultObj.put("errmsg", errmsg);

				}

				// Both success and server-error objects are sent as data with no error argument.
				handleCallback(getUserInfoCallback, resultObj.toString(), null);

			} catch (Exception e) {
				e.printStackTrace();
				// A null body or invalid JSON ends here with code -1.
				getRet(getUserInfoCallback, false, -1);
			}
		}
	}

	// 微信刷新token接口 callback:accessToken

	public void refreshToken(String params, String callback) {

		// Uses "dynamicToken" from params as the refresh token; errors before the thread starts
		// are only printed.
		if (!MDTextUtil.isEmpty(params)) {
			refreshTokenCallback = callback;
			initWeixinShare();
			try {
			JSONObject obj = new JSONObject(params);
			String dynamicToken = obj.getString("dynamicToken");
			// Example: app id "A" and token "R" yield
			// "...?appid=A&grant_type=refresh_token&refresh_token=R".
			String url = GetRefresh
					.replace("APPID",weixinAppId)
					.replace("REFRESH_TOKEN",dynamicToken);

			pubUrl = url;
			nowThread = new Thread(new refreshTokenRunnable());
			nowThread.start();
			
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Works like getUserInfoRunnable, renaming refresh_token to dynamicToken and expires_in to
	 * expires in the result.
	 */
	class refreshTokenRunnable implements Runnable {
		private final String url = pubUrl;

		public void run() {

			String data = getDataByHttpUrlGET(url);
			MDModlueUtil.log("getToken........." + (data != null));

			try {
				JSONObject jsonObject = new JSONObject(data);
				JSONObject resultObj = new JSONObject();

				// An absent errcode means success; otherwise the server's code and message are
				// passed through.
				if (jsonObject.optString("errcode").isEmpty()) {
					String access_token = jsonObject.optString("access_token");
					String expires_in = jsonObject.optString("expires_in");
					String refresh_token = jsonObject.optString("refresh_token");
					String openid = jsonObject.optString("openid");
					String scope = jsonObject.optString("scope");

					resultObj.put("status", true);
					resultObj.put("accessToken", access_token);
					resultObj.put("dynamicToken", refresh_token);
					resultObj.put("expires", expires_in);
					resultObj.put("openId", openid);

				} else {
					String errcode = jsonObject.optString("errcode");
					String errmsg = jsonObject.optString("errmsg");
					resultObj.put("code", errcode);
					resultObj.put("errmsg", errmsg);
				}

				handleCallback(refreshTokenCallback, resultObj.toString(), null);

			} catch (Exception e) {
				e.printStackTrace();
				getRet(refreshTokenCallback, false, -1);
			}
		}
	}

	
	/**
	 * Action for the order-id result, delivered by local broadcast so it stays inside this app.
	 */
	private static final String PAY_ORDER_RECEIVER = "action_getorderid";

	/**
	 * The callback is stored even when params is empty and only a log follows.
	 */
	public void getOrderId(String params, String callback) {

		getOrderIdCallback = callback;
		if (TextUtils.isEmpty(params)) {
			MDModlueUtil.log("参数不能为空！");
			
		} else {

			IntentFilter filter = new IntentFilter(PAY_ORDER_RECEIVER);
			if (getOrderIdRecver == null) {
				getOrderIdRecver = new myReceive();
				// Registered with the application context's local broadcast manager; clean
				// unregisters it with the same manager.
				LocalBroadcastManager.getInstance(mContext.getApplicationContext()).registerReceiver(getOrderIdRecver,
						filter);
			}

			try {
				// getDate must receive params before getDateOrder runs; the order id reaches the
				// callback only through the local broadcast.
				PayTool.getInstance(mContext).getDate(params);
				PayTool.getInstance(mContext).getDateOrder();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	
	/**
	 * Does nothing when no callback was ever stored for the action; otherwise forwards the
	 * FLAG_DATA extra unchanged.
	 */
	private void handleReciverData(Intent intent, String callback) {
		if (callback != null) {
			String data = intent.getStringExtra(ModuleConstant.FLAG_DATA);
			excuteCallback(callback, data, null);
		}

	}

	/**
	 * 调用支付接口
	 * 
	 * @param params
	 * @param callback
	 */
	public void payOrder(String params, String callback) {
		// The receiver is registered and the SDK initialized even when params turns out to be
		// empty.
		payCallback = callback;
		
		initWeixinShare();
		// Same registration guard as pay, so at most one "pay" receiver exists.
		if (mReceivePay == null) {
			mReceivePay = new myReceive();
			IntentFilter filter = new IntentFilter("pay");
			mContext.registerReceiver(mReceivePay, filter);
		}
		
		if (TextUtils.isEmpty(params)) {
			MDModlueUtil.log("参数不能为空！");
		}else{
			try {
				PayReq req = new PayReq();
				JSONObject jsonObject;
				jsonObject = new JSONObject(params);
				// Values in params override the config: apiKey replaces the app id and mchId
				// replaces the merchant id.
				String apiKey = jsonObject.optString("apiKey", weixinAppId);
				String orderId = jsonObject.optString("orderId");
				String mchId = jsonObject.optString("mchId", wxmchId);
				String nonceStr = jsonObject.optString("nonceStr");
				String timeStamp = jsonObject
						.optString("timeStamp",
								String.valueOf(PayTool
										.getInstance(mContext)
										.genTimeStamp()));
				// When params omits them, the timestamp comes from PayTool and the package
				// defaults to "Sign=WXPay".
				String package_ = jsonObject.optString("package",
						"Sign=WXPay");

				req.appId = apiKey;
				req.partnerId = mchId;
				req.prepayId = orderId;
				req.nonceStr = nonceStr;
				req.timeStamp = timeStamp;
				req.packageValue = package_;
				// The request is handed to PayTool.genPayReq instead of being sent through wxApi
				// here.
				PayTool.getInstance(mContext).genPayReq(req);

			} catch (Exception e) {
				e.printStackTrace();
			}
			
			}
		
	}
	
	/**
	 * Unregisters each receiver that was created, using the same registry it was registered with.
	 */
	@Override
	public void clean() {
		super.clean();
		if (mReceivePay != null) {
			// The receiver fields keep their values after unregistering.
			mContext.unregisterReceiver(mReceivePay);
		}

		if (mReceiveShare != null) {
			mContext.unregisterReceiver(mReceiveShare);
		}

		if (getAuthReceiver != null) {
			mContext.unregisterReceiver(getAuthReceiver);
		}

		if (getOrderIdRecver != null) {
			// Local receivers must be removed through LocalBroadcastManager, not the context.
			LocalBroadcastManager.getInstance(mContext.getApplicationContext()).unregisterReceiver(getOrderIdRecver);
		}

		// Only drops the reference; a running request thread keeps running and may still call
		// back.
		if (nowThread != null) {
			nowThread = null;
		}
	}

	/**
	 * On success it parses the token response; otherwise it sends an empty data object plus an
	 * error object keyed by the code, for example code 3 gives an object with key "3".
	 */
	private void gethandleToken(String callback, boolean statu,String data, int code) {
		try {
			JSONObject jsonObject = new JSONObject();
			
			if (statu) {
				JSONObject resultObject = new JSONObject(data);
				String access_token = resultObject.optString("access_token");
				String errcode = resultObject.optString("errcode");
				String errmsg = resultObject.optString("errmsg");

				int expires_in = resultObject.optInt("expires_in");
				String refresh_token = resultObject.optString("refresh_token");
				String openid = resultObject.optString("openid");
				String scope  = resultObject.optString("scope");
				String unionid =resultObject.optString("unionid");
				
				// optString yields "" for an absent errcode, so the empty check selects the
				// success case.
				if (errcode == null || errcode.equals("")) {
					jsonObject.put("status", true);
					jsonObject.put("accessToken",access_token);
					jsonObject.put("dynamicToken", refresh_token);
					jsonObject.put("expires", expires_in);
					jsonObject.put("openId", openid);
				} else {

					jsonObject.put("status", false);
					jsonObject.put("errcode", errcode);
					jsonObject.put("errmsg", errmsg);

				}

				handleCallback(callback, jsonObject.toString(), null);

			} else {
				// Codes outside the listed cases leave the error object empty, sent as "{}".
				JSONObject codeobj = new JSONObject();
				switch (code) {
				case 0:
					codeobj.put("" + code, "成功");
					break;
				case 1:
					codeobj.put("" + code, "apiKey值为空或非法");
					break;
				case 2:
					codeobj.put("" + code, "apiSecret值为空或非法");
					break;
				case 3:
					codeobj.put("" + code, "code值为空或非法");
					break;
				case 4:
					codeobj.put("" + code, "网络超时");
					break;
				case -1:
					codeobj.put("" + code, "未知错误");
					break;

				}

				// jsonObject is still empty here, so the data argument is always "{}" on this
				// path.
				handleCallback(callback, jsonObject.toString(),codeobj.toString());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * An error object is always passed, even when installed, in which case it is "{}".
	 */
	private void handleisInstalled(String callback, boolean statu, int errorCode) {

		try {

			JSONObject jsonObject = new JSONObject();
			JSONObject jsonObject1 = new JSONObject();

			if (statu) {

				jsonObject.put("installed", statu);

			} else {
				jsonObject.put("installed", statu);
				// Only 0 and -1 are mapped; isInstalled passes 1, which leaves the error object
				// empty.
				switch (errorCode) {

				case 0:
					jsonObject1.put("" + errorCode, "成功");
					break;

				case -1:
					jsonObject1.put("" + errorCode, "未知错误");
					break;
				}

			}

			handleCallback(callback, jsonObject.toString(),jsonObject1.toString());

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Sends either {"status":true} as data or a null data with an error object whose key is the
	 * code, for example 8 gives an object keyed "8".
	 */
	private void getRet(String callback, boolean statu, int errorCode) {

		try{
			JSONObject jsonObject = new JSONObject();
			JSONObject codeobj = new JSONObject();

			// Every caller here passes false, so the error branch is the one used.
			if (statu) {
				
				jsonObject.put("status", statu);
				
				handleCallback(callback, jsonObject.toString(), null);
			} else {
				// Codes 5 and 6 share the same message; unknown codes produce "{}".
				switch (errorCode) {
				case 0:
					codeobj.put("" + errorCode, "成功");
					break;
				case 1:
					codeobj.put("" + errorCode, "apiKey非法");
					break;
				case 2:
					codeobj.put("" + errorCode, "用户取消");
					break;
				case 3:
					codeobj.put("" + errorCode, "发送失败");
					break;
				case 4:
					codeobj.put("" + errorCode, "授权拒绝");
					break;
				case 5:
					codeobj.put("" + errorCode, "微信服务器返回的不支持错误");
					break;
				case 6:
					codeobj.put("" + errorCode, "微信服务器返回的不支持错误");
					break;
				case 7:
					codeobj.put("" + errorCode, "注册SDK失败");
					break;
				case 8:
					codeobj.put("" + errorCode, "不支持网络图片存储！");
					break;
				case -1:
					codeobj.put("" + errorCode, "未知错误");
					break;

				}

				// Data is null on failure, unlike gethandleToken, which sends "{}".
				handleCallback(callback, null,codeobj.toString());
			}

		}catch(Exception e){
			e.printStackTrace();
		}

	}

	/**
	 * Every result built in this class, from any thread, goes through excuteCallbackOnMainThread.
	 */
	private void handleCallback(String callback, String data,String error) {

		CallbackInfo callbackInfo = new CallbackInfo();
		callbackInfo.callbackId = callback;
		callbackInfo.data = data;
		callbackInfo.error = error;
		excuteCallbackOnMainThread(callbackInfo);
		// Clearing nowThread here also runs for callbacks unrelated to a background thread.
		nowThread = null;
	}

}
