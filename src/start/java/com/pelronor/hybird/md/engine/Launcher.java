/*
 * Drives the whole app from a script on standard input inside Robolectric. main runs the run test
 * through JUnit, and run points the WeChat URLs at a local WeiXinServer, starts the app as AppRun
 * and then reads lines one by one. A registered module name calls that module on the top window's
 * main web view; other words act as the person, the system or another app through camera, press,
 * pick, result, location, wechat, push and app. After each line it lets about a second pass, then
 * printUrls reports new toasts, dialogs and page URLs, and startedMain reports started activities
 * and restarts MDMainActivity when the app relaunches it. The fields carry state from one line to
 * the next, such as the activity waiting for a result and the pending weiXin request.
 */
package com.pelronor.hybird.md.engine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.pelronor.hybird.md.engine.bridge.MDDispatcher;
import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.window.MDWindow;
import com.pelronor.hybird.module.FaceRun;
import com.pelronor.hybird.module.JpegYuvImage;
import com.pelronor.hybird.module.WeiXinTest;
import com.pelronor.hybird.module.ui.activity.DetectorActivity;
import com.pelronor.hybird.module.wx.MDWeiXin;
import com.pelronor.hybird.module.wx.PayTool;
import com.pelronor.mdlife.wxapi.WXEntryActivity;
import com.pelronor.mdlife.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cn.jpush.android.api.JPushInterface;
import stubserver.WeiXinServer;

/**
 * Starts the app under Robolectric, as Android would, and plays its pages: each line read from
 * standard input, "navObj method {json}", is called on the top window's page as md.X would call
 * it; what dispatch returns and every javascript: URL the web views get (the callbacks) are
 * printed. WeChat's web API is the stand-in server on this machine, and "$CODE" in a line is a
 * sign-in code it has issued. Other lines play the person, the system and the other apps (see
 * README); the activities the app starts and the dialogs it shows are printed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingWebView.class, JpegYuvImage.class, Launcher.Microphone.class})
public class Launcher {

    // The running app; startedMain replaces it when MDMainActivity is started anew.
    private AppRun app;
    // True while app background has paused and stopped the activity.
    private boolean background;
    // shown counts the RecordingWebView.log entries already printed and dialogs counts the shown
    // dialogs already printed, so printUrls prints each one only once.
    private int shown;
    private int dialogs;
    // The open face check, from the first camera line after a DetectorActivity start until the
    // detector ends.
    private FaceRun face;
    // The last toast printed.
    private Toast toast;
    /** The last activity started for a result, and the last weiXin request WeChat would answer. */
    private ShadowActivity.IntentForResult waiting;
    private String weiXinRequest;
    // Numbers pushed messages m1, m2 and so on, in order.
    private int messages;

    public static void main(String[] args) {
        // A value given on the command line is kept; only an unset property becomes false.
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        // Runs the run test below; failures print their traces, and the exit code is 0 only when
        // every test passed.
        Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws IOException, InterruptedException, JSONException {
        WeiXinServer weiXin = new WeiXinServer();
        // These URLs must point at the local server before AppRun starts the app; weiXin.url maps
        // each real URL to the server's address.
        MDWeiXin.GetCodeRequest = weiXin.url(MDWeiXin.GetCodeRequest);
        MDWeiXin.GetUserInfo = weiXin.url(MDWeiXin.GetUserInfo);
        MDWeiXin.GetRefresh = weiXin.url(MDWeiXin.GetRefresh);
        PayTool.UnifiedOrder = weiXin.url(PayTool.UnifiedOrder);
        // authorize issues a sign-in code for user o_launcher; it replaces $CODE in lines and is
        // the default code for wechat ok.
        String code = weiXin.authorize("o_launcher");
        System.out.println("WeChat stand-in: " + weiXin.url("http://host/") + ", sign-in code of user o_launcher ($CODE): " + code);
        // Robolectric's player plays a file that exists, as long as AMR-NB audio (12.2 kbit/s,
        // 32 bytes a 20 ms frame after a 6-byte header) of its size.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // Reads DataSource's private dataSource field by reflection and treats its text as
                // a file path.
                File file = new File(String.valueOf(ReflectionHelpers.<Object>getField(source, "dataSource")));
                // The duration in ms is (size - 6) * 20 / 32, so a 1606-byte file holds 50 frames
                // and plays 1000 ms; a path that is not a file gives null.
                return file.isFile() ? new ShadowMediaPlayer.MediaInfo((int) Math.max(0, file.length() - 6) * 20 / 32, 0) : null;
            }
        });
        app = new AppRun();
        System.out.println("root window: " + app.window("root").getWindowParam().realUrl);
        System.out.println("modules: " + MDDispatcher.getRegistry(app.activity));
        printUrls();
        System.out.println("type: navObj method {json}");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        // Each module call gets the next callback id, starting at 100.
        int callbackId = 100;
        String line;
        while ((line = in.readLine()) != null) {
            // Splits into at most three parts: command, argument and the rest of the line, so the
            // JSON may contain spaces.
            String[] parts = line.trim().split("\\s+", 3);
            String arg = parts.length > 1 ? parts[1] : "";
            String rest = parts.length > 2 ? parts[2] : null;
            // A registered module name makes the line a module call; module calls print their own
            // line after the call, and other lines are echoed here.
            boolean module = MDDispatcher.getRegistry(app.activity).containsKey(parts[0]);
            // A blank line splits into one empty part, so it is skipped along with comment lines.
            if (parts[0].isEmpty() || parts[0].startsWith("#")) {
                continue;
            } else if (!module) {
                System.out.println("> " + line.trim());
            }
            if (parts[0].equals("camera")) {
                // Ten frames unless a count follows.
                camera(arg, rest == null ? 10 : Integer.parseInt(rest));
            } else if (parts[0].equals("press")) {
                press(Integer.parseInt(arg), rest);
            } else if (parts[0].equals("pick")) {
                // Drops the word pick and keeps the rest, date and time parts included.
                pick(line.trim().substring(4).trim());
            } else if (parts[0].equals("result")) {
                result(arg.equals("ok"), rest);
            } else if (parts[0].equals("location")) {
                location(Double.parseDouble(arg), Double.parseDouble(rest));
            } else if (parts[0].equals("back")) {
                // While a face check is open, back goes to the detector instead of the app.
                if (face != null) {
                    camera("back", 0);
                } else {
                    app.activity.onBackPressed();
                }
            } else if (parts[0].equals("wechat")) {
                wechat(arg, rest == null ? code : rest);
            } else if (parts[0].equals("push")) {
                push(arg, new JSONObject(rest));
            } else if (parts[0].equals("app") && arg.equals("background") != background) {
                background = !background;
                if (background) {
                    app.controller.pause().stop();
                } else {
                    app.controller.restart().resume();
                }
            } else if (module && parts.length > 1) {
                // Remembers auth, share and pay calls, so a later wechat line knows which kind of
                // answer to build.
                if (parts[0].equals("weiXin") && arg.matches("auth|share.*|pay.*")) {
                    weiXinRequest = arg;
                }
                // Calls go to the main web view of whichever window is on top at that moment.
                MDWindow top = app.windows().getTopWindowFragment();
                String callback = String.valueOf(callbackId++);
                String params = rest == null ? null : rest.replace("$CODE", code);
                String ret = AppRun.call(top.getMainWebview(), parts[0], arg, params, callback);
                System.out.println("[" + top.getWindowParam().name + "] " + parts[0] + "." + arg
                        + " (callback " + callback + ") returned: " + ret);
            }
            // Twenty rounds of a 50 ms sleep plus an idle give worker threads, such as the pay
            // request, real time to finish, and let the work they post run before anything is
            // printed.
            for (int i = 0; i < 20; i++) {
                Thread.sleep(50);
                AppRun.idle();
            }
            printUrls();
            // The run ends when the activity is finishing and no new MDMainActivity has taken
            // over.
            if (!startedMain() && app.activity.isFinishing()) {
                app.controller.pause().stop().destroy();
                System.out.println("  the app ended");
                return;
            }
        }
    }

    /**
     * The face check's camera: "camera face|dark|none|mouth|turn [frames]" shows that scene,
     * "camera back" leaves, "camera wait" lets its time run out, "camera deny" refuses the
     * camera. The detector ending hands its result to the page's module.
     */
    private void camera(String kind, int frames) {
        // A face check needs either one already running, or DetectorActivity as the last activity
        // started for a result.
        if (face == null && (waiting == null || waiting.intent.getComponent() == null
                || !waiting.intent.getComponent().getClassName().equals(DetectorActivity.class.getName()))) {
            System.out.println("  no face check is open: faceDetect detect {...} opens one");
            return;
        }
        if (face == null) {
            // deny creates the run with the camera refused; every other kind grants it.
            face = new FaceRun(app.activity, waiting.intent, !kind.equals("deny"));
            waiting = null;
        }
        // face and turn change one argument of FaceRun.frame from frame to frame (40, 50, 60 for
        // face, 0, 8, 16 for turn), while dark, none and mouth repeat one frame; back and wait add
        // no frames whatever the count.
        for (int i = 0; i < frames; i++) {
            if (kind.equals("face")) {
                face.show(FaceRun.frame(140, 40 + 10 * i, 0, false), 2);
            } else if (kind.equals("dark") || kind.equals("none") || kind.equals("mouth")) {
                face.show(FaceRun.frame(kind.equals("dark") ? 50 : 140, kind.equals("none") ? -1 : 20,
                        0, kind.equals("mouth")), 2);
            } else if (kind.equals("turn")) {
                face.show(FaceRun.frame(140, 120, 8 * i, false), 2);
            }
        }
        if (kind.equals("back")) {
            face.detector.onBackPressed();
        } else if (kind.equals("wait")) {
            // Advances the main looper's clock by the detector's whole time limit, so its timeout
            // fires.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DetectorActivity.DETECT_TIME_LIMIT));
        }
        System.out.println("  detector tip: " + face.tip());
        // Once the detector has returned its result the run is dropped, and the next camera line
        // needs a new face check.
        if (face.returnResult()) {
            System.out.println("  detector ended");
            face = null;
        }
    }

    /** The device's microphone and encoder: a recording is written as AMR-NB frames of its length. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {

        /**
         * The clock time when recording began, used to size the file at stop.
         */
        private long started;

        @Implementation
        @Override
        protected void start() {
            super.start();
            started = SystemClock.elapsedRealtime();
        }

        @Implementation
        @Override
        protected void stop() {
            super.stop();
            // Writes the 6-byte #!AMR header, then one 32-byte frame for each whole 20 ms
            // recorded: a 1 s recording gives 50 frames and 1606 bytes, which the player in run
            // reads back as 1000 ms.
            byte[] frame = new byte[32];
            frame[0] = 0x3c; // mode 7, 12.2 kbit/s
            try (OutputStream out = new FileOutputStream(getOutputPath())) {
                out.write("#!AMR\n".getBytes("US-ASCII"));
                for (long t = started + 20; t <= SystemClock.elapsedRealtime(); t += 20) {
                    out.write(frame);
                }
            } catch (IOException e) {
                // Rethrown unchecked, because stop cannot declare IOException.
                throw new IllegalStateException(e);
            }
        }
    }

    /** The dialog on top, or null. */
    private static Dialog openDialog() {
        List<Dialog> shownDialogs = ShadowDialog.getShownDialogs();
        // Searches newest first, so a dialog opened over another wins; dismissed dialogs are
        // skipped.
        for (int i = shownDialogs.size() - 1; i >= 0; i--) {
            if (shownDialogs.get(i).isShowing()) {
                return shownDialogs.get(i);
            }
        }
        return null;
    }

    /**
     * What the person sees of the view: texts, a picker's value, and the buttons and list entries,
     * numbered as "press N" takes them (a button, or an entry's position); edit fields go to edits.
     */
    private static void describe(View view, StringBuilder sb, List<Object> entries, List<EditText> edits) {
        // A hidden view and all its children are left out and get no numbers.
        if (!view.isShown()) {
            return;
        }
        // Pickers are ViewGroups, but they show as their value, not as their children.
        if (view instanceof DatePicker) {
            DatePicker d = (DatePicker) view;
            sb.append(String.format(" date %d-%02d-%02d", d.getYear(), d.getMonth() + 1, d.getDayOfMonth()));
        } else if (view instanceof TimePicker) {
            sb.append(String.format(" time %02d:%02d", ((TimePicker) view).getHour(), ((TimePicker) view).getMinute()));
        } else if (view instanceof ListView) {
            ListAdapter items = ((ListView) view).getAdapter();
            // List entries store their position. Numbering runs on across lists and buttons from
            // 1, in depth-first order, so two list items and then one button print [1], [2] and
            // [3].
            for (int i = 0; i < items.getCount(); i++) {
                entries.add(i);
                sb.append(" [").append(entries.size()).append("] ").append(items.getItem(i));
            }
        } else if (view instanceof Button) {
            // Buttons store the view itself, which press clicks.
            entries.add(view);
            sb.append(" [").append(entries.size()).append("] ").append(((Button) view).getText());
        } else if (view instanceof EditText) {
            edits.add((EditText) view);
            sb.append(" [text: ").append(((EditText) view).getText()).append(']');
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(" \"").append(((TextView) view).getText()).append('"');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), sb, entries, edits);
            }
        }
    }

    /** "press N [text]": the person types text into the open dialog's field, then presses entry N. */
    private void press(int n, String text) {
        Dialog dialog = openDialog();
        if (dialog == null) {
            System.out.println("  no dialog is open");
            return;
        }
        List<Object> entries = new ArrayList<Object>();
        List<EditText> edits = new ArrayList<EditText>();
        // Builds the same numbering that describe printed, so N here means what the dialog line
        // showed.
        describe(dialog.getWindow().getDecorView(), new StringBuilder(), entries, edits);
        // Only the first edit field is filled, and text given when there is no field is ignored.
        if (text != null && !edits.isEmpty()) {
            edits.get(0).setText(text);
        }
        // N is 1-based; a number past the last entry throws IndexOutOfBoundsException.
        Object entry = entries.get(n - 1);
        // A View is clicked, while a position clicks that list item, passing it as both position
        // and id.
        if (entry instanceof View) {
            ((View) entry).performClick();
        } else {
            ((AlertDialog) dialog).getListView().performItemClick(null, (Integer) entry, (Integer) entry);
        }
    }

    /** "pick yyyy-MM-dd HH:mm" (or either part): the person sets the open picker(s) and confirms. */
    private void pick(String moment) {
        // Each part is matched against the dialog open at that moment, so a date followed by a
        // time fills two pickers in turn.
        for (String part : moment.split("\\s+")) {
            Dialog dialog = openDialog();
            String[] v = part.split("[-:]");
            // Three numbers fit a date picker and two fit a time picker; months are typed from 1
            // but DatePicker counts them from 0, hence the minus 1.
            if (dialog instanceof DatePickerDialog && v.length == 3) {
                ((DatePickerDialog) dialog).updateDate(Integer.parseInt(v[0]), Integer.parseInt(v[1]) - 1, Integer.parseInt(v[2]));
            } else if (dialog instanceof TimePickerDialog && v.length == 2) {
                ((TimePickerDialog) dialog).updateTime(Integer.parseInt(v[0]), Integer.parseInt(v[1]));
            } else {
                // A part that fits no open picker stops the rest of the line.
                System.out.println("  no picker for " + part + " is open");
                return;
            }
            ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
            // Idling after the confirm lets the next picker open and the callback URLs print
            // before the next part is handled.
            AppRun.idle();
            printUrls();
        }
    }

    /**
     * "result ok [file]" or "result cancel": the other app answers the last activity started for
     * a result. The camera writes the file where EXTRA_OUTPUT points, the library hands back its
     * URI.
     */
    private void result(boolean ok, String path) throws IOException {
        if (waiting == null) {
            System.out.println("  no activity waits to answer");
            return;
        }
        Intent data = null;
        // With an EXTRA_OUTPUT target the answer comes camera style: the file's bytes go to that
        // URI and no data intent is returned.
        Uri output = waiting.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (ok && path != null && output != null) {
            try (OutputStream out = app.activity.getContentResolver().openOutputStream(output)) {
                Files.copy(new File(path).toPath(), out);
            }
        } else if (ok && path != null) {
            // Otherwise the answer comes library style, with the file's URI in the data intent.
            data = new Intent().setData(Uri.fromFile(new File(path)));
        }
        // Cancel, or ok without a file, answers with no data; waiting is cleared so that each
        // start is answered only once.
        shadowOf(app.activity).receiveResult(waiting.intent, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        waiting = null;
    }

    /** "location latitude longitude": the device's location provider has a fix. */
    private void location(double latitude, double longitude) {
        LocationManager lm = (LocationManager) app.activity.getSystemService(Context.LOCATION_SERVICE);
        // Uses the GPS provider when it is enabled, else the network provider.
        Location fix = new Location(lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER
                : LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // Sets both wall time and elapsed realtime, so the fix carries the timestamps a complete
        // Location has.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(fix);
    }

    /**
     * "wechat ok [code]|cancel|fail": the WeChat app answers the last weiXin auth (with a sign-in
     * code, the stand-in's by default), share or pay, through the app's entry activity.
     */
    private void wechat(String answer, String code) {
        if (weiXinRequest == null) {
            System.out.println("  no weiXin auth, share or pay waits for WeChat");
            return;
        }
        boolean pay = weiXinRequest.startsWith("pay");
        // auth gets an auth response, pay a pay response, and share a message response.
        BaseResp resp = weiXinRequest.equals("auth") ? new SendAuth.Resp() : pay ? new PayResp() : new SendMessageToWX.Resp();
        // ok maps to ERR_OK, cancel to ERR_USER_CANCEL, and any other word to ERR_COMM.
        resp.errCode = answer.equals("ok") ? BaseResp.ErrCode.ERR_OK
                : answer.equals("cancel") ? BaseResp.ErrCode.ERR_USER_CANCEL : BaseResp.ErrCode.ERR_COMM;
        // Only a successful auth carries a code.
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            ((SendAuth.Resp) resp).code = code;
        }
        // Pay answers go to WXPayEntryActivity and all others to WXEntryActivity.
        ActivityController<? extends Activity> entry = WeiXinTest.deliver(app.activity, resp,
                pay ? WXPayEntryActivity.class : WXEntryActivity.class);
        shadowOf(app.activity).getNextStartedActivityForResult(); // WeChat's start, not the app's
        entry.pause().stop().destroy(); // the entry activity has finished: the system takes it down
        // Cleared so a second wechat line finds nothing to answer.
        weiXinRequest = null;
    }

    /**
     * "push message {title, content, extra}" and "push click {id, title, content, extra}": what
     * the push service sends the app's receiver.
     */
    private void push(String kind, JSONObject p) {
        // click sends a notification-opened intent with id, title and content; message sends a
        // message-received intent with the next id (m1, m2 and so on), title and content.
        Intent intent = kind.equals("click")
                ? new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, p.optInt("id"))
                        .putExtra(JPushInterface.EXTRA_NOTIFICATION_TITLE, p.optString("title"))
                        .putExtra(JPushInterface.EXTRA_ALERT, p.optString("content"))
                : new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).putExtra(JPushInterface.EXTRA_MSG_ID, "m" + ++messages)
                        .putExtra(JPushInterface.EXTRA_TITLE, p.optString("title"))
                        .putExtra(JPushInterface.EXTRA_MESSAGE, p.optString("content"));
        // When extra is given it must be a JSON object; without it the extra is {}.
        intent.putExtra(JPushInterface.EXTRA_EXTRA, p.has("extra") ? p.optJSONObject("extra").toString() : "{}");
        // Restricted to the app's own package.
        app.activity.sendBroadcast(intent.setPackage(app.activity.getPackageName()));
    }

    /**
     * Prints the activities started since the last turn; when the app started its own
     * MDMainActivity, starts it as Android would (the old one ends) and goes on with it.
     */
    private boolean startedMain() {
        List<ShadowActivity.IntentForResult> started = new ArrayList<ShadowActivity.IntentForResult>();
        // Drains the for-result queue and the plain queue together, one entry from each per round,
        // so neither keeps entries for the next turn; inserting at the front reverses the order in
        // which the queue hands them out.
        for (ShadowActivity.IntentForResult s; (s = shadowOf(app.activity).getNextStartedActivityForResult()) != null; ) {
            shadowOf(app.activity).getNextStartedActivity();
            started.add(0, s);
        }
        Intent main = null;
        for (ShadowActivity.IntentForResult s : started) {
            Intent i = s.intent;
            Bundle extras = i.getExtras();
            System.out.println("  started" + (s.requestCode >= 0 ? " for result " + s.requestCode : "") + ": act=" + i.getAction()
                    + " dat=" + i.getData() + " typ=" + i.getType()
                    + (i.getComponent() != null ? " cmp=" + i.getComponent().flattenToShortString() : " pkg=" + i.getPackage())
                    + " extras=" + (extras == null || extras.isEmpty() ? "{}" : extras.toString()));
            // A request code of 0 or more marks a start for a result, and the last such start
            // becomes what result and camera answer.
            if (s.requestCode >= 0) {
                waiting = s;
            }
            // Only an MDMainActivity start with CLEAR_TOP or CLEAR_TASK counts as the app
            // relaunching itself.
            if (i.getComponent() != null && i.getComponent().getClassName().equals(MDMainActivity.class.getName())
                    && (i.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK)) != 0) {
                main = i;
            }
        }
        if (main == null) {
            return false;
        }
        // An app in the background is already stopped, so only destroy remains.
        if (!background) {
            app.controller.pause().stop();
        }
        app.controller.destroy();
        background = false;
        waiting = null;
        // The new run starts from the relaunch intent, and since waiting and background referred
        // to the old activity they were reset above.
        app = new AppRun(main);
        // Printing of the page log starts again from its first entry.
        shown = 0;
        System.out.println("  MDMainActivity started anew: root window " + app.window("root").getWindowParam().realUrl);
        printUrls();
        return true;
    }

    private void printUrls() {
        // Toasts are compared by identity, so a new toast with the same text still prints.
        if (ShadowToast.getLatestToast() != toast) {
            toast = ShadowToast.getLatestToast();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        // Each dialog is printed once, when first seen, with the numbers press uses.
        for (; dialogs < ShadowDialog.getShownDialogs().size(); dialogs++) {
            Dialog dialog = ShadowDialog.getShownDialogs().get(dialogs);
            StringBuilder sb = new StringBuilder();
            describe(dialog.getWindow().getDecorView(), sb, new ArrayList<Object>(), new ArrayList<EditText>());
            System.out.println("  dialog:" + sb);
        }
        for (; shown < RecordingWebView.log.size(); shown++) {
            String url = RecordingWebView.log.get(shown);
            // A URL longer than 200 characters prints its first 200 followed by an ellipsis, so a
            // 250-character callback URL shows 200 of them.
            System.out.println("  page " + (url.length() > 200 ? url.substring(0, 200) + "..." : url));
        }
    }
}
