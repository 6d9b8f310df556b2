package com.velmenex.mobile.util;

/**
 * OrderInfoTask calls it once per reply; null covers failures and malformed replies alike.
 */
public interface OrderInfoListener {
    /** The order server's reply, or null when there was none or it was no JSON object. */
    void onGotOrderInfo(OrderInfo orderInfo);
}
