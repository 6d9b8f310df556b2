package com.velmenex.mobile;

import com.velmenex.TestSupport;
import com.velmenex.httpdns.HttpDns;

import cn.jpush.android.api.JPushInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays Android's part for MainActivity under Robolectric, against the stub server, and
 * prints what the start did. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() throws Exception {
        // Binds the stub server before MainActivity starts, since startup fetches products and
        // HTTP DNS answers from it.
        TestSupport.server();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("HTTP DNS allows localhost: " + HttpDns.getInstance().isAllowed("localhost"));
        System.out.println("Game center: " + activity.getGameCenter().getName());
        // Printing waits for the query to end, so the list shows the server's config rather than
        // the asset's.
        TestSupport.idleUntil(() -> !activity.getGameCenter().isQueryingProducts());
        for (GameCenter.Product p : activity.getGameCenter().getProducts()) {
            System.out.println("  product " + p.identifier + " " + p.price + " " + p.currency + " " + p.description);
        }
        System.out.println("Push: " + ((JPushNotificationManager) activity.getNotificationManager()).getName()
                + " up=" + JPushNotificationManager.mOk + " resumed=" + JPushInterface.sResumed);
    }
}
