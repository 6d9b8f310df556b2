/*
 * Works in two halves: doRequest stores the listener and starts an HttpTask POST with itself as
 * the HttpListener, and onResponse turns the reply into an OrderInfo for that listener. A second
 * doRequest on the same object replaces the stored listener.
 */
package com.velmenex.mobile.util;

import android.content.Context;

import com.velmenex.mobile.GameCenter;
import com.velmenex.mobile.http.HttpListener;
import com.velmenex.mobile.http.HttpTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/** POSTs an order's params as a form; a JSON object reply becomes the OrderInfo. */
public class OrderInfoTask implements HttpListener {
    private OrderInfoListener mListener;

    public static OrderInfoTask newInstance() {
        return new OrderInfoTask();
    }

    public void doRequest(Context context, String url, Map<String, String> params, GameCenter.Payment payment,
            OrderInfoListener listener) {
        mListener = listener;
        ArrayList<NameValuePair> form = new ArrayList<NameValuePair>();
        // Each map entry becomes one form field, in the map's iteration order.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            form.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }
        new HttpTask(context).doPost(this, form, url);
    }

    @Override
    public void onResponse(String response) {
        OrderInfo orderInfo = null;
        if (response != null) {
            try {
                JSONObject json = new JSONObject(response);
                Map<String, String> params = new HashMap<String, String>();
                // Every top-level key becomes an entry; getString turns a number such as 12 into
                // "12".
                for (Iterator<String> keys = json.keys(); keys.hasNext();) {
                    String key = keys.next();
                    params.put(key, json.getString(key));
                }
                orderInfo = new OrderInfo(params);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        mListener.onGotOrderInfo(orderInfo);
    }

    @Override
    public void onCancelled() {
    }
}
