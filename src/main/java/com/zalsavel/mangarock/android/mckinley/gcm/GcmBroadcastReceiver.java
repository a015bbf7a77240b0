/*
 * Forwards each incoming push broadcast to GcmIntentService in this app's package and holds a wake
 * lock while it runs. The service must call completeWakefulIntent to release the lock.
 */
package com.zalsavel.mangarock.android.mckinley.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import unnamed.Logger;
import unnamed.LoggerProvider;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver{

	private static Logger log = LoggerProvider.getLogger();


	@Override
	public void onReceive(Context context, Intent intent) {
		ComponentName comp = new ComponentName(context.getPackageName(),
				GcmIntentService.class.getName());

		log.debug("GcmBroadcastReceiver", "Service's package: " + context.getPackageName() + ".gcm");
		log.debug("GcmBroadcastReceiver", "Service's class: " + GcmIntentService.class.getName());

		// setComponent sends the intent explicitly to the service. The wake lock taken here stays
		// held until the service completes the intent.
		startWakefulService(context, intent.setComponent(comp));
		
		setResultCode(Activity.RESULT_OK);
	}
	
}
