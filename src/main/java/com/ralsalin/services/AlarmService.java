/*
 * A started service that posts a notification on each start; tapping the notification opens
 * MainActivity.
 */
package com.ralsalin.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.ralsalin.R;
import com.ralsalin.activities.MainActivity;

import java.util.Random;

public class AlarmService extends Service {
	/**
	 * This array has a single entry, so getRandomMessage always returns it.
	 */
	private String[] messages = {
	"Bits of knowledge await. View them in nugget"
	};

	public AlarmService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
		// FLAG_UPDATE_CURRENT reuses any existing PendingIntent for this request code and replaces
		// its extras.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT); 

		Notification notifyDetails = new Notification.Builder(this).setSmallIcon(R.drawable.ic_launcher).setTicker(getRandomMessage()).setWhen(System.currentTimeMillis())
				.setContentTitle("nugget").setContentText(getRandomMessage()).setContentIntent(contentIntent).build();
		// Assigning the flags replaces any flags the builder set. FLAG_AUTO_CANCEL removes the
		// notification once it is tapped.
		notifyDetails.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT | Notification.FLAG_SHOW_LIGHTS;    
		// The fixed id 10 makes each start replace the previous notification instead of adding
		// another one.
		nm.notify(10, notifyDetails);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private String getRandomMessage() {
		Random rand = new Random();
		// nextInt(length) returns a value from 0 to length-1, and it throws if the array is empty.
		return messages[rand.nextInt(messages.length)];
	}
}
