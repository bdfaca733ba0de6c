/*
 * Drives the jpush module from a page of the app under Robolectric. Each test calls a module
 * method from the page with a callback id. It then looks for the matching URL in the list
 * AppRun.urls keeps for that page, as AppRun.callback builds it from the same id, result and
 * error. The push service is imitated by broadcasting intents with the stub SDK's actions and
 * extras to the app's own package, so only the app's receivers get them.
 */
package com.pelronor.hybird.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.pelronor.hybird.md.engine.AppRun;
import com.pelronor.hybird.md.engine.RecordingWebView;
import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import cn.jpush.android.api.JPushInterface;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class PushTest {

    /** What the push service sends the app. */
    private static void push(Context context, Intent intent) {
        // The package makes the broadcast reach only this app, as the stub's init does for
        // registrations. AppRun.idle follows so the work the broadcast starts has run before the
        // caller asserts.
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
        AppRun.idle();
    }

    @Test
    public void initRegistersAndMessagesReachTheListener() {
        AppRun app = new AppRun();
        MDWebview page = app.page("root");
        // A null argument is passed, and init still answers callback 1 with status 1.
        AppRun.call(page, "jpush", "init", null, "1");
        assertTrue(AppRun.urls(page).contains(AppRun.callback("1", "{\"status\":1}", null)));
        AppRun.call(page, "jpush", "getRegistrationId", null, "2");
        // The id is read back from the stub SDK, which keeps the first 18 characters of a dashless
        // UUID; that is why its length is 18.
        String id = JPushInterface.getRegistrationID(app.activity);
        assertEquals(18, id.length());
        assertTrue(AppRun.urls(page).contains(AppRun.callback("2", "{\"id\":\"" + id + "\"}", null)));

        AppRun.call(page, "jpush", "setListener", null, "3");
        // The message's extras map to id, title and content in the callback. The extra string is
        // parsed, so the page gets extra as an object, {"k":1}, not as quoted text.
        Intent message = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).putExtra(JPushInterface.EXTRA_MSG_ID, "m1")
                .putExtra(JPushInterface.EXTRA_TITLE, "T").putExtra(JPushInterface.EXTRA_MESSAGE, "C")
                .putExtra(JPushInterface.EXTRA_EXTRA, "{\"k\":1}");
        push(app.activity, message);
        assertTrue(AppRun.urls(page).contains(AppRun.callback("3",
                "{\"id\":\"m1\",\"title\":\"T\",\"content\":\"C\",\"extra\":{\"k\":1}}", null)));
        AppRun.call(page, "jpush", "removeListener", null, null);
        // Recorded URLs are cleared so that anything new would show that the message still reached
        // the page after removeListener.
        AppRun.urls(page).clear();
        push(app.activity, message);
        assertTrue(AppRun.urls(page).isEmpty());
    }

    @Test
    public void aliasTagsAndNotifications() {
        AppRun app = new AppRun();
        MDWebview page = app.page("root");
        // "bad tag" contains a space and is missing from the stored tags checked below, while the
        // non-ASCII tag is kept. statusCode 0 is the code the stub's callback always reports.
        AppRun.call(page, "jpush", "bindAliasAndTags", "{\"alias\":\"u1\",\"tags\":[\"vip\",\"bad tag\",\"深圳\"]}", "1");
        assertTrue(AppRun.urls(page).contains(AppRun.callback("1", "{\"statusCode\":0}", null)));
        assertEquals(new HashSet<>(Arrays.asList("vip", "深圳")), JPushInterface.getTags(app.activity));

        NotificationManager nm = (NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Three notifications, ids 1 to 3, are posted so that clearing one by id can be told apart
        // from clearing all.
        for (int id = 1; id <= 3; id++) {
            nm.notify(id, new Notification.Builder(app.activity, "c").setSmallIcon(android.R.drawable.ic_dialog_info).build());
        }
        // With an id only that notification is cancelled, 3 becomes 2. With "{}" the stub's
        // cancelAll leaves 0 and status 1 is answered.
        AppRun.call(page, "jpush", "clearNotification", "{\"id\":2}", "2");
        assertEquals(2, shadowOf(nm).size());
        AppRun.call(page, "jpush", "clearNotification", "{}", "3");
        assertEquals(0, shadowOf(nm).size());
        assertTrue(AppRun.urls(page).contains(AppRun.callback("3", "{\"status\":1}", null)));
    }

    @Test
    public void notificationClickInForegroundAndBackground() {
        AppRun app = new AppRun();
        MDWebview page = app.page("root");
        AppRun.call(page, "jpush", "init", null, null);
        AppRun.md(page, "addEventListener", "{\"name\":\"notifyclicked\"}", "9");
        Intent click = new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, 5)
                .putExtra(JPushInterface.EXTRA_NOTIFICATION_TITLE, "T").putExtra(JPushInterface.EXTRA_ALERT, "A")
                .putExtra(JPushInterface.EXTRA_EXTRA, "{}");
        // The activity is still in the foreground, so the click reaches listener 9 as type 0 with
        // the alert as content, and no activity is started.
        push(app.activity, click);
        String data = "{\"type\":0,\"id\":5,\"title\":\"T\",\"content\":\"A\",\"extra\":{}}";
        assertTrue(AppRun.urls(page).contains(AppRun.callback("9", data, null)));
        assertNull(shadowOf(app.activity.getApplication()).peekNextStartedActivity());

        // In the background the same click starts MDMainActivity instead, with action "jpush" and
        // the same data in the jpushData extra.
        app.controller.pause().stop();
        push(app.activity, click);
        Intent started = shadowOf(app.activity.getApplication()).getNextStartedActivity();
        assertEquals(MDMainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("jpush " + data, started.getAction() + " " + started.getStringExtra("jpushData"));
    }

    @Test
    public void startFromANotificationIsHeardOnceWhenThePageListens() {
        String data = "{\"type\":0,\"id\":5,\"title\":\"T\",\"content\":\"A\",\"extra\":{}}";
        // Launching with the intent that a background click starts imitates opening the app from a
        // notification. Of the two notifyclicked listeners, only the first one gets the data, and
        // it gets it once.
        MDWebview page = new AppRun(new Intent("jpush").putExtra("jpushData", data)).page("root");
        AppRun.md(page, "addEventListener", "{\"name\":\"notifyclicked\"}", "9");
        AppRun.md(page, "addEventListener", "{\"name\":\"notifyclicked\"}", "10");
        assertEquals(1, Collections.frequency(AppRun.urls(page), AppRun.callback("9", data, null)));
        assertFalse(AppRun.urls(page).contains(AppRun.callback("10", data, null)));
    }
}
