/*
 * Wraps one private SharedPreferences store for string values, keyed by the constants below. Each
 * method opens the store on first use with whatever Context it receives and caches it in a static
 * field for later calls.
 */
package com.pelmelix.unitytools;

import android.content.Context;
import android.content.SharedPreferences;

public class TpPersistedData {

    public static final String PENDING_LAUNCH_DATA = "pendingLaunchData";
    public static final String PENDING_NOTIF_LAUNCH_ACTION = "pendingNtifLaunchAction";
    public static final String SCHEDULED_NOTIFS_KEY = "scheduledLocaNotifs";

    private static final String sharedPrefsStoreName = "tp.sdk.settings";

    private static SharedPreferences prefs = null;

    public static void clearKey(Context context, String key) {

        if (null == prefs) {
            prefs = context.getSharedPreferences(sharedPrefsStoreName, Context.MODE_PRIVATE);
        }

        // apply makes the change visible to later reads at once but writes it to disk in the
        // background.
        prefs.edit().remove(key).apply();
    }

    public static String getPersistedString(Context context, String key) {

        if (null == prefs) {
            prefs = context.getSharedPreferences(sharedPrefsStoreName, Context.MODE_PRIVATE);
        }

        // A missing key gives "", so an absent value shows as an empty string, never null.
        return prefs.getString(key, "");
    }

    public static void setPersistedString(Context context, String key, String value) {

        if (null == prefs) {
            prefs = context.getSharedPreferences(sharedPrefsStoreName, Context.MODE_PRIVATE);
        }

        prefs.edit().putString(key, value).apply();
    }

}
