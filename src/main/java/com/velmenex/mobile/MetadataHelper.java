/*
 * Looks up one value in the meta-data bundle of the app's manifest entry.
 */
package com.velmenex.mobile;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class MetadataHelper {

    /** The application's meta-data value for key, as a string; def when it is missing. */
    public static String getAppMetaData(Context context, String key, String def) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.get(key) != null) {
                // String.valueOf also covers non-string entries, turning an integer 5 into "5"; a
                // missing bundle, missing key or failed lookup falls through to def.
                return String.valueOf(info.metaData.get(key));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return def;
    }
}
