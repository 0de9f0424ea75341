/*
 * Shows the alert list from AlertsAdapter and keeps it fresh while visible, re-querying every
 * second and whenever a "local:AlertsReceiver" broadcast arrives. Tapping a row, or switching an
 * alert from off to on, opens AlertsSetupActivity for a result. A confirmed result updates the
 * row's time, mode and optional name, marks it on, and schedules it through AlertsManager.
 * Switching an alert from on to off marks it off and cancels it at once.
 */
package com.pririrex.diabetes.mymedtronicconnect.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.pririrex.diabetes.mymedtronicconnect.App;
import com.pririrex.diabetes.mymedtronicconnect.R;
import com.pririrex.diabetes.mymedtronicconnect.adapters.AlertsAdapter;
import com.pririrex.diabetes.mymedtronicconnect.utils.AlertsManager;

import java.util.Timer;
import java.util.TimerTask;

public class AlertsActivity extends BaseActivity implements AlertsAdapter.OnAlertStatusUpdateListener {

    protected long alertPosition;
    protected long alertTimeInMilliseconds;
    protected String alertName;
    protected int alertMode;

    protected Timer timer;
    protected RefreshTimeTask refreshTimeTask;

    protected ListView alertsListView;

    // alerts list
    protected AlertsAdapter alertsAdapter;

    public static final String ROW_ID = "row_id";
    public static final String ALERT_NAME = "alert_name";
    public static final String SELECTED_TIMESTAMP = "timestamp";
    public static final int DEFAULT_REQUEST_CODE = 1;

    public static final int ALERT_ON = 1;
    public static final int ALERT_OFF = 0;

    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_alerts);

        alertsAdapter = new AlertsAdapter(this);
        alertsListView = (ListView) findViewById(R.id.mt_alerts_list_view);
        alertsAdapter.setListView(alertsListView);
        alertsAdapter.setOnAlertStatusUpdateListener(this);
        alertsListView.setAdapter(alertsAdapter);

        alertsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,int position, long id) {

                // Holds the adapter's row id, not the list position, and it is what gets passed on
                // as "row_id".
                alertPosition = id;

                // Column 1 of the returned row is read as the name; if no cursor comes back,
                // alertName keeps its previous value.
                Cursor c = alertsAdapter.getAlertById(alertPosition);
                if (c != null) {
                    c.moveToFirst();
                    alertName = c.getString(1);
                    c.close();
                }

                Intent intent = new Intent(AlertsActivity.this, AlertsSetupActivity.class);
                intent.putExtra("row_id", alertPosition);

                startActivityForResult(intent, DEFAULT_REQUEST_CODE);

            }
        });



        FlurryAgent.logEvent("Alerts");
    }

    @Override
    protected void onPause() {
        // Undoes the registration and timer from onResume; a cancelled Timer cannot be
        // rescheduled, which is why onResume builds a new one.
        App.self.getLocalBroadcastManager().unregisterReceiver(alertsLocalReceiver);
        timer.cancel();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        App.self.getLocalBroadcastManager().registerReceiver(alertsLocalReceiver, new IntentFilter("local:AlertsReceiver"));

        refreshTimeTask = new RefreshTimeTask();
        timer = new Timer();
        // A delay of 0 refreshes immediately, then every TIMER_PERIOD (1000 ms).
        timer.schedule(refreshTimeTask,TIMER_DELAY, TIMER_PERIOD);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){

        // A cancelled or empty result leaves the alert untouched.
        if(data != null && resultCode == Activity.RESULT_OK) {

            long alertTimestamp = data.getExtras().getLong(SELECTED_TIMESTAMP);
            alertPosition = data.getExtras().getLong(ROW_ID);
            alertMode = data.getExtras().getInt("alert_mode");
            alertChangename = data.getExtras().getInt("alert_name_mode");

            if (alertChangename == AlertsSetupActivity.CHANGE_NAME) {
                alertName = data.getExtras().getString(ALERT_NAME);
                alertsAdapter.editAlertName(alertPosition, alertName);
            }

            alertsAdapter.editAlertById(alertPosition, alertTimestamp, alertMode);
            alertsAdapter.editAlertStatus(alertPosition, ALERT_ON);
            alertsAdapter.notifyDataSetChanged();

            // Setup returns seconds, AlertsManager takes milliseconds; for example 1,700,000,000 s
            // becomes 1,700,000,000,000 ms, computed as a long.
            alertTimeInMilliseconds = alertTimestamp*1000;

            // The name used is either the one just renamed or the one stored by the last row click
            // or toggle.
            AlertsManager.setAlert(alertName, alertPosition, alertTimeInMilliseconds);
        }

    }

    @Override
    public void onStatusUpdated(int id, int status, String name) {

        switch (status) {
            case ALERT_ON:

                alertsAdapter.editAlertStatus(id, ALERT_OFF);
                AlertsManager.cancelAlert(id);

                break;
            case ALERT_OFF:

                alertPosition = id;
                alertName = name;
                Intent intent = new Intent(this, AlertsSetupActivity.class);
                intent.putExtra("row_id", alertPosition);

                startActivityForResult(intent, DEFAULT_REQUEST_CODE);

                break;
            default:
                break;
        }

    }

    protected final BroadcastReceiver alertsLocalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            alertsAdapter.initCursor();
        }
    };

    class RefreshTimeTask extends TimerTask {
        @Override
        public void run() {
            // TimerTask runs on the timer's background thread, but the adapter and list view must
            // be touched on the UI thread.
            runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    alertsAdapter.initCursor();
                }
            } );
        }
    }

    /**
     * Compared against AlertsSetupActivity.CHANGE_NAME to decide whether the returned name
     * replaces the stored one.
     */
    protected int alertChangename;

    protected static final int TIMER_DELAY = 0;
    protected static final int TIMER_PERIOD = 1 * 1000;
}
