package com.velmenex.mobile.http;

/**
 * ConfigInfoTask and OrderInfoTask implement it to receive HttpTask's outcome.
 */
public interface HttpListener {
    /** The reply body, or null when every try failed. */
    void onResponse(String response);

    void onCancelled();
}
