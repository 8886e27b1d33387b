/*
 * Registers the device with Google Cloud Messaging on a background thread and passes the
 * registration id to Unity. It first checks that the GCM class can be loaded and stops with a log
 * if it cannot. One static client is shared across calls, and a failure is only logged, so Unity
 * gets no callback.
 */
package com.pelmelix.unitytools.gcm;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.pelmelix.unitytools.PelmeLixUnityActivity;
import com.pelmelix.unitytools.UnitySupport;

import java.io.IOException;

public class TpGcmUtil {
	private static final String TAG = TpGcmUtil.class.getSimpleName();
	private static GoogleCloudMessaging gcm;
	
	public static void registerWithGcmInBackground(final String senderId) {
	    try {
		    // Attempt to load the Google Cloud Messaging class
	    	// If this does not resolve, the GCM library is probably not available
	    	Class.forName("com.google.android.gms.gcm.GoogleCloudMessaging", false, TpGcmUtil.class.getClassLoader());
	    } catch (ClassNotFoundException e) {
	    	Log.e(TAG, "GC Registration aborted - GoogleCloudMessaging not available");
	    	return;
	    }
	    
		// gcm.register does blocking network work, so it runs in doInBackground and not on the
		// caller's thread.
		AsyncTask<Void, Void, String> task = new AsyncTask<Void,Void,String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
		            // The client is created from the current activity on first use and then reused
		            // by later registrations.
		            if (gcm == null) {
		    			Activity activity = PelmeLixUnityActivity.getActivity();
		                gcm = GoogleCloudMessaging.getInstance(activity);
		            }
		            Log.d(TAG, String.format("GCM registration, about to register with senderId %s", senderId));
		            
		            String regid = gcm.register(senderId);

		            // Only reached when registration succeeds; after an IOException Unity receives
		            // nothing.
		            UnitySupport.sendUnityMessage(UnitySupport.METHOD_GCM_REGISTRATION_COMPLETE, regid);
		        } catch (IOException ex) {
		            Log.w(TAG, "There was an error registering with GCM: " + ex.getMessage());
		        }
		        // Always returns the empty string.
		        return msg;
			}
		};
		
		task.execute(null, null, null);
	}
}
