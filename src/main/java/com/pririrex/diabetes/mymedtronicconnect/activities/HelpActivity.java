/*
 * Builds the help menu: after the base setup it requests an overlaid action bar, titles it,
 * inflates the layout and wires five buttons, each of which starts one help screen through an
 * explicit intent. Creating the screen also logs one analytics event.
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
import com.pririrex.diabetes.mymedtronicconnect.utils.AnalyticsHelper;

/**
 * Menu screen with five buttons, each opening one help screen: video tutorials, pump and sensor
 * alarms, checklist, infusion sets or travel tips.
 */
public class HelpActivity extends BaseActivity {
    /**
     * The buttons are kept as fields only so the click listeners can be attached after the layout
     * is inflated.
     */
    protected Button videoTutorialsButton;
    protected Button pumpSensorAlarmsButton;
    protected Button checklistButton;
    protected Button infusionAboutButton;
    protected Button travelTipsButton;

    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window feature must be requested before setContentView, or the framework throws.
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setupActionBar(R.string.mt_help_title);
        setContentView(R.layout.activity_help);

        // Each lookup relies on the ids in activity_help. A missing id leaves the field null and
        // fails at setOnClickListener, and a view that is not a Button fails at the cast.
        videoTutorialsButton = (Button) findViewById(R.id.help_video_tutorials_button);
        pumpSensorAlarmsButton = (Button) findViewById(R.id.help_pump_sensor_alarms_button);
        checklistButton = (Button) findViewById(R.id.help_checklist_button);
        infusionAboutButton = (Button) findViewById(R.id.help_infusion_about_button);
        travelTipsButton = (Button) findViewById(R.id.help_travel_tips_button);

        videoTutorialsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The intent carries no extras, so the target screen receives nothing from this
                // menu.
                startActivity(new Intent(HelpActivity.this, VideoTutorialsActivity.class));
            }
        });

        pumpSensorAlarmsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as the video button, aimed at the alarms screen.
                startActivity(new Intent(HelpActivity.this, PumpSensorAlarmsActivity.class));
            }
        });

        checklistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HelpActivity.this, ChecklistActivity.class));
            }
        });

        infusionAboutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HelpActivity.this, InfusionAboutActivity.class));
            }
        });

        travelTipsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HelpActivity.this, TravelTipsActivity.class));
            }
        });

        // Logs one Flurry "Help" event each time the activity is created.
        FlurryAgent.logEvent(AnalyticsHelper.HELP);
    }
}
