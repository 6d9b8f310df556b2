/*
 * Everything but the extension registry is created in onCreate, so getGameCenter and
 * getNotificationManager return null until then. Start and resume reach the game center and the
 * notification manager after the superclass call, while pause, stop and destroy reach them before
 * it, so the services start after the activity and stop ahead of its own teardown. Activity
 * results go to every registered ActivityResultListener, and the remaining getters read app
 * meta-data and device identifiers.
 */
package com.velmenex.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;

import com.velmenex.httpdns.HttpDns;

import java.util.ArrayList;

/**
 * The game's activity: it loads the HTTP DNS config, creates the game center and the push manager,
 * and passes its life cycle and activity results on to them. The game reaches them through it.
 */
public class MainActivity extends Activity {
    private final ExtensionManager mExtensionManager = new ExtensionManager();
    private final ArrayList<ActivityResultListener> mActivityResultListeners = new ArrayList<ActivityResultListener>();
    private DangbeiGameCenter mGameCenter;
    private JPushNotificationManager mNotificationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HttpDns.getInstance().init(this);
        mGameCenter = new DangbeiGameCenter(this);
        mNotificationManager = new JPushNotificationManager(this);
        mNotificationManager.registerActivity(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mGameCenter.onStart();
        mNotificationManager.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mGameCenter.onResume();
        mNotificationManager.onResume();
    }

    @Override
    protected void onPause() {
        mGameCenter.onPause();
        mNotificationManager.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        mGameCenter.onStop();
        mNotificationManager.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mGameCenter.onDestroy();
        // The manager forgets this activity before its own onDestroy runs, undoing the
        // registerActivity call made in onCreate.
        mNotificationManager.unregisterActivity(this);
        mNotificationManager.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Walks a copy, so a listener may add or remove listeners, itself included, during
        // dispatch without a ConcurrentModificationException; the boolean each returns is ignored,
        // so every listener sees every result.
        for (ActivityResultListener listener : new ArrayList<ActivityResultListener>(mActivityResultListeners)) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void addActivityResultListener(ActivityResultListener listener) {
        // contains compares with equals, so adding the same listener twice keeps one entry and it
        // hears each result once.
        if (!mActivityResultListeners.contains(listener)) {
            mActivityResultListeners.add(listener);
        }
    }

    public void removeActivityResultListener(ActivityResultListener listener) {
        mActivityResultListeners.remove(listener);
    }

    public GameCenter getGameCenter() {
        return mGameCenter;
    }

    public NotificationManager getNotificationManager() {
        return mNotificationManager;
    }

    public ExtensionManager getExtensionManager() {
        return mExtensionManager;
    }

    public String getAppMetaData(String key, String def) {
        return MetadataHelper.getAppMetaData(this, key, def);
    }

    /** The Wi-Fi MAC address, or "" when it can't be read. */
    public String getMacAddress() {
        try {
            // Any RuntimeException, such as a SecurityException when the Wi-Fi state permission is
            // missing, yields an empty string instead of a crash.
            String mac = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                    .getConnectionInfo().getMacAddress();
            return mac != null ? mac : "";
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** The device id in place of the IMEI: the Android id, or "" when there is none. */
    public String getDeviceId_2() {
        String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : "";
    }

    public String getVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
