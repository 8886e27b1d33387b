/*
 * Checks the permission helpers in UnitySupport and how both activities handle permission results.
 * getPermissionStatus gives 0 when granted, 1 when a rationale should be shown and 2 otherwise.
 * Requests go out with request code 999, and only results with that code become a
 * TPAndroidPermissionCallback message: one JSON object per permission, joined by '|', where
 * RawStatus is the raw grant result.
 */
package com.pelmelix.unitytools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** Runtime permission status, requests, results and the settings page. */
public class PermissionTest extends BridgeTestBase {

    private static final String CAMERA = Manifest.permission.CAMERA;

    @Test
    public void statusIsGrantedRationaleOrMayRequest() {
        PelmeLixUnityActivity activity = start(launchIntent(null)).get();
        // Not granted and no rationale due: status 2.
        assertEquals(2, UnitySupport.getPermissionStatus(activity, CAMERA));

        shadowOf(context.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        assertEquals(true, UnitySupport.shouldShowRequestPermissionRationale(activity, CAMERA));
        // Once a rationale is due the status drops to 1.
        assertEquals(1, UnitySupport.getPermissionStatus(activity, CAMERA));

        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        assertEquals(PackageManager.PERMISSION_GRANTED, UnitySupport.checkSelfPermission(activity, CAMERA));
        // A granted permission gives 0 even with the rationale still set.
        assertEquals(0, UnitySupport.getPermissionStatus(activity, CAMERA));
    }

    @Test
    public void requestResultReachesUnityFromBothActivities() {
        PelmeLixUnityActivity activity = start(launchIntent(null)).get();
        String[] asked = {CAMERA, Manifest.permission.RECORD_AUDIO};
        UnitySupport.requestPermission(activity, asked);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // 999 is the code that the result handlers below accept.
        assertEquals(999, request.requestCode);
        assertEquals(Arrays.asList(asked), Arrays.asList(request.requestedPermissions));

        int[] results = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED};
        // Results are passed in directly, as the system would on answering; grant and deny appear
        // as RawStatus 0 and -1.
        activity.onRequestPermissionsResult(request.requestCode, asked, results);
        // The web view activity handles the same code the same way, giving a second message for
        // its single result.
        Robolectric.buildActivity(PelmeLixUniWebViewActivity.class).setup().get()
                .onRequestPermissionsResult(999, new String[] {CAMERA}, new int[] {0});

        String both = "{\"Permission\":\"android.permission.CAMERA\",\"RawStatus\":0}|"
                + "{\"Permission\":\"android.permission.RECORD_AUDIO\",\"RawStatus\":-1}";
        assertEquals(Arrays.asList("PelmeLixSDK.TPAndroidPermissionCallback: " + both,
                "PelmeLixSDK.TPAndroidPermissionCallback: {\"Permission\":\"android.permission.CAMERA\",\"RawStatus\":0}"), sent());
    }

    @Test
    public void otherRequestCodeSendsNothing() {
        String[] asked = {CAMERA};
        // Request code 1 is not 999, so neither activity sends anything.
        start(launchIntent(null)).get().onRequestPermissionsResult(1, asked, new int[] {0});
        Robolectric.buildActivity(PelmeLixUniWebViewActivity.class).setup().get().onRequestPermissionsResult(1, asked, new int[] {0});

        assertEquals(Collections.emptyList(), sent());
    }

    @Test
    public void gotoAppSettingsOpensThisAppsDetails() {
        PelmeLixUnityActivity activity = start(launchIntent(null)).get();
        UnitySupport.gotoAppSettings(activity);

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        // The data is "package:" followed by the app's own package name.
        assertEquals("package:com.ralvotia.tapbusters", opened.getDataString());
    }
}
