/*
 * Checks network calls, file download, preferences and the database through page calls, using a
 * real HTTP server on the loopback address. startServer runs before each test and registers four
 * paths: one that echoes the request, one that answers 404, one that stalls, and one fixed-size
 * file. Each test sends calls with a callback id and compares the callback URL that AppRun.await
 * returns, or the recorded URLs, against AppRun.callback built from the expected data and error.
 * stopServer takes the server down after each test.
 */
package com.pelronor.hybird.md.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class NetworkStorageTest {

    /**
     * A fresh server per test, so handlers and port never carry over between tests.
     */
    private HttpServer server;
    /**
     * Base URL including the port the system picked, filled in by startServer.
     */
    private String base;

    /**
     * Writes a UTF-8 body with its exact byte length as the Content-Length, then closes the
     * stream, which ends the exchange.
     */
    private static void answer(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    @Before
    public void startServer() throws IOException {
        // Port 0 asks the system for any free port, so parallel runs don't collide.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", ex -> {
            ByteArrayOutputStream in = new ByteArrayOutputStream();
            InputStream body = ex.getRequestBody();
            body.transferTo(in);
            // Echo body is method, X-Test header and request body joined by spaces; a missing
            // header prints as null and an empty body leaves a trailing space.
            answer(ex, 200, ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("X-Test") + " " + in);
        });
        // Answers 404 with a plain body so the error callback can carry both the status and the
        // body.
        server.createContext("/missing", ex -> answer(ex, 404, "no such page"));
        server.createContext("/slow", ex -> {
            try {
                // Stalls 3 seconds so the call is still in flight when the test cancels it.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                // If interrupted, the handler returns without sending any response.
                return;
            }
            answer(ex, 200, "late");
        });
        // 20000 bytes of 'x', so the saved file's size can be checked exactly.
        server.createContext("/file.bin", ex -> answer(ex, 200, "x".repeat(20000)));
        // A cached pool lets the stalled /slow handler run without holding up other requests.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        // The actual port is read after start, since 0 was requested.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Zero delay: pending exchanges, such as a stalled /slow, are not waited for.
        server.stop(0);
    }

    @Test
    public void ajaxAnswersBodyOrErrorAndCanBeCancelled() {
        MDWebview page = new AppRun().page("root");
        AppRun.md(page, "ajax", "{\"url\":\"" + base + "/echo\",\"headers\":{\"X-Test\":\"h\"}}", "1");
        // A GET with header X-Test=h and no body comes back as "GET h ".
        assertEquals(AppRun.callback("1", "GET h ", null), AppRun.await(page, "1", 1));
        AppRun.md(page, "ajax", "{\"url\":\"" + base + "/echo\",\"method\":\"post\",\"data\":{\"values\":{\"a\":\"1 2\"}}}", "2");
        // Method "post" is sent as POST and the values map is form-encoded: "1 2" arrives as
        // a=1+2; no header was given, so it reads null.
        assertEquals(AppRun.callback("2", "POST null a=1+2", null), AppRun.await(page, "2", 1));
        AppRun.md(page, "ajax", "{\"url\":\"" + base + "/missing\"}", "3");
        // A 404 goes to the error side with statusCode 404, code 1, the reason phrase and the
        // server's body.
        assertEquals(AppRun.callback("3", null,
                "{\"statusCode\":404,\"code\":1,\"msg\":\"Not Found\",\"body\":\"no such page\"}"), AppRun.await(page, "3", 1));
        // Tags the stalled call with t so cancelAjax can find it by tag.
        AppRun.md(page, "ajax", "{\"url\":\"" + base + "/slow\",\"tag\":\"t\"}", "4");
        AppRun.tapLater();
        AppRun.md(page, "cancelAjax", "{\"tag\":\"t\"}", null);
        // The cancelled call's callback carries code 2; the quotes are escaped because the error
        // JSON sits inside the callback URL.
        assertTrue(AppRun.await(page, "4", 1).contains("\\\"code\\\":2"));
    }

    @Test
    public void downloadWritesTheFile() {
        AppRun app = new AppRun();
        MDWebview page = app.page("root");
        AppRun.md(page, "download", "{\"url\":\"" + base + "/file.bin\"}", "5");
        // The download lands under the app's files directory in download/, keeping the URL's file
        // name.
        File file = new File(app.activity.getFilesDir(), "download/file.bin");
        // The expected savePath escapes every slash as \/, matching how the callback's JSON writes
        // the path.
        assertEquals(AppRun.callback("5", "{\"state\":1,\"savePath\":\"" + file.getAbsolutePath().replace("/", "\\/")
                + "\",\"fileSize\":20000}", null), AppRun.await(page, "5", 1));
        // The file on disk holds all 20000 bytes the server sent.
        assertEquals(20000, file.length());
    }

    @Test
    public void prefsAndDatabase() {
        MDWebview page = new AppRun().page("root");
        AppRun.md(page, "setPrefs", "{\"key\":\"k\",\"value\":\"v\"}", null);
        assertEquals("v", AppRun.md(page, "getPrefs", "{\"key\":\"k\"}", null));
        AppRun.md(page, "removePrefs", "{\"key\":\"k\"}", null);
        // After removal, getPrefs answers an empty string.
        assertEquals("", AppRun.md(page, "getPrefs", "{\"key\":\"k\"}", null));

        AppRun.md(page, "openDatabase", "{\"name\":\"db\"}", "1");
        AppRun.md(page, "executeSql", "{\"name\":\"db\",\"sql\":\"CREATE TABLE t (id INTEGER, name TEXT)\"}", "2");
        // The first pass rolls back and the second commits, so only the committed row should
        // survive; callback ids 3 to 5 are reused in both passes.
        for (String op : new String[] {"rollback", "commit"}) {
            AppRun.md(page, "transaction", "{\"name\":\"db\",\"operation\":\"begin\"}", "3");
            AppRun.md(page, "executeSql", "{\"name\":\"db\",\"sql\":\"INSERT INTO t VALUES (1, '" + op + "')\"}", "4");
            AppRun.md(page, "transaction", "{\"name\":\"db\",\"operation\":\"" + op + "\"}", "5");
        }
        AppRun.md(page, "selectSql", "{\"name\":\"db\",\"sql\":\"SELECT * FROM t\"}", "6");
        assertTrue(AppRun.urls(page).contains(AppRun.callback("2", "{\"status\":true}", null)));
        // The select returns only the row inserted in the committed transaction, with id as a
        // number and name as text.
        assertTrue(AppRun.urls(page).contains(AppRun.callback("6",
                "{\"status\":true,\"data\":[{\"id\":1,\"name\":\"commit\"}]}", null)));
        AppRun.md(page, "closeDatabase", "{\"name\":\"db\"}", null);
        AppRun.md(page, "selectSql", "{\"name\":\"db\",\"sql\":\"SELECT * FROM t\"}", "7");
        // Once the database is closed, a select by its name fails with code 1 and a message naming
        // it.
        assertTrue(AppRun.urls(page).contains(AppRun.callback("7", null, "{\"code\":1,\"msg\":\"database not open: db\"}")));
    }
}
