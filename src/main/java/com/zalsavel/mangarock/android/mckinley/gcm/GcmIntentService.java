/*
 * Handles push intents handed over by the receiver, on the IntentService worker thread. Only "gcm"
 * messages with non-empty extras are acted on. A "rich" payload opens a message screen directly,
 * and any other payload posts a notification whose tap target is chosen from "type" and "body".
 * The "messageId" is then reported through the push API. Notification routing runs getAction to
 * pick an action string, then createIntent, which uses getActionCode to decide the target class
 * and extras.
 */
package com.zalsavel.mangarock.android.mckinley.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zalsavel.mangarock.android.mckinley.R;
import com.zalsavel.mangarock.android.mckinley.screens.MangaRockMainActivity;
import com.zalsavel.mangarock.android.mckinley.screens.NotificationMessageActivity;

import unnamed.ApiManager;
import unnamed.DeviceUtils;
import unnamed.Logger;
import unnamed.LoggerProvider;

public class GcmIntentService extends IntentService{
	
	private static Logger log = LoggerProvider.getLogger();

	private NotificationManager notificationManager;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The wake lock is released even on an empty intent. Returning without this call would
		// leave the device held awake.
		if(intent == null || intent.getExtras() == null){
			GcmBroadcastReceiver.completeWakefulIntent(intent);
			return;
		}
		log.debug("GcmIntentService", "Handling push intent...");
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);

		// Error and deleted-message notices are only logged, and other message types are ignored.
		// Every branch still falls through to release the wake lock.
		if (!extras.isEmpty()) {
			if ("send_error".equals(messageType)) {
				log.info("GcmIntentService", "Received error message " + extras.toString());
			} else if ("deleted_messages".equals(messageType)) {
				log.info("GcmIntentService", "Received deleted message " + extras.toString());
			} else if ("gcm".equals(messageType)) {
				log.info("GcmIntentService", "Received message: " + extras.toString());

				handleExtras(extras);
			}
		}
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * Any exception is logged and swallowed, so a failed report cannot stop the service before the
	 * wake lock is released.
	 */
	private void sendFeedback(String messageId) {
		try {
			String deviceId = DeviceUtils.getDeviceId(getApplicationContext());
			ApiManager.getInstance().getPushApi().sendFeedback(messageId, deviceId);
		} catch(Exception ex) {
			log.error("GcmIntentService","Failed to send feedback to GCM server: " + ex.getMessage());
		}
	}

	private void handleExtras(Bundle extras) {
		if(extras != null) {
			String type = extras.getString("type");
			String param = extras.getString("body");
			String alert = extras.getString("alert");

			// Every non-"rich" type, including a missing one, posts a notification titled with
			// "alert".
			if("rich".equals(type)) {
				handleRichMessage(param);
			} else {
				showNotification(alert, type, param);
			}
			// Feedback is sent after either path, with a null id if the payload has none.
			String messageId = extras.getString("messageId");
			sendFeedback(messageId);
		}
	}

	private void handleRichMessage(String body) {
		Intent intent = new Intent(this, NotificationMessageActivity.class);
		// A service has no task of its own, so NEW_TASK is required to start an activity from
		// here.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("message", body);
		startActivity(intent);
	}

	// Put the message into a notification and post it.
	private void showNotification(String title, String type, String body) {
		Context context = getApplicationContext();
		Resources resources = context.getResources();
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		String action = getAction(type, body);
		Intent notificationIntent = createIntent(title, action, body);
		// Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
		// PendingIntent, whose extras are overwritten by the latest message.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(this)
		.setSmallIcon(R.drawable.ic_notification)
		.setContentTitle(resources.getString(R.string.app_name))
		.setStyle(new NotificationCompat.BigTextStyle().bigText(title))
		.setContentText(title)
		.setAutoCancel(true);

		mBuilder.setContentIntent(contentIntent);
		// The fixed id 1 makes each new notification replace the previous one instead of stacking.
		notificationManager.notify(1, mBuilder.build());
	}

	/**
	 * A missing or unknown type opens the app, and so do SCREEN with an unknown body and URL with no
	 * body.
	 */
	private String getAction(String type, String param) {
		// For example, type "SCREEN" with body "LATEST" gives OPEN_LATEST_UPDATE, and "INFO" and
		// "NOTIF" both give OPEN_NOTIF. ACTION_VIEW is returned only when a body exists.
		String action = null;
		if("INFO".equals(type)) {
			action = "com.zalsavel.mangarock.android.mckinley.gcm.OPEN_NOTIF";
		} else if("NOTIF".equals(type)) {
			action = "com.zalsavel.mangarock.android.mckinley.gcm.OPEN_NOTIF";
		} else if("SCREEN".equals(type)) {
			if("IAP".equals(param)) {
				action = "com.zalsavel.mangarock.android.mckinley.gcm.OPEN_IAP";
			} else if("CLOUD".equals(param)) {
				action = "com.zalsavel.mangarock.android.mckinley.gcm.OPEN_MR_CLOUD";
			} else if("LATEST".equals(param)) {
				action = "com.zalsavel.mangarock.android.mckinley.gcm.OPEN_LATEST_UPDATE";
			} else {
				action = "com.zalsavel.mangarock.android.mckinley.gcm.OPEN_APP";
			}
		} else if("URL".equals(type) && param != null){
			action = Intent.ACTION_VIEW;
		} else {
			action = "com.zalsavel.mangarock.android.mckinley.gcm.OPEN_APP";
		}
		return action;
	}

	private int getActionCode(String action) {
		// Unmatched actions, including ACTION_VIEW, keep -1. createIntent treats every negative
		// code as "open the app with the side menu".
		int rta = -1;
		if("com.zalsavel.mangarock.android.mckinley.gcm.OPEN_APP".equals(action)) {
			rta = -1;
		} else if("com.zalsavel.mangarock.android.mckinley.gcm.OPEN_NOTIF".equals(action)) {
			rta = 6;
		} else if("com.zalsavel.mangarock.android.mckinley.gcm.OPEN_IAP".equals(action)) {
			rta = 8;
		} else if("com.zalsavel.mangarock.android.mckinley.gcm.OPEN_MR_CLOUD".equals(action)) {
			rta = 10;
		} else if("com.zalsavel.mangarock.android.mckinley.gcm.OPEN_LATEST_UPDATE".equals(action)) {
			rta = 2;
		}
		return rta;
	}
	
	private Intent createIntent(String title, String action, String param) {
		Intent rta = new Intent(action);
		// The body is parsed as a URI and the system picks a viewer. param is non-null here
		// because getAction only returns ACTION_VIEW when a body exists.
		if(Intent.ACTION_VIEW.equals(action)) {
			rta.setData(Uri.parse(param));
		} else {
			rta.setClass(this, MangaRockMainActivity.class);
			rta.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			int actionCode = getActionCode(action);
			// Code 6 (OPEN_NOTIF) switches the target to NotificationMessageActivity, passing the
			// alert and the body. Any other code becomes the "initial-tab" extra, for example 8
			// for OPEN_IAP.
			if(actionCode < 0) {
				rta.putExtra("reveal-side-menu", true);
			} else if(actionCode == 6){
				rta.setClass(this, NotificationMessageActivity.class);
				rta.putExtra("alert", title);
				rta.putExtra("message", param);
			} else {
				rta.putExtra("initial-tab", actionCode);
			}
		}
		return rta;
	}
}
