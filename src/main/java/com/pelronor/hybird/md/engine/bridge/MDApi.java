/*
 * Serves a JavaScript bridge from the native side. Each public method takes the page's parameters
 * as a JSON string and a callback id, parses them with json(), reads fields with str() or the opt
 * getters, and answers through ok() or error(); both hand excuteCallback either a result string or
 * an error string. Window and frame methods find their targets through the hosting MDActivity's
 * MDFragmentManager and the caller's window name, and they keep frames as MDBrowser views in that
 * window's root view and its frame and frame-group maps. HTTP requests, geocoding and downloads
 * run off the calling thread, and shared maps hold the running work by tag or url so the cancel
 * methods can find it. Instance fields hold the progress dialog, location listener, recorder,
 * player and pending media callback, and clean() releases the location listener, player, recorder
 * and progress dialog.
 */
package com.pelronor.hybird.md.engine.bridge;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.entity.WindowParam;
import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.md.engine.webview.pullrefresh.MDBrowser;
import com.pelronor.hybird.md.engine.window.MDActivity;
import com.pelronor.hybird.md.engine.window.MDFragmentManager;
import com.pelronor.hybird.md.engine.window.MDWindow;
import com.pelronor.mdloader.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The md module: the native side of every md.X that the bridge script names.
 */
public class MDApi extends MDModule {

    /**
     * activity() casts the context given here to MDActivity, so the window, orientation,
     * brightness and reboot methods expect that kind of context; a plain Context makes them throw
     * ClassCastException.
     */
    public MDApi(Context context, MDWebview webview) {
        super(context, webview);
    }

    // ---------------------------------------------------------------- helpers

    static JSONObject json(String params) {
        // Empty params and text that is not a JSON object both give an empty object, so every
        // method can call the opt getters without null checks; for example "[1,2]" is logged and
        // read as {}.
        if (!MDTextUtil.isEmpty(params)) {
            try {
                return new JSONObject(params);
            } catch (JSONException e) {
                MDModlueUtil.log("not a JSON object: " + params);
            }
        }
        return new JSONObject();
    }

    /**
     * A string field, "" when absent or null.
     */
    static String str(JSONObject p, String name) {
        // isNull is true for a missing key and for an explicit JSON null, so {"name":null} yields
        // "" instead of the text "null" that optString alone would return.
        return p.isNull(name) ? "" : p.optString(name);
    }

    void ok(String callback, JSONObject ret) {
        // A success hands excuteCallback the result text with a null error; error() below does the
        // reverse.
        excuteCallback(callback, ret.toString(), null);
    }

    void error(String callback, int code, String msg) {
        // Error codes used here: 1 for missing or wrong input, 2 for a platform or I/O failure, 3
        // for a cancelled camera or library pick.
        JSONObject err = new JSONObject();
        try {
            err.put("code", code);
            err.put("msg", msg);
        } catch (JSONException e) {
            // put only throws for a null name or a non-finite number, and neither can occur with
            // these two values.
            throw new IllegalStateException(e);
        }
        excuteCallback(callback, null, err.toString());
    }

    /**
     * The JSON object of the given name/value pairs.
     */
    static JSONObject obj(Object... pairs) {
        // The arguments alternate name and value, so obj("a", 1, "b", 2) gives {"a":1,"b":2}. A
        // null value removes the name rather than storing null; obj("value", null) therefore gives
        // {}, and getAddress omits "city" when the locality is null.
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                o.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            // A non-finite double such as NaN makes put throw and is rethrown unchecked; a name
            // that is not a String fails the cast with ClassCastException instead.
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    MDActivity activity() {
        return (MDActivity) mContext;
    }

    MDFragmentManager windows() {
        return activity().getMDFragmentManager();
    }

    /**
     * The named window, or the caller's own when name is empty.
     */
    MDWindow window(String name) {
        // Returns null when no window has that name, so every caller checks the result before
        // using it.
        return windows().findWindowFragment(MDTextUtil.isEmpty(name) ? mWebview.getWindowName() : name);
    }

    /**
     * The web view named by {name?, frameName?}: a frame of that window, or its main web view.
     */
    MDWebview webview(JSONObject p) {
        // Traced cases: {} gives the caller's own main web view, {"frameName":"f"} gives frame f
        // of the caller's window, and an unknown window or frame gives null.
        MDWindow win = window(str(p, "name"));
        String frameName = str(p, "frameName");
        if (win == null) {
            return null;
        }
        if (frameName.isEmpty()) {
            return win.getMainWebview();
        }
        MDBrowser frame = findFrame(win, frameName);
        return frame == null ? null : frame.getMdWebview();
    }

    private static MDBrowser findFrame(MDWindow win, String frameName) {
        // The window's own frames are searched first, then each frame group in map order; once a
        // frame is found, later groups are skipped because frame is no longer null, so the first
        // match wins.
        MDBrowser frame = win.getFrames().get(frameName);
        for (HashMap<String, MDBrowser> group : win.getFrameGroups().values()) {
            if (frame == null) {
                frame = group.get(frameName);
            }
        }
        return frame;
    }

    /**
     * What a web view loads for a page's url or path.
     */
    String realUrl(String url) {
        String real = MDModlueUtil.getRealFilePath(url, mContext);
        return real.startsWith("/") ? "file://" + real : real;
    }

    int dp(int value) {
        // Converts dp to pixels with rounding: at density 2.0, dp(60) is 120, and at density 1.5,
        // dp(3) is round(4.5), which is 5.
        return Math.round(value * mContext.getResources().getDisplayMetrics().density);
    }

    static Integer color(String value) {
        // null means "leave the colour as it is", so an empty or unparseable value never changes a
        // background.
        if (value.isEmpty()) {
            return null;
        }
        try {
            return Color.parseColor(value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- windows and events

    public void openWin(String params, String callback) {
        JSONObject p = json(params);
        WindowParam wp = new WindowParam();
        wp.name = str(p, "name");
        wp.url = str(p, "url");
        // Both name and url are required; without either the call returns and the callback is
        // never answered.
        if (wp.name.isEmpty() || wp.url.isEmpty()) {
            return;
        }
        wp.realUrl = realUrl(wp.url);
        // isNull guards the opt call so toString never runs on null; a string pageParam passes
        // through unchanged and an object is serialised to JSON text.
        wp.pageParam = p.isNull("pageParam") ? null : p.opt("pageParam").toString();
        wp.delay = p.optInt("delay");
        wp.reload = p.optBoolean("reload");
        wp.animation = p.isNull("animation") ? null : p.opt("animation").toString();
        // launchMode is 0 when the page omits it.
        windows().dispathcTranscation(wp, 0, p.optInt("launchMode"));
    }

    public void closeWin(String params, String callback) {
        JSONObject p = json(params);
        WindowParam wp = new WindowParam();
        wp.name = str(p, "name");
        wp.animation = p.isNull("animation") ? null : p.opt("animation").toString();
        // An absent name reaches close() as "", and close() decides which window that means.
        windows().close(wp);
    }

    public void closeToWin(String params, String callback) {
        String name = str(json(params), "name");
        // An empty name does nothing.
        if (!name.isEmpty()) {
            windows().popTo(name);
        }
    }

    public void setWinAttr(String params, String callback) {
        JSONObject p = json(params);
        // Always the caller's own window; a name parameter is not read here.
        MDWindow win = window(null);
        if (win == null) {
            return;
        }
        MDWebview webview = win.getMainWebview();
        Integer bg = color(str(p, "bgColor"));
        if (bg != null) {
            webview.setBackgroundColor(bg);
        }
        // has() separates "absent" from "false": {"vScrollBarEnabled":false} turns the bar off,
        // while leaving the key out keeps the current setting.
        if (p.has("vScrollBarEnabled")) {
            webview.setVerticalScrollBarEnabled(p.optBoolean("vScrollBarEnabled"));
        }
        if (p.has("hScrollBarEnabled")) {
            webview.setHorizontalScrollBarEnabled(p.optBoolean("hScrollBarEnabled"));
        }
        // One flag drives both zoom support and the built-in zoom controls.
        if (p.has("scaleEnabled")) {
            webview.getSettings().setSupportZoom(p.optBoolean("scaleEnabled"));
            webview.getSettings().setBuiltInZoomControls(p.optBoolean("scaleEnabled"));
        }
    }

    public void addEventListener(String params, String callback) {
        String name = str(json(params), "name");
        // A listener needs a name and a callback; registering the same name again replaces the
        // earlier callback in this web view's event map.
        if (!name.isEmpty() && callback != null) {
            mWebview.getEvents().put(name, new CallbackInfo(callback));
            // The put above comes first, so the "notifyclicked" listener is already in the map
            // when sendNotifyClicked runs.
            if ("notifyclicked".equals(name) && mContext instanceof MDMainActivity) {
                ((MDMainActivity) mContext).sendNotifyClicked();
            }
        }
    }

    public void removeEventListener(String params, String callback) {
        // A missing name removes the entry stored under "", if any.
        mWebview.getEvents().remove(str(json(params), "name"));
    }

    public void sendEvent(String params, String callback) {
        JSONObject p = json(params);
        String name = str(p, "name");
        if (!name.isEmpty()) {
            // The payload is {"value": extra}; an absent extra is null, which obj() drops, so
            // listeners get "{}".
            windows().dispatchEvent(name, obj("value", p.opt("extra")).toString());
        }
    }

    public String getEventList(String params, String callback) {
        String name = str(json(params), "name");
        // The list is returned directly to the bridge and not through the callback.
        return windows().getEnentListeners(name.isEmpty() ? mWebview.getWindowName() : name, null);
    }

    public void execScript(String params, String callback) {
        JSONObject p = json(params);
        MDWebview webview = webview(p);
        String script = str(p, "script");
        // An unknown target or empty script does nothing, and there is no callback either way.
        if (webview != null && !script.isEmpty()) {
            webview.runScript(script);
        }
    }

    public boolean canGoBack(String params, String callback) {
        MDWebview webview = webview(json(params));
        // An unknown window or frame reads as "cannot go back" instead of an error.
        return webview != null && webview.canGoBack();
    }

    public void goBack(String params, String callback) {
        MDWebview webview = webview(json(params));
        if (webview != null) {
            webview.goBack();
        }
    }

    public boolean canGoForward(String params, String callback) {
        MDWebview webview = webview(json(params));
        return webview != null && webview.canGoForward();
    }

    public void goForward(String params, String callback) {
        MDWebview webview = webview(json(params));
        if (webview != null) {
            webview.goForward();
        }
    }

    public void setScreenOrientation(String params, String callback) {
        String orientation = str(json(params), "orientation");
        if ("portrait".equals(orientation)) {
            activity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if ("landscape".equals(orientation)) {
            activity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if ("auto".equals(orientation)) {
            // "auto" follows the sensor; any other value leaves the requested orientation
            // unchanged.
            activity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }

    public void removeLaunchView(String params, String callback) {
        // The launch view exists only on MDMainActivity; other hosts ignore the call.
        if (mContext instanceof MDMainActivity) {
            ((MDMainActivity) mContext).removeLaunchView();
        }
    }

    // ---------------------------------------------------------------- frames and frame groups

    /**
     * Places a frame's view by rect {x, y, w, h} in dp; a missing w or h fills the window.
     */
    private void place(View view, JSONObject rect) {
        // Example at density 2: {x:10, y:20, w:100} gives margins of 20 and 40 px, a width of 200
        // px and a height that matches the parent.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                rect.has("w") ? dp(rect.optInt("w")) : ViewGroup.LayoutParams.MATCH_PARENT,
                rect.has("h") ? dp(rect.optInt("h")) : ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.TOP | Gravity.LEFT);
        // Gravity is top-left, so these margins measure from the window's top-left corner; an
        // absent x or y counts as 0.
        lp.leftMargin = dp(rect.optInt("x"));
        lp.topMargin = dp(rect.optInt("y"));
        view.setLayoutParams(lp);
    }

    /**
     * rect, hidden and bgColor of a frame or frame group, each when given.
     */
    private void applyAttr(View view, JSONObject p) {
        JSONObject rect = p.optJSONObject("rect");
        if (rect != null) {
            place(view, rect);
        }
        if (p.has("hidden")) {
            // GONE is used rather than INVISIBLE, so a hidden view is not drawn and takes no
            // touches.
            view.setVisibility(p.optBoolean("hidden") ? View.GONE : View.VISIBLE);
        }
        Integer bg = color(str(p, "bgColor"));
        // The colour goes to the inner web view, so only frames take it; a FrameGroupView is not
        // an MDBrowser and ignores bgColor.
        if (bg != null && view instanceof MDBrowser) {
            ((MDBrowser) view).getMdWebview().setBackgroundColor(bg);
        }
    }

    public void openFrame(String params, String callback) {
        JSONObject p = json(params);
        String name = str(p, "name");
        String url = str(p, "url");
        MDWindow win = window(null);
        // A missing name or window returns silently with no callback.
        if (name.isEmpty() || win == null) {
            return;
        }
        MDBrowser frame = win.getFrames().get(name);
        // A new frame is placed full-window before applyAttr, so a page that gives no rect gets a
        // frame filling the window; addView appends it, which draws it above the earlier children.
        if (frame == null) {
            frame = new MDBrowser(mContext, mWebview.getWindowName(), name);
            place(frame, new JSONObject());
            win.getRootView().addView(frame);
            win.getFrames().put(name, frame);
        } else {
            // Reopening an existing frame makes it visible again, and its rect and attributes are
            // then updated in place.
            frame.setVisibility(View.VISIBLE);
        }
        applyAttr(frame, p);
        if (!url.isEmpty()) {
            // pageParam is set on the web view before load starts; an empty url keeps the frame's
            // current page and pageParam untouched.
            frame.getMdWebview().setPageParam(p.isNull("pageParam") ? null : p.opt("pageParam").toString());
            frame.load(realUrl(url));
        }
    }

    public void closeFrame(String params, String callback) {
        MDWindow win = window(null);
        // Removing from the map first means an unknown name or missing window makes the whole call
        // a no-op.
        MDBrowser frame = win == null ? null : win.getFrames().remove(str(json(params), "name"));
        if (frame != null) {
            win.getRootView().removeView(frame);
            // The web view is released after its view leaves the window.
            frame.getMdWebview().release();
        }
    }

    public void setFrameAttr(String params, String callback) {
        JSONObject p = json(params);
        MDWindow win = window(null);
        MDBrowser frame = win == null ? null : win.getFrames().get(str(p, "name"));
        if (frame != null) {
            applyAttr(frame, p);
        }
    }

    public void bringFrameToFront(String params, String callback) {
        MDWindow win = window(null);
        // The frame is looked up by "from", not "name".
        MDBrowser frame = win == null ? null : win.getFrames().get(str(json(params), "from"));
        if (frame != null) {
            // bringToFront moves the frame to the end of its parent's child list, so it draws
            // above every sibling.
            frame.bringToFront();
        }
    }

    /**
     * The frame goes behind the window's other frames, in front of its main web view.
     */
    public void sendFrameToBack(String params, String callback) {
        MDWindow win = window(null);
        MDBrowser frame = win == null ? null : win.getFrames().get(str(json(params), "from"));
        if (frame != null) {
            // A view can have only one parent and addView throws on a view that still has one, so
            // the frame is removed before it is added back at index 1.
            win.getRootView().removeView(frame);
            win.getRootView().addView(frame, 1);
        }
    }

    public void doFrameAnimation(String params, final String callback) {
        JSONObject p = json(params);
        MDWindow win = window(null);
        MDBrowser frame = win == null ? null : win.getFrames().get(str(p, "name"));
        if (frame == null) {
            error(callback, 1, "no frame " + str(p, "name"));
            return;
        }
        // duration defaults to 300 ms and delay to 0; properties the page leaves out are not
        // animated.
        ViewPropertyAnimator animator = frame.animate().setDuration(p.optLong("duration", 300))
                .setStartDelay(p.optLong("delay"));
        if (p.has("alpha")) {
            animator.alpha((float) p.optDouble("alpha"));
        }
        JSONObject translation = p.optJSONObject("translation");
        if (translation != null) {
            // Translation is in dp and is a target, not a step: {x:10} on a frame already at 10 dp
            // does not move it further.
            animator.translationX(dp(translation.optInt("x"))).translationY(dp(translation.optInt("y")));
        }
        JSONObject scale = p.optJSONObject("scale");
        if (scale != null) {
            // A missing axis scales to 1, so {x:2} doubles the width and resets the height scale
            // to its normal size.
            animator.scaleX((float) scale.optDouble("x", 1)).scaleY((float) scale.optDouble("y", 1));
        }
        if (p.has("rotation")) {
            animator.rotation((float) p.optDouble("rotation"));
        }
        // The callback gets {} when the animation ends, once per call.
        animator.setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ok(callback, new JSONObject());
            }
        });
        animator.start();
    }

    /**
     * A frame group's view: holds one frame per page and shows the one at its index, telling its
     * opener each time that changes.
     */
    static class FrameGroupView extends FrameLayout {
        final String name;
        final MDApi opener;
        final String callback;
        /**
         * -1 matches no child, so the first valid show() call always counts as a change and is
         * reported.
         */
        int index = -1;

        FrameGroupView(Context context, String name, MDApi opener, String callback) {
            super(context);
            this.name = name;
            this.opener = opener;
            this.callback = callback;
        }

        void show(int newIndex) {
            // An index outside the pages, or the one already shown, does nothing and sends no
            // callback; with three pages, show(5) and a repeated show(1) are both ignored.
            if (newIndex < 0 || newIndex >= getChildCount() || newIndex == index) {
                return;
            }
            // Exactly one page stays VISIBLE and the others are GONE: show(1) on three pages hides
            // 0 and 2.
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).setVisibility(i == newIndex ? View.VISIBLE : View.GONE);
            }
            index = newIndex;
            // The callback stored at open time is answered on every change, so it can fire many
            // times with {name, index}.
            opener.ok(callback, obj("name", name, "index", index));
        }
    }

    private FrameGroupView frameGroup(MDWindow win, String name) {
        // The window stores only the name-to-frame map, so the group's view is recovered as the
        // parent of its first frame; an empty or unknown group gives null.
        HashMap<String, MDBrowser> group = win == null ? null : win.getFrameGroups().get(name);
        if (group == null || group.isEmpty()) {
            return null;
        }
        // Every page was added to the FrameGroupView in openFrameGroup, which is why this cast
        // holds.
        return (FrameGroupView) group.values().iterator().next().getParent();
    }

    public void openFrameGroup(String params, String callback) {
        JSONObject p = json(params);
        String name = str(p, "name");
        JSONArray frames = p.optJSONArray("frames");
        MDWindow win = window(null);
        // A missing name, frames array, empty array or missing window is answered with error 1.
        if (name.isEmpty() || frames == null || frames.length() == 0 || win == null) {
            error(callback, 1, "name and frames are needed");
            return;
        }
        if (win.getFrameGroups().containsKey(name)) {
            // Reopening an existing group only switches its index; the new callback is not stored,
            // so changes keep reaching the first one.
            frameGroup(win, name).show(p.optInt("index"));
            return;
        }
        FrameGroupView view = new FrameGroupView(mContext, name, this, callback);
        // With no rect the group fills the window, as frames do.
        place(view, p.optJSONObject("rect") == null ? new JSONObject() : p.optJSONObject("rect"));
        LinkedHashMap<String, MDBrowser> group = new LinkedHashMap<String, MDBrowser>();
        for (int i = 0; i < frames.length(); i++) {
            // An entry that is not an object becomes a page with name "" and url "".
            JSONObject f = frames.optJSONObject(i) == null ? new JSONObject() : frames.optJSONObject(i);
            String frameName = str(f, "name");
            MDBrowser frame = new MDBrowser(mContext, mWebview.getWindowName(), frameName);
            // Pages start hidden so show() can reveal only the chosen one, while each page still
            // loads its url right away.
            frame.setVisibility(View.GONE);
            view.addView(frame);
            frame.load(realUrl(str(f, "url")));
            group.put(frameName, frame);
        }
        // The group view and map are registered before show(), so the first callback already finds
        // the group in place.
        win.getRootView().addView(view);
        win.getFrameGroups().put(name, group);
        // index defaults to 0; an out-of-range index leaves every page hidden and sends no
        // callback.
        view.show(p.optInt("index"));
    }

    public void closeFrameGroup(String params, String callback) {
        MDWindow win = window(null);
        String name = str(json(params), "name");
        FrameGroupView view = frameGroup(win, name);
        if (view != null) {
            // The group leaves the window's map, each page's web view is released, and then the
            // group view is removed.
            for (MDBrowser frame : win.getFrameGroups().remove(name).values()) {
                frame.getMdWebview().release();
            }
            win.getRootView().removeView(view);
        }
    }

    public void setFrameGroupAttr(String params, String callback) {
        JSONObject p = json(params);
        FrameGroupView view = frameGroup(window(null), str(p, "name"));
        if (view != null) {
            // rect and hidden apply to the whole group; bgColor does not, as noted in applyAttr.
            applyAttr(view, p);
        }
    }

    public void setFrameGroupIndex(String params, String callback) {
        JSONObject p = json(params);
        FrameGroupView view = frameGroup(window(null), str(p, "name"));
        if (view != null) {
            // The change is reported through the callback given to openFrameGroup, not this call's
            // callback.
            view.show(p.optInt("index"));
        }
    }

    // ---------------------------------------------------------------- dialogs

    private ProgressDialog progress;

    public void toast(String params, String callback) {
        JSONObject p = json(params);
        String msg = str(p, "msg");
        if (msg.isEmpty()) {
            return;
        }
        // Only a duration over 2000 ms gives the long toast: 3000 is long, 2000 and the default
        // are short.
        Toast toast = Toast.makeText(mContext, msg, p.optInt("duration", 2000) > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        String location = str(p, "location");
        // "top" sits 60 dp below the top edge and "middle" is centred; any other location keeps
        // the platform's default position.
        if ("top".equals(location)) {
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, dp(60));
        } else if ("middle".equals(location)) {
            toast.setGravity(Gravity.CENTER, 0, 0);
        }
        toast.show();
    }

    /**
     * The page's buttons, or the given default texts when it gives none.
     */
    private String[] buttons(JSONObject p, int... defaults) {
        // The page's buttons replace the defaults entirely; an empty array counts as none, so
        // confirm with [] still shows cancel and confirm.
        JSONArray array = p.optJSONArray("buttons");
        int n = array == null ? 0 : array.length();
        // With no page buttons and no defaults, as in actionSheet, the result is an empty array.
        String[] texts = new String[n > 0 ? n : defaults.length];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = n > 0 ? array.optString(i) : mContext.getString(defaults[i]);
        }
        return texts;
    }

    /**
     * A dialog with up to three buttons, left to right as the page lists them; the button chosen
     * answers {buttonIndex} (1-based), with the edit text's {text} when there is one.
     */
    private void buttonDialog(JSONObject p, String[] buttons, final EditText edit, final String callback) {
        // A present but null title shows "" because has() is true and str() gives ""; only an
        // absent title falls back to the prompt string.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                .setTitle(p.has("title") ? str(p, "title") : mContext.getString(R.string.prompt))
                .setMessage(str(p, "msg"))
                .setCancelable(false);
        if (edit != null) {
            builder.setView(edit);
        }
        // The row is picked by button count: two buttons go to NEGATIVE then POSITIVE, three to
        // NEUTRAL, NEGATIVE, POSITIVE, so the page's last button is always the positive one.
        int[][] slots = {{DialogInterface.BUTTON_POSITIVE},
                {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE},
                {DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}};
        AlertDialog dialog = builder.create();
        // Buttons past the third are dropped.
        int count = Math.min(buttons.length, 3);
        for (int i = 0; i < count; i++) {
            // buttonIndex is 1-based: with [cancel, confirm], choosing confirm answers
            // {"buttonIndex":2}.
            final int index = i + 1;
            dialog.setButton(slots[count - 1][i], buttons[i], new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    ok(callback, edit == null ? obj("buttonIndex", index)
                            : obj("buttonIndex", index, "text", edit.getText().toString()));
                }
            });
        }
        dialog.show();
    }

    public void alert(String params, String callback) {
        JSONObject p = json(params);
        buttonDialog(p, buttons(p, R.string.confirm), null, callback);
    }

    public void confirm(String params, String callback) {
        JSONObject p = json(params);
        buttonDialog(p, buttons(p, R.string.cancel, R.string.confirm), null, callback);
    }

    public void prompt(String params, String callback) {
        JSONObject p = json(params);
        EditText edit = new EditText(mContext);
        // The edit box is pre-filled with the page's text, and its final content comes back as
        // "text".
        edit.setText(str(p, "text"));
        buttonDialog(p, buttons(p, R.string.cancel, R.string.confirm), edit, callback);
    }

    public void actionSheet(String params, final String callback) {
        JSONObject p = json(params);
        String[] buttons = buttons(p);
        // The cancel entry is appended after the page's buttons, so with two buttons it reports
        // buttonIndex 3.
        String[] items = Arrays.copyOf(buttons, buttons.length + 1);
        items[buttons.length] = p.has("cancelTitle") ? str(p, "cancelTitle") : mContext.getString(R.string.cancel);
        // which is the 0-based row, hence the +1; dismissing the sheet with back or an outside
        // touch has no listener and answers nothing.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                ok(callback, obj("buttonIndex", which + 1));
            }
        });
        if (p.has("title")) {
            builder.setTitle(str(p, "title"));
        }
        builder.show();
    }

    public void showProgress(String params, String callback) {
        JSONObject p = json(params);
        // Any previous dialog is dismissed first, so only one progress dialog exists at a time.
        hideProgress(null, null);
        progress = new ProgressDialog(mContext);
        progress.setTitle(str(p, "title"));
        progress.setMessage(str(p, "text"));
        // modal defaults to true, which makes the dialog non-cancelable; {"modal":false} lets back
        // dismiss it.
        progress.setCancelable(!p.optBoolean("modal", true));
        progress.show();
    }

    public void hideProgress(String params, String callback) {
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
    }

    /**
     * A date and/or time picker opened on date ("yyyy-MM-dd HH:mm", now when absent); the chosen
     * moment answers {year, month (1-12), day, hour, minute}.
     */
    public void openPicker(String params, final String callback) {
        JSONObject p = json(params);
        // "time" shows only the time dialog, "date_time" shows date then time, and any other type
        // shows only the date dialog.
        final String type = p.has("type") ? str(p, "type") : "date";
        final Calendar c = Calendar.getInstance();
        String date = str(p, "date");
        if (!date.isEmpty()) {
            try {
                // A string longer than ten characters is taken to carry a time; a parse failure is
                // logged and the picker opens on now.
                c.setTime(new SimpleDateFormat(date.length() > 10 ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd", Locale.US).parse(date));
            } catch (ParseException e) {
                MDModlueUtil.log("not a date: " + date);
            }
        }
        // The one Calendar is shared by both dialogs, so the date chosen first is still set when
        // the time arrives.
        final TimePickerDialog.OnTimeSetListener onTime = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hour, int minute) {
                c.set(Calendar.HOUR_OF_DAY, hour);
                c.set(Calendar.MINUTE, minute);
                ok(callback, obj("year", c.get(Calendar.YEAR), "month", c.get(Calendar.MONTH) + 1,
                        "day", c.get(Calendar.DAY_OF_MONTH), "hour", hour, "minute", minute));
            }
        };
        final TimePickerDialog timePicker = new TimePickerDialog(mContext, onTime, c.get(Calendar.HOUR_OF_DAY),
                c.get(Calendar.MINUTE), true);
        // The time dialog is built from the calendar's hour and minute before any date is chosen,
        // in 24-hour mode.
        if ("time".equals(type)) {
            timePicker.show();
            return;
        }
        new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // DatePicker months are 0-based like Calendar's, so they are stored unchanged and
                // the +1 happens only in the answer.
                c.set(year, month, day);
                if ("date_time".equals(type)) {
                    timePicker.show();
                } else {
                    // For a date-only pick the answer is sent at once, reusing the calendar's
                    // current hour and minute; the null view is never read.
                    onTime.onTimeSet(null, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
                }
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
    }

    // ---------------------------------------------------------------- network

    private static final ExecutorService worker = Executors.newCachedThreadPool();
    /**
     * Tag-to-connection map for cancelAjax; it is read and written only inside
     * synchronized(requests) because worker threads and the bridge both use it. worker, the static
     * cached pool, makes threads on demand for every instance.
     */
    private final HashMap<String, HttpURLConnection> requests = new HashMap<String, HttpURLConnection>();

    private static String read(InputStream in) throws IOException {
        // getErrorStream can be null when the server sends no error body, and that reads as "".
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out, -1, null);
        // The whole body is buffered and decoded as UTF-8.
        return out.toString("UTF-8");
    }

    /**
     * Copies in to out, telling progress (bytes so far) to the listener; closes both.
     */
    private static long copy(InputStream in, OutputStream out, long size, Progress progress) throws IOException {
        // size is only passed to the listener, and -1 means unknown; the return value is the byte
        // count actually copied.
        long done = 0;
        try {
            byte[] buf = new byte[8192];
            int n;
            // The listener is told after each chunk of up to 8192 bytes, so a 20,000-byte body
            // reports 8192, 16384 and 20000.
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                done += n;
                if (progress != null) {
                    progress.done(done, size);
                }
            }
        } finally {
            // Both streams are closed even when reading, writing or the listener throws, so
            // callers never close them.
            in.close();
            out.close();
        }
        return done;
    }

    /**
     * Receives the running byte count and the expected size after each chunk; throwing from it
     * stops the copy.
     */
    interface Progress {
        void done(long bytes, long size);
    }

    public void ajax(String params, final String callback) {
        final JSONObject p = json(params);
        final String url = str(p, "url");
        // An empty url is answered at once with error 1 and nothing is queued.
        if (url.isEmpty()) {
            error(callback, 1, "url is empty");
            return;
        }
        // The whole request runs on the worker pool; its answer comes through excuteCallback from
        // that pool thread.
        worker.execute(new Runnable() {
            @Override
            public void run() {
                String tag = str(p, "tag");
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    synchronized (requests) {
                        // The connection is stored before it is used so cancelAjax can disconnect
                        // it at any later step; an absent tag is stored under "".
                        requests.put(tag, conn);
                    }
                    // The method defaults to GET; an unknown method makes setRequestMethod throw
                    // ProtocolException, an IOException, so it is answered with code 2.
                    conn.setRequestMethod(p.has("method") ? str(p, "method").toUpperCase(Locale.US) : "GET");
                    // timeout is in seconds, default 30, and applies to both the connect and the
                    // read: {"timeout":5} gives 5000 ms each.
                    conn.setConnectTimeout(p.optInt("timeout", 30) * 1000);
                    conn.setReadTimeout(p.optInt("timeout", 30) * 1000);
                    JSONObject headers = p.optJSONObject("headers");
                    Iterator<String> names = headers == null ? null : headers.keys();
                    while (names != null && names.hasNext()) {
                        String name = names.next();
                        conn.setRequestProperty(name, headers.optString(name));
                    }
                    JSONObject data = p.optJSONObject("data");
                    // A body is sent only when data holds values or body; otherwise no output
                    // stream is opened.
                    if (data != null && (data.has("values") || data.has("body"))) {
                        String body = str(data, "body");
                        JSONObject values = data.optJSONObject("values");
                        if (values != null) {
                            StringBuilder form = new StringBuilder();
                            Iterator<String> keys = values.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                // Pairs are URL-encoded and joined with "&" in key order, so
                                // {"a":"1 2","b":"x"} becomes "a=1+2&b=x"; values, when present,
                                // replace any raw body.
                                form.append(form.length() > 0 ? "&" : "").append(URLEncoder.encode(key, "UTF-8"))
                                        .append('=').append(URLEncoder.encode(values.optString(key), "UTF-8"));
                            }
                            body = form.toString();
                            // The form content type is set after the page's headers, so it
                            // overrides any Content-Type the page sent with values.
                            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        }
                        // getOutputStream requires doOutput, and the body must be written before
                        // getResponseCode sends the request.
                        conn.setDoOutput(true);
                        OutputStream out = conn.getOutputStream();
                        out.write(body.getBytes("UTF-8"));
                        out.close();
                    }
                    // Any status of 400 or more is answered as an error object carrying
                    // statusCode, code 1, the status message and the error body.
                    int status = conn.getResponseCode();
                    if (status >= 400) {
                        excuteCallback(callback, null, obj("statusCode", status, "code", 1,
                                "msg", conn.getResponseMessage(), "body", read(conn.getErrorStream())).toString());
                    } else {
                        // Success hands back the raw body text as the result, not wrapped in JSON.
                        excuteCallback(callback, read(conn.getInputStream()), null);
                    }
                } catch (IOException e) {
                    // A network failure has statusCode 0 and code 2, which tells it apart from an
                    // HTTP error.
                    excuteCallback(callback, null, obj("statusCode", 0, "code", 2, "msg", String.valueOf(e), "body", "").toString());
                } finally {
                    synchronized (requests) {
                        // The entry is removed only if it still holds this connection, so a newer
                        // request stored under the same tag stays cancellable.
                        if (requests.get(tag) == conn) {
                            requests.remove(tag);
                        }
                    }
                }
            }
        });
    }

    public void cancelAjax(String params, String callback) {
        HttpURLConnection conn;
        synchronized (requests) {
            // Removing under the lock and disconnecting outside it keeps the lock short; the
            // request's finally block then finds no matching entry and leaves the map alone.
            conn = requests.remove(str(json(params), "tag"));
        }
        if (conn != null) {
            conn.disconnect();
        }
    }

    /**
     * Url-to-thread map for cancelDownload, guarded by synchronized(downloads); one entry per url.
     */
    private final HashMap<String, Thread> downloads = new HashMap<String, Thread>();

    public void download(String params, final String callback) {
        JSONObject p = json(params);
        final String url = str(p, "url");
        if (url.isEmpty()) {
            error(callback, 1, "url is empty");
            return;
        }
        String savePath = str(p, "savePath");
        if (savePath.isEmpty()) {
            savePath = "fs://download/" + Uri.parse(url).getLastPathSegment();
        }
        final File file = new File(MDModlueUtil.getRealFilePath(savePath, mContext));
        // With report set, each chunk also sends a progress answer with state 0.
        final boolean report = p.optBoolean("report");
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The target directory is created before the connection opens.
                    file.getParentFile().mkdirs();
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    // An HTTP error becomes an IOException, so it takes the same failure path as a
                    // network error.
                    if (conn.getResponseCode() >= 400) {
                        throw new IOException("HTTP " + conn.getResponseCode());
                    }
                    // getContentLength is -1 when the server sends none, and the progress percent
                    // then stays 0.
                    long size = copy(conn.getInputStream(), new FileOutputStream(file), conn.getContentLength(), new Progress() {
                        @Override
                        public void done(long bytes, long size) {
                            // cancelDownload interrupts this thread; the check runs between
                            // chunks, and the exception thrown here ends the copy, which closes
                            // both streams.
                            if (Thread.currentThread().isInterrupted()) {
                                throw new IllegalStateException("cancelled");
                            }
                            if (report) {
                                // Percent is integer: 2,000 of 8,000 bytes gives 25.
                                ok(callback, obj("state", 0, "percent", size > 0 ? bytes * 100 / size : 0, "fileSize", size));
                            }
                        }
                    });
                    // State 1 carries the absolute path and the bytes actually written.
                    ok(callback, obj("state", 1, "savePath", file.getAbsolutePath(), "fileSize", size));
                } catch (IOException | IllegalStateException e) {
                    // Any failure, cancellation included, deletes the partial file and answers
                    // state 2 through ok(), not error().
                    file.delete();
                    ok(callback, obj("state", 2, "msg", String.valueOf(e)));
                } finally {
                    synchronized (downloads) {
                        downloads.remove(url);
                    }
                }
            }
        });
        // The thread is registered before it starts, so cancelDownload can find it even before its
        // first byte.
        synchronized (downloads) {
            downloads.put(url, thread);
        }
        thread.start();
    }

    public void cancelDownload(String params, String callback) {
        Thread thread;
        synchronized (downloads) {
            thread = downloads.remove(str(json(params), "url"));
        }
        if (thread != null) {
            // Interrupting only sets the flag; the download stops at its next chunk through the
            // progress check.
            thread.interrupt();
        }
    }

    // ---------------------------------------------------------------- storage

    private static final HashMap<String, SQLiteDatabase> databases = new HashMap<String, SQLiteDatabase>();

    private SharedPreferences prefs() {
        // All keys share one private preferences file, and every value is stored as a string.
        return mContext.getSharedPreferences("md_prefs", Context.MODE_PRIVATE);
    }

    public void setPrefs(String params, String callback) {
        JSONObject p = json(params);
        // An empty key is ignored; an absent or null value is stored as "".
        if (!str(p, "key").isEmpty()) {
            prefs().edit().putString(str(p, "key"), str(p, "value")).apply();
        }
    }

    public String getPrefs(String params, String callback) {
        // A missing key reads as "".
        return prefs().getString(str(json(params), "key"), "");
    }

    public void removePrefs(String params, String callback) {
        prefs().edit().remove(str(json(params), "key")).apply();
    }

    public void openDatabase(String params, String callback) {
        JSONObject p = json(params);
        String name = str(p, "name");
        if (name.isEmpty()) {
            error(callback, 1, "name is empty");
            return;
        }
        try {
            synchronized (databases) {
                // Opening a name that is already open reuses that database and ignores a new path;
                // the map is static, so every instance shares open databases.
                if (!databases.containsKey(name)) {
                    // With no path the database lives in the app's database directory under its
                    // name.
                    File file = str(p, "path").isEmpty() ? mContext.getDatabasePath(name)
                            : new File(MDModlueUtil.getRealFilePath(str(p, "path"), mContext));
                    file.getParentFile().mkdirs();
                    databases.put(name, SQLiteDatabase.openOrCreateDatabase(file, null));
                }
            }
            // The answer is sent after the lock is released.
            ok(callback, obj("status", true));
        } catch (SQLException e) {
            error(callback, 2, String.valueOf(e));
        }
    }

    public void closeDatabase(String params, String callback) {
        SQLiteDatabase db;
        synchronized (databases) {
            db = databases.remove(str(json(params), "name"));
        }
        if (db != null) {
            db.close();
        }
        // status is false when the name was not open.
        ok(callback, obj("status", db != null));
    }

    private SQLiteDatabase database(JSONObject p, String callback) {
        synchronized (databases) {
            // A missing database is answered with error 1 here, so callers simply return on null.
            SQLiteDatabase db = databases.get(str(p, "name"));
            if (db == null) {
                error(callback, 1, "database not open: " + str(p, "name"));
            }
            return db;
        }
    }

    public void executeSql(String params, String callback) {
        JSONObject p = json(params);
        SQLiteDatabase db = database(p, callback);
        if (db != null) {
            try {
                // Statement errors come back as {status:false, msg} through ok(); error() is used
                // only when the database is not open.
                db.execSQL(str(p, "sql"));
                ok(callback, obj("status", true));
            } catch (SQLException e) {
                ok(callback, obj("status", false, "msg", String.valueOf(e)));
            }
        }
    }

    public void selectSql(String params, String callback) {
        JSONObject p = json(params);
        SQLiteDatabase db = database(p, callback);
        if (db == null) {
            return;
        }
        // try-with-resources closes the cursor even when a row fails to convert.
        try (Cursor cursor = db.rawQuery(str(p, "sql"), null)) {
            JSONArray rows = new JSONArray();
            while (cursor.moveToNext()) {
                JSONObject row = new JSONObject();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    int type = cursor.getType(i);
                    // Each column keeps its stored type: integer as long, float as double, blob as
                    // unwrapped Base64 text, anything else as string; a column name seen twice
                    // keeps the later value.
                    row.put(cursor.getColumnName(i), type == Cursor.FIELD_TYPE_INTEGER ? (Object) cursor.getLong(i)
                            : type == Cursor.FIELD_TYPE_FLOAT ? (Object) cursor.getDouble(i)
                            : type == Cursor.FIELD_TYPE_NULL ? JSONObject.NULL
                            : type == Cursor.FIELD_TYPE_BLOB ? Base64.encodeToString(cursor.getBlob(i), Base64.NO_WRAP)
                            : cursor.getString(i));
                }
                // A SQL NULL is stored as JSONObject.NULL, so the column still appears as null
                // instead of being dropped.
                rows.put(row);
            }
            ok(callback, obj("status", true, "data", rows));
        } catch (SQLException | JSONException e) {
            ok(callback, obj("status", false, "msg", String.valueOf(e)));
        }
    }

    public void transaction(String params, String callback) {
        JSONObject p = json(params);
        SQLiteDatabase db = database(p, callback);
        if (db == null) {
            return;
        }
        String operation = str(p, "operation");
        try {
            // SQLiteDatabase binds a transaction to the thread that began it, so begin and its
            // commit or rollback need the same thread.
            if ("begin".equals(operation)) {
                db.beginTransaction();
            } else if ("commit".equals(operation)) {
                // Commit marks the transaction successful before ending it; rollback ends it
                // unmarked, which discards its changes.
                db.setTransactionSuccessful();
                db.endTransaction();
            } else if ("rollback".equals(operation)) {
                db.endTransaction();
            } else {
                // Any other operation is answered with error 1 and changes nothing.
                error(callback, 1, "operation is begin, commit or rollback");
                return;
            }
            ok(callback, obj("status", true));
        } catch (SQLException | IllegalStateException e) {
            // Ending with no open transaction throws IllegalStateException, and that is answered
            // as status false.
            ok(callback, obj("status", false, "msg", String.valueOf(e)));
        }
    }

    // ---------------------------------------------------------------- device

    private LocationListener locationListener;

    private LocationManager locationManager() {
        return (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    public void startLocation(String params, final String callback) {
        // Only one listener is kept; starting again replaces the previous one.
        stopLocation(null, null);
        LocationManager lm = locationManager();
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                ok(callback, obj("status", true, "latitude", location.getLatitude(), "longitude", location.getLongitude(),
                        "timestamp", location.getTime()));
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        try {
            // GPS is used when enabled, otherwise the network provider.
            String provider = lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER
                    : LocationManager.NETWORK_PROVIDER;
            // Updates come at most every 1000 ms with no minimum distance, each answering the same
            // callback; this overload delivers on the calling thread's Looper, so that thread
            // needs one.
            lm.requestLocationUpdates(provider, 1000, 0, locationListener);
        } catch (SecurityException | IllegalArgumentException e) {
            // The listener is dropped on failure so stopLocation has nothing to remove.
            locationListener = null;
            error(callback, 2, String.valueOf(e));
        }
    }

    public void stopLocation(String params, String callback) {
        if (locationListener != null) {
            locationManager().removeUpdates(locationListener);
            locationListener = null;
        }
    }

    public void getAddress(String params, final String callback) {
        final JSONObject p = json(params);
        // Geocoder does network I/O, so the lookup runs on the worker pool.
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // At most one result is requested.
                    List<Address> list = new Geocoder(mContext, Locale.getDefault())
                            .getFromLocation(p.optDouble("latitude"), p.optDouble("longitude"), 1);
                    if (list == null || list.isEmpty()) {
                        ok(callback, obj("status", false));
                        return;
                    }
                    Address a = list.get(0);
                    StringBuilder address = new StringBuilder();
                    // Address lines are joined with no separator, so "A" and "B" become "AB"; with
                    // no lines the index is -1 and the text is "".
                    for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
                        address.append(a.getAddressLine(i));
                    }
                    // A null admin area or locality drops "province" or "city" from the answer, as
                    // obj() removes null values.
                    ok(callback, obj("status", true, "address", address.toString(), "province", a.getAdminArea(),
                            "city", a.getLocality()));
                } catch (IOException | IllegalArgumentException e) {
                    ok(callback, obj("status", false, "msg", String.valueOf(e)));
                }
            }
        });
    }

    private void start(Intent intent, String callback) {
        try {
            // Success sends no callback; only a missing handler activity is answered, with error
            // 2.
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            error(callback, 2, String.valueOf(e));
        }
    }

    private static String join(JSONArray array, String separator) {
        StringBuilder sb = new StringBuilder();
        // A null array gives ""; ["1","2"] joined with ";" gives "1;2".
        for (int i = 0; array != null && i < array.length(); i++) {
            sb.append(i > 0 ? separator : "").append(array.optString(i));
        }
        return sb.toString();
    }

    public void call(String params, String callback) {
        // ACTION_DIAL opens the dialer with the number filled in; the user still places the call.
        start(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + str(json(params), "number"))), callback);
    }

    public void sms(String params, String callback) {
        JSONObject p = json(params);
        // Several numbers are joined with ";" into one smsto URI, and the text goes in the
        // "sms_body" extra.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + join(p.optJSONArray("numbers"), ";")));
        start(intent.putExtra("sms_body", str(p, "text")), callback);
    }

    public void mail(String params, String callback) {
        JSONObject p = json(params);
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + join(p.optJSONArray("recipients"), ",")));
        intent.putExtra(Intent.EXTRA_SUBJECT, str(p, "subject")).putExtra(Intent.EXTRA_TEXT, str(p, "body"));
        start(intent, callback);
    }

    /**
     * A content:// URI for one of the app's files, through the FileProvider (R.xml.file_paths).
     */
    private Uri shared(File file) {
        // The authority is the package name plus ".fileprovider"; a file outside the provider's
        // configured paths makes getUriForFile throw IllegalArgumentException.
        return FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", file);
    }

    public void installApp(String params, String callback) {
        File apk = new File(MDModlueUtil.getRealFilePath(str(json(params), "appUri"), mContext));
        // The path must name an existing regular file; otherwise error 1 is sent and nothing
        // starts.
        if (!apk.isFile()) {
            error(callback, 1, "no file " + apk);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(shared(apk), "application/vnd.android.package-archive");
        // The installer reads the APK through the content URI, so it is granted read permission.
        start(intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), callback);
    }

    public void openApp(String params, String callback) {
        // A null launch intent means no such package or no launcher activity, and both answer "not
        // installed".
        Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(str(json(params), "androidPkg"));
        if (intent == null) {
            error(callback, 1, "not installed");
        } else {
            start(intent, callback);
        }
    }

    public boolean appIsInstalled(String params, String callback) {
        boolean installed;
        try {
            mContext.getPackageManager().getPackageInfo(str(json(params), "bundle"), 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        // The result is both sent through the callback and returned directly.
        ok(callback, obj("installed", installed));
        return installed;
    }

    public void rebootApp(String params, String callback) {
        Intent intent = new Intent(mContext, MDMainActivity.class);
        // NEW_TASK with CLEAR_TASK starts the main activity in a fresh task that replaces the old
        // one, and the current activity then finishes.
        mContext.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        activity().finish();
    }

    private static String base64Png(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    public void getAppIcon(String params, String callback) {
        Drawable icon = mContext.getApplicationInfo().loadIcon(mContext.getPackageManager());
        // Some drawables report an intrinsic size of -1, and createBitmap rejects sizes below 1,
        // so each side is raised to at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(icon.getIntrinsicWidth(), 1), Math.max(icon.getIntrinsicHeight(), 1),
                Bitmap.Config.ARGB_8888);
        icon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        icon.draw(new Canvas(bitmap));
        ok(callback, obj("icon", "data:image/png;base64," + base64Png(bitmap)));
    }

    private static final String CHANNEL = "md";
    /**
     * The badge always uses this one id, so each new badge replaces the previous notification.
     */
    private static final int BADGE_ID = 0x6d64;

    private NotificationManager notifications() {
        NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O a notification needs a channel; creating the same channel again keeps the
        // existing one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, mContext.getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        return nm;
    }

    private Notification.Builder notification(String title, String content) {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(mContext, CHANNEL) : new Notification.Builder(mContext);
        // Tapping a notification opens MDMainActivity with SINGLE_TOP, and autoCancel removes the
        // notification.
        Intent open = new Intent(mContext, MDMainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return builder.setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle(title).setContentText(content)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(mContext, 0, open, PendingIntent.FLAG_IMMUTABLE));
    }

    public void setAppIconBadge(String params, String callback) {
        int badge = json(params).optInt("badge");
        // Zero or a negative badge removes the badge notification; otherwise a notification titled
        // with the app name shows the count.
        if (badge <= 0) {
            notifications().cancel(BADGE_ID);
        } else {
            notifications().notify(BADGE_ID, notification(mContext.getString(R.string.app_name), String.valueOf(badge))
                    .setNumber(badge).build());
        }
    }

    public void sendLocalNotification(String params, String callback) {
        JSONObject p = json(params);
        // Without an id, the current milliseconds are masked to 31 bits so the id is never
        // negative; posting with an id already shown replaces that notification.
        int id = p.has("id") ? p.optInt("id") : (int) (System.currentTimeMillis() & 0x7fffffff);
        notifications().notify(id, notification(str(p, "title"), str(p, "content")).build());
        ok(callback, obj("id", id));
    }

    public void cancelLocalNotification(String params, String callback) {
        // With no id every notification of the app is cancelled, the badge included.
        int id = json(params).optInt("id", -1);
        if (id == -1) {
            notifications().cancelAll();
        } else {
            notifications().cancel(id);
        }
    }

    public void startMethodTracing(String params, String callback) {
        String path = str(json(params), "path");
        // With no path the trace goes to md.trace in the app's files directory.
        Debug.startMethodTracing(path.isEmpty() ? new File(mContext.getFilesDir(), "md.trace").getAbsolutePath()
                : MDModlueUtil.getRealFilePath(path, mContext));
    }

    public void stopMethodTracing(String params, String callback) {
        Debug.stopMethodTracing();
    }

    public void setBrightness(String params, String callback) {
        // The value is clamped to 0..100, default 100: 150 becomes 100 and 50 gives 0.5.
        int brightness = Math.max(0, Math.min(100, json(params).optInt("brightness", 100)));
        WindowManager.LayoutParams lp = activity().getWindow().getAttributes();
        // The brightness applies only to this activity's window.
        lp.screenBrightness = brightness / 100f;
        activity().getWindow().setAttributes(lp);
    }

    public String getSchemeURLRealPath(String params, String callback) {
        return MDModlueUtil.getRealFilePath(str(json(params), "url"), mContext);
    }

    // ---------------------------------------------------------------- media

    static final int REQUEST_CAMERA = 0x4d01;
    static final int REQUEST_LIBRARY = 0x4d02;
    /**
     * Only one media request is pending at a time; a new getMedia call replaces the callback, and
     * onActivityResult answers whichever is current.
     */
    private String mediaCallback;
    private File captureFile;
    private MediaRecorder recorder;
    private File recordFile;
    private long recordStart;
    private MediaPlayer player;

    private File newFile(String dir, String name) {
        // Media and audio files go under the app's files directory, and the subdirectory is
        // created here.
        File file = new File(mContext.getFilesDir(), dir + "/" + name);
        file.getParentFile().mkdirs();
        return file;
    }

    public void getMedia(String params, String callback) {
        mediaCallback = callback;
        JSONObject p = json(params);
        // Any mediaValue other than "video" means a picture.
        final boolean video = "video".equals(str(p, "mediaValue"));
        String source = str(p, "sourceType");
        if ("camera".equals(source)) {
            capture(video);
        } else if ("library".equals(source)) {
            pick(video);
        } else {
            // Without a known sourceType the page gets a two-button chooser that leads to the
            // camera or the library.
            View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_choice, null);
            final AlertDialog dialog = new AlertDialog.Builder(mContext).setView(view).show();
            view.findViewById(R.id.btn_takepic).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    capture(video);
                }
            });
            view.findViewById(R.id.btn_choosepic).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    pick(video);
                }
            });
        }
    }

    private void capture(boolean video) {
        // The file name is the current milliseconds with .mp4 or .jpg, and the extension later
        // drives saveMediaToAlbum's type.
        captureFile = newFile("media", System.currentTimeMillis() + (video ? ".mp4" : ".jpg"));
        // The camera app writes straight into captureFile through the content URI, so it is
        // granted write and read permission.
        Intent intent = new Intent(video ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, shared(captureFile))
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The result comes back through onActivityResult with this request code.
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    private void pick(boolean video) {
        // GET_CONTENT lets the user pick any image or any video depending on the type.
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType(video ? "video/*" : "image/*"), REQUEST_LIBRARY);
    }

    /**
     * The path of the captured or picked file; a picked content:// file is copied into fs://media.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is checked before the request code, so any non-OK result answers the
        // pending media callback with error 3.
        if (resultCode != Activity.RESULT_OK) {
            error(mediaCallback, 3, "cancelled");
        } else if (requestCode == REQUEST_CAMERA) {
            // The camera wrote to the file chosen in capture(), so its path is the answer.
            ok(mediaCallback, obj("data", captureFile.getAbsolutePath()));
        } else if (requestCode == REQUEST_LIBRARY && data != null && data.getData() != null) {
            Uri uri = data.getData();
            try {
                File file = "file".equals(uri.getScheme()) ? new File(uri.getPath()) : newFile("media", uri.getLastPathSegment());
                if (!"file".equals(uri.getScheme())) {
                    // copy() closes both streams when it finishes.
                    copy(mContext.getContentResolver().openInputStream(uri), new FileOutputStream(file), -1, null);
                }
                ok(mediaCallback, obj("data", file.getAbsolutePath()));
            } catch (IOException e) {
                error(mediaCallback, 2, String.valueOf(e));
            }
        }
    }

    public void saveMediaToAlbum(String params, String callback) {
        String path = str(json(params), "path");
        File file = new File(path);
        // The type is guessed from the name: only .mp4 counts as video, and every other file is
        // saved as a JPEG.
        boolean video = file.getName().endsWith(".mp4");
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, video ? "video/mp4" : "image/jpeg");
        try {
            // Failures, I/O or runtime, come back as status false through ok().
            Uri uri = mContext.getContentResolver().insert(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            copy(MDModlueUtil.getPathStream(path, mContext), mContext.getContentResolver().openOutputStream(uri), -1, null);
            ok(callback, obj("status", true));
        } catch (IOException | RuntimeException e) {
            ok(callback, obj("status", false, "msg", String.valueOf(e)));
        }
    }

    public void startRecord(String params, String callback) {
        String path = str(json(params), "path");
        // Without a path the recording goes to the audio directory under the current milliseconds
        // with .amr.
        recordFile = path.isEmpty() ? newFile("audio", System.currentTimeMillis() + ".amr")
                : new File(MDModlueUtil.getRealFilePath(path, mContext));
        recordFile.getParentFile().mkdirs();
        try {
            // MediaRecorder needs this order: source, output format, encoder, output file, then
            // prepare and start.
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(recordFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            // The start time is taken after recording begins, so stopRecord can report its
            // duration in milliseconds.
            recordStart = SystemClock.elapsedRealtime();
        } catch (IOException | RuntimeException e) {
            recorder = null;
            error(callback, 2, String.valueOf(e));
        }
    }

    public void stopRecord(String params, String callback) {
        if (recorder == null) {
            error(callback, 1, "not recording");
            return;
        }
        // The recorder is stopped, released and cleared before answering, so a later start begins
        // from scratch.
        recorder.stop();
        recorder.release();
        recorder = null;
        ok(callback, obj("path", recordFile.getAbsolutePath(), "duration", SystemClock.elapsedRealtime() - recordStart));
    }

    public void startPlay(String params, final String callback) {
        // Any earlier player is released first, so only one plays at a time.
        stopPlay(null, null);
        try {
            player = new MediaPlayer();
            player.setDataSource(MDModlueUtil.getRealFilePath(str(json(params), "path"), mContext));
            // On completion the callback gets {} and the player is released.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    ok(callback, new JSONObject());
                    stopPlay(null, null);
                }
            });
            // prepare is synchronous, so the source must be ready before start; a bad path fails
            // here and answers error 2.
            player.prepare();
            player.start();
        } catch (IOException | RuntimeException e) {
            player = null;
            error(callback, 2, String.valueOf(e));
        }
    }

    public void setPlayMode(String params, String callback) {
        AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // Only "earpiece" routes to the earpiece in communication mode; any other value uses
        // normal mode with the speaker on.
        boolean speaker = !"earpiece".equals(str(json(params), "mode"));
        am.setMode(speaker ? AudioManager.MODE_NORMAL : AudioManager.MODE_IN_COMMUNICATION);
        am.setSpeakerphoneOn(speaker);
    }

    public void stopPlay(String params, String callback) {
        if (player != null) {
            // release both stops and frees the player, and clearing the field makes the next call
            // a no-op.
            player.release();
            player = null;
        }
    }

    public void openVideo(String params, String callback) {
        String url = str(json(params), "url");
        // A url starting with "http" (https too) is played as it stands; anything else is resolved
        // to a local file and shared through the FileProvider.
        Uri uri = url.startsWith("http") ? Uri.parse(url) : shared(new File(MDModlueUtil.getRealFilePath(url, mContext)));
        start(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), callback);
    }

    @Override
    public void clean() {
        // Location, playback, recording and the progress dialog are released; each step checks its
        // own field, so clean() can run at any time.
        stopLocation(null, null);
        stopPlay(null, null);
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        hideProgress(null, null);
    }
}
