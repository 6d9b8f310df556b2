package com.velmenex.mobile.util;

import android.content.Context;

import com.velmenex.http.util.HttpUtils;
import com.velmenex.mobile.http.HttpListener;
import com.velmenex.mobile.http.HttpTask;

import java.util.Map;

/** GETs the url with the params as its query; the reply reaches the listener on the main thread. */
public class ConfigInfoTask implements HttpListener {
    private HttpTask mTask;
    private ConfigInfoListener mListener;

    public static ConfigInfoTask newInstance() {
        return new ConfigInfoTask();
    }

    public void doRequest(Context context, String url, Map<String, String> params, ConfigInfoListener listener) {
        // Each call replaces listener and task without cancelling an earlier task; a reply from
        // that task still reaches the new listener.
        mListener = listener;
        mTask = new HttpTask(context);
        mTask.doGet(this, HttpUtils.formatURL(url, params));
    }

    /** After this the listener hears nothing. */
    public void doCancel() {
        // The listener is cleared before the cancel, so a reply arriving after it is dropped even
        // if the cancel comes too late.
        mListener = null;
        if (mTask != null) {
            mTask.cancel(true);
        }
    }

    @Override
    public void onResponse(String response) {
        if (mListener != null) {
            mListener.onGotConfigInfo(response);
        }
    }

    /**
     * A cancel is not passed on to the listener.
     */
    @Override
    public void onCancelled() {
    }
}
