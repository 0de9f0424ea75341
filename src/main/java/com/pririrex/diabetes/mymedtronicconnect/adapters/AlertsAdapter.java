/*
 * Shows the rows of the alerts table in a list, one item per alert with its name, an on/off check
 * box and either a full date and time or a countdown. Every edit method writes through
 * DbHelper.exec and then calls initCursor, so the list re-reads the table after each change. Check
 * box taps are not written here; they go to the registered OnAlertStatusUpdateListener, which
 * decides what to store. The row whose _id is 1 also shows a button that opens TrackerActivity.
 * The constructor casts its Context to Activity, so the adapter must be built from an Activity.
 */
package com.pririrex.diabetes.mymedtronicconnect.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.pririrex.diabetes.mymedtronicconnect.App;
import com.pririrex.diabetes.mymedtronicconnect.R;
import com.pririrex.diabetes.mymedtronicconnect.activities.AlertsActivity;
import com.pririrex.diabetes.mymedtronicconnect.activities.AlertsSetupActivity;
import com.pririrex.diabetes.mymedtronicconnect.activities.TrackerActivity;
import com.pririrex.diabetes.mymedtronicconnect.database.DbHelper;
import com.pririrex.diabetes.mymedtronicconnect.utils.AnalyticsHelper;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class AlertsAdapter extends CursorAdapter {
	protected Activity activity;
	protected ListView mlistView;
	protected LayoutInflater layoutInflater;
	/**
	 * May be null; both click paths in bindView check it before calling.
	 */
	private OnAlertStatusUpdateListener onAlertStatusUpdateListener;
	
	public interface OnAlertStatusUpdateListener {
		/**
		 * Gets the status as it was bound, not the new check box state, so the listener must work
		 * out the toggle itself.
		 */
		public void onStatusUpdated(int id, int status, String name);
	}
	
	public void setOnAlertStatusUpdateListener(OnAlertStatusUpdateListener eventListener) {
		onAlertStatusUpdateListener = eventListener;
	}

	/**
	 * Holds the child views looked up once per inflated row; newView stores it as the row's tag
	 * and bindView reads it back.
	 */
	public static class ViewHolder {
		public TextView alertNameTextView;
		public TextView alertDateTimeTextView;
		public CheckBox alertStatusCheckBox;
		public ViewGroup alertsTrackerView;
		public Button alertsTrackerButton;
		
		public ViewHolder(ViewGroup viewGroup) {
			alertNameTextView = (TextView)viewGroup.findViewById(R.id.alerts_alert_item_name);
			alertDateTimeTextView = (TextView)viewGroup.findViewById(R.id.alerts_alert_item_datetime);
			alertStatusCheckBox = (CheckBox)viewGroup.findViewById(R.id.alerts_alert_item_status);
			alertsTrackerView = (ViewGroup)viewGroup.findViewById(R.id.alerts_tracker_view);
			alertsTrackerButton = (Button)viewGroup.findViewById(R.id.alerts_tracker_button);
		}
	}
	

	public AlertsAdapter(Context context) {
		// The cursor starts as null and is replaced straight away by initCursor.
		super(context, null);
		activity = (Activity)context;
		layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		initCursor();
	}

	/**
	 * bindView reads columns by index, so this SELECT order (_id, status, name, datetime, mode,
	 * changemode) must stay in step with it. changeCursor closes the previous cursor.
	 */
	public void initCursor() {
		changeCursor(App.self.db.rawQuery("SELECT _id,status,name,datetime," +
				"mode,changemode FROM alerts ORDER BY _id", null));
	}
	
	/**
	 * datetime is in seconds, as bindView expects; every value is bound as a string argument.
	 */
	public void editAlertById(long id, long datetime, int mode) {
		DbHelper.exec(App.self.db, "UPDATE alerts SET datetime=?," +
				"mode=? WHERE _id=?", new String [] { String.valueOf(datetime),
				String.valueOf(mode), String.valueOf(id) });
		initCursor();
	}
	
	public void editAlertStatus(long id, int status) {
		DbHelper.exec(App.self.db, "UPDATE alerts SET status=? WHERE _id=?",
				new String [] { String.valueOf(status), String.valueOf(id) });
		initCursor();
	}
	
	public void editAlertName(long id, String name) {
		DbHelper.exec(App.self.db, "UPDATE alerts SET name=? WHERE _id=?",
				new String[] { String.valueOf(name), String.valueOf(id) });
		initCursor();
	}

	/**
	 * Returns a new cursor that the caller must close; its column order differs from initCursor's,
	 * starting with status at index 0.
	 */
	public Cursor getAlertById(long id) {
		return App.self.db.rawQuery("SELECT status,name," +
				"datetime,mode,changemode,changename FROM alerts WHERE _id=?",
				new String [] { String.valueOf(id) });
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewGroup viewGroup = (ViewGroup)view;
		final ViewHolder holder = (ViewHolder)viewGroup.getTag();
		final int id = cursor.getInt(0);
		final int status = cursor.getInt(1);
		final String name = cursor.getString(2);
		int datetime = cursor.getInt(3);
		final int mode = cursor.getInt(4);
		String alertDateTime = "";
		
		// Visibility is set in both branches because recycled rows would otherwise keep the
		// tracker view from a previous binding.
		if (id == 1) {
			holder.alertsTrackerView.setVisibility(View.VISIBLE);
		} else {
			holder.alertsTrackerView.setVisibility(View.GONE);
		}
		
		// datetime is stored in seconds
		switch (status) {
		case AlertsActivity.ALERT_OFF: holder.alertStatusCheckBox.setChecked(false);
				holder.alertDateTimeTextView.setText(null);
				break;
		case AlertsActivity.ALERT_ON: holder.alertStatusCheckBox.setChecked(true);
				switch (mode) {
				case AlertsSetupActivity.ALARM_MODE:
					// The cast to long comes before the multiply so it cannot overflow int; a
					// stored 1,000 seconds becomes 1,000,000 ms.
					alertDateTime = getDate((long)datetime * 1000);
					holder.alertDateTimeTextView.setText(alertDateTime);
					break;
				case AlertsSetupActivity.TIMER_MODE:
					// Timer mode shows the time left until the stored moment rather than the
					// moment itself.
					alertDateTime = getTime(((long)datetime * 1000) - System.currentTimeMillis());
					holder.alertDateTimeTextView.setText(alertDateTime);
					break;
				default:
					alertDateTime = getDate((long)datetime * 1000);
					holder.alertDateTimeTextView.setText(alertDateTime);
					break;
				}
				break;
		// Any status other than ALERT_ON is shown the same way as off.
		default: holder.alertStatusCheckBox.setChecked(false);
				 holder.alertDateTimeTextView.setText(null);
				 break;
		}
		
		holder.alertNameTextView.setText(name);
		
		// A new listener is set on each bind so that it captures the id, status and name of the
		// row now shown in this recycled view.
		holder.alertStatusCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (holder.alertStatusCheckBox.isChecked()) {
					if (onAlertStatusUpdateListener != null)
						onAlertStatusUpdateListener.onStatusUpdated(id, status, name);
				} else {
					if (onAlertStatusUpdateListener != null)
						onAlertStatusUpdateListener.onStatusUpdated(id, status, name);
				}
			}
		});
		
		holder.alertsTrackerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("Infusion Site Tracker", AnalyticsHelper.params("Jump to Tracker from Alerts", "Jump to Tracker from Alerts"));
				
				// CLEAR_TOP with SINGLE_TOP brings back an existing TrackerActivity on the stack
				// instead of stacking a second one.
				activity.startActivity(new Intent(activity, TrackerActivity.class)
					.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP |
							Intent.FLAG_ACTIVITY_SINGLE_TOP));
			}
			
		});
	}
	
	public ListView setListView(ListView listView) {
		mlistView = listView;
		return mlistView;
	}

	@SuppressLint("InflateParams")
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		ViewGroup viewGroup = (ViewGroup)layoutInflater.inflate(R.layout.list_item_alert, null);
		viewGroup.setTag(new ViewHolder(viewGroup));
		return viewGroup;
	}
	
	private String getDate(long milliseconds) {
		Date date = new Date(milliseconds);
		// Uses a long date with a short time, always in US format whatever the device locale.
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT, Locale.US);
		return df.format(date);
	}
	
	/**
	 * Example: 3,725,000 ms gives "1h 2m 5s". Hours are taken modulo 24, so 90,000,000 ms (25
	 * hours) shows as "1h 0m 0s".
	 */
	private String getTime(long milliseconds) {
		int seconds = (int) (milliseconds / 1000) % 60;
		 int minutes = (int) ((milliseconds / (1000 * 60)) % 60);
		 int hours = (int) ((milliseconds / (1000 * 60 * 60)) % 24);
		return hours + "h " + minutes + "m " + seconds + "s";
	}
}
