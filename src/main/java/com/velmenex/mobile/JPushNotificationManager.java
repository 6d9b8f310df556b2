/*
 * Wraps the JPush SDK behind the NotificationManager interface, initializing it once per process
 * and only when the JPUSH_APPKEY metadata lookup returns a non-empty value. The static flags
 * mInited and mOk are shared by all instances: mInited blocks repeat init attempts, and mOk gates
 * the pause, resume, clearing, tag and alias calls into the SDK. Lifecycle hooks forward pause and
 * resume to JPush for the registered activity. Tag and alias requests are sent asynchronously, and
 * their results are only logged.
 */
package com.velmenex.mobile;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class JPushNotificationManager implements NotificationManager{
    private static String TAG = "JPushNotificationManager";
    Context mContext;
    Activity mActivity;
    /**
     * Set true before the attempt, so later instances never retry after a missing key or a thrown
     * error.
     */
    static boolean mInited = false;
    /**
     * True only after init and setDebugMode both completed without throwing.
     */
    static boolean mOk = false;

    public JPushNotificationManager(Context context){
        if(context instanceof Activity){
            mActivity = (Activity)context;
        }
        mContext = context;

        // The do/while(false) runs once and lets break skip the rest of the setup.
        do {
            if (mInited)
                break;
            mInited = true;
            try {
                String key = MetadataHelper.getAppMetaData(context, "JPUSH_APPKEY", "");
                if (TextUtils.isEmpty(key)) {
                    break;
                }
                // The application context is passed rather than the caller's, which may be an
                // activity.
                JPushInterface.init(context.getApplicationContext());
                JPushInterface.setDebugMode(isDebugMode());
                mOk = true;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } while (false);
    }

    @Override
    public int getFeatures() {
        return 3;
    }

    public String getName(){
        return "JPush";
    }

    @Override
    public void registerActivity(Activity activity) {
        mActivity = activity;
        // Gated on mInited rather than mOk, so this runs once any instance has attempted init,
        // whether or not it succeeded.
        if (mActivity != null && mInited) {
            JPushInterface.requestPermission(mActivity);
        }
    }

    @Override
    public void unregisterActivity(Activity activity) {
        // The argument is ignored, so any unregister call clears whichever activity is current.
        mActivity = null;
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onPause() {
        do {
            if (mActivity == null)
                break;
            if (!mOk)
                break;
            JPushInterface.onPause(mActivity);
        } while(false);
    }

    @Override
    public void onResume() {
        do {
            if (mActivity == null)
                break;
            if (!mOk)
                break;
            JPushInterface.onResume(mActivity);
        } while(false);
    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void cancelAllNotifications() {
        do {
            if (!mOk)
                break;
            JPushInterface.clearAllNotifications(mContext.getApplicationContext());
        }while (false);
    }

    @Override
    public boolean setTags(String tags) {

        Log.i(TAG, "setTags: " + tags);
        boolean ret = false;
        do {
            if (!mOk)
                break;

            Set<String> tagSet = new HashSet<>();
            // Duplicates collapse into the set: "a,b,a" gives {a, b}, and an empty string yields a
            // single empty tag.
            for(String tag: tags.split(",")){
                tagSet.add(tag);
            }
            // The SDK's filter is applied so that only tags it accepts are sent.
            Set<String> newTags = JPushInterface.filterValidTags(tagSet);
            JPushInterface.setTags(mContext.getApplicationContext(), newTags, new TagAliasCallback() {
                @Override
                public void gotResult(int responseCode, String alias, Set<String> tags) {
                    Log.i(TAG, "setTags result: "+responseCode + " tags: " + tags);
                }
            });

            // True means the request was issued, not that it succeeded; the outcome reaches only
            // the logging callback.
            ret = true;
        }while (false);

        return ret;
    }

    @Override
    public boolean setAlias(String alias) {
        Log.i(TAG, "setAlias: " + alias);
        boolean ret = false;
        do{
            if (!mOk)
                break;
            JPushInterface.setAlias(mContext.getApplicationContext(), alias, new TagAliasCallback() {
                @Override
                public void gotResult(int responseCode, String alias, Set<String> tags) {
                    Log.i(TAG, "setAlias result: "+responseCode + " alias: "+alias);
                }
            });
            ret = true;
        } while(false);

        return ret;
    }

    /**
     * Checks for .jpushdebug in the external files dir first, then the internal one. Returns false
     * when the context is null or neither file exists.
     */
    private boolean isDebugMode(){
        boolean ret = false;
        do{
            if (mContext == null)
                break;
            File externalDir = mContext.getExternalFilesDir(null);
            if (externalDir != null){
                File debugFile = new File(externalDir, ".jpushdebug");
                if (debugFile != null && debugFile.exists()){
                    ret = true;
                    break;
                }
            }
            File internalDir = mContext.getFilesDir();
            if (internalDir != null){
                File debugFile = new File(internalDir, ".jpushdebug");
                if (debugFile != null && debugFile.exists()) {
                    ret = true;
                    break;
                }
            }
        }while(false);

        return ret;
    }
}
