package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for WeChat's web API (sign-in: access token, user info, refresh) and WeChat Pay's
 * unified order (billing), on 127.0.0.1; no real host is reached. A sign-in code is known once
 * authorize() has issued it for a user (what the WeChat app does when the user agrees); tokens are
 * derived from it, and an unknown code or token answers an errcode. Orders are created and stay
 * unpaid. The module's URL fields are pointed here with url(...).
 */
public class WeiXinServer {

    private final HttpServer server;
    private final Map<String, String> codes = new ConcurrentHashMap<String, String>();
    private final Map<String, String> accessTokens = new ConcurrentHashMap<String, String>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<String, String>();
    /** out_trade_no to prepay id and state. */
    public final Map<String, String[]> orders = new ConcurrentHashMap<String, String[]>();

    public WeiXinServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The same URL on this server: its scheme and host replaced. */
    public String url(String url) {
        return url.replaceFirst("^https?://[^/]+", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    public void stop() {
        server.stop(0);
    }

    /** The user openid agrees to sign in: a new code for it. */
    public String authorize(String openid) {
        String code = "code_" + UUID.randomUUID().toString().substring(0, 8);
        codes.put(code, openid);
        return code;
    }

    private String issueTokens(String openid, JSONObject answer) throws JSONException {
        String access = "AT_" + UUID.randomUUID().toString().replace("-", "");
        String refresh = "RT_" + UUID.randomUUID().toString().replace("-", "");
        accessTokens.put(access, openid);
        refreshTokens.put(refresh, openid);
        return answer.put("access_token", access).put("expires_in", 7200).put("refresh_token", refresh)
                .put("openid", openid).put("scope", "snsapi_userinfo").toString();
    }

    private static String error(int code, String msg) throws JSONException {
        return new JSONObject().put("errcode", code).put("errmsg", msg).toString();
    }

    private void handle(HttpExchange ex) throws IOException {
        String answer;
        try {
            URI uri = ex.getRequestURI();
            Map<String, String> q = query(uri.getRawQuery());
            String path = uri.getPath();
            if (path.equals("/sns/oauth2/access_token")) {
                String openid = codes.remove(String.valueOf(q.get("code")));
                answer = openid == null ? error(40029, "invalid code") : issueTokens(openid, new JSONObject());
            } else if (path.equals("/sns/oauth2/refresh_token")) {
                String openid = refreshTokens.remove(String.valueOf(q.get("refresh_token")));
                answer = openid == null ? error(40030, "invalid refresh_token") : issueTokens(openid, new JSONObject());
            } else if (path.equals("/sns/userinfo")) {
                String openid = accessTokens.get(String.valueOf(q.get("access_token")));
                answer = openid == null || !openid.equals(q.get("openid")) ? error(40001, "invalid credential")
                        : new JSONObject().put("openid", openid).put("nickname", "user " + openid).put("sex", 0)
                        .put("province", "").put("city", "").put("country", "CN").put("headimgurl", "")
                        .put("privilege", new JSONArray()).put("unionid", "U_" + openid).toString();
            } else if (path.equals("/pay/unifiedorder")) {
                answer = unifiedOrder(read(ex.getRequestBody()));
            } else {
                answer = error(-1, "no such API");
            }
        } catch (JSONException e) {
            answer = "{\"errcode\":-1}";
        }
        byte[] bytes = answer.getBytes("UTF-8");
        ex.sendResponseHeaders(200, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** Creates the order, unpaid; answers its prepay id, or FAIL when a required field is missing. */
    private String unifiedOrder(String xml) {
        Map<String, String> f = new HashMap<String, String>();
        Matcher m = Pattern.compile("<(\\w+)>(?:<!\\[CDATA\\[)?([^<]*?)(?:\\]\\]>)?</\\1>").matcher(xml);
        while (m.find()) {
            f.put(m.group(1), m.group(2));
        }
        // Only these five fields are checked here, and the sign is never verified. WeChat Pay's
        // unified order also requires fields such as nonce_str, body, spbill_create_ip, notify_url
        // and trade_type, and it rejects a wrong signature. An order this stub accepts can
        // therefore still be refused by the real service.
        for (String name : new String[] {"appid", "mch_id", "out_trade_no", "total_fee", "sign"}) {
            if (f.get(name) == null || f.get(name).isEmpty()) {
                return "<xml><return_code>SUCCESS</return_code><result_code>FAIL</result_code>"
                        + "<err_code_des>missing " + name + "</err_code_des></xml>";
            }
        }
        String prepayId = "wx" + UUID.randomUUID().toString().replace("-", "");
        orders.put(f.get("out_trade_no"), new String[] {prepayId, "NOTPAY"});
        return "<xml><return_code>SUCCESS</return_code><result_code>SUCCESS</result_code><prepay_id>" + prepayId
                + "</prepay_id><trade_type>" + f.get("trade_type") + "</trade_type></xml>";
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return q;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }
}
