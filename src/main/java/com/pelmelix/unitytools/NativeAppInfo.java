/*
 * Collects device and app facts through small static getters that take an Activity where they need
 * one. getCompleteDeviceInfo calls every getter once and packs the results into one JSON string,
 * so it is the single call when all values are wanted together. The two version getters share
 * getPackageInfo, which asks the PackageManager about the running package. getDeviceFamily, the
 * package getters and getAndroidId use the Activity; the rest read Build fields or the default
 * Locale.
 */
package com.pelmelix.unitytools;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeAppInfo {

    public static String getAndroidId(Activity activity) {
        return Settings.Secure.getString(activity.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * Keys appear in the order of the put calls. A null from any getter, such as a failed lookup,
     * makes JSONObject.put drop that key instead of writing null.
     */
    public static String getCompleteDeviceInfo(Activity activity) {

        JSONObject deviceInfo = new JSONObject();
        // Returned unchanged when a put throws JSONException, so in that case callers get plain
        // text instead of JSON.
        String deviceInfoString = "Error retrieving device info";

        try {
            deviceInfo.put("androidId", getAndroidId(activity));
            deviceInfo.put("packageName", getPackageName(activity));
            deviceInfo.put("versionName", getVersionName(activity));
            deviceInfo.put("versionCode", getVersionCode(activity));
            deviceInfo.put("osVersionRelease", getOsVersionRelease());
            deviceInfo.put("osVersionNumber", getOsVersionNumber());
            deviceInfo.put("deviceModel", getDeviceModel());
            deviceInfo.put("deviceBrand", getDeviceBrand());
            deviceInfo.put("deviceManufacturer", getDeviceManufacturer());
            deviceInfo.put("localeCountry", getLocaleCountry());
            deviceInfo.put("localeLanguage", getLocaleLanguage());
            deviceInfo.put("deviceFamily", getDeviceFamily(activity));

            deviceInfoString = deviceInfo.toString();


        } catch ( JSONException ex ) {
            // noop
        }

        return deviceInfoString;
    }

    public static String getDeviceBrand() {
        return android.os.Build.BRAND;
    }

    public static String getDeviceFamily(Activity activity) {
        String retVal = null;
        TelephonyManager manager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // A device with no telephony radio counts as a tablet without measuring the screen.
        if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            retVal = "tablet";
        } else {
            // There is no reliable way to differentiate between phone and tablet devices.
            ///  Recomended alternative is checking to see if it is bigger than a pre-defined inch size
            Display display = activity.getWindowManager().getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            // Physical size is pixels divided by dots per inch on each axis. For example,
            // 1080x1920 pixels at 440 dpi gives about 2.45 by 4.36 inches.
            float widthInches = metrics.widthPixels / metrics.xdpi;
            float heightInches = metrics.heightPixels / metrics.ydpi;
            double diagonalInches = Math.sqrt(Math.pow(widthInches, 2) +
                    Math.pow(heightInches, 2));
            // In that example the diagonal is about 5.0 inches, under the 7.0 cutoff, so the
            // result is "phone". Exactly 7.0 counts as a tablet.
            if (diagonalInches >= 7.0) {
                retVal = "tablet";
            } else {
                retVal = "phone";
            }
        }
        return retVal;
    }

    public static String getDeviceManufacturer() {
        return android.os.Build.MANUFACTURER;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getLocaleCountry() {
        return Locale.getDefault().getCountry();
    }

    public static String getLocaleLanguage() {
        // Three-letter language code such as "eng", whereas getCountry usually gives a two-letter
        // code.
        return Locale.getDefault().getISO3Language();
    }

    public static int getOsVersionNumber() {
        return Build.VERSION.SDK_INT;
    }

    public static String getOsVersionRelease() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Returns null when the package is not found. The version getters below then throw on the
     * field read and end up in their catch blocks.
     */
    private static PackageInfo getPackageInfo(Activity activity) {

        PackageInfo retVal = null;

        try {
            retVal =  activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return retVal;

    }

    public static String getPackageName(Activity activity) {
        return activity.getPackageName();
    }

    public static String getVersionCode(Activity activity) {

        String versionCode = null;

        try {
            // If getPackageInfo returned null, the field read throws, and the exception's message
            // is returned instead of a number.
            versionCode = Integer.toString(getPackageInfo(activity).versionCode);
        } catch (Exception ex) {
            ex.printStackTrace();
            versionCode = ex.getMessage();
        }

        return versionCode;
    }

    public static String getVersionName(Activity activity) {

        String versionName = null;

        try {
            // Same fallback as getVersionCode; the returned message can itself be null.
            versionName = getPackageInfo(activity).versionName;
        } catch (Exception ex) {
            ex.printStackTrace();
            versionName = ex.getMessage();
        }

        return versionName;
    }
}
