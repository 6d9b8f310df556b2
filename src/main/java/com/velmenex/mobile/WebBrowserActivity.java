/*
 * Activity that shows the page named by the "URL" extra, with the same title bar controls, and can
 * lock its orientation from the "Orientation" extra. A static list of weak references tracks the
 * live instances so that popAll can finish them. Each instance adds itself in onCreate, and in
 * onDestroy removes itself and any entries that have been garbage collected. Links with web
 * schemes load in place, while .apk links and other schemes are handed to the system.
 */
package com.velmenex.mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class WebBrowserActivity extends Activity {
	private final String TAG = "WebBrowserActivity";

	/**
	 * Weak references keep finished activities collectable. The list is static, so every instance
	 * reads and changes the same list.
	 */
	private static ArrayList<WeakReference<WebBrowserActivity>> mActivities = new ArrayList<WeakReference<WebBrowserActivity>>();

	/**
	 * Remove all the activities that have been garbage collected from mActivities
	 */
	private static void removeCollectedActivities() {
		if (!mActivities.isEmpty()) {
			// Walks backward so that removing index i does not shift entries that have not been
			// checked yet.
			for (int i = mActivities.size() - 1; i >= 0; i--) {
				WeakReference<WebBrowserActivity> activity = mActivities.get(i);
				if (activity.get() == null) {
					mActivities.remove(i);
				}
			}
		}
	}

	private void setupOrientation(String strOrientation) {

		Configuration config = getResources().getConfiguration();
		int currentOrientation = config.orientation;
		int requestOrientation = currentOrientation;

		// Only "landscape" and "portrait", matched case-insensitively, pick a value; "auto", null
		// and empty change nothing. Any other non-empty value falls back to the current
		// orientation. For example, "sideways" on a device in landscape locks landscape, and in
		// any other state locks portrait.
		if (!TextUtils.isEmpty(strOrientation) && strOrientation.equalsIgnoreCase("landscape")) {
			requestOrientation = Configuration.ORIENTATION_LANDSCAPE;
		} else if (!TextUtils.isEmpty(strOrientation) && strOrientation.equalsIgnoreCase("portrait")) {
			requestOrientation = Configuration.ORIENTATION_PORTRAIT;
		}

		if (!TextUtils.isEmpty(strOrientation) && !strOrientation.equalsIgnoreCase("auto")) {
			if (requestOrientation == Configuration.ORIENTATION_LANDSCAPE) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}

	}

	public boolean canOpenIntent(Intent intent) {
		return getPackageManager().queryIntentActivities(intent, 0).size() > 0;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout supplies the WebView and controls that setupWebView finds by id.
		setContentView(R.layout.mobilesdk_web_view);

		String url = null;
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			if (bundle.containsKey("URL")) {
				url = bundle.getString("URL").toString();
			}
			if (bundle.containsKey("Orientation")) {
				setupOrientation(bundle.getString("Orientation"));
			}
		}

		if (url == null) {
			// The empty string makes setupWebView skip loading.
			url = "";
		}

		Log.i(TAG, "Loading URL: " + url);

		setupWebView(url);

		mActivities.add(new WeakReference<WebBrowserActivity>(this));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops this instance's own entry first, then sweeps out entries for other instances that
		// were collected.
		removeFromActivityList();
		removeCollectedActivities();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		WebView webView = findViewById(R.id.webview_web);
		if (webView == null) {
			result = super.onKeyDown(keyCode, event);
		} else if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public void onNewIntent(Intent intent) {

		// Unlike onCreate, a missing URL here loads the empty string into the existing WebView.
		String url = "";
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			if (bundle.containsKey("URL")) {
				url = bundle.getString("URL").toString();
			}
			if (bundle.containsKey("Orientation")) {
				setupOrientation(bundle.getString("Orientation"));
			}
		}

		WebView webView = findViewById(R.id.webview_web);
		if (webView != null) {
			webView.loadUrl(url);
		}
	}

	/**
	 * Close and finish all the WebBrowserActivity instances currently in existence.
	 */
	public void popAll() {
		// Nothing is removed here; each entry leaves the list once its activity reaches onDestroy.
		for (int i = 0; i < mActivities.size(); i++) {
			final WeakReference<WebBrowserActivity> activity = mActivities.get(i);
			if (activity.get() != null) {
				activity.get().finish();
			}
		}
	}

	/**
	 * Remove the current activity from mActivities
	 */
	void removeFromActivityList() {
		for (int i = 0; i < WebBrowserActivity.mActivities.size(); i++) {
			WeakReference<WebBrowserActivity> activity = WebBrowserActivity.mActivities.get(i);
			// Compares by identity and stops at the first match, because each instance adds itself
			// once, in onCreate.
			if (activity.get() == this) {
				WebBrowserActivity.mActivities.remove(i);
				break;
			}
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	void setupWebView(String url) {
		final WebView webView = findViewById(R.id.webview_web);
		Button closeButton = findViewById(R.id.webview_close);
		Button backButton = findViewById(R.id.webview_title_bar_back);
		Button advanceButton = findViewById(R.id.webview_title_bar_advance);
		Button refreshButton = findViewById(R.id.webview_title_bar_refresh);
		ProgressBar progressBar = findViewById(R.id.webview_title_bar_progress);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
				updateButtons();
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				updateButtons();
			}

			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				String uhOh = getText(R.string.mobilesdk_webview_error) + description;
				Toast.makeText(WebBrowserActivity.this, uhOh, Toast.LENGTH_SHORT).show();
			}

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.i(TAG, "shouldOverrideUrlLoading: " + url);
				// False lets the WebView load the URL itself. Web-scheme URLs ending in .apk and
				// other schemes are sent to ACTION_VIEW and return true; when no app can handle
				// the intent it is dropped, still with true.
				boolean consumed = true;
				Uri uri = Uri.parse(url);
				String scheme = uri.getScheme();

				if (scheme.equals("file") || scheme.equals("http") || scheme.equals("https") || scheme
						.equals("javascript")) {
					if (url.endsWith(".apk")) {
						Intent i = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(i);
					} else {
						consumed = false;
						updateButtons();
					}
				} else {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(uri);
					if (canOpenIntent(i)) {
						Log.i(TAG, "Let the system handle the request!");
						startActivity(i);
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

		// Both navigation buttons start disabled until the first page reports its history.
		backButton.setEnabled(false);
		advanceButton.setEnabled(false);
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Finishing leads to onDestroy, which removes this instance from the list.
				finish();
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
				webView.loadUrl(webView.getUrl());
			}
		});

		// Stays hidden until onProgressChanged reports a value between 1 and 99.
		progressBar.setVisibility(View.GONE);

		if (!TextUtils.isEmpty(url)) {
			webView.loadUrl(url);
		}

	}

	/**
	 * Update the state of navigation buttons(back & forward)
	 */
	void updateButtons() {
		WebView webView = this.findViewById(R.id.webview_web);
		Button backButton = this.findViewById(R.id.webview_title_bar_back);
		Button advanceButton = this.findViewById(R.id.webview_title_bar_advance);
		// The button states are recomputed from the WebView history on every page start, finish
		// and progress change.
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

	/**
	 * Update the state of progress bar.
	 * 
	 * @param progress
	 *            The progress
	 */
	void updateProgress(int progress) {
		ProgressBar progressBar = findViewById(R.id.webview_title_bar_progress);
		// A value of 0 leaves the visibility unchanged; only 100 hides the bar.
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
