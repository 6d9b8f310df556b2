package com.velmenex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebBrowserTest {

    private static Intent browse(String url) {
        Intent intent = new Intent();
        intent.putExtra("URL", url);
        intent.putExtra("Orientation", "landscape");
        return intent;
    }

    @Test
    public void browserActivityLoadsNavigatesAndCloses() {
        ActivityController<WebBrowserActivity> controller =
                Robolectric.buildActivity(WebBrowserActivity.class, browse("http://localhost:18080/a.html")).setup();
        WebBrowserActivity activity = controller.get();
        WebView webView = activity.findViewById(R.id.webview_web);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals("http://localhost:18080/a.html", shadow.getLastLoadedUrl());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(View.GONE, activity.findViewById(R.id.webview_title_bar_progress).getVisibility());

        shadow.setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadow.getGoBackInvocations());

        controller.newIntent(browse("http://localhost:18080/b.html"));
        assertEquals("http://localhost:18080/b.html", shadow.getLastLoadedUrl());

        WebBrowserActivity second = Robolectric.buildActivity(WebBrowserActivity.class, browse("about:blank")).setup().get();
        second.popAll();
        assertTrue(activity.isFinishing());
        assertTrue(second.isFinishing());

        WebBrowserActivity third = Robolectric.buildActivity(WebBrowserActivity.class, browse("about:blank")).setup().get();
        third.findViewById(R.id.webview_close).performClick();
        assertTrue(third.isFinishing());
    }

    @Test
    public void linksOfOtherSchemesAndApksGoToTheSystem() {
        WebBrowserActivity activity = Robolectric.buildActivity(WebBrowserActivity.class, browse("about:blank")).setup().get();
        WebView webView = activity.findViewById(R.id.webview_web);
        ShadowWebView shadow = shadowOf(webView);

        assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "https://localhost/next"));
        assertEquals("about:blank", shadow.getLastLoadedUrl());

        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "http://localhost/game.apk"));
        Intent apk = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, apk.getAction());
        assertEquals(Uri.parse("http://localhost/game.apk"), apk.getData());

        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "market://details?id=x"));
        assertNull("nothing handles it yet", shadowOf(activity).getNextStartedActivity());
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=x"));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "store";
        info.activityInfo.name = "Store";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(market, info);
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "market://details?id=x"));
        assertEquals(Uri.parse("market://details?id=x"), shadowOf(activity).getNextStartedActivity().getData());
    }

    static class Recorder extends WebBrowser.Listener {
        final List<String> events = new ArrayList<String>();
        long lastId;

        void onClose(WebBrowser browser) {
            events.add("close");
        }

        void onScriptEvent(WebBrowser browser, String event, String data, long id) {
            events.add("event " + event + " " + data);
            lastId = id;
        }

        void onScriptResponse(WebBrowser browser, String event, String data, String userData, long id) {
            events.add("response " + event + " " + data + " " + userData);
            lastId = id;
        }
    }

    /** What the page side of the bridge sends. */
    private static void fromPage(WebView webView, JSONObject message) {
        WebViewJavascriptBridge bridge = (WebViewJavascriptBridge) shadowOf(webView).getJavascriptInterface("_WebViewJavascriptBridge");
        bridge._handleMessageFromJs(message.toString());
    }

    /** The message that Java last sent to the page. */
    private static JSONObject toPage(WebView webView) throws Exception {
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        String prefix = "WebViewJavascriptBridge._handleMessageFromJava(";
        assertTrue(script, script.startsWith(prefix));
        return new JSONObject(new JSONObject("{\"m\":" + script.substring(prefix.length(), script.length() - 2) + "}").getString("m"));
    }

    @Test
    public void embeddedBrowserAndItsBridge() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebBrowser browser = new WebBrowser(activity);
        Recorder recorder = new Recorder();
        browser.setListener(recorder);
        assertEquals(-1, browser.fireEvent("ready", "{}", "u0"));

        Bundle bundle = new Bundle();
        bundle.putString("URL", "http://localhost:18080/page.html");
        browser.load(bundle);
        View view = browser.getView();
        assertNotNull(view);
        WebView webView = view.findViewById(R.id.webview_web);
        assertEquals("http://localhost:18080/page.html", shadowOf(webView).getLastLoadedUrl());
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        bundle.putString("URL", "http://localhost:18080/other.html");
        browser.load(bundle);
        assertEquals("http://localhost:18080/other.html", shadowOf(webView).getLastLoadedUrl());

        // the page finished loading: the page side of the bridge is injected
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("window.WebViewJavascriptBridge = {"));

        // page -> Java, and the answer back
        browser.registerEventHandler("buy");
        fromPage(webView, new JSONObject().put("handlerName", "buy").put("data", "{\"item\":1}").put("callbackId", "js_cb_1"));
        assertEquals("event buy {\"item\":1}", recorder.events.get(0));
        browser.response(recorder.lastId, "done");
        JSONObject answer = toPage(webView);
        assertEquals("js_cb_1", answer.getString("responseId"));
        assertEquals("done", answer.getString("responseData"));

        // Java -> page, and the page's answer
        long id = browser.fireEvent("ready", "{\"level\":2}", "u1");
        JSONObject call = toPage(webView);
        assertEquals("ready", call.getString("handlerName"));
        assertEquals("{\"level\":2}", call.getString("data"));
        fromPage(webView, new JSONObject().put("responseId", call.getString("callbackId")).put("responseData", "fine"));
        assertEquals("response ready fine u1", recorder.events.get(1));
        assertEquals(id, recorder.lastId);

        browser.unregisterEventHandler("buy");
        fromPage(webView, new JSONObject().put("handlerName", "buy").put("data", "x"));
        assertEquals(2, recorder.events.size());

        view.findViewById(R.id.webview_close).performClick();
        assertEquals(View.GONE, view.getVisibility());
        assertEquals("close", recorder.events.get(2));
    }
}
