/*
 * Runs one HTTP GET or POST on an AsyncTask background thread and hands the response body text to
 * an HttpListener on the UI thread. A doGet or doPost overload stores the listener and request
 * settings in fields and calls execute. doInBackground then makes up to three attempts through
 * executeHttp, which picks the matching HttpUtils call from those fields. The status code of the
 * last answered attempt is kept for getStatusCode, and the body goes to onPostExecute, or
 * onCancelled reports the cancellation instead. An AsyncTask can be executed only once, so each
 * instance serves a single request.
 */
package com.velmenex.mobile.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class HttpTask extends AsyncTask<String, Void, String> {

	private static final String TAG = "HttpTask";
	/**
	 * Attempts per request. The loop stops earlier as soon as any body text is read, whatever the
	 * status code.
	 */
	private static final int MAX_RETRY_TIME = 3;
	private boolean mIsHttpPost;
	private ArrayList<NameValuePair> mKeyValueArray;
	private HttpListener mListener;
	private Context mContext;
	/**
	 * Stays 0 until a response arrives while the task is not cancelled, then holds that response's
	 * status, which is not necessarily a success.
	 */
	private int mStatusCode;
	private int mRetryCount;
	private boolean mUnsafe = false;
	private HttpEntity mHttpEntity;
    private HttpContext mHttpContext;
	
	public HttpTask(Context context) {
		mContext = context;
		mStatusCode = 0;
	}
	
	/**
	 * Joins the body's lines with their line endings dropped, so "a\nb" comes back as "ab". Bytes
	 * are decoded with the platform default charset. A read error keeps the text read so far, and
	 * the stream is closed in every case.
	 */
	private static String convertStreamToString(InputStream inputStream) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				inputStream));
		StringBuilder builder = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return builder.toString();
	}
	
	/**
	 * Picks the call from fields set by the doGet or doPost overload: an entity POST when
	 * mHttpEntity is set, else a form POST with mKeyValueArray and mUnsafe, else a GET with
	 * mHttpContext. Security and runtime errors are printed and yield null, which doInBackground
	 * counts as a failed attempt and retries.
	 */
	private HttpResponse executeHttp(Context context, String apiRequest) throws SSLHandshakeException, ClientProtocolException, IOException {
		HttpResponse response = null;
		try
		{
	    	if (mIsHttpPost) {
	    		if (mHttpEntity != null) {
	    		    response = HttpUtils.post(context, apiRequest, mHttpEntity);
	    		} else {
	    		    response = HttpUtils.post(context, apiRequest,mKeyValueArray, mUnsafe);
	    		}
	    	} else {
	    	    response = HttpUtils.get(context, apiRequest, mHttpContext);
	    	}
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
		    //protect the runtime exception
            e.printStackTrace();
		}
		return response;
	}
	
	public void doGet(HttpListener listener, String apiRequest) {
		mListener = listener;
		mIsHttpPost = false;
		mRetryCount = 0;
		execute(apiRequest);
	}
	
    public void doGet(HttpListener listener, String apiRequest, HttpContext httpContext) {
        mListener = listener;
        mHttpContext = httpContext;
        mIsHttpPost = false;
        mRetryCount = 0;
        execute(apiRequest);
    }
	
	@Override
	protected String doInBackground(String... args) {
		String response = null;
		// An attempt fails when it yields no body text, for example after a null response, an
		// exception or a response without readable content. Three failures in a row end the task
		// with null.
		while (response == null && mRetryCount < MAX_RETRY_TIME) {
			if (isCancelled()) {
				return null;
			}
			
	    	try {
				// Only the first argument is read; each doGet and doPost overload passes just the
				// URL.
				String apiRequest = args[0];
				Log.d(TAG, toString() + "||mRetryCount=" + mRetryCount);
				Log.d(TAG, toString() + "||request=" + apiRequest);
				if (!isOnline()) {
					// Setting the counter to the limit ends the loop after this pass, and the
					// increment below takes it to 4. An offline device therefore gets one attempt
					// and no retries.
					mRetryCount = MAX_RETRY_TIME;
					throw new IOException("Network isn't available.");
				}
				HttpResponse httpResponse = executeHttp(mContext, apiRequest);
				// A response arriving after cancel is ignored, so its status code is not recorded; its
				// connection is released, so this thread's client can make the next request.
				if (httpResponse != null && isCancelled()) {
					EntityUtils.consume(httpResponse.getEntity());
				}
				// Any status ends the loop once a body is read, so a 404 with a body is returned
				// just like a 200.
				if (httpResponse != null && !isCancelled()) {
				    StatusLine statusLine = httpResponse.getStatusLine();
					int st = statusLine.getStatusCode();
					Log.d(TAG, toString() + "||st=" + st);
					mStatusCode = st;
					HttpEntity entity = httpResponse.getEntity();
	
					if (entity != null) {
						InputStream instream = entity.getContent();
						if (instream != null) {
							response = convertStreamToString(instream);
						}
					}
				}
			} catch (SSLHandshakeException e) {
				// SSLHandshakeException and UnsupportedEncodingException are IOException
				// subclasses. Every branch here only prints the error and falls through to the
				// next attempt.
				e.printStackTrace();
	    	} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			Log.d(TAG, toString() + "||response=" + response);
			mRetryCount++;
		}
		return response;
	}
	
	public void doPost(HttpListener listener, ArrayList<NameValuePair> keyValueArray, String apiRequest) {
		mListener = listener;
		mIsHttpPost = true;
		mKeyValueArray = keyValueArray;
		mRetryCount = 0;
		execute(apiRequest);
	}
	
	public void doPost(HttpListener listener, ArrayList<NameValuePair> keyValueArray, String apiRequest, boolean unsafe) {
        mListener = listener;
        mIsHttpPost = true;
        mKeyValueArray = keyValueArray;
        mRetryCount = 0;
        mUnsafe = unsafe;
        execute(apiRequest);
    }
	
	public void doPost(HttpListener listener, HttpEntity entity, String apiRequest) {
	    mListener = listener;
        mIsHttpPost = true;
        mKeyValueArray = null;
        mHttpEntity = entity;
        mRetryCount = 0;
        execute(apiRequest);
	}
	
	public void doPost(HttpListener listener, HttpEntity entity, String apiRequest, boolean unsafe) {
	    mListener = listener;
        mIsHttpPost = true;
        mKeyValueArray = null;
        mHttpEntity = entity;
        mRetryCount = 0;
        mUnsafe = unsafe;
        execute(apiRequest);
	}
	
	public int getStatusCode() {
		return mStatusCode;
	}
	
	/**
	 * Returns true when there is no context or the lookup throws SecurityException, so the request
	 * is still attempted. Returns false when no active network is connected or connecting, or on
	 * any other error.
	 */
	public boolean isOnline() {
		boolean isOnline = true;
		if (mContext != null) {
			ConnectivityManager cm = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			try {
				NetworkInfo networkInfo = cm.getActiveNetworkInfo();
				if (networkInfo == null
						|| !networkInfo.isConnectedOrConnecting()) {
					isOnline = false;
				}
			} catch (SecurityException e) {
				//ignore internet permission if users prevent us
			} catch (Exception e) {
				//protect network exception
				e.printStackTrace();
				isOnline = false;
			}
		}
		return isOnline;
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		if (mListener != null) {
			Log.d(TAG, toString() + "||onCancelled");
			// Clearing the listener after this notice means it receives at most one callback.
			mListener.onCancelled();
			mListener = null;
		}
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (mListener != null) {
			// A cancelled task never reports a result. Clearing the listener afterwards makes the
			// response a one-time callback.
			if (!isCancelled()) {
				Log.d(TAG, toString() + "||onResponse");
				mListener.onResponse(result);
				mListener = null;
			}
		}
	}
	
	/**
	 * Replaces the context used for the connectivity check and passed to HttpUtils. It affects
	 * attempts that have not started yet.
	 */
	public void setContext(Context context) {
	    mContext = context;
	}
}
