/*
 * Drives the weiXin module against a local WeiXinServer under Robolectric. Before each test the
 * module's static URL fields are pointed at a fresh server, and after it the server is stopped.
 * Page calls go out over HTTP, so their callbacks are waited for with AppRun.await before
 * comparing. Answers from the WeChat app are imitated by deliver, which carries a response to the
 * app's entry activity the way the SDK's message channel would.
 */
package com.pelronor.hybird.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pelronor.hybird.md.engine.AppRun;
import com.pelronor.hybird.md.engine.RecordingWebView;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.module.wx.MDWeiXin;
import com.pelronor.hybird.module.wx.PayTool;
import com.pelronor.mdlife.wxapi.WXEntryActivity;
import com.pelronor.mdlife.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;

import stubserver.WeiXinServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class WeiXinTest {

    private WeiXinServer server;

    @Before
    public void startServer() throws IOException {
        server = new WeiXinServer();
        // url swaps only the scheme and host, so a field still pointing at the previous test's
        // server moves to this server's port. That includes the port-1 address set at the getToken
        // network-error step.
        MDWeiXin.GetCodeRequest = server.url(MDWeiXin.GetCodeRequest);
        MDWeiXin.GetUserInfo = server.url(MDWeiXin.GetUserInfo);
        MDWeiXin.GetRefresh = server.url(MDWeiXin.GetRefresh);
        PayTool.UnifiedOrder = server.url(PayTool.UnifiedOrder);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** What WeChat does with its answer: sends it to the app's entry activity. */
    public static ActivityController<? extends Activity> deliver(Activity app, BaseResp resp, Class<? extends Activity> entry) {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = entry.getName();
        args.bundle = bundle;
        args.content = "weixin://sendresp?appid=YOUR_WEIXIN_APP_ID";
        args.token = "com.tencent.mm.openapi.token";
        MMessageActV2.send(app, args);
        Intent intent = shadowOf(app).getNextStartedActivity().putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(entry, intent).setup();
        AppRun.idle();
        return controller;
    }

    @Test
    public void notInstalledAndSendFails() {
        MDWebview page = new AppRun().page("root");
        // No WeChat app is installed under Robolectric. isInstalled returns "false" directly and
        // also answers callback 1 with an empty error object.
        assertEquals("false", AppRun.call(page, "weiXin", "isInstalled", null, "1"));
        assertTrue(AppRun.urls(page).contains(AppRun.callback("1", "{\"installed\":false}", "{}")));
        AppRun.call(page, "weiXin", "shareImage", "{\"contentUrl\":\"widget://logo.png\",\"scene\":\"session\","
                + "\"thumb\":\"widget://logo.png\"}", "2");
        // Sharing fails without the app, and the failure is reported as error code 3.
        assertTrue(AppRun.urls(page).contains(AppRun.callback("2", null, "{\"3\":\"发送失败\"}")));
    }

    @Test
    public void answersThroughTheEntryActivitiesReachTheCallbacks() {
        AppRun app = new AppRun();
        MDWebview page = app.page("root");
        AppRun.call(page, "weiXin", "auth", null, "1");
        SendAuth.Resp auth = new SendAuth.Resp();
        auth.code = "C1";
        // The auth response has the default errCode 0, so the callback reports status true with
        // the code C1.
        deliver(app.activity, auth, WXEntryActivity.class);
        assertTrue(AppRun.urls(page).contains(AppRun.callback("1", "{\"status\":true,\"code\":\"C1\",\"errCode\":0}", null)));

        AppRun.call(page, "weiXin", "shareText", "{\"text\":\"hi\",\"scene\":\"session\"}", "2");
        SendMessageToWX.Resp share = new SendMessageToWX.Resp();
        // A user cancel, -2 in the SDK, is reported as status false with code -2.
        share.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        deliver(app.activity, share, WXEntryActivity.class);
        assertTrue(AppRun.urls(page).contains(AppRun.callback("2", "{\"status\":false,\"code\":-2}", null)));

        PayResp paid = new PayResp();
        AppRun.call(page, "weiXin", "pay", "{\"orderId\":\"wx1\",\"nonceStr\":\"n\"}", "3");
        // A PayResp with the default errCode 0 answers both pay and payOrder with status true,
        // through WXPayEntryActivity.
        deliver(app.activity, paid, WXPayEntryActivity.class);
        assertTrue(AppRun.urls(page).contains(AppRun.callback("3", "{\"status\":true,\"code\":0}", null)));
        AppRun.call(page, "weiXin", "payOrder", "{\"orderId\":\"wx2\",\"nonceStr\":\"n\"}", "4");
        deliver(app.activity, paid, WXPayEntryActivity.class);
        assertTrue(AppRun.urls(page).contains(AppRun.callback("4", "{\"status\":true,\"code\":0}", null)));
    }

    @Test
    public void errorsOfTheServiceAndTheNetworkAndHttpsPagesAreAnswered() {
        MDWebview page = new AppRun().page("root");
        // The server knows no access token "expired" and answers errcode 40001. The module passes
        // it on as a string code with its errmsg.
        AppRun.call(page, "weiXin", "getUserInfo", "{\"accessToken\":\"expired\",\"openId\":\"o1\"}", "1");
        assertEquals(AppRun.callback("1", "{\"code\":\"40001\",\"errmsg\":\"invalid credential\"}", null),
                AppRun.await(page, "1", 1));
        AppRun.call(page, "weiXin", "refreshToken", "{\"dynamicToken\":\"expired\"}", "2");
        assertEquals(AppRun.callback("2", "{\"code\":\"40030\",\"errmsg\":\"invalid refresh_token\"}", null),
                AppRun.await(page, "2", 1));
        // The port is replaced with 1, so getToken's request fails on the network and is answered
        // with error -1 and an empty result.
        MDWeiXin.GetCodeRequest = MDWeiXin.GetCodeRequest.replaceFirst(":\\d+/", ":1/");
        AppRun.call(page, "weiXin", "getToken", "{\"code\":\"c\"}", "3");
        assertEquals(AppRun.callback("3", "{}", "{\"-1\":\"未知错误\"}"), AppRun.await(page, "3", 1));
        AppRun.call(page, "weiXin", "shareWebpage", "{\"scene\":\"session\",\"title\":\"T\",\"description\":\"D\","
                + "\"thumb\":\"widget://logo.png\",\"contentUrl\":\"https://example.com/\"}", "4");
        // A share with an https page gets the same code 3 failure as the image share without the
        // app.
        assertTrue(AppRun.urls(page).contains(AppRun.callback("4", null, "{\"3\":\"发送失败\"}")));
    }

    @Test
    public void tokensUserInfoAndOrderFromTheService() throws Exception {
        MDWebview page = new AppRun().page("root");
        // authorize makes the server map a fresh code to o1, and getToken exchanges that code for
        // tokens.
        AppRun.call(page, "weiXin", "getToken", "{\"code\":\"" + server.authorize("o1") + "\"}", "1");
        // The split assumes the result sits between "1"," and ",null as escaped JSON. Unescaping
        // the quotes gives the module's openId, accessToken and dynamicToken.
        org.json.JSONObject token = new org.json.JSONObject(AppRun.await(page, "1", 1).split("\"1\",\"")[1].split("\",null")[0]
                .replace("\\\"", "\""));
        assertEquals("o1", token.getString("openId"));
        AppRun.call(page, "weiXin", "getUserInfo", "{\"accessToken\":\"" + token.getString("accessToken") + "\",\"openId\":\"o1\"}", "2");
        assertTrue(AppRun.await(page, "2", 1).contains("\\\"nickname\\\":\\\"user o1\\\""));
        AppRun.call(page, "weiXin", "refreshToken", "{\"dynamicToken\":\"" + token.getString("dynamicToken") + "\"}", "3");
        // The server removes the refresh token and issues new tokens for the same openid, so the
        // answer still names o1.
        assertTrue(AppRun.await(page, "3", 1).contains("\\\"openId\\\":\\\"o1\\\""));
        // A code that was never issued gets errcode 40029. A code already exchanged gets the same,
        // because the server removes it on first use.
        AppRun.call(page, "weiXin", "getToken", "{\"code\":\"unknown\"}", "4");
        assertEquals(AppRun.callback("4", "{\"status\":false,\"errcode\":\"40029\",\"errmsg\":\"invalid code\"}", null),
                AppRun.await(page, "4", 1));

        AppRun.call(page, "weiXin", "getOrderId", "{\"body\":\"B\",\"out_trade_no\":\"T9\",\"total_fee\":1}", "5");
        String answer = AppRun.await(page, "5", 1);
        // The server files the order under out_trade_no T9 with its prepay id first, and the
        // module answers that id as orderId.
        assertTrue(answer, answer.contains("\\\"orderId\\\":\\\"" + server.orders.get("T9")[0] + "\\\""));
    }
}
