/*
 * Shared Robolectric base for the bridge tests. Before each test it puts the static state of
 * UnitySupport, TpPersistedData and both activities back to a fresh start, so one test's flags,
 * preferences, resource names and activity references cannot leak into the next. Its helpers read
 * back what reached Unity, build the package's launch intent and run the launcher activity through
 * setup.
 */
package com.pelmelix.unitytools;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Resets the bridge's static state and reads what reached the Unity stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTestBase {

    protected final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void resetBridge() throws Exception {
        // The private readiness flags are cleared by reflection because they gate launch URLs and
        // notification launches, and a flag left true would send those at once.
        for (String flag : new String[] {"sdkIsReady", "trackingReady", "unityIsReady"}) {
            setStatic(UnitySupport.class, flag, false);
        }
        // Clears the prefs field so no preferences object from an earlier test is kept.
        setStatic(TpPersistedData.class, "prefs", null);
        UnitySupport.setNotificationsIconResourceName(null);
        UnitySupport.setNotificationsSoundResourceName(null);
        PelmeLixUnityActivity.activity = null;
        PelmeLixUnityActivity.activityActive = false;
        PelmeLixUniWebViewActivity.activity = null;
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Each message that reached Unity, as "PelmeLixSDK.method: message". */
    protected static List<String> sent() {
        List<String> messages = new ArrayList<>();
        // UnityPlayer.UnitySendMessage logs each message under UnityPlayer.TAG as
        // "gameObject.method: message", so these log entries are the messages in the order they
        // were sent.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** The package's launch intent, as Android builds it, with an optional data URI. */
    protected Intent launchIntent(String data) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setData returns the same intent, so both branches return the launch intent; only a
        // non-null data adds a URI.
        return data == null ? intent : intent.setData(Uri.parse(data));
    }

    protected static ActivityController<PelmeLixUnityActivity> start(Intent intent) {
        // setup runs create, start and resume, so onCreate and onResume have both run by the time
        // it returns.
        return Robolectric.buildActivity(PelmeLixUnityActivity.class, intent).setup();
    }
}
