package com.velmenex.mobile.util;

/**
 * ConfigInfoTask calls it with each reply unless doCancel ran first.
 */
public interface ConfigInfoListener {
    /** The reply body, or null when the request failed. */
    void onGotConfigInfo(String xml);
}
