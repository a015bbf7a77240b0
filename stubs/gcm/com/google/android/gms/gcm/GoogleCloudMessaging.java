/*
 * Stand-in for Google Play services' GoogleCloudMessaging, which no registry here serves: it reads the
 * kind of a push intent, its "message_type" extra, or "gcm" for a plain message.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

public class GoogleCloudMessaging {

	private static GoogleCloudMessaging instance;

	/**
	 * Ignores the context, which the Play services class keeps.
	 */
	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging();
		}
		return instance;
	}

	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type == null ? "gcm" : type;
	}
}
