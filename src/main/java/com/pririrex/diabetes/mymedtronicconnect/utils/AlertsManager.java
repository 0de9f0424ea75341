/*
 * Schedules and cancels one wall-clock alarm per alert row, each delivered as a broadcast to
 * AlertsReceiver carrying the alert's id and name. refreshAlerts registers again every active row
 * from the alerts table once per process, guarded by App.self.alertsRefreshingDone, and setAlert
 * and cancelAlert build matching PendingIntents so that a cancel finds the alarm set for the same
 * id.
 */
package com.pririrex.diabetes.mymedtronicconnect.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.pririrex.diabetes.mymedtronicconnect.App;

/**
 *  Class for managing all alerts
 */
public class AlertsManager {

    /**
     * Reruns all alerts from database to broadcast receiver
     */
	public static void refreshAlerts() {
        if (!App.self.alertsRefreshingDone) {
            // Only rows with status 1 are active; AlertsReceiver sets a row to 0 once it fires, so
            // fired alerts are not scheduled again.
            Cursor cursor = App.self.db.rawQuery("SELECT _id,status,name," + "datetime FROM " +
                    "alerts WHERE status=1 ORDER BY _id", null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        long id = cursor.getInt(0);
                        String name = cursor.getString(2);
                        // The column holds seconds; casting to long before multiplying avoids int
                        // overflow, e.g. 1,700,000,000 s becomes 1,700,000,000,000 ms instead of
                        // wrapping.
                        int datetime = cursor.getInt(3);

                        setAlert(name, id, (long)datetime * 1000);
                    } while (cursor.moveToNext());
                }

                cursor.close();
            }

            // Set even when the query returned nothing, so later calls in the same process skip
            // the query.
            App.self.alertsRefreshingDone = true;
        }
	}

    /**
     * Sets alert to alarm manager
     *
     * @param alertName description
     * @param alertPosition database id
     * @param alertTimeInMilliseconds time
     */
	public static void setAlert(String alertName, long alertPosition, long alertTimeInMilliseconds) {
		AlarmManager setAlarmManager = (AlarmManager) App.self.getApplicationContext()
				.getSystemService(Context.ALARM_SERVICE);

		Intent setReceiverIntent = new Intent(App.self.getApplicationContext(),
				AlertsReceiver.class);
        setReceiverIntent.putExtra(AlertsReceiver.ALERT_POSITION, alertPosition);
		setReceiverIntent.putExtra(AlertsReceiver.ALERT_NAME, alertName);

		// The alert id, cut to int, is the request code, so each alert gets its own PendingIntent;
		// FLAG_UPDATE_CURRENT swaps in new extras when the same id is set again.
		PendingIntent setPendingIntent = PendingIntent.getBroadcast(
				App.self.getApplicationContext(), (int)alertPosition,
                setReceiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// RTC_WAKEUP fires at the given wall-clock time and wakes the device if it is asleep.
		setAlarmManager.set(AlarmManager.RTC_WAKEUP, alertTimeInMilliseconds,
				setPendingIntent);
	}

    /**
     * Cancel alert
     *
     * @param alertPosition alert id
     */
	public static void cancelAlert(long alertPosition) {
		AlarmManager cancelAlarmManager = (AlarmManager) App.self.getApplicationContext()
				.getSystemService(Context.ALARM_SERVICE);

		// Extras are left out because PendingIntent matching ignores them; the same receiver class
		// and request code as in setAlert are enough to find the scheduled alarm.
		Intent cancelReceiverIntent = new Intent(App.self.getApplicationContext(),
				AlertsReceiver.class);
		PendingIntent cancelPendingIntent = PendingIntent
				.getBroadcast(App.self.getApplicationContext(),
                        (int)alertPosition, cancelReceiverIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
		cancelAlarmManager.cancel(cancelPendingIntent);
	}
}
