/*
 * Stand-in for the ad banner. No ad service is here: it shows no ad and only logs. It is called
 * before the activity's super.onCreate, so it touches no view.
 */
package unnamed;

import android.app.Activity;
import android.util.Log;

public class banner_2 {
    public static void showBanner(Activity activity) {
        Log.d("AdBanner", "Banner requested by " + activity.getClass().getSimpleName());
    }
}
