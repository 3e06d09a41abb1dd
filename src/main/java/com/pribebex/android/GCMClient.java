/*
 * Registers the device for push messages and reports the registration ID to the server through
 * UserApi. The ID and the app version are saved in preferences only after the server answers "ok".
 * initGcm registers again when there is no stored ID or when the stored version differs from the
 * running one, and only when Play services are present and a user is logged in. The platform
 * registration runs on an AsyncTask worker thread, and the server call starts in onPostExecute
 * back on the main thread. uninitGcm reverses both sides and clears the stored ID.
 */
package com.pribebex.android;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.pribebex.android.api.UserApi;
import com.pribebex.android.data.User;
import com.pribebex.android.preferences.AppPreferences;
import com.pribebex.android.utils.DeviceUtils;
import com.pribebex.android.utils.Logger;

import java.io.IOException;

import org.json.JSONObject;

public class GCMClient {
	/**
	 * The sender ID passed to the platform registration; push messages are accepted for this
	 * sender.
	 */
	private static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

	public static void initGcm(final Context context) {
		if (isServicesConnected(context)) {
			JSONObject user = User.getUser(context);
			if (user != null) {
				String reg_id = AppPreferences.getPreference(context, AppPreferences.GCM_REG_ID);
				String oldVersion = AppPreferences.getPreference(context, AppPreferences.VERSION);
				String nowVersion = String.valueOf(DeviceUtils.getAppVersionNumber(context));
				
				Logger.log("reg_id: " + reg_id);
				Logger.log("old version: " + oldVersion + " / now version: " + nowVersion);
				
				// Versions are compared as strings, ignoring case, so an empty stored version also
				// triggers registration.
				if (reg_id.isEmpty() || !oldVersion.equalsIgnoreCase(nowVersion)) {
					registerInBackground(context);
				}
			}
		}
	}
	
	public static void uninitGcm(final Context context) {
		String old_reg_id = AppPreferences.getPreference(context, AppPreferences.GCM_REG_ID);
		// Nothing happens when no ID is stored; otherwise the local unregistration and the server
		// call start together, and neither waits for the other.
		if (!old_reg_id.isEmpty()) {
			unregisterInBackground(context);
			unregisterGcm(context, old_reg_id);
		}
	}
	
	private static void registerInBackground(final Context context) {
		new AsyncTask<Void, Void, Void>() {
			// Stays empty when register throws, so onPostExecute skips the server call and the
			// next initGcm tries again.
			String regId = "";
			@Override
			protected Void doInBackground(Void... params) {
				try {
					GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
					regId = gcm.register(GCM_SENDER_ID);
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				if (!regId.isEmpty()) {
					registerGcm(context, regId);
				}
			}
			
		}.execute(null, null, null);
	}
	
	private static void registerGcm(final Context context, final String regId) {
		UserApi.registerGcm(context, regId, new UserApi.UserApiListener() {
			
			@Override
			public void onUserApiCompleted(JSONObject jsonObject) {
				Logger.log(jsonObject.toString() + ": " + regId);
				String result = jsonObject.optString("success_text");
				
				// Only a success_text of "ok" (any case) stores the ID and version; any other
				// reply leaves them unchanged, so the next initGcm registers again.
				if (result.equalsIgnoreCase("ok")) {
					AppPreferences.setPreference(context, AppPreferences.GCM_REG_ID, regId);
					
					String nowVersion = String.valueOf(DeviceUtils.getAppVersionNumber(context));
					AppPreferences.setPreference(context, AppPreferences.VERSION, nowVersion);
				}
			}
			
			@Override
			public void onUserApiCanceled() {
				// A cancelled report clears the stored ID, which forces registration on the next
				// initGcm.
				AppPreferences.setPreference(context, AppPreferences.GCM_REG_ID, "");
			}
		});
	}
	
	private static void unregisterInBackground(final Context context) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
					gcm.unregister();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}
			
		}.execute(null, null, null);
	}
	
	private static void unregisterGcm(final Context context, String oldGcm) {
		UserApi.unregisterGcm(context, oldGcm, new UserApi.UserApiListener() {
			
			@Override
			public void onUserApiCompleted(JSONObject jsonObject) {
				Logger.log(jsonObject.toString());
				// The stored ID is cleared on completion whatever the server replied, and on
				// cancel as well.
				AppPreferences.setPreference(context, AppPreferences.GCM_REG_ID, "");
			}
			
			@Override
			public void onUserApiCanceled() {
				AppPreferences.setPreference(context, AppPreferences.GCM_REG_ID, "");
			}
		});
	}
	
	private static boolean isServicesConnected(Context context) {
		// Same availability check as in Compose: success gives true, and any other code is logged
		// and gives false.
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(context);
		if (resultCode == ConnectionResult.SUCCESS) {
			return true;
		} else {
			Logger.log(resultCode + "");
			return false;
		}
	}
}
