/*
 * Builds a WeChat Pay order and gets it paid through calls on one shared instance. getDate reads
 * the app id, merchant id and signing key from the weiXin config and fills the order from the
 * page's JSON. getDateOrder posts that order as signed XML to UnifiedOrder on a new thread and
 * broadcasts the prepay id or the error. genPayReq signs a given PayReq and hands it to the WeChat
 * SDK. getDate must run before getDateOrder, since getDateOrder reads the order getDate stored,
 * and sign uses the key field getDate set.
 */
package com.pelronor.hybird.module.wx;

import android.content.Context;
import android.util.Xml;

import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.module.rsa.RsaCrypto;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * WeChat Pay for the module: the order the page asks for (getDate), its prepay id from WeChat Pay's
 * unified-order service (getDateOrder), and the signed pay request sent through the SDK
 * (genPayReq). Requests are signed with the weiXin config's apiSecret.
 */
public class PayTool {

    /** WeChat Pay's unified-order service. */
    public static String UnifiedOrder = "https://api.mch.weixin.qq.com/pay/unifiedorder";

    /**
     * The one instance; appId, mchId, key and payInfo live on it, so whatever getDate stored is
     * what the later calls use.
     */
    private static PayTool instance;

    private final Context context;
    private String appId;
    private String mchId;
    private String key;
    private PayInfo payInfo;

    private PayTool(Context context) {
        // Keeps the application context, so the instance, held in a static field for the life of
        // the process, does not keep a caller's activity alive.
        this.context = context.getApplicationContext();
    }

    public static synchronized PayTool getInstance(Context context) {
        // Only the first caller's context is used; later calls ignore their argument.
        if (instance == null) {
            instance = new PayTool(context);
        }
        return instance;
    }

    /**
     * The order from the page's {body, out_trade_no, total_fee, spbill_create_ip?, trade_type?},
     * for the app and merchant of the weiXin config.
     */
    public void getDate(String params) throws JSONException {
        JSONObject config = new JSONObject(MDModlueUtil.getThirdConfigInfo("weiXin", context));
        appId = config.optString("apiKey");
        key = config.optString("apiSecret");
        mchId = config.optString("payMchId");
        JSONObject p = new JSONObject(params);
        payInfo = new PayInfo();
        payInfo.setAppid(appId);
        payInfo.setMch_id(mchId);
        // A fresh 32-character nonce for each order: a random UUID's 36 characters without its
        // four dashes.
        payInfo.setNonce_str(UUID.randomUUID().toString().replace("-", ""));
        payInfo.setBody(p.optString("body"));
        payInfo.setOut_trade_no(p.optString("out_trade_no"));
        // A missing total_fee becomes 0, and a missing body or out_trade_no becomes an empty
        // string; the two defaults below apply only when their key is absent.
        payInfo.setTotal_fee(p.optInt("total_fee"));
        payInfo.setSpbill_create_ip(p.optString("spbill_create_ip", "127.0.0.1"));
        payInfo.setTrade_type(p.optString("trade_type", "APP"));
    }

    /**
     * On a worker thread, asks the unified-order service for the order's prepay id and broadcasts
     * {status, orderId, nonceStr} or {status: false, errmsg} as ModuleConstant.ACTION_GETORDEROD.
     */
    public void getDateOrder() {
        // Takes the order now, so a getDate that runs while the request is in flight does not
        // change what is sent.
        final PayInfo order = payInfo;
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Object> answer = new HashMap<String, Object>();
                try {
                    // A TreeMap keeps the fields sorted by name, which is the order that both the
                    // signed string and the XML body list them in.
                    Map<String, String> fields = new TreeMap<String, String>();
                    fields.put("appid", order.getAppid());
                    fields.put("mch_id", order.getMch_id());
                    fields.put("nonce_str", order.getNonce_str());
                    fields.put("body", order.getBody());
                    fields.put("out_trade_no", order.getOut_trade_no());
                    fields.put("total_fee", String.valueOf(order.getTotal_fee()));
                    fields.put("spbill_create_ip", order.getSpbill_create_ip());
                    fields.put("trade_type", order.getTrade_type());
                    // The signature covers every field put so far; sign then goes into the map and
                    // the XML, but not into its own input. Example: appid=a, body=b and key K sign
                    // the string appid=a&body=b&key=K.
                    fields.put("sign", sign(fields));
                    Map<String, String> reply = post(fields);
                    // Both return_code and result_code must be SUCCESS; a missing one counts as
                    // failure, and so does an empty reply.
                    boolean ok = "SUCCESS".equals(reply.get("return_code")) && "SUCCESS".equals(reply.get("result_code"));
                    answer.put("status", ok);
                    if (ok) {
                        answer.put("orderId", reply.get("prepay_id"));
                        answer.put("nonceStr", order.getNonce_str());
                    } else {
                        // Uses err_code_des when it is present, else return_msg; if both are
                        // absent, errmsg is null.
                        answer.put("errmsg", reply.containsKey("err_code_des") ? reply.get("err_code_des") : reply.get("return_msg"));
                    }
                } catch (IOException | XmlPullParserException | NoSuchAlgorithmException e) {
                    // These failures still produce a broadcast, with status false and the
                    // exception's toString as errmsg.
                    answer.put("status", false);
                    answer.put("errmsg", String.valueOf(e));
                }
                // Sent from the worker thread, so receivers get the answer asynchronously, once
                // for each getDateOrder call.
                BroadCastTool.sendBoradcast(answer, context, ModuleConstant.ACTION_GETORDEROD);
            }
        }).start();
    }

    /**
     * Posts the fields as WeChat Pay's XML and reads its XML answer.
     */
    private static Map<String, String> post(Map<String, String> fields) throws IOException, XmlPullParserException {
        // Each value is wrapped in CDATA as it is, inside an element named after its key, under
        // one xml root.
        StringBuilder xml = new StringBuilder("<xml>");
        for (Map.Entry<String, String> e : fields.entrySet()) {
            xml.append('<').append(e.getKey()).append("><![CDATA[").append(e.getValue()).append("]]></")
                    .append(e.getKey()).append('>');
        }
        xml.append("</xml>");
        HttpURLConnection conn = (HttpURLConnection) new URL(UnifiedOrder).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        OutputStream out = conn.getOutputStream();
        out.write(xml.toString().getBytes("UTF-8"));
        out.close();
        InputStream in = conn.getInputStream();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, "UTF-8");
        Map<String, String> reply = new HashMap<String, String>();
        // Depth 2 keeps only the root's direct children, so <xml><prepay_id>x</prepay_id></xml>
        // yields prepay_id=x; nextText reads the element's text, CDATA included.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && parser.getDepth() == 2) {
                reply.put(parser.getName(), parser.nextText());
            }
        }
        in.close();
        return reply;
    }

    /**
     * WeChat Pay's signature: MD5 of the sorted, non-empty name=value pairs and key, upper-case hex.
     */
    private String sign(Map<String, String> fields) throws NoSuchAlgorithmException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<String, String>(fields).entrySet()) {
            // Null and empty values are left out of the signed string, so an empty field in the
            // order does not change the signature.
            if (e.getValue() != null && !e.getValue().isEmpty()) {
                sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
            }
        }
        // The key goes last, after the trailing & of the sorted pairs.
        sb.append("key=").append(key);
        StringBuilder hex = new StringBuilder();
        for (byte b : RsaCrypto.md5Digest(sb.toString().getBytes(Charset.forName("UTF-8")))) {
            // Each digest byte becomes two upper-case hex digits, negative bytes included (-1
            // gives FF), so a 16-byte digest gives 32 characters.
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    /**
     * Whole seconds since the epoch: the millisecond clock divided by 1000 and truncated, so
     * 12,345 ms gives 12.
     */
    public long genTimeStamp() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Signs the pay request and sends it to WeChat; false when WeChat does not take it.
     */
    public boolean genPayReq(PayReq req) throws JSONException, NoSuchAlgorithmException {
        // genPayReq can run without getDate, so when no key is stored yet it loads one from the
        // same weiXin config entry.
        if (key == null) {
            key = new JSONObject(MDModlueUtil.getThirdConfigInfo("weiXin", context)).optString("apiSecret");
        }
        // These six request fields, under the lower-case names in the map, are what is signed; the
        // signature lands in req.sign before the request is sent.
        Map<String, String> fields = new TreeMap<String, String>();
        fields.put("appid", req.appId);
        fields.put("noncestr", req.nonceStr);
        fields.put("package", req.packageValue);
        fields.put("partnerid", req.partnerId);
        fields.put("prepayid", req.prepayId);
        fields.put("timestamp", req.timeStamp);
        req.sign = sign(fields);
        // The SDK handle is created and registered with the request's own app id on every call.
        IWXAPI api = WXAPIFactory.createWXAPI(context, req.appId);
        api.registerApp(req.appId);
        return api.sendReq(req);
    }
}
