/*
 * Checks how PelmeLixUnityActivity and UnitySupport handle the launching intent: the banner and
 * push hooks on start, the activityActive flag through the lifecycle, launch URLs held until
 * setSdkObjectReady, and notification launches held until Unity and tracking are both ready.
 * Several tests start a first activity, raise the readiness flags, then start a second activity
 * with the intent under test, so its message goes out at launch instead of being held. Repeated
 * ready calls check that a held message is sent just once.
 */
package com.pelmelix.unitytools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The launcher activity's start, launch URLs and notification launches. */
public class LaunchTest extends BridgeTestBase {

    @Test
    public void startShowsBannerHandsIntentToPushSdkAndTracksActivity() {
        ActivityController<PelmeLixUnityActivity> controller = start(launchIntent(null).putExtra("campaign", "c1"));

        // banner_2.showBanner logs once under AdBanner for the single creation.
        assertEquals(1, ShadowLog.getLogsForTag("AdBanner").size());
        // MainActivity.processIntent logs only when the intent has extras, and the campaign extra
        // makes both the create and the resume call log, hence two.
        assertEquals("create and resume", 2, ShadowLog.getLogsForTag("PushSdk").size());
        assertTrue(PelmeLixUnityActivity.activityActive);
        assertEquals(controller.get(), PelmeLixUnityActivity.getActivity());
        controller.pause();
        assertFalse(PelmeLixUnityActivity.activityActive);
        // The push hook sees the new intent only once resume runs, as the last PushSdk log shows.
        controller.newIntent(launchIntent(null).putExtra("campaign", "c2"));
        controller.resume();
        assertTrue(PelmeLixUnityActivity.activityActive);
        List<ShadowLog.LogItem> push = ShadowLog.getLogsForTag("PushSdk");
        assertTrue("resume hands on the new intent", push.get(push.size() - 1).msg.contains("campaign=c2"));
        controller.pause().stop().destroy();
        assertFalse(PelmeLixUnityActivity.activityActive);
    }

    @Test
    public void launchUrlIsKeptUntilSdkObjectIsReadyThenSentOnce() {
        start(launchIntent("tapbusters://level/3"));
        // Nothing is sent while the SDK object is not ready, so the URL stays held.
        assertEquals(Collections.emptyList(), sent());

        UnitySupport.setSdkObjectReady();
        // The second call finds nothing held, so the list still has one entry.
        UnitySupport.setSdkObjectReady();
        assertEquals(Arrays.asList("PelmeLixSDK.OpenURL: tapbusters://level/3"), sent());
    }

    @Test
    public void launchUrlAndNewIntentAreSentAtOnceWhenSdkObjectIsReady() {
        start(launchIntent(null));
        UnitySupport.setSdkObjectReady();
        ActivityController<PelmeLixUnityActivity> controller = start(launchIntent("tapbusters://a"));
        // A plain ACTION_VIEW intent delivered to a running activity is also forwarded at once,
        // after the launch URL.
        controller.newIntent(new Intent(Intent.ACTION_VIEW).setData(android.net.Uri.parse("tapbusters://b")));

        assertEquals(Arrays.asList("PelmeLixSDK.OpenURL: tapbusters://a", "PelmeLixSDK.OpenURL: tapbusters://b"), sent());
    }

    @Test
    public void notificationLaunchIsSentAsStringsWhenUnityAndTrackingAreReady() throws Exception {
        start(launchIntent(null));
        UnitySupport.setUnityIsReady();
        UnitySupport.setTrackingIsReady();
        // schedule_delay is put as the int 30 but is expected back as the string "30", so extras
        // are turned into strings before sending.
        start(launchIntent(null).putExtra("origin", "omniata").putExtra("schedule_delay", 30));

        assertEquals(1, sent().size());
        // Strips the "gameObject.method: " prefix so that the rest parses as a JSON object of the
        // extras.
        String json = sent().get(0).substring("PelmeLixSDK.LaunchFromPushNotitification: ".length());
        JSONObject extras = new JSONObject(json);
        assertEquals("omniata", extras.get("origin"));
        assertEquals("30", extras.get("schedule_delay"));
    }

    @Test
    public void notificationLaunchWaitsForTrackingThenIsSentOnce() {
        UnitySupport.setUnityIsReady();
        // Tracking is not ready yet, so this notification launch is held.
        start(launchIntent(null).putExtra("origin", "tp_local").putExtra("title", "Hi"));
        assertEquals(Collections.emptyList(), sent());

        UnitySupport.setTrackingIsReady();
        UnitySupport.setTrackingIsReady();
        assertEquals(1, sent().size());
        assertTrue(sent().get(0).startsWith("PelmeLixSDK.LaunchFromPushNotitification: {"));
        assertTrue(sent().get(0).contains("\"title\":\"Hi\""));
    }

    @Test
    public void otherOriginIsIgnored() {
        start(launchIntent(null));
        UnitySupport.setUnityIsReady();
        UnitySupport.setTrackingIsReady();
        // Unlike the omniata and tp_local origins above, an ads origin is not sent, neither at
        // launch nor on a later setTrackingIsReady.
        start(launchIntent(null).putExtra("origin", "ads"));
        UnitySupport.setTrackingIsReady();

        assertEquals(Collections.emptyList(), sent());
    }
}
