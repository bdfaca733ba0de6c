/*
 * Drives the native side through AppRun as a page would and checks the device-facing answers:
 * location updates until stopped, a reverse-geocoded address, the intents built from page values,
 * local notifications, and media picking, capture and recording. Each test starts a fresh AppRun
 * and calls md methods on the root window's web view. It then either takes the intent Robolectric
 * recorded as started or looks for the exact javascript: callback URL built by AppRun.callback.
 * Robolectric shadows replace the location manager, notification manager and geocoder; the
 * geocoder shadow is declared here and named in @Config, so every test in the class uses it.
 */
package com.pelronor.hybird.md.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;

import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.mdloader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingWebView.class, DeviceMediaTest.OneAddressGeocoder.class})
public class DeviceMediaTest {

    /** Test code: the device's geocoder, knowing one address. */
    @Implements(Geocoder.class)
    public static class OneAddressGeocoder {
        /**
         * Answers every lookup with a single address whose first line ends with the latitude asked
         * for, so the answer shows which coordinates reached the geocoder; longitude and
         * maxResults are ignored.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address a = new Address(Locale.CHINA);
            a.setAddressLine(0, "1 Road, " + latitude);
            a.setAdminArea("Guangdong");
            a.setLocality("Shenzhen");
            return Collections.singletonList(a);
        }
    }

    // Builds a GPS fix with the given latitude, longitude 114 and time 1000, the values the
    // location answer must echo; at(22.5) gives latitude 22.5, longitude 114 and timestamp 1000.
    private static Location at(double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(114);
        location.setTime(1000);
        return location;
    }

    @Test
    public void locationUntilStoppedAndAddress() {
        AppRun app = new AppRun();
        // The fine-location permission is granted and the GPS provider enabled before
        // startLocation, so the request can register for updates.
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MDWebview page = app.page("root");
        LocationManager lm = (LocationManager) app.activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AppRun.md(page, "startLocation", null, "1");
        shadowOf(lm).simulateLocation(at(22.5));
        AppRun.idle();
        // Callback 1 is answered from the simulated fix, and its longitude must appear as 114, not
        // 114.0.
        assertTrue(AppRun.urls(page).contains(AppRun.callback("1",
                "{\"status\":true,\"latitude\":22.5,\"longitude\":114,\"timestamp\":1000}", null)));
        AppRun.md(page, "stopLocation", null, null);
        shadowOf(lm).simulateLocation(at(23));
        AppRun.idle();
        // After stopLocation, a fix at 23 must not reach the page. The data is quoted inside the
        // URL, so a latitude of 23 would appear as latitude\":23.
        assertTrue(AppRun.urls(page).stream().noneMatch(u -> u.contains("latitude\\\":23")));

        // The getAddress answer is read with await, which keeps sleeping and idling so worker
        // threads get time; the dispatch itself does not have to post the answer.
        AppRun.md(page, "getAddress", "{\"latitude\":22.5,\"longitude\":114}", "2");
        assertEquals(AppRun.callback("2", "{\"status\":true,\"address\":\"1 Road, 22.5\",\"province\":\"Guangdong\","
                + "\"city\":\"Shenzhen\"}", null), AppRun.await(page, "2", 1));
    }

    @Test
    public void intentsCarryThePageValuesAndPackagesAreTold() throws java.io.IOException {
        AppRun app = new AppRun();
        MDWebview page = app.page("root");
        // getNextStartedActivity takes each intent off the queue, so every check must follow its
        // own call in the same order.
        AppRun.md(page, "call", "{\"number\":\"10086\"}", null);
        Intent dial = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL + " tel:10086", dial.getAction() + " " + dial.getData());
        AppRun.md(page, "sms", "{\"numbers\":[\"1\",\"2\"],\"text\":\"hi\"}", null);
        Intent sms = shadowOf(app.activity).getNextStartedActivity();
        // The numbers are joined with ';' after smsto:, and the text travels as the sms_body
        // extra.
        assertEquals("smsto:1;2 hi", sms.getData() + " " + sms.getStringExtra("sms_body"));
        AppRun.md(page, "mail", "{\"recipients\":[\"a@b.c\"],\"subject\":\"S\",\"body\":\"B\"}", null);
        Intent mail = shadowOf(app.activity).getNextStartedActivity();
        assertEquals("mailto:a@b.c S B", mail.getData() + " " + mail.getStringExtra(Intent.EXTRA_SUBJECT) + " "
                + mail.getStringExtra(Intent.EXTRA_TEXT));
        AppRun.md(page, "openVideo", "{\"url\":\"http://127.0.0.1/v.mp4\"}", null);
        Intent video = shadowOf(app.activity).getNextStartedActivity();
        assertEquals("http://127.0.0.1/v.mp4 video/*", video.getData() + " " + video.getType());
        new File(app.activity.getFilesDir(), "a.apk").createNewFile();
        AppRun.md(page, "installApp", "{\"appUri\":\"fs://a.apk\"}", null);
        Intent install = shadowOf(app.activity).getNextStartedActivity();
        assertEquals("content://com.pelronor.xjrst.fileprovider/files/a.apk", install.getData().toString());

        // dispatch returns the answer as text, so appIsInstalled yields the strings true and false
        // rather than a callback.
        assertEquals("true", AppRun.md(page, "appIsInstalled", "{\"bundle\":\"com.pelronor.xjrst\"}", null));
        assertEquals("false", AppRun.md(page, "appIsInstalled", "{\"bundle\":\"no.such.app\"}", null));
        AppRun.md(page, "openApp", "{\"androidPkg\":\"no.such.app\"}", "4");
        // openApp on a missing package answers with no data and, in the error slot, code 1.
        assertTrue(AppRun.urls(page).contains(AppRun.callback("4", null, "{\"code\":1,\"msg\":\"not installed\"}")));
        assertEquals("file:///android_asset/widget/a.html", AppRun.md(page, "getSchemeURLRealPath", "{\"url\":\"widget://a.html\"}", null));
        assertEquals(new File(app.activity.getFilesDir(), "x/y").getPath(),
                AppRun.md(page, "getSchemeURLRealPath", "{\"url\":\"fs://x/y\"}", null));
    }

    @Test
    public void notificationPostedAndCancelled() {
        AppRun app = new AppRun();
        MDWebview page = app.page("root");
        NotificationManager nm = (NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The page's id 7 becomes the notification id, which is why the manager can be asked for
        // it and cancelLocalNotification can remove it.
        AppRun.md(page, "sendLocalNotification", "{\"id\":7,\"title\":\"T\",\"content\":\"C\"}", "1");
        assertEquals("T", shadowOf(shadowOf(nm).getNotification(7)).getContentTitle());
        assertTrue(AppRun.urls(page).contains(AppRun.callback("1", "{\"id\":7}", null)));
        AppRun.md(page, "cancelLocalNotification", "{\"id\":7}", null);
        assertNull(shadowOf(nm).getNotification(7));
    }

    @Test
    public void mediaFromLibraryCameraAndRecorder() {
        AppRun app = new AppRun();
        MDWebview page = app.page("root");
        AppRun.md(page, "getMedia", "{\"sourceType\":\"library\"}", "1");
        Intent pick = shadowOf(app.activity).getNextStartedActivity();
        assertEquals("image/*", pick.getType());
        // The pick result comes back through receiveResult. The answer carries only the URI's
        // path, with each slash escaped as \/ in the JSON text.
        shadowOf(app.activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/p.jpg")));
        AppRun.idle();
        assertTrue(AppRun.urls(page).contains(AppRun.callback("1", "{\"data\":\"\\/sdcard\\/p.jpg\"}", null)));

        // With no sourceType, a chooser dialog is shown first. Its take-picture button starts the
        // capture, whose output is a content URI rather than a file path.
        AppRun.md(page, "getMedia", "{}", "2");
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_takepic).performClick();
        Intent capture = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());

        AppRun.md(page, "startRecord", "{\"path\":\"fs://r.amr\"}", "3");
        // The expected duration of 500 is the half second AppRun.md lets the looper run after
        // startRecord. The path is escaped the same way as the picked image's.
        AppRun.md(page, "stopRecord", null, "4");
        String path = new File(app.activity.getFilesDir(), "r.amr").getPath().replace("/", "\\/");
        assertTrue(AppRun.urls(page).contains(AppRun.callback("4", "{\"path\":\"" + path + "\",\"duration\":500}", null)));
    }
}
