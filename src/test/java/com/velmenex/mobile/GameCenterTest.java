/*
 * Robolectric tests of the Dangbei game center behind MainActivity: where its product list comes
 * from (the asset, the config URL, a test file in the files dir, or a test-mode URL), how a
 * purchase reaches DangBeiPayActivity either directly or through the order server, how events go
 * to the ANALYTICS extension, and how a product config element is parsed. Each test starts a fresh
 * MainActivity and sets mListener on its game center, which records leave and pay callbacks in
 * mEvents in the order they come. Meta-data that changes the URLs is set before the activity
 * starts, because the values are read when it starts. Product loading runs asynchronously, so
 * tests wait on isQueryingProducts before they read the list.
 */
package com.velmenex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.dangbei.dangbeipaysdknew.DangBeiPayActivity;
import com.velmenex.TestSupport;
import com.velmenex.httpdns.AssetLoader;
import com.velmenex.mobile.dangbei.base.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameCenterTest {
    /**
     * Callbacks in arrival order, for example "pay 1" followed by "leave".
     */
    private final List<String> mEvents = new ArrayList<String>();
    /**
     * Login and logout are ignored; only the pay status and leaving are recorded.
     */
    private final GameCenter.Listener mListener = new GameCenter.Listener() {
        public void onLogin(Activity activity, GameCenter gameCenter) {
        }

        public void onLogout(Activity activity, GameCenter gameCenter) {
        }

        public void onLeave(Activity activity, GameCenter gameCenter) {
            mEvents.add("leave");
        }

        public void onPay(Activity activity, GameCenter gameCenter, int status) {
            mEvents.add("pay " + status);
        }
    };

    @Before
    public void setUp() throws Exception {
        // The server has to be up before MainActivity starts, since the start fetches the product
        // config from it.
        TestSupport.server();
    }

    @After
    public void tearDown() {
        // The paid flag is static, so it would carry into the next test if it were not reset here.
        DangBeiPayActivity.setPaid(false);
    }

    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.getGameCenter().setListener(mListener);
        return activity;
    }

    /**
     * Maps each identifier to "price detail currency description", so that, for example, a price
     * of 6 and a detail of 100 come out as "6.0 100.0 CNY 100 coins"; a repeated identifier keeps
     * the last product.
     */
    private static Map<String, String> describe(List<GameCenter.Product> products) {
        Map<String, String> result = new HashMap<String, String>();
        for (GameCenter.Product p : products) {
            result.put(p.identifier, p.price + " " + p.detail + " " + p.currency + " " + p.description);
        }
        return result;
    }

    /**
     * userId and zoneId are fixed values; only the identifier chooses the product.
     */
    private static GameCenter.Payment payment(String identifier) {
        GameCenter.Payment payment = new GameCenter.Payment();
        payment.identifier = identifier;
        payment.userId = "u7";
        payment.zoneId = "z1";
        return payment;
    }

    /** Lets the pay stand-in answer the request that MainActivity started, and hands the result back. */
    private static Intent pay(MainActivity activity) {
        // getNextStartedActivityForResult takes the intent off the queue, so a second call finds
        // nothing, which the failed-order test relies on.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        DangBeiPayActivity pay = Robolectric.buildActivity(DangBeiPayActivity.class, request).create().get();
        // Delivers the pay activity's result code and intent to MainActivity's onActivityResult,
        // which is where the game center reports the pay status.
        shadowOf(activity).receiveResult(request, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
        return request;
    }

    @Test
    public void productsComeFromTheAssetThenFromTheServer() {
        // Nothing in these tests listens on port 18089, so the fetch fails and the products from
        // the asset stay in place.
        TestSupport.setMetaData("DangbeiCfgURL", "http://localhost:18089/down.xml");
        final MainActivity activity = start();
        final DangbeiGameCenter gameCenter = (DangbeiGameCenter) activity.getGameCenter();
        TestSupport.idleUntil(() -> !gameCenter.isQueryingProducts());
        assertEquals("6.0 100.0 CNY 100 coins", describe(gameCenter.getProducts()).get("coins_100"));
        // Two products in the asset; the server config below gives three, after one of its four
        // entries is dropped.
        assertEquals(2, gameCenter.getProducts().size());

        gameCenter.setProductCfgURL("http://localhost:18080/DangbeiProductCfg.xml");
        gameCenter.reloadProducts();
        TestSupport.idleUntil(() -> !gameCenter.isQueryingProducts());
        Map<String, String> products = describe(gameCenter.getProducts());
        assertEquals("6.0 120.0 CNY 120 coins", products.get("coins_100"));
        assertEquals("12.0 50.0 CNY 50 gems", products.get("gems_50"));
        // An entry whose amount is above one and that also has a paycode is dropped, the same rule
        // that productConfigRules checks.
        assertFalse("a compound item with a paycode is left out", products.containsKey("bundle_3"));
        assertEquals(3, products.size());
    }

    @Test
    public void aTestConfigInTheFilesDirWinsAndStopsTheServerQuery() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "TestDangbeiProductCfg.xml"));
        out.write("<Products><Product identifier=\"t1\" price=\"1\" detail=\"1\" desc=\"test\"/></Products>".getBytes("UTF-8"));
        out.close();
        MainActivity activity = start();
        BaseGameCenter gameCenter = (BaseGameCenter) activity.getGameCenter();
        // The files-dir file is read at start, so its source and products can be checked at once,
        // without waiting, and no server query is started.
        assertEquals("test", gameCenter.getProductCfgSource());
        assertEquals(describe(gameCenter.getProducts()).keySet(), java.util.Collections.singleton("t1"));
        assertFalse(gameCenter.isQueryingProducts());
    }

    @Test
    public void testModeReloadsFromTheTestURL() throws Exception {
        // The file goes into the stub server's root, so the server can serve it under
        // /TestCfg.xml.
        File testCfg = new File(TestSupport.server().root, "TestCfg.xml");
        FileOutputStream out = new FileOutputStream(testCfg);
        out.write("<Products><Product identifier=\"beta\" price=\"2\" detail=\"5\" desc=\"beta\"/></Products>".getBytes("UTF-8"));
        out.close();
        final MainActivity activity = start();
        final BaseGameCenter gameCenter = (BaseGameCenter) activity.getGameCenter();
        TestSupport.idleUntil(() -> !gameCenter.isQueryingProducts());
        assertTrue(gameCenter.hasProperty("TestMode"));
        assertEquals("false", gameCenter.getProperty("TestMode"));

        gameCenter.setTestProductCfgURL("http://localhost:18080/TestCfg.xml");
        // Setting TestMode to "true" starts a reload from the test URL, which is why the test
        // waits before reading the products.
        assertTrue(gameCenter.setProperty("TestMode", "true"));
        assertEquals("true", gameCenter.getProperty("TestMode"));
        TestSupport.idleUntil(() -> !gameCenter.isQueryingProducts());
        assertEquals(java.util.Collections.singleton("beta"), describe(gameCenter.getProducts()).keySet());

        // other keys are kept as they are
        assertFalse(gameCenter.hasProperty("Channel"));
        // A key the game center does not know is stored and read back as it was given.
        gameCenter.setProperty("Channel", "tv");
        assertEquals("tv", gameCenter.getProperty("Channel"));
    }

    @Test
    public void purchaseWithALocalPayCodeGoesToThePayActivity() {
        // With no order URL, purchase starts the pay activity straight away, so pay() can take the
        // request without waiting.
        TestSupport.setMetaData("DangbeiOrderURL", null);
        final MainActivity activity = start();
        TestSupport.idleUntil(() -> !activity.getGameCenter().isQueryingProducts());
        assertTrue(activity.getGameCenter().purchase(payment("coins_600")));
        Intent request = pay(activity);
        // The paycode P600 is sent as PID, and the product's price, description and channel go in
        // the other extras.
        assertEquals("P600", request.getStringExtra("PID"));
        assertEquals("30.0", request.getStringExtra("Pprice"));
        assertEquals("660 金币", request.getStringExtra("Pdesc"));
        assertEquals("dangbei", request.getStringExtra("Pchannel"));
        // Before setPaid(true) the pay activity reports not paid, which reaches the listener as
        // status 1 and is followed by leave; after it the status is 0.
        assertEquals(java.util.Arrays.asList("pay 1", "leave"), mEvents);

        mEvents.clear();
        DangBeiPayActivity.setPaid(true);
        assertTrue(activity.getGameCenter().purchase(payment("coins_100")));
        assertEquals("coins_100", pay(activity).getStringExtra("PID"));
        assertEquals(java.util.Arrays.asList("pay 0", "leave"), mEvents);
    }

    @Test
    public void purchaseThroughTheOrderServer() {
        final MainActivity activity = start();
        TestSupport.idleUntil(() -> !activity.getGameCenter().isQueryingProducts());
        assertTrue(activity.getGameCenter().purchase(payment("coins_600")));
        // The order request runs asynchronously, so the pay activity starts only after its reply
        // arrives.
        TestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent request = pay(activity);
        assertEquals("P600", request.getStringExtra("PID"));
        assertEquals("30.0", request.getStringExtra("Pprice"));
        assertEquals("a non-ASCII description arrives intact", "660 金币", request.getStringExtra("Pdesc"));
        // The order server adds a 24-character extra that the direct path does not send.
        assertEquals(24, request.getStringExtra("extra").length());
        assertEquals(java.util.Arrays.asList("pay 1", "leave"), mEvents);
    }

    @Test
    public void aFailedOrderReportsNotPaidAndShowsTheError() {
        // No server on 18089, so the order request fails.
        TestSupport.setMetaData("DangbeiOrderURL", "http://localhost:18089/order");
        MainActivity activity = start();
        assertTrue(activity.getGameCenter().purchase(payment("coins_100")));
        TestSupport.idleUntil(() -> !mEvents.isEmpty());
        assertEquals(java.util.Arrays.asList("pay 1", "leave"), mEvents);
        // The failure shows the order-error string as a toast, and no pay activity is started.
        assertEquals(activity.getString(R.string.routon_order_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void purchaseNeedsAnIdentifierAndEventsNeedTheAnalyticsExtension() {
        MainActivity activity = start();
        GameCenter gameCenter = activity.getGameCenter();
        // A null payment and a payment with no identifier are both refused.
        assertFalse(gameCenter.purchase(null));
        assertFalse(gameCenter.purchase(new GameCenter.Payment()));

        GameCenter.Event event = new GameCenter.Event();
        event.event = "level_up";
        event.ext1 = "{\"level\":3}";
        // With no ANALYTICS extension registered, reportEvent returns false; once one is
        // registered, it is given the event name and ext1.
        assertFalse(gameCenter.reportEvent(event));
        final List<String> sent = new ArrayList<String>();
        activity.getExtensionManager().registerExtension("ANALYTICS", (name, data) -> sent.add(name + " " + data));
        assertTrue(gameCenter.reportEvent(event));
        assertEquals(java.util.Collections.singletonList("level_up {\"level\":3}"), sent);
    }

    @Test
    public void productConfigRules() {
        MainActivity activity = start();
        BaseGameCenter gameCenter = (BaseGameCenter) activity.getGameCenter();
        // Four products: a has no amount or paycode, b has amount 3 and no paycode, c has amount 1
        // and a paycode, and d has amount 2 and a paycode, so d is the one dropped.
        BaseGameCenter.ProductCfg cfg = gameCenter.loadProductCfg(AssetLoader.getDomElement(
                "<Products provider=\"P\" x=\"1\"><Product identifier=\"a\" price=\"1\" detail=\"2\" desc=\"d\"/>"
                        + "<Product identifier=\"b\" price=\"3\" detail=\"4\" desc=\"e\" amount=\"3\"/>"
                        + "<Product identifier=\"c\" price=\"3\" detail=\"4\" desc=\"e\" amount=\"1\" paycode=\"PC\"/>"
                        + "<Product identifier=\"d\" price=\"3\" detail=\"4\" desc=\"e\" amount=\"2\" paycode=\"PD\"/></Products>"));
        assertEquals("P", cfg.mProvider);
        // Attributes on the root other than provider stay readable through get.
        assertEquals("1", cfg.get("x", ""));
        assertEquals(3, cfg.mProducts.size());
        BaseGameCenter.ProductConfig a = cfg.mProducts.get(0);
        // With no paycode attribute, the identifier is used as the paycode and the quantity
        // defaults to 1.
        assertEquals("a", a.payCode);
        assertEquals(1.0f, a.quantity, 0);
        assertEquals("1", a.get("price", ""));
        assertEquals(3.0f, cfg.mProducts.get(1).quantity, 0);
        assertEquals("PC", cfg.mProducts.get(2).payCode);

        try {
            gameCenter.loadProductCfg(AssetLoader.getDomElement(
                    "<Products><Product identifier=\"a\" price=\"cheap\" detail=\"2\"/></Products>"));
            // The NumberFormatException from one bad price escapes loadProductCfg, so no partial
            // list is returned.
            fail("a bad price fails the whole load");
        } catch (NumberFormatException expected) {
        }
    }
}
