/*
 * Turns an alarm broadcast into a notification. onReceive takes the text from an AlarmObject
 * extra, or falls back to the app name, and notif posts it with a tap action that opens
 * MainActivity. onReceive stores the context and notification manager in fields before it calls
 * notif, which relies on both.
 */
package com.selranor.carnetveto;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

public class AlarmReceiver extends BroadcastReceiver {
	private static final String TAG = "AlarmVet";
	/**
	 * Every alarm uses this one ID, so a new notification replaces any previous one still showing.
	 */
	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
	private Context ctx;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		ctx = context;
		mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		
		AlarmObject alarmObject = new AlarmObject();
		alarmObject.textToDisplay = ctx.getString(R.string.app_name);
		
		// When the extra is missing or null, the default object holding the app name is kept.
		if(intent.hasExtra(BundleString.alarmObject) && intent.getSerializableExtra(BundleString.alarmObject) != null) {
			alarmObject = (AlarmObject) intent.getSerializableExtra(BundleString.alarmObject);
		}
		
		log(alarmObject.textToDisplay);
		
		notif(alarmObject.textToDisplay);
	}

	private void notif(String msg) {
		PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, new Intent(ctx, MainActivity.class), PendingIntent.FLAG_ONE_SHOT);
		
		NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(ctx)
		        .setSmallIcon(R.drawable.ic_launcher)
		        .setContentTitle(ctx.getString(R.string.app_name))
		        .setContentText(msg)
		        .setAutoCancel(true)
		        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg));
		
		mBuilder.setContentIntent(contentIntent);
		
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}
	
	private static final void log(String s) {
	}
}
