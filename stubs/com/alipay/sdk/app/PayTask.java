package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Alipay SDK's PayTask (a billing service, not served): no payment is made. Every
 * payment answers unpaid (resultStatus 6001, cancelled by the user) unless a test's own call to
 * setNextResult gives the answer for the next payment.
 */
public class PayTask {

    private static Map<String, String> nextResult;
    private static String lastOrderInfo;

    /**
     * The activity is ignored here. The Alipay SDK uses it to show its payment screens.
     */
    public PayTask(Activity activity) {
    }

    /**
     * Takes the order as the SDK would and answers {resultStatus, result, memo}.
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        synchronized (PayTask.class) {
            lastOrderInfo = orderInfo;
            Map<String, String> result = nextResult;
            nextResult = null;
            if (result == null) {
                result = new HashMap<String, String>();
                result.put("resultStatus", "6001");
                result.put("result", "");
                result.put("memo", "用户中途取消");
            }
            return result;
        }
    }

    /** For tests: the answer of the next payment. */
    public static synchronized void setNextResult(String resultStatus, String result, String memo) {
        nextResult = new HashMap<String, String>();
        nextResult.put("resultStatus", resultStatus);
        nextResult.put("result", result);
        nextResult.put("memo", memo);
    }

    /** For tests: the order the last payment was asked for. */
    public static synchronized String getLastOrderInfo() {
        return lastOrderInfo;
    }
}
