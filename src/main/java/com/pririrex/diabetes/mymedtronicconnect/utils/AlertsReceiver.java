/*
 * Handles the alarm broadcast set by AlertsManager.setAlert: it wakes the screen, marks the alert
 * inactive in the alerts table, tells local listeners, and posts a notification that opens
 * AlertsActivity. The alert's database id, passed in the ALERT_POSITION extra, serves as the row
 * key, the PendingIntent request code and the notification id, so each alert keeps its own
 * entries.
 */
package com.pririrex.diabetes.mymedtronicconnect.utils;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.pririrex.diabetes.mymedtronicconnect.App;
import com.pririrex.diabetes.mymedtronicconnect.R;
import com.pririrex.diabetes.mymedtronicconnect.activities.AlertsActivity;
import com.pririrex.diabetes.mymedtronicconnect.database.DbHelper;

/**
 * Receiver is being called by {@link android.app.AlarmManager}
 */
@SuppressLint("Wakelock")
public class AlertsReceiver extends BroadcastReceiver {
    /**
     * Extra keys shared with AlertsManager.setAlert, which writes them.
     */
    public static final String ALERT_POSITION = "ALERT_POSITION";
    public static final String ALERT_NAME = "ALERT_NAME";
    /**
     * Local broadcast sent after an alert's status changes, so open screens can reload the list.
     */
    public static final String LOCAL_BROADCAST_ACTION = "local:AlertsReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
        // Check alarm wake lock
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock powerWakeLock = null;
        // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken,
        // not just the CPU.
        powerWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                PowerManager.ACQUIRE_CAUSES_WAKEUP, "");
        if (powerWakeLock != null && powerWakeLock.isHeld()) {
            powerWakeLock.release();
        }
		powerWakeLock.acquire();

        // Get alert from local storage
		Bundle notificationBundle = intent.getExtras();
		// Without extras there is no alert id, so nothing is updated or shown; the wake lock is
		// still released at the end.
		if (notificationBundle != null) {

            // Set alert status to inactive
            DbHelper.exec(App.self.db, "UPDATE alerts SET status=? WHERE _id=?", new String[] {
                    "0", String.valueOf(notificationBundle.getLong(ALERT_POSITION))});

            App.self.getLocalBroadcastManager().sendBroadcast(new Intent(LOCAL_BROADCAST_ACTION));

            // Method to open the Alerts Activity from Notification Manager
            PendingIntent notifyIntent = PendingIntent.getActivity(context,
                    (int)notificationBundle.getLong(ALERT_POSITION),
                    new Intent(context, AlertsActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // Method to set the custom notification
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                    context).setSmallIcon(R.drawable.mt_alert_icon)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                            R.drawable.mt_launcher_icon))
                    .setContentIntent(notifyIntent)
                    .setSound(Uri.parse("android.resource://" + App.self.getPackageName() +
                            "/" + R.raw.alert_alarm))
                    .setContentTitle(
                            context.getResources().getString(
                                    R.string.mt_alerts_receiver_notification_title))
                    .setAutoCancel(true)
                    .setTicker(
                            context.getResources().getString(
                                    R.string.mt_alerts_receiver_notification_ticker))
                    .setVibrate(new long[] { 1000, 1000, 1000, 1000, 1000 })
                    .setContentText(notificationBundle.getString(ALERT_NAME));

            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            // Show notification
            // id allows you to update the notification later on
            try {
                // Using the alert id as the notification id means a second firing of the same
                // alert replaces its notification.
                notificationManager.notify((int)notificationBundle.getLong(ALERT_POSITION),
                        mBuilder.build());
            } catch(Exception e) {
                // Errors from posting are only logged, so the wake lock below is still released.
                Helper.log("AlertsReceiver.onReceive: " + e);
            }
		}
        powerWakeLock.release();
	}
}
