/*
 * Exercises UnitySupport's local notifications against Robolectric's alarm and notification
 * managers. Scheduling sets an RTC_WAKEUP alarm and keeps its id in TpPersistedData under
 * SCHEDULED_NOTIFS_KEY as a comma-separated list; cancelling removes ids and alarms. Firing an
 * alarm posts a notification whose tap intent launches the game. Tests fire the pending alarm by
 * hand and idle the main looper so the work it triggers finishes. A notification is posted only
 * when the game is not active and the text is not empty, and its icon and sound come from resource
 * names Unity may override.
 */
package com.pelmelix.unitytools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

/** Local notifications scheduled, cancelled, fired and tapped. */
public class LocalNotificationTest extends BridgeTestBase {

    private ShadowAlarmManager alarms() {
        return shadowOf(context.getSystemService(AlarmManager.class));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf(context.getSystemService(NotificationManager.class));
    }

    private int schedule(PelmeLixUnityActivity activity, String title, String message) throws InterruptedException {
        // Ids come from the wall clock, so each scheduling is a millisecond apart.
        Thread.sleep(2);
        // 60 is the delay in seconds, which the first test checks as a trigger 60 000 ms after the
        // call.
        return UnitySupport.scheduleLocalNotification(activity, title, message, 60);
    }

    private static String kept() {
        return TpPersistedData.getPersistedString(null, TpPersistedData.SCHEDULED_NOTIFS_KEY);
    }

    private void fireOnlyAlarm() {
        // Fires the next scheduled alarm, then drains the main looper so whatever the alarm
        // triggers completes before the checks.
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void scheduleSetsWakeUpAlarmAndKeepsItsId() throws Exception {
        PelmeLixUnityActivity activity = start(launchIntent(null)).get();
        // before and after bracket the call, so the trigger must fall between before + 60 000 and
        // after + 60 000 ms; a call at 1 000 000 ms gives a trigger near 1 060 000.
        long before = System.currentTimeMillis();
        int id = schedule(activity, "Lives", "Your lives are full");
        long after = System.currentTimeMillis();

        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(alarm.getTriggerAtMs() >= before + 60_000 && alarm.getTriggerAtMs() <= after + 60_000);
        // With one notification scheduled, the kept list is just its id with no comma.
        assertEquals(String.valueOf(id), kept());
    }

    @Test
    public void cancelOneKeepsTheOthersInOrderAndCancelAllClearsThem() throws Exception {
        PelmeLixUnityActivity activity = start(launchIntent(null)).get();
        int first = schedule(activity, "a", "1");
        int second = schedule(activity, "b", "2");
        int third = schedule(activity, "c", "3");

        UnitySupport.cancelLocalNotification(activity, second);
        // Removing the middle id keeps the other two in scheduling order, so ids 101, 102, 103
        // become "101,103".
        assertEquals(first + "," + third, kept());
        assertEquals(2, alarms().getScheduledAlarms().size());

        UnitySupport.cancelAllLocalNotifications(activity);
        // After cancelling all, the key holds an empty string, not null.
        assertEquals("", kept());
        assertEquals(0, alarms().getScheduledAlarms().size());
    }

    @Test
    public void alarmPostsNotificationWhoseTapLaunchesTheGame() throws Exception {
        ActivityController<PelmeLixUnityActivity> game = start(launchIntent(null));
        UnitySupport.setUnityIsReady();
        UnitySupport.setTrackingIsReady();
        schedule(game.get(), "Lives", "Your lives are full");
        // Pausing clears activityActive; while the game is active the alarm posts nothing, as the
        // next test shows.
        game.pause();
        fireOnlyAlarm();

        List<Notification> posted = notifications().getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("Lives", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your lives are full", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Your lives are full", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // With no names set from Unity, the tp_notif_icon drawable and tp_notif_sound raw resource
        // are used; the reset in BridgeTestBase clears any names set earlier.
        int icon = context.getResources().getIdentifier("tp_notif_icon", "drawable", context.getPackageName());
        assertNotEquals(0, icon);
        assertEquals(icon, notification.getSmallIcon().getResId());
        int sound = context.getResources().getIdentifier("tp_notif_sound", "raw", context.getPackageName());
        assertEquals("android.resource://com.ralvotia.tapbusters/" + sound, notification.sound.toString());

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // Unity and tracking are already ready, so launching from the saved tap intent sends the
        // message at once, with schedule_delay as the string "60".
        start(tap);
        assertEquals(1, sent().size());
        assertTrue(sent().get(0).startsWith("PelmeLixSDK.LaunchFromPushNotitification: "));
        assertTrue(sent().get(0).contains("\"schedule_delay\":\"60\""));

        // Clearing removes notifications already posted, not only pending alarms.
        UnitySupport.clearAllLocalNotifications(game.get());
        assertEquals(0, notifications().size());
    }

    @Test
    public void alarmPostsNothingWhileGameIsActiveOrTextIsEmpty() throws Exception {
        PelmeLixUnityActivity activity = start(launchIntent(null)).get();
        schedule(activity, "Lives", "Your lives are full");
        fireOnlyAlarm();
        // The flag is set by hand instead of pausing, so the second alarm tests the empty-title
        // case on its own.
        PelmeLixUnityActivity.activityActive = false;
        schedule(activity, "", "Your lives are full");
        fireOnlyAlarm();

        assertEquals(0, notifications().size());
    }

    @Test
    public void iconAndSoundNamesSetFromUnityAreUsed() throws Exception {
        PelmeLixUnityActivity activity = start(launchIntent(null)).get();
        UnitySupport.setNotificationsIconResourceName("missing_icon");
        UnitySupport.setNotificationsSoundResourceName("missing_sound");
        schedule(activity, "Lives", "Your lives are full");
        PelmeLixUnityActivity.activityActive = false;
        fireOnlyAlarm();

        Notification notification = notifications().getAllNotifications().get(0);
        // Names that match no resource fall back to the system default app icon and to no sound.
        assertEquals(android.R.drawable.sym_def_app_icon, notification.getSmallIcon().getResId());
        assertEquals(null, notification.sound);
    }
}
