/*
 * Extends the UniWebView plugin activity to fetch the Google advertising id in the background and
 * to pass permission results to Unity. onCreate queues the id lookup on a shared single-thread
 * executor, then publishes the instance in the static activity field that getGoogleAdId reads.
 * Permission results with request code 999 become a pipe-separated string of JSON objects sent
 * through UnitySupport. Other request codes go to the plugin's own handler.
 */
package com.pelmelix.unitytools;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.onevcat.uniwebview.AndroidPlugin;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public class PelmeLixUniWebViewActivity extends AndroidPlugin
        implements ActivityCompat.OnRequestPermissionsResultCallback {

    public static PelmeLixUniWebViewActivity activity;
    /**
     * Written by the executor thread and read by callers on other threads; volatile makes the
     * stored id visible to them.
     */
    private volatile String googleAdId;

    /**
     * Static, so all instances share one worker thread. Lookups queue and run one at a time, off
     * the main thread, where the blocking advertising id call must not run.
     */
    private static Executor exec = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(@NotNull Runnable r) {

            Thread retval = new Thread(r);

            // Only logs the message of an exception that escapes a task, because this handler
            // replaces the default one for the thread.
            retval.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    Log.e(this.getClass().getName(),  e.getMessage());
                }
            });

            return retval;
        }
    });

    public static PelmeLixUniWebViewActivity getActivity() { return activity; }

    /**
     * Reads through the instance stored by onCreate. Returns null before that, until the
     * background lookup has stored an id, and stays null if the lookup failed.
     */
    public static String getGoogleAdId() {
        return activity == null ? null : activity.googleAdId;
    }

     private void retrieveGoogleAdId(final Activity activity) {

        exec.execute(new Runnable() {

            @Override
            public void run() {

                try {
                    // Only logs when the class is missing and then carries on. The call below then
                    // fails, and the Throwable catch absorbs that failure.
                    Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient", false, getClass().getClassLoader());
                } catch (ClassNotFoundException e) {
                    Log.e (this.getClass().getName(), "GAID retrieval failed, GPGS not available");
                }

                try {

                    // Blocks until Play services answers, which is why it runs on the executor
                    // thread.
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);
                    PelmeLixUniWebViewActivity.this.googleAdId = adInfo.getId();

                    Log.d (this.getClass().getName(), "GAID retrieved: "+ googleAdId);
                } catch (Throwable t) {
                    Log.e (this.getClass().getName(), "GAID retrieval failed: "+ t.getMessage());
                }
            }
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The lookup is queued before activity is assigned. Because the result is stored on this
        // instance, getGoogleAdId sees it once both steps are done.
        retrieveGoogleAdId(this);

        activity = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults) {

        if (requestCode == 999) {

            Log.d (this.getClass().getName(),  "Permission request result callback...");

            // Loop through permissions...
            StringBuilder builder = new StringBuilder();
            int count = 0;

            // Each permission pairs with grantResults at the same index. A grant and a denial give
            // {"Permission":"...CAMERA","RawStatus":0}|{"Permission":"...","RawStatus":-1}. An
            // empty permissions array sends an empty string.
            for (String permission : permissions) {

                if (builder.length() > 0) {
                    builder.append("|");
                }

                JSONObject permissionMap =  new JSONObject();
                try {
                    permissionMap.put("Permission", permission);
                    permissionMap.put("RawStatus", grantResults[count]);
                    builder.append(permissionMap.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                count++;

            }

            // Forward the "|"-separated results to Unity
             UnitySupport.sendUnityMessage(UnitySupport.METHOD_PERMISSION_CALLBACK, builder.toString());

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
