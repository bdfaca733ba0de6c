/*
 * Checks the engine's start, its script-to-Java calls and their callbacks, activity results routed
 * to a module, and reopening a window that is already open. Each test builds a fresh AppRun and
 * drives a page through AppRun.md or AppRun.call. The assertions then read the URLs that
 * RecordingWebView kept for each web view, so answers are checked as recorded callback URLs and no
 * script ever runs.
 */
package com.pelronor.hybird.md.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import jsbridge.BridgeScript;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class EngineTest {

    @Test
    public void startShowsRootWindowWithBridge() {
        AppRun app = new AppRun();
        MDWebview root = app.page("root");
        // Right after start only the root window exists.
        assertEquals(Arrays.asList("root"), app.windows().windowNames);
        // The first URL root loads is the widget's index page from the app assets, so the bridge
        // script, being a different string, is loaded at a later position.
        assertEquals("file:///android_asset/widget/index.html", AppRun.urls(root).get(0));
        assertTrue(AppRun.urls(root).contains(BridgeScript.bridgeScript));
        // The bridge script text is checked for the exact assignment literals of the app id and
        // version.
        assertTrue(BridgeScript.bridgeScript.contains("m.appId='A6900000000001';"));
        assertTrue(BridgeScript.bridgeScript.contains("m.appVersion='1.2.7';"));
        // The root page must expose a Java object to its script under the name mdDispatcher.
        assertNotNull(shadowOf(root).getJavascriptInterface("mdDispatcher"));
    }

    @Test
    public void callReachesModuleAndCallbackReachesThatPage() {
        AppRun app = new AppRun();
        MDWebview root = app.page("root");
        // Registers a listener for event ping on this page with callback id 100.
        AppRun.md(root, "addEventListener", "{\"name\":\"ping\"}", "100");
        // getEventList answers directly with a JSON array of the event names this page listens
        // for.
        assertEquals("[\"ping\"]", AppRun.md(root, "getEventList", null, null));
        AppRun.md(root, "sendEvent", "{\"name\":\"ping\",\"extra\":\"x\"}", null);
        // The event's extra "x" reaches callback 100 wrapped as {"value":"x"}.
        assertTrue(AppRun.urls(root).contains(AppRun.callback("100", "{\"value\":\"x\"}", null)));
        // A call naming an unknown module gets null back.
        assertNull(AppRun.call(root, "nosuch", "x", null, null));
    }

    @Test
    public void activityResultReachesModuleThatAsked() {
        AppRun app = new AppRun();
        // A one-element array lets the anonymous subclass hand the received Intent back to the
        // test.
        final Intent[] got = new Intent[1];
        MDModule module = new MDModule(app.activity, app.page("root")) {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                got[0] = data;
            }
        };
        Intent request = new Intent("some.action");
        module.startActivityForResult(request, 42);
        Intent answer = new Intent().putExtra("k", "v");
        // Robolectric hands the result to the activity for the intent it last started, so the
        // module sees it only if the activity forwards it.
        shadowOf(app.activity).receiveResult(shadowOf(app.activity).getNextStartedActivity(), Activity.RESULT_OK, answer);
        // assertSame shows that the very Intent object given to the activity reaches the module's
        // override.
        assertSame(answer, got[0]);
    }

    @Test
    public void openingAnOpenWindowGoesBackToIt() {
        AppRun app = new AppRun();
        AppRun.tapLater();
        AppRun.md(app.page("root"), "openWin", "{\"name\":\"a\",\"url\":\"widget://a.html\"}", null);
        AppRun.tapLater();
        AppRun.md(app.page("a"), "openWin", "{\"name\":\"b\",\"url\":\"widget://b.html\"}", null);
        AppRun.tapLater();
        // Window b asks to open a, which is already open below it.
        AppRun.md(app.page("b"), "openWin", "{\"name\":\"a\",\"url\":\"widget://a.html\"}", null);
        // Rather than pushing a second a, the stack drops back to a, so only root and a are named.
        assertEquals(Arrays.asList("root", "a"), app.windows().windowNames);
        // The back stack holds one entry per window, root included, which makes two here.
        assertEquals(2, app.activity.getSupportFragmentManager().getBackStackEntryCount());
        assertNull(app.window("b"));
        assertTrue(app.window("a").isVisible());
    }
}
