/*
 * Posts a system notification when a broadcast with origin "tp_local" arrives while the Unity
 * activity is not in the foreground. Icon and sound are looked up by resource name: first a name
 * carried in the broadcast, then one set through UnitySupport, then a fixed default. Tapping the
 * notification opens the app's launcher activity with origin, title, message and delay in its
 * extras. PelmeLixUnityActivity.handleActivityIntent recognises those extras and forwards them to
 * Unity.
 */
package com.pelmelix.unitytools;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

public class TpLocalNotifReceiver extends WakefulBroadcastReceiver {

    private static final String TAG = TpLocalNotifReceiver.class.getSimpleName();


    /**
     * Looks up a drawable by name in the app's own package. getIdentifier returns 0 when no
     * drawable has that name, and onReceive then uses the system default icon instead.
     */
    public static int getNotificationIconResId(Context context, String notifIconResourceName) {

        String resourceName = "tp_notif_icon";

        if (null != notifIconResourceName) {
            // We were passed in here for the local notif.
            resourceName = notifIconResourceName;
        } else  if (null != UnitySupport.getNotificationsIconResourceName()) {
            // User overrode through the API for Unity.
            resourceName = UnitySupport.getNotificationsIconResourceName();
        }
        // Default of tp_notif_icon...

        return context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
    }

    public static Uri getNotificationSoundUri(Context context, String notifSoundResourceName) {

        String resourceName = "tp_notif_sound";

        if (null != notifSoundResourceName) {
            // We were passed in here for the local notif.
            resourceName = notifSoundResourceName;
        } else  if (null != UnitySupport.getNotificationsSoundResourceName()) {
            // User overrode through the API for Unity.
            resourceName = UnitySupport.getNotificationsSoundResourceName();
        }
        // Default of tp_notif_sound...

        int soundResourceId = context.getResources().getIdentifier(resourceName, "raw", context.getPackageName());
        return soundResourceId == 0 ? null : Uri.parse("android.resource://" + context.getPackageName() + "/" + soundResourceId);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle bundle = intent.getExtras();

        if (null != bundle) {
            String origin = bundle.getString("origin");
            if (origin != null && origin.equals("tp_local")) {

                String msgTitle = bundle.getString("title");
                String msgBody = bundle.getString("message");

                // Nothing is posted while the game is in the foreground or when the title or body
                // is missing or empty; the broadcast is then dropped without a log.
                if (!PelmeLixUnityActivity.activityActive &&
                        null != msgTitle && !msgTitle.isEmpty() &&
                        null != msgBody && !msgBody.isEmpty()) {

                    try {

                        int iconResId = getNotificationIconResId(context, bundle.getString(UnitySupport.NOTIF_EXTRA_ICON_RESOURCE_NAME)); // may have been passed in from local notif
                        Uri soundUri = getNotificationSoundUri(context, bundle.getString(UnitySupport.NOTIF_EXTRA_SOUND_RESOURCE_NAME)); // may have been passed in from local notif
                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                        final String pkgName = context.getPackageName();
                        final Intent unityLauncher = context.getPackageManager().getLaunchIntentForPackage(pkgName);
                        // The launcher's class name is loaded with Class.forName to build an
                        // explicit intent. ClassNotFoundException is the only exception caught
                        // around this block.
                        String unityActivityName = unityLauncher.getComponent().getClassName();
                        // Launch whatever activity is the app's launcher
                        Intent intentToFire = new Intent(context, Class.forName(unityActivityName));
                        intentToFire.putExtra("origin", bundle.getString("origin"));
                        intentToFire.putExtra("title", bundle.getString("title"));
                        intentToFire.putExtra("message", bundle.getString("message"));
                        // getInt gives 0 when the broadcast carried no delay.
                        intentToFire.putExtra("schedule_delay", bundle.getInt("schedule_delay"));

                        // Request code 0 with FLAG_UPDATE_CURRENT gives every notification the
                        // same PendingIntent, because extras do not make intents distinct. The
                        // newest extras therefore replace those of notifications still showing.
                        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intentToFire, PendingIntent.FLAG_UPDATE_CURRENT);
                        Notification.Builder builder = new Notification.Builder(context);

                        builder.
                                setContentTitle(msgTitle).
                                setContentText(msgBody).
                                setContentIntent(contentIntent);

                        builder.setAutoCancel(true);

                        // Android refuses a notification without a small icon, so the system's
                        // default app icon stands in for a missing drawable.
                        if (iconResId != 0) {
                            builder.setSmallIcon(iconResId);
                        } else {
                            builder.setSmallIcon(android.R.drawable.sym_def_app_icon);
                        }

                        if (soundUri != null) {
                            builder.setSound(soundUri);
                        }

                        // On API 16 and above, the expanded view shows the full body.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            Notification.BigTextStyle style = new Notification.BigTextStyle();
                            style.bigText(msgBody);
                            builder.setStyle(style);
                        }

                        Notification notification;

                        // On releases newer than KitKat, all of the app's notifications share one
                        // group key; older releases build through getNotification.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                            builder.setGroup(pkgName + "_notifs");
                            notification = builder.build();
                        } else {
                            notification = builder.getNotification();
                        }

                        // The id is the current time cut to an int. Notifications posted in
                        // different milliseconds get separate ids and appear side by side instead
                        // of replacing one another.
                        notificationManager.notify((int) System.currentTimeMillis(), notification);

                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                        // The broadcast ends with a log line, and no notification is posted.
                        Log.e (TAG, "TpLocalNotifReceiver failed to create notification: " + e.getMessage());
                    }

                }

            }
        }
    }
}
