package com.velmenex.mobile;

import android.app.Activity;

/**
 * MainActivity calls registerActivity in onCreate, forwards its life cycle, and calls
 * unregisterActivity before onDestroy.
 */
public interface NotificationManager {
    /** Bit 1: tags, bit 2: alias. */
    int getFeatures();

    void registerActivity(Activity activity);

    void unregisterActivity(Activity activity);

    void onStart();

    void onPause();

    void onResume();

    void onStop();

    void onDestroy();

    void cancelAllNotifications();

    /** tags: comma separated. Returns true when the request was sent. */
    boolean setTags(String tags);

    boolean setAlias(String alias);
}
