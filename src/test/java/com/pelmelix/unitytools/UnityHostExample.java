package com.pelmelix.unitytools;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's part, run with `mvn -q test -Dtest=UnityHostExample`: Android starts the launcher
 * activity with a launch URL, then the game's scripts say they are ready and ask for the device
 * info. Every message that reaches the Unity stand-in is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void runGame() {
        ShadowLog.stream = System.out;
        System.out.println("-- Android starts the launcher activity with a launch URL");
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        launch.setData(Uri.parse("tapbusters://open/level/7"));
        PelmeLixUnityActivity activity = Robolectric.buildActivity(PelmeLixUnityActivity.class, launch).setup().get();

        System.out.println("-- The game's scripts are loaded");
        UnitySupport.setUnityIsReady();
        UnitySupport.setSdkObjectReady();
        UnitySupport.setTrackingIsReady();
        System.out.println("Device info: " + NativeAppInfo.getCompleteDeviceInfo(activity));
    }
}
