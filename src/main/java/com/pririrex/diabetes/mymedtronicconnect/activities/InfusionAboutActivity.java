/*
 * Menu screen for the infusion set guide, where each of six buttons opens another screen. Four
 * buttons open the same detail screen, each putting a different InfusionSite constant in the
 * INFUSION_SET extra. The other two open the selector and the tips screens without extras. Each
 * onCreate logs one analytics event, so a configuration change that recreates the screen logs it
 * again.
 */
package com.pririrex.diabetes.mymedtronicconnect.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.flurry.android.FlurryAgent;
import com.pririrex.diabetes.mymedtronicconnect.R;
import com.pririrex.diabetes.mymedtronicconnect.models.InfusionSite;

public class InfusionAboutActivity extends BaseActivity {

    /**
     * Extra key shared with InfusionAboutDetailsActivity, which reads it with getInt. The value
     * must be one of the InfusionSite constants that the detail screen's switch handles.
     */
    public final static String INFUSION_SET = "INFUSION_SET";

    protected Button selectorButton;
    protected Button quickButton;
    protected Button sureButton;
    protected Button mioButton;
    protected Button silhouetteButton;
    protected Button tipsButton;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_infusion_about);

        selectorButton = (Button) findViewById(R.id.tracker_about_selector_button);
        quickButton = (Button) findViewById(R.id.tracker_about_quick);
        sureButton = (Button) findViewById(R.id.tracker_about_sure);
        mioButton = (Button) findViewById(R.id.tracker_about_mio);
        silhouetteButton = (Button) findViewById(R.id.tracker_about_silhouette);
        tipsButton = (Button) findViewById(R.id.tracker_about_tips);

        // Starts InfusionSelectorActivity with no extras.
        selectorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(InfusionAboutActivity.this, InfusionSelectorActivity.class));
            }
        });
        // The four set buttons differ only in the constant put under INFUSION_SET. A new set needs
        // a button here and a matching case in InfusionAboutDetailsActivity.showInfusionSet,
        // otherwise the detail screen shows empty text and no picture.
        quickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(InfusionAboutActivity.this, InfusionAboutDetailsActivity.class).putExtra(INFUSION_SET, InfusionSite.QUICK));
            }
        });
        sureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(InfusionAboutActivity.this, InfusionAboutDetailsActivity.class).putExtra(INFUSION_SET, InfusionSite.SURE));
            }
        });
        mioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(InfusionAboutActivity.this, InfusionAboutDetailsActivity.class).putExtra(INFUSION_SET, InfusionSite.MIO));
            }
        });
        silhouetteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(InfusionAboutActivity.this, InfusionAboutDetailsActivity.class).putExtra(INFUSION_SET, InfusionSite.SILHOUETTE));
            }
        });
        tipsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(InfusionAboutActivity.this, InfusionTipsActivity.class));
            }
        });

        // Logged without parameters. The detail screen logs under the same event name but adds a
        // parameter naming the tab and set, so the two sources differ only by parameters.
        FlurryAgent.logEvent("All About Infusion Sets");
    }
}
