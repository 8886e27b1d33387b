/*
 * Covers the remaining services: the advertising id each activity looks up in the background, GCM
 * registration run as background work, NativeAppInfo's device info JSON and device family, and the
 * crash triggers. Background work is awaited either by polling a getter or by queuing a task
 * behind AsyncTask.SERIAL_EXECUTOR, which runs its tasks one at a time in order.
 */
package com.pelmelix.unitytools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** Advertising id, push registration, device info, crash triggers, web view activity. */
public class ServicesTest extends BridgeTestBase {

    /** Waits for the activity's background lookup. */
    private static String await(Supplier<String> adId) throws InterruptedException {
        // Polls every 10 ms for up to 500 tries, about 5 seconds, then returns whatever the getter
        // holds, which is null if the lookup never finished.
        for (int i = 0; i < 500 && adId.get() == null; i++) {
            Thread.sleep(10);
        }
        return adId.get();
    }

    /** Registers, then waits until the background task has run. */
    private static void register(String senderId) throws InterruptedException {
        UnitySupport.registerWithGcm(senderId);
        CountDownLatch done = new CountDownLatch(1);
        // The latch task runs after everything queued earlier on the serial executor, so once it
        // fires, a registration task queued there has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // Fails the test if the queue has not drained within 5 seconds.
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void advertisingIdIsLookedUpInTheBackground() throws Exception {
        start(launchIntent(null));
        assertNotNull(await(UnitySupport::getGoogleAdId));
    }

    @Test
    public void webViewActivityStartsAndLooksUpTheSameAdvertisingId() throws Exception {
        start(launchIntent(null));
        PelmeLixUniWebViewActivity webView = Robolectric.buildActivity(PelmeLixUniWebViewActivity.class).setup().get();

        assertEquals(webView, PelmeLixUniWebViewActivity.getActivity());
        // Both getters return the same id because AdvertisingIdClient hands out a single id for
        // the whole process.
        assertEquals(await(UnitySupport::getGoogleAdId), await(PelmeLixUniWebViewActivity::getGoogleAdId));
    }

    @Test
    public void gcmRegistrationSendsTheIdAndARefusalSendsNothing() throws Exception {
        start(launchIntent(null));
        // An empty sender id makes GoogleCloudMessaging.register throw IOException, and that
        // refusal sends no message to Unity.
        register("");
        assertEquals(Collections.emptyList(), sent());

        register("1234");
        assertEquals(1, sent().size());
        // The callback carries a non-empty registration id with no whitespace.
        assertTrue(sent().get(0).matches("PelmeLixSDK\\.GCMRegistrationCallback: \\S+"));
    }

    @Test
    public void deviceInfoHasItsTwelveFields() throws Exception {
        PelmeLixUnityActivity activity = start(launchIntent(null)).get();
        // ANDROID_ID is written before the info is read so that androidId has a known value.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");

        JSONObject info = new JSONObject(NativeAppInfo.getCompleteDeviceInfo(activity));
        assertEquals(12, info.length());
        assertEquals("a1b2c3", info.get("androidId"));
        assertEquals("com.ralvotia.tapbusters", info.get("packageName"));
        assertEquals("1.0", info.get("versionName"));
        assertEquals("1", info.get("versionCode"));
        // osVersionNumber is a number, 35 here, while versionCode comes back as the string "1".
        assertEquals(35, info.get("osVersionNumber"));
        assertEquals("phone", info.get("deviceFamily"));
    }

    @Test
    public void deviceWithoutRadioIsATablet() {
        PelmeLixUnityActivity activity = start(launchIntent(null)).get();
        // Phone type NONE makes the device a tablet even on a normal-size screen.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals("tablet", NativeAppInfo.getDeviceFamily(activity));
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void largeScreenIsATablet() {
        assertEquals("tablet", NativeAppInfo.getDeviceFamily(start(launchIntent(null)).get()));
    }

    @Test
    public void crashTriggersThrow() {
        start(launchIntent(null));
        assertThrows(RuntimeException.class, UnitySupport::crashWithRuntimeException);
        // Each trigger is checked for its own type: IndexOutOfBoundsException is a subtype of
        // RuntimeException.
        assertThrows(IndexOutOfBoundsException.class, UnitySupport::crashWithOutOfRange);
    }
}
