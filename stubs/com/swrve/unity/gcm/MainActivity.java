/*
 * Stand-in for the push SDK's MainActivity hook that looks at an opening intent. No push service
 * is here: it logs the intent's extras when it has any.
 */
package com.swrve.unity.gcm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MainActivity {
    private static final String TAG = "PushSdk";

    public static void processIntent(Context context, Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            Log.d(TAG, "Opening intent extras: " + intent.getExtras());
        }
    }
}
