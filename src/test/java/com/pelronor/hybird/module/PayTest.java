/*
 * Checks the payment modules through page calls, using PayTask's next-result setter and last-order
 * getter on the payment side. The tests cover the status answered by payOrder, the order that pay
 * builds from config and signs with a key the test generates, the intent startPay sends to the
 * payment app, and RsaCrypto round trips. Keys come from keys, a fresh 1024-bit RSA pair per call,
 * so no key is stored in the tests.
 */
package com.pelronor.hybird.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alipay.sdk.app.PayTask;
import com.google.gson.JsonObject;
import com.pelronor.hybird.md.engine.AppRun;
import com.pelronor.hybird.md.engine.RecordingWebView;
import com.pelronor.hybird.md.engine.util.MDConfigLoad;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.module.rsa.Base64Util;
import com.pelronor.hybird.module.rsa.RsaCrypto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class PayTest {

    private static KeyPair keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // 1024 bits gives 128-byte RSA blocks, so the long message in
        // rsaRoundTripsWithBothKeyOrders must be split into several blocks.
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    @Test
    public void payOrderAnswersTheSdkStatus() {
        MDWebview page = new AppRun().page("root");
        AppRun.call(page, "aliPay", "payOrder", "{\"orderInfo\":\"a=1\"}", "1");
        // With no result set, the callback carries code 6001.
        assertEquals(AppRun.callback("1", "{\"code\":\"6001\"}", null), AppRun.await(page, "1", 1));
        // From here PayTask answers 9000, which the next call passes on as its code.
        PayTask.setNextResult("9000", "ok", "");
        AppRun.call(page, "aliPay", "payOrder", "{\"orderInfo\":\"a=2\"}", "2");
        assertEquals(AppRun.callback("2", "{\"code\":\"9000\"}", null), AppRun.await(page, "2", 1));
        assertEquals("a=2", PayTask.getLastOrderInfo());
        // An empty parameter string gets no callback at all.
        AppRun.call(page, "aliPay", "payOrder", "", "3");
        AppRun.call(page, "aliPay", "payOrder", "{\"orderInfo\":\"a=4\"}", "4");
        AppRun.await(page, "4", 1);
        // This check runs after the answer to id 4 has arrived, and no recorded URL may call back
        // with id 3.
        assertTrue(AppRun.urls(page).stream().noneMatch(u -> u.contains("(\"3\"")));
    }

    @Test
    public void payBuildsTheOrderFromConfigAndSignsIt() throws Exception {
        AppRun app = new AppRun();
        KeyPair keys = keys();
        JsonObject aliPay = MDConfigLoad.loadConfigInfo(app.activity).thirdConfig.getAsJsonObject("aliPay");
        // The private key is placed on the loaded config object before the call, base64 without
        // line breaks.
        aliPay.addProperty("payRsaPriKey", Base64Util.encode(keys.getPrivate().getEncoded()));
        MDWebview page = app.page("root");
        AppRun.call(page, "aliPay", "pay", "{\"subject\":\"S\",\"body\":\"B\",\"amount\":\"0.01\",\"tradeNO\":\"T1\"}", "1");
        AppRun.await(page, "1", 1);
        // The order string ends in &sign="..."&sign_type="RSA2", so splitting leaves the signed
        // content in parts[0] and the base64 signature in parts[1].
        String[] parts = PayTask.getLastOrderInfo().split("&sign=\"|\"&sign_type=\"RSA2\"");
        // The order starts with partner and seller from config, then the trade number passed in.
        assertTrue(parts[0].startsWith("partner=\"YOUR_ALIPAY_PARTNER\"&seller_id=\"YOUR_ALIPAY_SELLER\"&out_trade_no=\"T1\""));
        String publicKey = Base64Util.encode(keys.getPublic().getEncoded());
        Signature rsa2 = Signature.getInstance("SHA256withRSA");
        rsa2.initVerify(keys.getPublic());
        rsa2.update(parts[0].getBytes("UTF-8"));
        assertTrue(rsa2.verify(Base64Util.decode(parts[1])));
        // Changing the amount must break the signature when checked with RsaCrypto.verify.
        assertFalse(RsaCrypto.verify(parts[0].replace("0.01", "0.02"), parts[1], publicKey));
    }

    @Test
    public void startPayStartsThePayApp() {
        AppRun app = new AppRun();
        AppRun.call(app.page("root"), "rstPay", "startPay", "{\"orderInfo\":\"o\",\"userInfo\":\"u\"}", null);
        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        assertEquals("com.pelronor.yinhaipay/com.pelronor.app.user.MainForPayActivity", intent.getComponent().flattenToString());
        assertEquals("o u", intent.getStringExtra("orderInfo") + " " + intent.getStringExtra("userInfo"));
        AppRun.call(app.page("root"), "rstPay", "startPay", "{\"orderInfo\":\"o\",\"userInfo\":\"\"}", null);
        // An empty userInfo is left out of the intent instead of being sent empty.
        assertFalse(shadowOf(app.activity).getNextStartedActivity().hasExtra("userInfo"));
    }

    @Test
    public void rsaRoundTripsWithBothKeyOrders() throws Exception {
        KeyPair keys = keys();
        String pub = Base64Util.encode(keys.getPublic().getEncoded());
        // A leading carriage return and one after every 64 characters check that the private key
        // is read despite line breaks.
        String pri = "\r" + Base64Util.encode(keys.getPrivate().getEncoded()).replaceAll("(.{64})", "$1\r");
        // 180 characters, 540 bytes in UTF-8, far more than one 128-byte block, so both directions
        // must encrypt and decrypt in pieces.
        String message = "长消息".repeat(60);
        assertEquals(message, RsaCrypto.decryptByPrivateKey(RsaCrypto.encryptByPublicKey(message, pub), pri));
        assertEquals(message, RsaCrypto.decryptByPublicKey(RsaCrypto.encryptByPrivateKey(message, pri), pub));
    }
}
