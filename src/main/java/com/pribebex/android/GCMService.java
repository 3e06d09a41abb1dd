/*
 * Handles incoming push messages on the IntentService worker thread. Each message is dispatched by
 * its "event" extra to one of two handlers. Each handler parses the JSON payload into a Whisper
 * and posts a notification that opens Response for that whisper. Messages with other events or
 * types are ignored, but the wakeful intent is completed on every path.
 */
package com.pribebex.android;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.pribebex.android.data.Whisper;
import com.pribebex.android.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMService extends IntentService {
	public GCMService() {
		super("GCMService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);

		Logger.log("onHandleIntent");
		
		// Only non-empty messages of the regular GCM type are handled, and event names are matched
		// case-insensitively; other message types and unknown events do nothing.
		if (!extras.isEmpty() && GoogleCloudMessaging.MESSAGE_TYPE_GCM.equals(messageType)) {
			String event = extras.getString("event");
			Logger.log(extras.toString());
			
			if ("myPlurkResponded".equalsIgnoreCase(event)) {
				onResponsed(extras);
			} else if ("plurkIsLiked".equalsIgnoreCase(event)) {
				onLiked(extras);
			}
		}

		// Runs on every path, including ignored messages, so the wakeful start the intent came
		// with is always completed.
		GCMReceiver.completeWakefulIntent(intent);
	}
	
	private void onLiked(Bundle extras) {
		JSONObject jsonData;
		
		try {
			// Malformed plurk_data is logged and the message is dropped without a notification.
			jsonData = new JSONObject(extras.getString("plurk_data"));
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		
		// The whisper comes from the nested "plurk" object, and its own whisperId becomes the
		// notification's target.
		Whisper like = Whisper.parse(GCMService.this, jsonData.optJSONObject("plurk"));
		
		// Show notification
		Intent resultIntent = new Intent(this, Response.class);
		resultIntent.putExtra(Response.WHISPER_ID, like.whisperId);
		
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		// The parent stack makes Back from Response lead to its declared parent activity instead
		// of leaving the app.
		stackBuilder.addParentStack(Response.class);
		stackBuilder.addNextIntent(resultIntent);
		// The current time truncated to int serves as both the notification ID and the
		// PendingIntent request code, so notifications posted at different milliseconds do not
		// replace each other or overwrite each other's extras under FLAG_UPDATE_CURRENT.
		int noti_id = (int) System.currentTimeMillis();
		PendingIntent resultPendingIntent = stackBuilder
			.getPendingIntent(noti_id, PendingIntent.FLAG_UPDATE_CURRENT);
		
		NotificationManager nMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
			.setSmallIcon(R.drawable.app_icon)
			.setContentTitle("Someone has liked your whisper!")
			.setContentText(like.content)
			.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
			.setVibrate(new long[]{ 500, 500})
			.setAutoCancel(true);
		mBuilder.setContentIntent(resultPendingIntent);
		nMgr.notify(noti_id, mBuilder.build());
	}
	
	private void onResponsed(Bundle extras) {
		JSONObject plurkData;

		try {
			// The "response" extra supplies only the text shown; the whisper to open comes from
			// the separate "plurk_id" extra.
			plurkData = new JSONObject(extras.getString("response"));
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		
		Whisper plurk = Whisper.parse(GCMService.this, plurkData);
		String plurkId = extras.getString("plurk_id");
		Logger.log(plurkId);
		
		// Show notification
		Intent resultIntent = new Intent(this, Response.class);
		resultIntent.putExtra(Response.WHISPER_ID, plurkId);
		
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addParentStack(Response.class);
		stackBuilder.addNextIntent(resultIntent);
		// IDs are built the same way as in onLiked, so like and response notifications do not
		// collide unless posted in the same millisecond.
		int noti_id = (int) System.currentTimeMillis();
		PendingIntent resultPendingIntent = stackBuilder
			.getPendingIntent(noti_id, PendingIntent.FLAG_UPDATE_CURRENT);
		
		NotificationManager nMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
			.setSmallIcon(R.drawable.app_icon)
			.setContentTitle("Someone has responsed your whisper!")
			.setContentText(plurk.content)
			.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
			.setVibrate(new long[]{ 500, 500})
			.setAutoCancel(true);
		mBuilder.setContentIntent(resultPendingIntent);
		nMgr.notify(noti_id, mBuilder.build());
	}
}
