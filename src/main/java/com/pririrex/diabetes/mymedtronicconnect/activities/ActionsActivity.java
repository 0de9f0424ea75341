/*
 * Menu screen whose three buttons each start one activity: alerts, pump settings or the tracker.
 * The overlay action bar feature is requested before the title and layout are set, and an
 * "Actions" analytics event is logged each time the screen is created. Nothing is returned from
 * the started activities, so this screen keeps no state beyond its button references.
 */
package com.pririrex.diabetes.mymedtronicconnect.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.flurry.android.FlurryAgent;
import com.pririrex.diabetes.mymedtronicconnect.R;

public class ActionsActivity extends BaseActivity {
    protected Button alertsButton;
    protected Button pumpSettingsButton;
    protected Button trackerButton;

    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, otherwise Android throws at
        // runtime.
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setupActionBar(R.string.mt_actions_title);
        setContentView(R.layout.activity_actions);

        alertsButton = (Button) findViewById(R.id.alerts_button);
        pumpSettingsButton = (Button) findViewById(R.id.pump_settings_button);
        trackerButton = (Button) findViewById(R.id.tracker_button);

        alertsButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity( new Intent(ActionsActivity.this, AlertsActivity.class) );
            }
        });

        pumpSettingsButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity( new Intent(ActionsActivity.this, PumpSettingsActivity.class) );
            }
        });

        trackerButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity( new Intent(ActionsActivity.this, TrackerActivity.class) );
            }
        });

		FlurryAgent.logEvent("Actions");
    }
}
