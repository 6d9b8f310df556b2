/*
 * Embeds a web page in a host-supplied view, with a title bar (close, back, forward, refresh,
 * progress bar) and a JavaScript bridge that carries named events both ways. load or onCreate
 * builds the view once through setupWebView, and later loads reuse the same WebView. fireEvent
 * sends an event to the page and reports the page's reply to the Listener, tagged with the id it
 * returned. registerEventHandler forwards page events to the Listener and holds the page's reply
 * callback under a numeric id until response is called with that id. Script traffic reaches host
 * code only while a Listener is set.
 */
package com.velmenex.mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.velmenex.mobile.WebViewJavascriptBridge.WVJBHandler;
import com.velmenex.mobile.WebViewJavascriptBridge.WVJBResponseCallback;

import java.util.HashMap;
import java.util.Map;

public class WebBrowser {
	private final String TAG = "WebBrowser";

	private Activity mActivity;
	private WebViewJavascriptBridge mBridge;
	/**
	 * Ids handed out by fireEvent start at 1, so every real id is positive and -1 can mean there
	 * was no bridge.
	 */
	private long mEventId = 1;
	private Listener mListener;
	/**
	 * A separate counter for page-initiated events, keyed into mResponseCallbacks; it runs
	 * independently of mEventId, so the two id sequences overlap.
	 */
	private long mResponseId = 1;
	/**
	 * Filled by registerEventHandler handlers and drained by response; an entry stays until
	 * response is called with its id.
	 */
	private Map<Long, WVJBResponseCallback> mResponseCallbacks = new HashMap<Long, WVJBResponseCallback>();
	/**
	 * Root of the inflated layout, not the WebView itself; while it is null, load takes the
	 * first-setup path.
	 */
	private View mWebview;

	public WebBrowser(Activity activity) {
		this.mActivity = activity;
	}

	/**
	 * True when at least one installed activity can handle the intent, so an ACTION_VIEW with no
	 * handler is never started.
	 */
	public boolean canOpenIntent(Intent intent) {
		return mActivity.getPackageManager().queryIntentActivities(intent, 0).size() > 0;
	}

	/**
	 * Fire an event.
	 * 
	 * @param event
	 *            The event name
	 * @param json
	 *            The event data
	 * @param userData
	 *            User data
	 */
	public long fireEvent(final String event, String json, final String userData) {
		// The bridge exists only after setupWebView has run, so events fired before load or
		// onCreate return -1 and go nowhere.
		if (this.mBridge == null) {
			return -1;
		} else {
			long id = mEventId++;
			mBridge.callHandler(event, json, new WVJBResponseCallback() {
				@Override
				public void callback(String responseData) {
					// The listener is checked when the reply arrives, not when the event was
					// fired, so a reply after onDestroy is ignored.
					if (mListener != null) {
						mListener.onScriptResponse(WebBrowser.this, event, responseData, userData, id);
					}
				}
			});
			return id;
		}
	}

	Listener getListener() {
		return mListener;
	}

	public View getView() {
		return mWebview;
	}

	public void load(Bundle bundle) {
		if (mWebview == null) {
			onCreate(bundle);
		} else {
			// On the reuse path a missing URL loads the empty string, whereas setupWebView's reuse
			// path skips empty URLs.
			String url = "";
			if (bundle != null && bundle.containsKey("URL")) {
				url = bundle.getString("URL").toString();
			}
			WebView webView = mWebview.findViewById(R.id.webview_web);
			Log.i(TAG, "Loading url: " + url);
			if (webView != null) {
				webView.loadUrl(url);
			}
		}
	}

	void onClose() {
		if (mListener != null) {
			mListener.onClose(this);
		}
	}

	public void onCreate(Bundle args) {
		String url = null;
		// The URL stays null when absent, so setupWebView inflates and wires the view without
		// loading a page.
		if (args != null && args.containsKey("URL")) {
			url = args.getString("URL").toString();
		}
		setupWebView(url);
	}

	public void onDestroy() {
		// Clearing the activity turns updateButtons and updateProgress into no-ops for WebView
		// callbacks that arrive later.
		this.mActivity = null;
		this.mListener = null;
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void onStart() {
	}

	public void onStop() {
	}

	/**
	 * Register a handler to handle events defined in a html.
	 * 
	 * @param event
	 *            The event name
	 */
	public void registerEventHandler(final String event) {
		if (mBridge != null) {
			mBridge.registerHandler(event, new WVJBHandler() {
				@Override
				public void handle(String data, WVJBResponseCallback responseCallback) {
					// An id is taken even when the page sent no reply callback; calling response
					// with such an id finds nothing and does nothing.
					long id = mResponseId++;
					if (responseCallback != null) {
						mResponseCallbacks.put(id, responseCallback);
					}
					if (mListener != null) {
						mListener.onScriptEvent(WebBrowser.this, event, data, id);
					}
				}
			});
		}
	}

	/**
	 * Response to event.
	 * 
	 * @param id
	 *            The event id
	 * @param responseData
	 *            The response data
	 */
	public void response(long id, String responseData) {
		// Removing the entry makes each reply one-shot: a second response with the same id finds
		// no callback.
		WVJBResponseCallback responseCallback = mResponseCallbacks.remove(id);
		if (responseCallback != null) {
			responseCallback.callback(responseData);
		}
	}

	void setListener(Listener listener) {
		this.mListener = listener;
	}

	@SuppressLint({ "SetJavaScriptEnabled", "InflateParams" })
	void setupWebView(String url) {

		// When the view already exists, only the URL is loaded; the clients, bridge and button
		// listeners from the first call stay in place.
		if (mWebview != null) {
			WebView webView = mWebview.findViewById(R.id.webview_web);
			Log.i(TAG, "Loading url: " + url);
			if (!TextUtils.isEmpty(url)) {
				webView.loadUrl(url);
			}
			return;
		}

		// Inflated with no parent; the host attaches getView() to its own hierarchy.
		mWebview = mActivity.getLayoutInflater().inflate(R.layout.mobilesdk_web_view, null);
		final WebView webView = mWebview.findViewById(R.id.webview_web);
		Button closeButton = mWebview.findViewById(R.id.webview_close);
		Button backButton = mWebview.findViewById(R.id.webview_title_bar_back);
		Button advanceButton = mWebview.findViewById(R.id.webview_title_bar_advance);
		Button refreshButton = mWebview.findViewById(R.id.webview_title_bar_refresh);
		ProgressBar progressBar = mWebview.findViewById(R.id.webview_title_bar_progress);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
				updateButtons();
				if (mBridge != null) {
					// Injected after every finished page, so each newly loaded document gets the
					// bridge script.
					mBridge.loadWebViewJavascriptBridgeJs(view);
				}
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				updateButtons();
			}

			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				String uhOh = mActivity.getText(R.string.mobilesdk_webview_error) + description;
				Toast.makeText(mActivity, uhOh, Toast.LENGTH_SHORT).show();
			}

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.i(TAG, "shouldOverrideUrlLoading: " + url);
				// Returning false lets the WebView load the URL itself; true means the URL was
				// handed off or dropped. For example, an https link ending in .apk starts
				// ACTION_VIEW and returns true, while an ordinary https page returns false. A
				// mailto link opens a matching app if one exists, and returns true either way.
				boolean consumed = true;
				Uri uri = Uri.parse(url);
				String scheme = uri.getScheme();

				if (scheme.equals("file") || scheme.equals("http") || scheme.equals("https") || scheme
						.equals("javascript")) {
					if (url.endsWith(".apk")) {
						Intent i = new Intent(Intent.ACTION_VIEW, uri);
						mActivity.startActivity(i);
					} else {
						consumed = false;
						updateButtons();
					}

				} else {

					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(uri);

					if (canOpenIntent(i)) {
						Log.i(TAG, "Let the system handle the request!");
						mActivity.startActivity(i);
					}
				}

				return consumed;
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView v, int progress) {
				updateProgress(progress);
				updateButtons();
			}
		});

		// The handler passed here does nothing with the messages it receives.
		mBridge = new WebViewJavascriptBridge(mActivity, webView, new WVJBHandler() {
			@Override
			public void handle(String data, WVJBResponseCallback jsCallback) {
			}
		}, false);

		// Both navigation buttons start disabled until the first page reports its history.
		backButton.setEnabled(false);
		advanceButton.setEnabled(false);
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Hides the layout rather than detaching it, so a later load reuses the same view.
				mWebview.setVisibility(View.GONE);
				onClose();
			}
		});
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				webView.goBack();
			}
		});
		advanceButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				webView.goForward();
			}
		});
		refreshButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Refresh works by reloading the current URL.
				webView.loadUrl(webView.getUrl());
			}
		});

		progressBar.setVisibility(View.GONE);

		if (!TextUtils.isEmpty(url)) {
			Log.i(TAG, "Loading url: " + url);
			webView.loadUrl(url);
		}

	}

	/**
	 * Unregister a handler to handle events defined in a html.
	 * 
	 * @param event
	 *            The event name
	 */
	public void unregisterEventHandler(String event) {
		if (mBridge != null) {
			mBridge.unregisterHandler(event);
		}
	}

	void updateButtons() {
		// The mActivity guard stops UI work after onDestroy; mWebview is already set when the
		// WebView callbacks fire.
		if (mActivity != null) {
			WebView webView = mWebview.findViewById(R.id.webview_web);
			Button backButton = mWebview.findViewById(R.id.webview_title_bar_back);
			Button advanceButton = mWebview.findViewById(R.id.webview_title_bar_advance);
			if (webView.canGoBack()) {
				backButton.setEnabled(true);
			} else {
				backButton.setEnabled(false);
			}
			if (webView.canGoForward()) {
				advanceButton.setEnabled(true);
			} else {
				advanceButton.setEnabled(false);
			}
		}
	}

	void updateProgress(int progress) {
		if (mActivity != null) {
			ProgressBar progressBar = mWebview.findViewById(R.id.webview_title_bar_progress);
			// Visible from 1 to 99 and hidden at 100; a value of 0 leaves the visibility
			// unchanged.
			if (progress > 0 && progress < 100) {
				if (progressBar.getVisibility() != View.VISIBLE) {
					progressBar.setVisibility(View.VISIBLE);
				}
			}
			if (progress == 100) {
				progressBar.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Listener to receive events from WebBrowser.
	 */
	public abstract static class Listener {

		/**
		 * Called from the close button after the view has been hidden.
		 */
		abstract void onClose(WebBrowser browser);

		/**
		 * The id is the key to pass to response in order to answer the page.
		 */
		abstract void onScriptEvent(WebBrowser browser, String event, String data, long id);

		/**
		 * The id equals the value fireEvent returned, and userData is the value passed to that
		 * call.
		 */
		abstract void onScriptResponse(WebBrowser browser, String event, String data, String userData, long id);

	}
}
