/*
 * Checks what MainActivity comes up with under Robolectric against the stub server: a Dangbei game
 * center, the JPush notification manager, localhost on the HTTP DNS allowed list, and its version
 * name. Then it checks that onActivityResult passes the codes to a registered listener, and stops
 * doing so once the listener is removed.
 */
package com.velmenex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.velmenex.TestSupport;
import com.velmenex.httpdns.HttpDns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void comesUpWithGameCenterAndPushAndHandsOnActivityResults() throws Exception {
        TestSupport.server();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.getGameCenter() instanceof DangbeiGameCenter);
        assertTrue(activity.getNotificationManager() instanceof JPushNotificationManager);
        assertTrue(HttpDns.getInstance().isAllowed("localhost"));
        assertEquals("1.0", activity.getVersionName());

        // A one-element-per-code array, so the lambda can write the codes it receives.
        final int[] got = new int[2];
        ActivityResultListener listener = (requestCode, resultCode, data) -> {
            got[0] = requestCode;
            got[1] = resultCode;
            return true;
        };
        activity.addActivityResultListener(listener);
        activity.onActivityResult(4242, Activity.RESULT_OK, null);
        assertEquals(4242, got[0]);
        assertEquals(Activity.RESULT_OK, got[1]);

        activity.removeActivityResultListener(listener);
        activity.onActivityResult(7, Activity.RESULT_CANCELED, null);
        // Still 4242, so the removed listener was not called for request code 7.
        assertEquals(4242, got[0]);
    }
}
