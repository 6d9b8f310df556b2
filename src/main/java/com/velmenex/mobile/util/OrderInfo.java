/*
 * Holds an order reply's string map; getParams returns the stored map itself, not a copy.
 */
package com.velmenex.mobile.util;

import java.util.Map;

public class OrderInfo {
    private final Map<String, String> mParams;

    public OrderInfo(Map<String, String> params) {
        mParams = params;
    }

    public Map<String, String> getParams() {
        return mParams;
    }
}
