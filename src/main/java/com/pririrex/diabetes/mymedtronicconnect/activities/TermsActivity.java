/*
 * Shows the terms of service in a web view and, once the accept button is tapped, records
 * acceptance in shared preferences and moves on to InitialSetupActivity.
 */
package com.pririrex.diabetes.mymedtronicconnect.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.flurry.android.FlurryAgent;
import com.pririrex.diabetes.mymedtronicconnect.R;
import com.pririrex.diabetes.mymedtronicconnect.utils.AnalyticsHelper;
import com.pririrex.diabetes.mymedtronicconnect.utils.Preferences;
import com.pririrex.diabetes.mymedtronicconnect.widget.CustomWebView;

public class TermsActivity extends BaseActivity {

    protected CustomWebView tosWebView;
    protected Button acceptButton;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_terms);

        tosWebView = (CustomWebView) findViewById(R.id.tos_text);
        acceptButton = (Button) findViewById(R.id.button_accept);
        acceptButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(final View v) {
                // Stores "acceptTerms" as true and logs the acceptance, then starts
                // InitialSetupActivity and calls finish so that back does not return to the terms.
                final SharedPreferences.Editor editor = Preferences.getPreferences(TermsActivity.this).edit();
                editor.putBoolean("acceptTerms", true);
                editor.apply();
                FlurryAgent.logEvent("Terms & Conditions", AnalyticsHelper.params("Accept", "Accept"));
                startActivity(new Intent(TermsActivity.this, InitialSetupActivity.class));
                finish();
            }
        });

        // Loads the terms string into the web view through BaseActivity's setWebViewContent, then
        // logs the screen view.
        setWebViewContent(tosWebView, (String) getText(R.string.mt_terms_tos), false, null, null);
        FlurryAgent.logEvent("Terms & Conditions");
    }
}
