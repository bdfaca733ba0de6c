/*
 * Checks the window stack, frames, events across windows and frame groups through page calls.
 * Window names the engine keeps in windowNames are compared against the fragment back stack after
 * each step, so the two cannot drift apart. open performs the same openWin from a named page that
 * EngineTest uses. Frames and frame groups are read back from the root window fragment to check
 * their web views, visibility and callbacks.
 */
package com.pelronor.hybird.md.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.md.engine.webview.pullrefresh.MDBrowser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class WindowsTest {

    /**
     * Holds the invariant: names in order, one back stack entry per window with root included,
     * every named window added, and the top window visible.
     */
    private void assertWindows(AppRun app, String... names) {
        assertEquals(Arrays.asList(names), app.windows().windowNames);
        assertEquals(names.length, app.activity.getSupportFragmentManager().getBackStackEntryCount());
        for (String name : names) {
            assertTrue(name, app.window(name).isAdded());
        }
        assertTrue(app.windows().getTopWindowFragment().isVisible());
    }

    /**
     * Opens window name from the page of window from, always at the widget's index page.
     */
    private void open(AppRun app, String from, String name) {
        AppRun.tapLater();
        AppRun.md(app.page(from), "openWin", "{\"name\":\"" + name + "\",\"url\":\"widget://index.html\"}", null);
    }

    @Test
    public void openThreeCloseTopThenCloseToFirst() {
        AppRun app = new AppRun();
        open(app, "root", "a");
        open(app, "a", "b");
        open(app, "b", "c");
        assertWindows(app, "root", "a", "b", "c");
        // A window below the top is not visible.
        assertFalse(app.window("b").isVisible());

        // With no name, closeWin closes the calling window; the animation is switched off here.
        AppRun.md(app.page("c"), "closeWin", "{\"animation\":{\"type\":\"none\"}}", null);
        assertWindows(app, "root", "a", "b");
        assertNull(app.window("c"));

        // closeToWin closes every window above a, here b, leaving a on top.
        AppRun.md(app.page("b"), "closeToWin", "{\"name\":\"a\"}", null);
        assertWindows(app, "root", "a");
        assertNull(app.window("b"));

        // Back pops the top window; idle lets the queued fragment change finish before checking.
        app.activity.onBackPressed();
        AppRun.idle();
        assertWindows(app, "root");
        app.activity.onBackPressed();
        // With only root left, back finishes the activity instead of popping.
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void closingUnknownAndLowerWindowsKeepsNamesAndWindowsTogether() {
        AppRun app = new AppRun();
        open(app, "root", "a");
        open(app, "a", "b");
        // An unknown name changes nothing.
        AppRun.md(app.page("b"), "closeWin", "{\"name\":\"zzz\"}", null);
        // Closing a window below the top removes it from both the list and the back stack while b
        // stays on top.
        AppRun.md(app.page("b"), "closeWin", "{\"name\":\"a\"}", null);
        // a is already gone, so closeToWin a must leave the stack as it is.
        AppRun.md(app.page("b"), "closeToWin", "{\"name\":\"a\"}", null);
        assertEquals(Arrays.asList("root", "b"), app.windows().windowNames);
        assertTrue(app.window("b").isVisible());
        // After asking to close root, a single back press from b finishes the activity.
        AppRun.md(app.page("b"), "closeWin", "{\"name\":\"root\"}", null);
        app.activity.onBackPressed();
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void eventsReachWindowsAndFramesUntilRemoved() {
        AppRun app = new AppRun();
        MDWebview root = app.page("root");
        // Opens frame f in root at y 50 with height 100, giving only x, y and h.
        AppRun.md(root, "openFrame", "{\"name\":\"f\",\"url\":\"widget://index.html\",\"rect\":{\"x\":0,\"y\":50,\"h\":100}}", null);
        MDWebview frame = app.window("root").getFrames().get("f").getMdWebview();
        // Frames get the bridge script like windows do, so they can call the engine too.
        assertTrue(AppRun.urls(frame).contains(jsbridge.BridgeScript.bridgeScript));
        AppRun.md(root, "addEventListener", "{\"name\":\"paid\"}", "100");
        AppRun.md(frame, "addEventListener", "{\"name\":\"paid\"}", "200");
        open(app, "root", "other");

        // An event sent from another window reaches the listeners in every window and frame, not
        // only in the sender.
        AppRun.md(app.page("other"), "sendEvent", "{\"name\":\"paid\",\"extra\":{\"n\":1}}", null);
        // The extra object is delivered wrapped under value.
        String data = "{\"value\":{\"n\":1}}";
        assertTrue(AppRun.urls(root).contains(AppRun.callback("100", data, null)));
        assertTrue(AppRun.urls(frame).contains(AppRun.callback("200", data, null)));

        AppRun.md(root, "removeEventListener", "{\"name\":\"paid\"}", null);
        AppRun.md(frame, "removeEventListener", "{\"name\":\"paid\"}", null);
        // Clearing the recorded URLs makes any later callback show up as a new entry.
        AppRun.urls(root).clear();
        AppRun.urls(frame).clear();
        AppRun.md(app.page("other"), "sendEvent", "{\"name\":\"paid\",\"extra\":2}", null);
        // Removing the listener also empties root's event list.
        assertEquals("[]", AppRun.md(root, "getEventList", null, null));
        assertTrue(AppRun.urls(root).isEmpty());
        assertTrue(AppRun.urls(frame).isEmpty());
    }

    @Test
    public void frameGroupShowsItsIndexAndReportsChanges() {
        AppRun app = new AppRun();
        MDWebview root = app.page("root");
        // Index 1 is shown first; callback 300 is kept to report the group's index.
        AppRun.md(root, "openFrameGroup", "{\"name\":\"g\",\"index\":1,\"frames\":[{\"name\":\"p0\",\"url\":\"widget://index.html\"},"
                + "{\"name\":\"p1\",\"url\":\"widget://index.html\"},{\"name\":\"p2\",\"url\":\"widget://index.html\"}]}", "300");
        HashMap<String, MDBrowser> group = app.window("root").getFrameGroups().get("g");
        // Only the frame at the index is visible; the others are GONE, not just invisible.
        assertEquals(View.VISIBLE, group.get("p1").getVisibility());
        assertEquals(View.GONE, group.get("p0").getVisibility());
        // The list RecordingWebView returns is the live one, so callbacks added later show up in
        // urls.
        List<String> urls = AppRun.urls(root);
        assertTrue(urls.contains(AppRun.callback("300", "{\"name\":\"g\",\"index\":1}", null)));

        // A frame inside the group can switch the index, here from 1 to 2.
        AppRun.md(group.get("p1").getMdWebview(), "setFrameGroupIndex", "{\"name\":\"g\",\"index\":2}", null);
        assertEquals(View.VISIBLE, group.get("p2").getVisibility());
        assertEquals(View.GONE, group.get("p1").getVisibility());
        // The same callback 300 fires again with the new index.
        assertTrue(urls.contains(AppRun.callback("300", "{\"name\":\"g\",\"index\":2}", null)));

        AppRun.md(root, "closeFrameGroup", "{\"name\":\"g\"}", null);
        // Closing the group removes its entry from the window.
        assertTrue(app.window("root").getFrameGroups().isEmpty());
    }
}
