/*
 * Bridges a Unity game to Android: it forwards messages to the Unity object "PelmeLixSDK", shows
 * alert dialogs, schedules and cancels local notifications through AlarmManager, and reports
 * runtime permission state. The ready flags are static and shared, and once set they are never
 * reset here. Setting the SDK or tracking flag replays, exactly once, a launch payload that was
 * persisted while Unity could not yet receive it. Scheduled notification ids are kept as one
 * comma-separated string in persisted data, so schedule and cancel calls must keep that list and
 * the live alarms in step.
 */
package com.pelmelix.unitytools;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.pelmelix.unitytools.gcm.TpGcmUtil;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UnitySupport {
	public static final String METHOD_OPEN_URL = "OpenURL";
	public static final String METHOD_GCM_REGISTRATION_COMPLETE = "GCMRegistrationCallback";
	public static final String METHOD_LAUNCH_FROM_PUSH = "LaunchFromPushNotitification";
	public static final String METHOD_ALERT_CALLBACK = "TPAlertCallback";
	public static final String METHOD_GCM_PUSH_DATA_RECEIVED = "PushNotificationDataReceived";
    public static final String METHOD_PERMISSION_CALLBACK = "TPAndroidPermissionCallback";
	
	public static final String NOTIF_EXTRA_ICON_RESOURCE_NAME = "TpNotifIconResouceName";
	public static final String NOTIF_EXTRA_SOUND_RESOURCE_NAME = "TpNotifSoundResouceName";
	/**
	 * Copied into each alarm intent when it is scheduled, so setting a new name later does not
	 * change notifications that are already scheduled.
	 */
	private static String notificationsIconResourceName;
	private static String notificationsSoundResourceName;
	
	private static final String TAG = UnitySupport.class.getSimpleName();
	
	/**
	 * Only ever set to true in this class, so once Unity reports a stage as ready it stays ready
	 * for the life of the process.
	 */
	private static boolean sdkIsReady;
	private static boolean trackingReady;
	private static boolean unityIsReady;

    // High-level permission states reported to the Unity layer.
    private static final int PERMISSION_RESPONSE_PROVIDE_RATIONALE = 1;
    /**
     * The three values 0, 1 and 2 are the codes that getPermissionStatus returns to Unity.
     */
    public final static int PERMISSION_RESPONSE_GRANTED = 0;
    private static final int PERMISSION_RESPONSE_CAN_REQUEST = 2;

	// Getters and setters
	public static String getNotificationsIconResourceName() {
		return notificationsIconResourceName;
	}

	public static void setNotificationsIconResourceName(String resourceName) {
		notificationsIconResourceName = resourceName;
	}
	
	public static String getNotificationsSoundResourceName() {
		return notificationsSoundResourceName;
	}

	public static void setNotificationsSoundResourceName(String resourceName) {
		notificationsSoundResourceName = resourceName;
	}
	
	public static void setSdkObjectReady() {
		sdkIsReady = true;
		
		// Launch data saved before the SDK object existed is delivered now through OpenURL; an
		// empty or absent value sends nothing.
		String launchData = TpPersistedData.getPersistedString(PelmeLixUnityActivity.getActivity(), TpPersistedData.PENDING_LAUNCH_DATA);
		
		if (launchData != null && !launchData.equals("")) {
			sendUnityMessage(UnitySupport.METHOD_OPEN_URL, launchData);
		}
		
		// The key is cleared whether or not anything was sent, so a saved payload reaches Unity at
		// most once.
		TpPersistedData.clearKey(PelmeLixUnityActivity.getActivity(), TpPersistedData.PENDING_LAUNCH_DATA);
	}
	
	public static boolean getSdkObjectReady() {
		return sdkIsReady;
	}
	
	public static void setTrackingIsReady() {
		trackingReady = true;
		
		// Same replay pattern as setSdkObjectReady, but for an action saved from a notification
		// launch, delivered through the push-launch method.
		String launchData = TpPersistedData.getPersistedString(PelmeLixUnityActivity.getActivity(), TpPersistedData.PENDING_NOTIF_LAUNCH_ACTION);
		
		if (launchData != null && !launchData.equals("")) {
			sendUnityMessage(UnitySupport.METHOD_LAUNCH_FROM_PUSH, launchData);
		}
		
		TpPersistedData.clearKey(PelmeLixUnityActivity.getActivity(), TpPersistedData.PENDING_NOTIF_LAUNCH_ACTION);
	}
	
	public static boolean getTrackingIsReady() {
		return trackingReady;
	}

	public static void setUnityIsReady() {
		unityIsReady = true;
	}
	
	public static boolean getUnityIsReady() {
		return unityIsReady;
	}
	
	public static void sendUnityMessage(String method, String message) {
		// Messages go to the Unity GameObject named "PelmeLixSDK"; the method string must name
		// a method on that object.
		UnityPlayer.UnitySendMessage("PelmeLixSDK", method, message);
	}
	
	public static void registerWithGcm(String senderId) {
		TpGcmUtil.registerWithGcmInBackground(senderId);
	}
	
	public static void crashWithRuntimeException() {
		// Force a runtime exception in native code
		throw new RuntimeException("This is a forced native RuntimeException");
	}
	
	public static void crashWithOutOfRange() {
		// Posted to the UI thread, so the exception is thrown on the main thread and not on the
		// thread that called this method.
		PelmeLixUnityActivity.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Generates 'java.lang.IndexOutOfBoundsException' in native code
		        List<String> items = new ArrayList<String>();  
		        // Reading index 1 of an empty list always throws IndexOutOfBoundsException.
		        String selectedFromList = items.get(1);  
			}
		});
		
	}
	
	/*
	  JSON Object definition for the dialog
	  	String title (required)
	  	String message (required)
	  	String pos_btn_label (optional)
		String neg_btn_label (optional)
	 */
	
	public static void showAlert(final Activity activity, final String jsonConfig) {
		// Dialogs must be built and shown on the UI thread, so all JSON parsing and building runs
		// inside this Runnable.
		activity.runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
	    	    try {
		    	    JSONObject jsonObj = new JSONObject(jsonConfig);
		    	    
	    	    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	    	    	// getString throws JSONException when title or message is missing; the catch
	    	    	// below then logs it and no dialog appears.
	    	    	builder.setTitle(jsonObj.getString("title"))
	    	    	    .setMessage(jsonObj.getString("message"));
	    	    	
	    	    	boolean addedButtons = false;
	    	    	
	    	    	// optString gives an empty string for a missing key, so an absent label skips
	    	    	// the button rather than adding a blank one.
	    	    	if (jsonObj.optString("pos_btn_label") != null && !jsonObj.optString("pos_btn_label").isEmpty()){
	    	    		builder.setPositiveButton(jsonObj.optString("pos_btn_label"), new DialogInterface.OnClickListener() {
	    	                public void onClick(DialogInterface dialog, int id) {
	    	                	// Unity receives "positive" or "negative" through TPAlertCallback,
	    	                	// and that tells it which button was tapped.
	    	                	UnitySupport.sendUnityMessage(UnitySupport.METHOD_ALERT_CALLBACK, "positive");
	    	                	dialog.dismiss();
	    	                }
	    	    	    });
	    	    		addedButtons = true;
	    	    	}
	    	    	
	    	    	if (jsonObj.optString("neg_btn_label") != null && !jsonObj.optString("neg_btn_label").isEmpty()) {
	    	    		builder.setNegativeButton(jsonObj.optString("neg_btn_label"), new DialogInterface.OnClickListener() {
	    	                public void onClick(DialogInterface dialog, int id) {
	    	                	UnitySupport.sendUnityMessage(UnitySupport.METHOD_ALERT_CALLBACK, "negative");
	    	                	dialog.dismiss();
	    	                }
	    	    	    });
	    	    		addedButtons = true;
	    	    	}
	    	    	
	    	    	// With neither label supplied, a plain "Dismiss" button is added so the dialog
	    	    	// can still be closed; tapping it sends no callback to Unity.
	    	    	if (!addedButtons) {
	    	    		builder.setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
	    	                public void onClick(DialogInterface dialog, int id) {
	    	                	dialog.dismiss();
	    	                }
	    	    	    });
	    	    	}
	    	    	
	    	    	AlertDialog theAlert = builder.create();
	    	    	
	    	    	theAlert.show();
	    	    	
	    	    } catch (JSONException e) {
	    	        Log.d(this.getClass().getCanonicalName(), "Could not show rating dialog: " + e.toString());
	    	    }

		    }
		});
	}
	
	public static void cancelAllLocalNotifications(Activity activity) {
		String notificationIdsStr = TpPersistedData.getPersistedString(activity, TpPersistedData.SCHEDULED_NOTIFS_KEY);
		
		// An empty list means nothing to cancel, and the key is left untouched.
		if (notificationIdsStr.length() > 0) {
			AlarmManager alarmManager = (AlarmManager)activity.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
			// Built with the same component and action as in scheduleLocalNotification;
			// PendingIntent matching ignores extras, so this intent plus the stored request code
			// finds each scheduled alarm.
			Intent alarmIntent = new Intent(activity, TpLocalNotifReceiver.class);
			alarmIntent.setAction(TpLocalNotifReceiver.class.getCanonicalName());
			// The limit of -1 keeps trailing empty strings in the split.
			String[] notificationIds = notificationIdsStr.split(",", -1);
			
			for (String notif: notificationIds) {
				PendingIntent pendingIntent = PendingIntent.getBroadcast(activity.getApplicationContext(), Integer.parseInt(notif), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				alarmManager.cancel(pendingIntent);
			} 
			
			// Every listed alarm has been cancelled, so the whole id list is dropped.
			TpPersistedData.clearKey(activity, TpPersistedData.SCHEDULED_NOTIFS_KEY);
		}
	    
	}

	public static void cancelLocalNotification(Activity activity, int notificationId) {
		String notificationIdsStr = TpPersistedData.getPersistedString(activity, TpPersistedData.SCHEDULED_NOTIFS_KEY);
		
		if (notificationIdsStr.length() > 0) {
			AlarmManager alarmManager = (AlarmManager)activity.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
			Intent alarmIntent = new Intent(activity, TpLocalNotifReceiver.class);
			alarmIntent.setAction(TpLocalNotifReceiver.class.getCanonicalName());
			String[] notificationIds = notificationIdsStr.split(",", -1);
			// Rebuilt from every id that does not match, so "5,7,9" with notificationId 7 becomes
			// "5,9"; all copies of the id are removed.
			String newNotificationIdsStr = "";
			
			for (String notifId: notificationIds) {
				if (notifId.equals(String.valueOf(notificationId))) {
					PendingIntent pendingIntent = PendingIntent.getBroadcast(activity.getApplicationContext(), Integer.parseInt(notifId), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					alarmManager.cancel(pendingIntent);
				} else {
					if (newNotificationIdsStr.equals(""))
						newNotificationIdsStr = notifId;
					else
						newNotificationIdsStr = newNotificationIdsStr.concat("," + notifId);
				}
			} 
			
			// Written back even when no id matched, which leaves the list unchanged in that case.
			TpPersistedData.setPersistedString(activity, TpPersistedData.SCHEDULED_NOTIFS_KEY, newNotificationIdsStr);
		}
	}

	public static void clearAllLocalNotifications(Activity activity) {
		// Removes notifications already posted in the status bar; alarms that are still pending
		// are not touched, which is cancelAllLocalNotifications' job.
		NotificationManager notifManager = (NotificationManager) activity.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		
		notifManager.cancelAll();
		
	}

	public static int scheduleLocalNotification(Activity activity, String title, String message, int delaySeconds) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
	    // The fire time is now plus delaySeconds; for example, a delay of 90 gives a trigger 90
	    // seconds from now in wall-clock time.
	    calendar.add(Calendar.SECOND, delaySeconds);
	    
		AlarmManager alarmManager = (AlarmManager)activity.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
		// The low 32 bits of the current time serve both as the PendingIntent request code and as
		// the id handed back to Unity, so the value can be negative.
		int notificationId = (int)System.currentTimeMillis();

		Intent alarmIntent = new Intent(activity, TpLocalNotifReceiver.class);
		alarmIntent.putExtra("title", title);
		alarmIntent.putExtra("message", message);
		alarmIntent.putExtra("origin", "tp_local");
		// Title, message, delay and the icon and sound names travel as extras, to be read when the
		// alarm fires.
		alarmIntent.putExtra("schedule_delay", delaySeconds);
		alarmIntent.putExtra(UnitySupport.NOTIF_EXTRA_ICON_RESOURCE_NAME, getNotificationsIconResourceName());
		alarmIntent.putExtra(UnitySupport.NOTIF_EXTRA_SOUND_RESOURCE_NAME, getNotificationsSoundResourceName());
		alarmIntent.setAction(TpLocalNotifReceiver.class.getCanonicalName());
		
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity.getApplicationContext(), notificationId, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // RTC_WAKEUP uses wall-clock time and wakes the device to deliver the broadcast.
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        
        String notificationIdsStr = TpPersistedData.getPersistedString(activity, TpPersistedData.SCHEDULED_NOTIFS_KEY);
        // Appends to the comma list, so "" becomes "123" and "123" becomes "123,456"; cancel
        // methods rely on this format.
        if (notificationIdsStr.equals("")) {
        	notificationIdsStr = String.valueOf(notificationId);
        } else {
        	notificationIdsStr = notificationIdsStr.concat("," + String.valueOf(notificationId));
        }
        
        TpPersistedData.setPersistedString(activity, TpPersistedData.SCHEDULED_NOTIFS_KEY, notificationIdsStr);
        
        return notificationId;
	}


    public static String getGoogleAdId() {
        // Returns null when no activity instance has been stored yet.
        return PelmeLixUnityActivity.activity == null ? null : PelmeLixUnityActivity.activity.getGoogleAdId();
    }

    public static int checkSelfPermission(Activity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity, permission);
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    public static void requestPermission(Activity activity, String[] permission) {

        Log.d(UnitySupport.class.getName(), "Starting permission request for " + Arrays.toString(permission));
        // Request code 999 tags the result that Android later returns to the activity's
        // permission-result callback.
        ActivityCompat.requestPermissions(activity,permission, 999 );
    }

    public static int getPermissionStatus(Activity activity, String permission) {
        int appPermissionResponse;

        // Granted maps to 0. Otherwise, a denial for which Android advises showing a rationale
        // maps to 1, and anything else maps to 2.
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            appPermissionResponse = PERMISSION_RESPONSE_GRANTED;
        }
        else {
            // Permission check failed, but tell user why this permission is needed?
            if( ActivityCompat.shouldShowRequestPermissionRationale( activity, permission ))
            {
                appPermissionResponse = PERMISSION_RESPONSE_PROVIDE_RATIONALE;
            }
            else {
                // Permission is denied and no rationale is needed, so we can request permission
                appPermissionResponse = PERMISSION_RESPONSE_CAN_REQUEST;
            }
        }

        return appPermissionResponse;
    }

    // Used when a permission has been denied permanently, and the user needs to go into the app permission settings
    // manually to turn on a permission
    public static void gotoAppSettings(Activity activity) {
        Intent i = new Intent();
        i.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        // The "package:" URI with this app's package name opens this app's details page, where the
        // user can switch permissions on.
        i.setData(Uri.fromParts("package", activity.getPackageName(), null));

        activity.startActivity(i);
    }



}
