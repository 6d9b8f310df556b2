package com.velmenex.mobile;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Messages between Java and a page. Java reaches the page by evaluating
 * WebViewJavascriptBridge._handleMessageFromJava(json) in it; the page reaches Java through this object,
 * added to the page as window._WebViewJavascriptBridge. The page side is the asset WebViewJavascriptBridge.js.
 * A message is a JSON object: {handlerName, data, callbackId} for a call, {responseId, responseData} for
 * the answer to a call.
 */
public class WebViewJavascriptBridge {
    private static final String TAG = "WebViewJavascriptBridge";
    private static final String SCRIPT = "WebViewJavascriptBridge.js";

    public interface WVJBHandler {
        /**
         * jsCallback is null when the page sent no callbackId.
         */
        void handle(String data, WVJBResponseCallback jsCallback);
    }

    public interface WVJBResponseCallback {
        void callback(String data);
    }

    private final Activity mActivity;
    private final WebView mWebView;
    private final WVJBHandler mDefaultHandler;
    private final boolean mDebug;
    /**
     * One handler per name; registering a name again replaces the earlier one.
     */
    private final Map<String, WVJBHandler> mHandlers = new HashMap<String, WVJBHandler>();
    /**
     * Callbacks awaiting the page's answer, keyed by callback id; each is removed when its answer
     * comes, so it runs at most once.
     */
    private final Map<String, WVJBResponseCallback> mResponseCallbacks = new HashMap<String, WVJBResponseCallback>();
    /**
     * Ids run java_cb_1, java_cb_2 and so on and are not reused while the bridge lives.
     */
    private long mUniqueId = 0;

    /**
     * @param handler gets the calls from the page whose name has no handler of its own
     * @param debug   logs every message when true
     */
    public WebViewJavascriptBridge(Activity activity, WebView webView, WVJBHandler handler, boolean debug) {
        mActivity = activity;
        mWebView = webView;
        // When null, calls to an unregistered name are dropped.
        mDefaultHandler = handler;
        mDebug = debug;
        // The page calls _handleMessageFromJs through this name; such calls arrive on a WebView
        // thread, not the UI thread.
        mWebView.addJavascriptInterface(this, "_WebViewJavascriptBridge");
    }

    public void registerHandler(String handlerName, WVJBHandler handler) {
        mHandlers.put(handlerName, handler);
    }

    public void unregisterHandler(String handlerName) {
        mHandlers.remove(handlerName);
    }

    /** Calls the page's handler; its answer reaches responseCallback, when one is given. */
    public void callHandler(String handlerName, String data, WVJBResponseCallback responseCallback) {
        JSONObject message = new JSONObject();
        try {
            message.put("handlerName", handlerName);
            message.put("data", data);
            if (responseCallback != null) {
                // Without a callback no id is stored or sent, so any answer the page sends finds
                // nothing and is dropped.
                String callbackId = "java_cb_" + (++mUniqueId);
                mResponseCallbacks.put(callbackId, responseCallback);
                message.put("callbackId", callbackId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dispatchToPage(message);
    }

    /** Injects the page side of the bridge; called when a page has finished loading. */
    public void loadWebViewJavascriptBridgeJs(WebView webView) {
        try {
            InputStream in = mActivity.getAssets().open(SCRIPT);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end; a blocking read into a non-empty buffer does not return
            // 0.
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            in.close();
            // Read as UTF-8 and run in the WebView passed in, which need not be mWebView.
            webView.evaluateJavascript(out.toString("UTF-8"), null);
        } catch (IOException e) {
            Log.e(TAG, "Cannot load " + SCRIPT, e);
        }
    }

    /** The page's way in: a call of a Java handler or the answer to a call of the page's. */
    @JavascriptInterface
    public void _handleMessageFromJs(final String json) {
        // Moves to the UI thread, so handlers and response callbacks run there.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handleMessage(json);
            }
        });
    }

    private void handleMessage(String json) {
        if (mDebug) {
            Log.d(TAG, "From page: " + json);
        }
        try {
            JSONObject message = new JSONObject(json);
            // A message with responseId answers an earlier callHandler and never reaches a
            // handler.
            if (message.has("responseId")) {
                // remove makes a callback run once; an unknown or repeated id is ignored.
                WVJBResponseCallback callback = mResponseCallbacks.remove(message.getString("responseId"));
                if (callback != null) {
                    // A missing responseData reaches the callback as null.
                    callback.callback(message.optString("responseData", null));
                }
                return;
            }
            // A missing handlerName is looked up as ""; any name without a handler falls back to
            // the default handler.
            WVJBHandler handler = mHandlers.get(message.optString("handlerName"));
            if (handler == null) {
                handler = mDefaultHandler;
            }
            WVJBResponseCallback responseCallback = null;
            // null when the page wants no answer; the handler then gets a null callback.
            final String callbackId = message.optString("callbackId", null);
            if (callbackId != null) {
                responseCallback = new WVJBResponseCallback() {
                    @Override
                    public void callback(String data) {
                        JSONObject response = new JSONObject();
                        try {
                            response.put("responseId", callbackId);
                            response.put("responseData", data);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        dispatchToPage(response);
                    }
                };
            }
            // With no match and no default handler the call is dropped, and a page waiting for an
            // answer gets none.
            if (handler != null) {
                handler.handle(message.optString("data", null), responseCallback);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Bad message from page: " + json, e);
        }
    }

    private void dispatchToPage(JSONObject message) {
        // The message goes in as one quoted JSON string, so the page side parses it; quote escapes
        // quotes and backslashes so the script stays valid.
        final String script = "WebViewJavascriptBridge._handleMessageFromJava(" + JSONObject.quote(message.toString()) + ");";
        if (mDebug) {
            Log.d(TAG, "To page: " + message);
        }
        // WebView methods must run on the UI thread, so every dispatch is posted there.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView.evaluateJavascript(script, null);
            }
        });
    }
}
