/*
 * STAND-IN for the JPush Android SDK's client (the SDK is not served by any registry), with only the
 * members this project calls. It keeps what it is told in public fields, so that it can be checked,
 * filters tags by the service's tag rule, answers setTags and setAlias on the main thread with code 0,
 * and clears the app's notifications through Android. Push delivery itself is not rebuilt.
 */
package cn.jpush.android.api;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class JPushInterface {
    private static final Pattern TAG_RULE = Pattern.compile("[\\p{L}\\p{N}_!@#$&*+=.|]+");

    public static int sInitCount;
    public static boolean sDebugMode;
    public static boolean sPermissionRequested;
    public static boolean sResumed;
    public static Set<String> sTags = Collections.emptySet();
    public static String sAlias = "";

    public static void init(Context context) {
        sInitCount++;
    }

    public static void setDebugMode(boolean debugMode) {
        sDebugMode = debugMode;
    }

    public static void requestPermission(Context context) {
        sPermissionRequested = true;
    }

    public static void onPause(Context context) {
        sResumed = false;
    }

    public static void onResume(Context context) {
        sResumed = true;
    }

    public static void clearAllNotifications(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    /** The tags that are not empty, at most 40 bytes, and only letters, digits and _!@#$&*+=.| */
    public static Set<String> filterValidTags(Set<String> tags) {
        Set<String> valid = new LinkedHashSet<String>();
        for (String tag : tags) {
            if (tag != null && TAG_RULE.matcher(tag).matches() && tag.getBytes(StandardCharsets.UTF_8).length <= 40) {
                valid.add(tag);
            }
        }
        return valid;
    }

    public static void setTags(Context context, final Set<String> tags, final TagAliasCallback callback) {
        sTags = tags;
        answer(callback, sAlias, tags);
    }

    public static void setAlias(Context context, final String alias, final TagAliasCallback callback) {
        sAlias = alias;
        answer(callback, alias, sTags);
    }

    private static void answer(final TagAliasCallback callback, final String alias, final Set<String> tags) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.gotResult(0, alias, tags);
            }
        });
    }
}
