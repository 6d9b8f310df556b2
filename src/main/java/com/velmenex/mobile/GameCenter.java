/*
 * Declares what a store or platform service offers the game: account login and switching, user
 * identity and tokens, a product catalogue with purchase and recharge, event reports, showing or
 * hiding UI at named positions, and a string property store. Answers that come later reach the
 * game through the Listener given to setListener. MainActivity holds one implementation, hands it
 * out through getGameCenter and forwards its own life-cycle callbacks to it.
 */
package com.velmenex.mobile;

import android.app.Activity;

import java.util.List;

/**
 * A store or platform service that the game reaches through MainActivity: login, products, purchases
 * and events.
 */
public interface GameCenter {

    class Event {
        public String event;
        public String ext1;
    }

    class Product {
        public String identifier;
        public float price;
        public String description;
        public String detail;
        public String currency;
        public String source;
        public int features;
        public int priority;
        public String ext1;
        public String ext2;
    }

    class Payment {
        public String identifier;
        public String userId;
        public String zoneId;
        public String description;
    }

    class RechargeArgs {
    }

    /**
     * Each callback gets both the activity and the game center that raised it, so one listener can
     * serve more than one game center.
     */
    interface Listener {
        void onLogin(Activity activity, GameCenter gameCenter);

        void onLogout(Activity activity, GameCenter gameCenter);

        void onLeave(Activity activity, GameCenter gameCenter);

        /** status: 0 paid, 1 not paid, -1 unknown */
        void onPay(Activity activity, GameCenter gameCenter, int status);
    }

    String getName();

    int getFeatures();

    int getPurchaseFeatures();

    boolean isAvailabe();

    int getLoginState();

    boolean isLoggedIn();

    boolean login();

    boolean login(int type);

    boolean logout();

    boolean register(String type);

    boolean switchAccount();

    String getUserId();

    String getUserName();

    String getUserTag();

    String getUserAvatar();

    String getSessionId();

    String getAuthToken();

    String getProxyUrl(String appUrl);

    List<Product> getProducts();

    void queryProducts();

    boolean isQueryingProducts();

    boolean canMakePurchase();

    String generateOrderId();

    boolean purchase(Payment payment);

    boolean recharge(RechargeArgs args);

    boolean reportEvent(Event event);

    boolean show(String position);

    boolean hide(String position);

    String getProperty(String key);

    boolean hasProperty(String key);

    boolean setProperty(String key, String value);

    void setListener(Listener l);

    /**
     * MainActivity calls onStart through onDestroy from its own callbacks of the same names, so
     * the game center follows the activity's life cycle.
     */
    void onStart();

    void onPause();

    void onResume();

    void onStop();

    void onDestroy();
}
