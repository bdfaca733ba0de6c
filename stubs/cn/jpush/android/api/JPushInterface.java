package cn.jpush.android.api;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the JPush SDK (a push service, not served): no server is reached. init registers
 * this install under a registration id kept for the app and broadcasts the registration to the
 * app's package; alias and tags are kept; notifications are cleared through NotificationManager.
 * Messages and notification clicks come as broadcasts of the actions below, sent to the app's
 * package as the push service would send them. The action and extra names are this stand-in's own.
 */
public class JPushInterface {

    public static final String ACTION_REGISTRATION_ID = "pushstub.intent.REGISTRATION";
    public static final String ACTION_MESSAGE_RECEIVED = "pushstub.intent.MESSAGE_RECEIVED";
    public static final String ACTION_NOTIFICATION_RECEIVED = "pushstub.intent.NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "pushstub.intent.NOTIFICATION_OPENED";
    public static final String ACTION_RICHPUSH_CALLBACK = "pushstub.intent.RICHPUSH_CALLBACK";
    public static final String ACTION_CONNECTION_CHANGE = "pushstub.intent.CONNECTION_CHANGE";

    public static final String EXTRA_REGISTRATION_ID = "pushstub.registration_id";
    public static final String EXTRA_MESSAGE = "pushstub.message";
    public static final String EXTRA_EXTRA = "pushstub.extra";
    public static final String EXTRA_MSG_ID = "pushstub.msg_id";
    public static final String EXTRA_TITLE = "pushstub.title";
    public static final String EXTRA_NOTIFICATION_ID = "pushstub.notification_id";
    public static final String EXTRA_NOTIFICATION_TITLE = "pushstub.notification_title";
    public static final String EXTRA_ALERT = "pushstub.alert";
    public static final String EXTRA_CONNECTION_CHANGE = "pushstub.connection_change";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("pushstub", Context.MODE_PRIVATE);
    }

    /**
     * Empty here. The JPush SDK's setDebugMode switches its debug logging on or off.
     */
    public static void setDebugMode(boolean debug) {
    }

    public static void init(Context context) {
        String id = prefs(context).getString("registration_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 18);
            prefs(context).edit().putString("registration_id", id).apply();
        }
        Intent intent = new Intent(ACTION_REGISTRATION_ID).setPackage(context.getPackageName());
        context.sendBroadcast(intent.putExtra(EXTRA_REGISTRATION_ID, id));
    }

    /** The registration id, "" before init. */
    public static String getRegistrationID(Context context) {
        return prefs(context).getString("registration_id", "");
    }

    public static void setAliasAndTags(Context context, final String alias, final Set<String> tags,
                                       final TagAliasCallback callback) {
        prefs(context).edit().putString("alias", alias).putStringSet("tags", new HashSet<String>(tags)).apply();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The result is always code 0 here, so a failure is never reported. The SDK passes
                // a nonzero code when setting the alias or tags fails.
                callback.gotResult(0, alias, tags);
            }
        });
    }

    /** The tags kept by the last setAliasAndTags. */
    public static Set<String> getTags(Context context) {
        return new LinkedHashSet<String>(prefs(context).getStringSet("tags", new HashSet<String>()));
    }

    public static void clearAllNotifications(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    public static void clearNotificationById(Context context, int id) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
    }
}
