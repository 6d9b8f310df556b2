/*
 * Tests of the JPush-based NotificationManager that MainActivity sets up. JPushInterface keeps its
 * state in static fields (init count, debug mode, tags, alias, resumed), and the tests read those
 * fields to see what was sent. setUp resets those fields and the manager's mInited and mOk flags,
 * because statics live through the whole run and a test would otherwise see the init done by an
 * earlier one. Tag and alias results arrive asynchronously and are checked through log lines under
 * the JPushNotificationManager tag.
 */
package com.velmenex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;

import cn.jpush.android.api.JPushInterface;

import com.velmenex.TestSupport;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        // Without this reset, the one-init-per-process rule would skip init in every test after
        // the first.
        JPushNotificationManager.mInited = false;
        JPushNotificationManager.mOk = false;
        JPushInterface.sInitCount = 0;
        JPushInterface.sDebugMode = false;
        JPushInterface.sTags = Collections.emptySet();
        JPushInterface.sAlias = "";
    }

    /**
     * True when a log entry under the JPushNotificationManager tag equals the message exactly.
     */
    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("JPushNotificationManager")) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void pushComesUpOnceAndSendsTagsAliasAndLifeCycle() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        NotificationManager push = activity.getNotificationManager();
        // A second activity in the same process does not init JPush again, so the count stays 1.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("init once per process", 1, JPushInterface.sInitCount);
        assertFalse(JPushInterface.sDebugMode);

        // The empty entry and "bad tag", which has a space, are dropped, leaving the set {vip,
        // level_3}.
        assertTrue(push.setTags("vip,level_3,,bad tag"));
        assertTrue(push.setAlias("player42"));
        // The alias result is logged by a callback, so the test waits for it on the main looper.
        TestSupport.idleUntil(() -> logged("setAlias result: 0 alias: player42"));
        assertTrue(logged("setTags result: 0 tags: " + JPushInterface.sTags));
        assertEquals(new HashSet<String>(Arrays.asList("vip", "level_3")), JPushInterface.sTags);

        android.app.NotificationManager system = (android.app.NotificationManager)
                activity.getSystemService(Context.NOTIFICATION_SERVICE);
        system.notify(1, new Notification.Builder(activity, "news").setContentTitle("Hi").build());
        assertEquals(1, shadowOf(system).size());
        // cancelAllNotifications clears a notification posted directly through the system service
        // as well.
        push.cancelAllNotifications();
        assertEquals(0, shadowOf(system).size());

        assertTrue(JPushInterface.sResumed);
        // Pause and resume of the activity are passed on to JPush, and sResumed follows them.
        controller.pause();
        assertFalse(JPushInterface.sResumed);
        controller.resume();
        assertTrue(JPushInterface.sResumed);
    }

    @Test
    public void withoutAnAppKeyNothingIsSent() {
        // With no app key in the manifest, init never runs, setTags and setAlias return false, and
        // the alias stays empty.
        TestSupport.setMetaData("JPUSH_APPKEY", null);
        NotificationManager push = Robolectric.buildActivity(MainActivity.class).setup().get().getNotificationManager();
        assertFalse(push.setTags("vip"));
        assertFalse(push.setAlias("player42"));
        assertEquals(0, JPushInterface.sInitCount);
        assertEquals("", JPushInterface.sAlias);
    }

    @Test
    public void aDebugFileTurnsDebugModeOn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The .jpushdebug file must be in the files dir before the activity starts for debug mode
        // to be turned on.
        assertTrue(new File(context.getFilesDir(), ".jpushdebug").createNewFile());
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(JPushInterface.sDebugMode);
    }
}
