/*
 * Exposes two payment entry points to the web layer that run the Alipay SDK's blocking payV2 call
 * on a new worker thread and report the outcome through a JavaScript callback id. payOrder takes
 * an order string that is already signed from its JSON argument. pay builds the order text from
 * subject, body, amount and tradeNO plus the aliPay third-party config, signs it and appends the
 * sign type. Both store the callback id in payCallback, and the worker posts the SDK result map to
 * mHandler, which turns its status into a code object for handleCallback.
 */
package com.pelronor.hybird.module.aliPay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.md.engine.window.MDActivity;
import com.pelronor.hybird.module.rsa.RsaCrypto;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AliPay extends MDModule {

    /**
     * Callback id of the latest pay or payOrder call; a second call before the first result
     * arrives replaces it, so both results go to the newer id.
     */
    private String payCallback;

    /**
     * Message what value that tags a payment result posted from the worker thread.
     */
    private static final int SDK_PAY_FLAG = 1;
    /**
     * Signing key read by sign; getOrderInfo overwrites it from the payRsaPriKey config entry, so
     * it holds the configured key only after getOrderInfo has run.
     */
    private String RSA_PRIVATE = "";

    /**
     * A Handler built with no Looper argument binds to the Looper of the thread that constructs
     * this module, so handleMessage and the callback run there, not on the payment thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    String t = msg.obj.toString();
                    System.out.println(t);
                    // The SDK result map is wrapped to pull out its fields; only the status
                    // decides which code is reported.
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultInfo = payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // 9000 为支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        gethandleRet(payCallback, "9000");
                    } else if (TextUtils.equals(resultStatus, "8000")) {
                        gethandleRet(payCallback, "8000");
                    } else {
                        // Each listed status is forwarded unchanged as the code, and since the
                        // entries are distinct at most one matches; e.g. status 6001 sends
                        // {"code":"6001"}, while a status not in this list, or null, sends no
                        // callback at all.
                        String[] a = new String[]{"4000", "4001", "4003", "4004", "4005", "4006", "4010", "6000", "6001", "0001", "0002", "0003"};
                        for (int i = 0; i < a.length; i++) {
                            if (TextUtils.equals(resultStatus, a[i])) {
                                gethandleRet(payCallback, a[i]);
                            }
                        }
                    }
                    break;
                }
            }
        }
    };

    public AliPay(Context context, MDWebview webview) {
        super(context, webview);
    }


    /**
     * 使用已签名的订单信息调用SDK支付
     */
    public void payOrder(final String oArgs, String strFun) {
        // Empty arguments are only logged; the callback id is not stored and no callback fires.
        if (MDTextUtil.isEmpty(oArgs)) {
            MDModlueUtil.log("参数不能为空");
            return;
        }
        payCallback = strFun;
        try {
            JSONObject jsonObject = new JSONObject(oArgs);
            // The string is handed to the SDK as is, so it must already carry its signature; a
            // missing orderInfo key throws JSONException, caught below with no callback.
            final String orderInfo = jsonObject.getString("orderInfo");
            Runnable payRunnable = new Runnable() {

                @Override
                public void run() {
                    // PayTask is given the hosting activity, so mContext must be an MDActivity or
                    // this cast fails on the worker thread.
                    PayTask alipay = new PayTask((MDActivity) mContext);
                    // payV2 blocks until the payment flow finishes, which is why it runs on its
                    // own thread instead of the caller's.
                    Map<String, String> result = alipay.payV2(orderInfo, true);

                    Message msg = new Message();
                    msg.what = SDK_PAY_FLAG;
                    msg.obj = result;
                    // Moves the result map to mHandler's thread, where the callback is sent.
                    mHandler.sendMessage(msg);
                }
            };

            // 在子线程中调用支付
            Thread payThread = new Thread(payRunnable);
            payThread.start();
        } catch (Exception e) {
        }

    }

    /**
     * call alipay sdk pay. 调用SDK支付
     *
     * @param oArgs
     * @param strFun
     */

    public void pay(String oArgs, String strFun) {
        // Stored before the empty check, so even empty oArgs replace the pending callback id.
        payCallback = strFun;
        if (!MDTextUtil.isEmpty(oArgs)) {
            try {
                JSONObject paraObj = new JSONObject(oArgs);
                String subject = paraObj.getString("subject");
                String body = paraObj.getString("body");
                String amount = paraObj.getString("amount");
                // All four keys are required; any missing one throws and the call ends in the
                // catch below with no callback.
                String tradeNO = paraObj.getString("tradeNO");

                // 订单
                String orderInfo = getOrderInfo(subject, body, amount, tradeNO);

                // 对订单做RSA 签名
                String sign = sign(orderInfo);
                // 完整的符合支付宝参数规范的订单信息
                final String payInfo = orderInfo + "&sign=\"" + sign + "\"&"
                        + getSignType();
                // The steps above must stay in order: getOrderInfo loads RSA_PRIVATE before sign
                // reads it, giving payInfo of the form orderInfo&sign="<sig>"&sign_type="RSA2".
                Runnable payRunnable = new Runnable() {

                    @Override
                    public void run() {
                        // 构造PayTask 对象
                        PayTask alipay = new PayTask((MDActivity) mContext);
                        // 调用支付接口，获取支付结果
                        Map<String, String> result = alipay.payV2(payInfo, true);
                        Message msg = new Message();
                        msg.what = SDK_PAY_FLAG;
                        msg.obj = result;
                        mHandler.sendMessage(msg);
                    }
                };

                // 在子线程中调用支付
                Thread payThread = new Thread(payRunnable);
                payThread.start();
            } catch (Exception e) {
            }
        }
    }


    /**
     * sign the order info. 对订单信息进行签名
     *
     * @param content 待签名订单信息
     */
    private String sign(String content) {
        // Uses the key from the most recent getOrderInfo call, so it must run after that call.
        return RsaCrypto.sign(content, RSA_PRIVATE);
    }

    /**
     * get the sign type we use. 获取签名方式
     */
    private String getSignType() {
        // Joined after the signature so the SDK knows which scheme produced it.
        return "sign_type=\"RSA2\"";
    }

    /**
     * create the order info. 创建订单信息
     */
    private String getOrderInfo(String subject, String body, String price,
                                String tradeNO) {
        // Reads the aliPay entry of the third-party config as a JSON string whose payPartner,
        // paySeller and payRsaPriKey fields supply partner, seller_id and the signing key.
        String th = MDModlueUtil.getThirdConfigInfo("aliPay",
                mContext);
        // These stay null when the config is empty or fails to parse, and concatenation then
        // writes the text null into partner and seller_id.
        String APPID = null;
        String SELLER = null;
        if (!TextUtils.isEmpty(th)) {
            try {
                JSONObject json = new JSONObject(th);
                APPID = json.optString("payPartner");
                SELLER = json.optString("paySeller");
                // Side effect relied on by pay: sets the key sign() reads next.
                RSA_PRIVATE = json.optString("payRsaPriKey");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }


        // 签约合作者身份ID
        String orderInfo = "partner=" + "\"" + APPID + "\"";

        // 签约卖家支付宝账号
        orderInfo += "&seller_id=" + "\"" + SELLER + "\"";

        // 商户网站唯一订单号
        orderInfo += "&out_trade_no=" + "\"" + tradeNO + "\"";

        // 商品名称
        orderInfo += "&subject=" + "\"" + subject + "\"";

        // 商品详情
        orderInfo += "&body=" + "\"" + body + "\"";

        // 商品金额
        orderInfo += "&total_fee=" + "\"" + price + "\"";

        // 服务器异步通知页面路径
        orderInfo += "&notify_url=" + "\"" + "http://notify.msp.hk/notify.htm"
                + "\"";

        // 服务接口名称， 固定值
        orderInfo += "&service=\"mobile.securitypay.pay\"";

        // 支付类型， 固定值
        orderInfo += "&payment_type=\"1\"";

        // 参数编码， 固定值
        orderInfo += "&_input_charset=\"utf-8\"";

        // 未付款交易的超时时间：30分钟
        orderInfo += "&it_b_pay=\"30m\"";

        // 支付完成后跳转的页面路径
        orderInfo += "&return_url=\"m.alipay.com\"";

        // Every value is wrapped in double quotes and the pairs are joined by &, e.g.
        // partner="P"&seller_id="S"&out_trade_no="T"&subject=... in the fixed order above.
        return orderInfo;
    }

    /**
     * Wraps the status as {"code": code} and sends it with no error to the id held in payCallback.
     */
    private void gethandleRet(String strFun, String code) {
        try {
            JSONObject param = new JSONObject();
            param.put("code", code);
            handleCallback(payCallback, param.toString(), null);

        } catch (Exception e) {
        }

    }

    /**
     * @param func
     * @param data
     * @param err
     */
    private void handleCallback(String func, String data, String err) {
        // Packs id, data and error into a CallbackInfo and hands it to excuteCallback from
        // MDModule.
        CallbackInfo cbi = new CallbackInfo();
        cbi.callbackId = func;
        cbi.data = data;
        cbi.error = err;
        this.excuteCallback(cbi);
    }
}
