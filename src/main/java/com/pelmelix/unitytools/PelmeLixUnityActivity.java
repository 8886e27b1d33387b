/*
 * Main Unity activity that passes launch links and notification payloads to Unity, fetches the
 * advertising id in the background and relays permission results. Intents from onCreate and
 * onNewIntent both go through handleActivityIntent. It sends a Unity message at once when
 * UnitySupport reports readiness, and otherwise stores the data through TpPersistedData. The
 * static activityActive flag follows the lifecycle, and TpLocalNotifReceiver reads it to decide
 * whether to post a notification. The current intent is also handed to the push SDK in onCreate
 * and again in every onResume.
 */
package com.pelmelix.unitytools;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.swrve.unity.gcm.MainActivity;
import com.unity3d.player.UnityPlayerActivity;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.banner_2;

public class PelmeLixUnityActivity extends UnityPlayerActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * An instance field, so the tag is the simple name of the runtime class, including any
     * subclass.
     */
    private final String TAG = this.getClass().getSimpleName();

    public static PelmeLixUnityActivity activity;
    /**
     * True from onCreate or onResume until onPause or onDestroy. While it is true,
     * TpLocalNotifReceiver posts no local notifications.
     */
    public static boolean activityActive;
    private volatile String googleAdId;

    private static Executor exec = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(@NotNull Runnable r) {

            Thread retval = new Thread(r);

            retval.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    Log.e(this.getClass().getName(),  e.getMessage());
                }
            });

            return retval;
        }
    });

    public static PelmeLixUnityActivity getActivity() { return activity; }

    private void handleActivityIntent(Intent intent) {
        try {
            Bundle bundle = intent.getExtras();

            Uri launchData = intent.getData();

            // Link data only needs the SDK object to be ready. Otherwise it is stored under
            // PENDING_LAUNCH_DATA, replacing any earlier pending value.
            if (null != launchData) {
                if (UnitySupport.getSdkObjectReady()) {
                    UnitySupport.sendUnityMessage(UnitySupport.METHOD_OPEN_URL, launchData.toString());
                } else {
                    TpPersistedData.setPersistedString(this, TpPersistedData.PENDING_LAUNCH_DATA, launchData.toString());
                }

            }

            // A non-string origin makes getString return null, and the resulting exception is
            // logged by the catch below, so such intents are skipped.
            if (null != bundle &&
                    bundle.containsKey("origin") &&
                    !bundle.getString("origin").isEmpty()) {

                if (bundle.getString("origin").equals("omniata") ||
                        bundle.getString("origin").equals("tp_local")) {

                    JSONObject notifMap = new JSONObject();

                    // Every extra is copied in its string form; for example, origin=tp_local and
                    // title=Hi give {"origin":"tp_local","title":"Hi"}. A null extra value throws
                    // and drops the whole payload through the catch below.
                    for (String key : bundle.keySet()) {
                        notifMap.put(key, bundle.get(key).toString());
                    }

                    // Notification launches need both Unity and tracking to be ready, a stricter
                    // check than the one for link data.
                    if (UnitySupport.getUnityIsReady() && UnitySupport.getTrackingIsReady()) {
                        UnitySupport.sendUnityMessage(UnitySupport.METHOD_LAUNCH_FROM_PUSH, notifMap.toString());
                    } else {
                        TpPersistedData.setPersistedString(this, TpPersistedData.PENDING_NOTIF_LAUNCH_ACTION, notifMap.toString());
                    }
                }

            }

        } catch (Exception e) {
            // Catching Exception also covers the checked JSONException from put, so no failure
            // here interrupts onCreate or onNewIntent.
            Log.w(TAG, "Failed building intent forwarding", e);
        }
    }

    private void retrieveGoogleAdId(final Activity activity) {

        exec.execute(new Runnable() {

            @Override
            public void run() {

                try {
                    Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient", false, getClass().getClassLoader());
                } catch (ClassNotFoundException e) {
                    Log.e (this.getClass().getName(), "GAID retrieval failed, GPGS not available");
                }

                try {

                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);
                    // Stored on this instance. Here getGoogleAdId is an instance method, so
                    // outside callers reach it through getActivity().
                    googleAdId = adInfo.getId();

                    Log.d (this.getClass().getName(), "GAID retrieved: "+ googleAdId);
                } catch (Throwable t) {
                    Log.e (this.getClass().getName(), "GAID retrieval failed: "+ t.getMessage());
                }
            }
        });

    }

    public String getGoogleAdId() {
        return googleAdId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        banner_2.showBanner(this);
        super.onCreate(savedInstanceState);
        retrieveGoogleAdId(this);
        // Check if we started with an Intent...  May have come from link or local notification...
        handleActivityIntent(getIntent());

        // Assigned after handleActivityIntent, so getActivity() does not return this instance
        // while the launching intent is being handled.
        activity = this;
        activityActive = true;

        // onResume repeats this with getIntent(), which onNewIntent may have replaced by then.
        MainActivity.processIntent(getApplicationContext(), getIntent());
    }

    @Override
    protected void onDestroy() {
        activityActive = false;
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // The new intent replaces the launching one, so onResume hands it to the push SDK.
        setIntent(intent);
        // Links or notification data that arrive while the activity is already running take the
        // same path as a cold launch.
        handleActivityIntent(intent);
    }

    @Override
    protected void onPause() {
        activityActive = false;
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults) {

            // 999 must match the request code used when the permissions were requested. Results
            // are encoded the same way as in PelmeLixUniWebViewActivity.
            if (requestCode == 999) {

                Log.d (this.getClass().getName(),  "Permission request result callback...");

                // Loop through permissions...
                StringBuilder builder = new StringBuilder();
                int count = 0;

                // count keeps grantResults aligned with permissions. A JSON failure skips that
                // entry but still advances count.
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

    @Override
    protected void onResume() {
        activityActive = true;
        super.onResume();
        //check intent for any push notif data.
        MainActivity.processIntent(getApplicationContext(), getIntent());
    }
}
