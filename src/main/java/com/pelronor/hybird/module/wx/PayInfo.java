/*
 * Plain mutable holder for payment request parameters. Every field has a matching getter and
 * setter, and nothing is checked or derived, so callers must fill in all values before the object
 * is used.
 */
package com.pelronor.hybird.module.wx;

/**
 * 微信支付参数支付
 */
public class PayInfo {

    /**
     * Appid : YOUR_APP_ID
     * Mch_id : YOUR_MCH_ID
     * Nonce_str : YOUR_NONCE_STR
     * Body : APP支付测试
     * Out_trade_no : YOUR_OUT_TRADE_NO
     * Total_fee : 1
     * Spbill_create_ip : 127.0.0.1
     * Trade_type : APP
     */

    private String Appid;
    private String Mch_id;
    private String Nonce_str;
    private String Body;
    private String Out_trade_no;
    /**
     * Total_fee is the only numeric field and is 0 until set, while the String fields stay null
     * until set.
     */
    private int Total_fee;
    private String Spbill_create_ip;
    private String Trade_type;

    public String getAppid() {
        return Appid;
    }

    /**
     * Like every setter here, this stores the argument as given, with no null, empty or format
     * check.
     */
    public void setAppid(String appid) {
        Appid = appid;
    }

    public String getMch_id() {
        return Mch_id;
    }

    public void setMch_id(String mch_id) {
        Mch_id = mch_id;
    }

    public String getNonce_str() {
        return Nonce_str;
    }

    public void setNonce_str(String nonce_str) {
        Nonce_str = nonce_str;
    }

    public String getBody() {
        return Body;
    }

    public void setBody(String body) {
        Body = body;
    }

    public String getOut_trade_no() {
        return Out_trade_no;
    }

    public void setOut_trade_no(String out_trade_no) {
        Out_trade_no = out_trade_no;
    }

    public int getTotal_fee() {
        return Total_fee;
    }

    /**
     * Any int is accepted, including zero or negative values.
     */
    public void setTotal_fee(int total_fee) {
        Total_fee = total_fee;
    }

    public String getSpbill_create_ip() {
        return Spbill_create_ip;
    }

    public void setSpbill_create_ip(String spbill_create_ip) {
        Spbill_create_ip = spbill_create_ip;
    }

    public String getTrade_type() {
        return Trade_type;
    }

    public void setTrade_type(String trade_type) {
        Trade_type = trade_type;
    }
}
