/*
 * Gives game centers a base class with inert answers: no features, no products, unavailable, and
 * every purchase, recharge, show or hide refused. A subclass still has to supply the login,
 * account, user, proxy URL, product query and event report methods, which stay abstract.
 * Properties are the one working part: a per-instance map that setProperty fills and getProperty
 * and hasProperty read.
 */
package com.velmenex.mobile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameCenterFactory {

    /**
     * Neutral defaults for a game center: nothing to buy or show, and a plain property store.
     */
    public abstract static class DefaultGameCenter implements GameCenter {
        /**
         * A plain HashMap with no locking, so calls from several threads need outside
         * synchronization; null keys and values are allowed.
         */
        private final Map<String, String> mProperties = new HashMap<String, String>();

        @Override
        public String getName() {
            return "Default";
        }

        @Override
        public int getFeatures() {
            return 0;
        }

        @Override
        public int getPurchaseFeatures() {
            return 0;
        }

        @Override
        public boolean isAvailabe() {
            return false;
        }

        @Override
        public List<Product> getProducts() {
            // A fresh empty list per call, so a caller that adds to it changes nothing for later
            // calls.
            return new ArrayList<Product>();
        }

        @Override
        public boolean canMakePurchase() {
            return false;
        }

        @Override
        public String generateOrderId() {
            return "";
        }

        @Override
        public boolean purchase(Payment payment) {
            return false;
        }

        @Override
        public boolean recharge(RechargeArgs args) {
            return false;
        }

        @Override
        public boolean show(String position) {
            return false;
        }

        @Override
        public boolean hide(String position) {
            return false;
        }

        @Override
        public void setListener(Listener l) {
        }

        @Override
        public String getProperty(String key) {
            return mProperties.get(key);
        }

        @Override
        public boolean hasProperty(String key) {
            // Tells a key stored with a null value from a missing key, which getProperty reports
            // the same way, as null.
            return mProperties.containsKey(key);
        }

        @Override
        public boolean setProperty(String key, String value) {
            mProperties.put(key, value);
            return true;
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onResume() {
        }

        @Override
        public void onStop() {
        }

        @Override
        public void onDestroy() {
        }
    }
}
