/*
 * Lets the user pick a pump model, a sensor and one or more infusion sets, restores earlier picks
 * from shared preferences, and saves them when the Done menu item is chosen. onCreate reads stored
 * values into fields, binds the views, and attaches listeners that keep the selected* fields in
 * step with the widgets. Only after that does it call checkSettings to tick the stored choices.
 * The Done handler refuses to save without an infusion set, may queue video downloads for the
 * chosen devices, writes all six values with one editor and closes the screen. The four legal text
 * links open DetailsActivity and the contact link opens WebViewActivity.
 */
package com.pririrex.diabetes.mymedtronicconnect.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.pririrex.diabetes.mymedtronicconnect.R;
import com.pririrex.diabetes.mymedtronicconnect.models.Video;
import com.pririrex.diabetes.mymedtronicconnect.providers.VideoProvider;
import com.pririrex.diabetes.mymedtronicconnect.utils.AnalyticsHelper;
import com.pririrex.diabetes.mymedtronicconnect.utils.Helper;
import com.pririrex.diabetes.mymedtronicconnect.utils.Preferences;

public class SettingsActivity extends BaseActivity {

    /**
     * Set by the pump group's listener, including when restorePumpSettings checks a button; stays
     * null if nothing was stored and the user taps no pump.
     */
    protected String selectedPump = null;
    /**
     * Changed only by the two sensor click listeners and by checkSettings; holds "" after the user
     * taps the already chosen sensor to clear it.
     */
    protected String selectedSensor = null;

    protected RadioGroup pumpRadioGroup;
    protected RadioGroup sensorRadioGroup;

    protected RadioButton pumpParadigm;
    protected RadioButton pump530;
    protected RadioButton sensorSof;
    protected RadioButton sensorEnlite;

    protected CheckBox infusionSilhouette;
    protected CheckBox infusionQuick;
    protected CheckBox infusionMio;
    protected CheckBox infusionSure;

    /**
     * Mirror the four check boxes; loaded from preferences in onCreate and saved under the keys
     * "Silhouette", "QuickSet", "Mio" and "SureT".
     */
    protected boolean selectedInfusionSilhouette;
    protected boolean selectedInfusionQuick;
    protected boolean selectedInfusionMio;
    protected boolean selectedInfusionSure;

    protected TextView tosTextView;
    protected TextView policyTextView;
    protected TextView practiesTextView;
    protected TextView safetyTextView;
    protected TextView contactTextView;

    /**
     * One editor taken in onCreate and reused for every put in the Done handler, which ends with a
     * single apply.
     */
    protected SharedPreferences.Editor editor;
    /**
     * Stored pump and sensor names, "" when the key is absent, so checkSettings skips restoring
     * them on a first run.
     */
    protected String pumpSettings;
    protected String sensorSettings;

    /**
     * Id lists from resources, passed to Video.autoDownloadVideo when the 530 pump or the Enlite
     * sensor is saved.
     */
    protected String[] pumpArray;
    protected String[] sensorArray;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar(R.string.mt_settings_title);
        setContentView(R.layout.activity_settings);
        pumpArray = getResources().getStringArray(R.array.pump_auto_download_ids);
        sensorArray = getResources().getStringArray(R.array.sensor_auto_download_ids);
        editor = Preferences.getPreferences(this).edit();
        pumpSettings = Preferences.getPreferences(this).getString("initialSetupPump", "");
        sensorSettings = Preferences.getPreferences(this).getString("initialSetupSensor", "");
        selectedInfusionSilhouette = Preferences.getPreferences(this).getBoolean("Silhouette", false);
        selectedInfusionQuick = Preferences.getPreferences(this).getBoolean("QuickSet", false);
        selectedInfusionMio = Preferences.getPreferences(this).getBoolean("Mio", false);
        selectedInfusionSure = Preferences.getPreferences(this).getBoolean("SureT", false);

        pumpRadioGroup = (RadioGroup) findViewById(R.id.settings_pump_group);
        sensorRadioGroup = (RadioGroup) findViewById(R.id.settings_sensor_group);

        pumpParadigm = (RadioButton) findViewById(R.id.settings_pump_paradigm);
        pump530 = (RadioButton) findViewById(R.id.settings_pump_530);
        sensorSof = (RadioButton) findViewById(R.id.settings_sensor_sof);
        sensorEnlite = (RadioButton) findViewById(R.id.settings_sensor_enlite);

        infusionSilhouette = (CheckBox) findViewById(R.id.settings_infusion_silhouette);
        infusionQuick = (CheckBox) findViewById(R.id.settings_infusion_quick);
        infusionMio = (CheckBox) findViewById(R.id.settings_infusion_mio);
        infusionSure = (CheckBox) findViewById(R.id.settings_infusion_sure);

        tosTextView = (TextView) findViewById(R.id.settings_tos_text);
        policyTextView = (TextView) findViewById(R.id.settings_policy_text);
        practiesTextView = (TextView) findViewById(R.id.settings_practies_text);
        safetyTextView = (TextView) findViewById(R.id.settings_safety_text);
        contactTextView = (TextView) findViewById(R.id.settings_contact_us_text);

        // A RadioGroup listener fires for any check, both user taps and the setChecked calls in
        // restorePumpSettings, so this is how selectedPump gets its stored value; it must be
        // attached before checkSettings runs at the end of onCreate.
        pumpRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(final RadioGroup group, final int checkedId) {
                switch (checkedId) {
                    case R.id.settings_pump_paradigm:
                        selectedPump = "MiniMedParadigm";
                        break;
                    case R.id.settings_pump_530:
                        selectedPump = "MiniMed530";
                        break;
                }
            }
        });

        // Click listeners rather than a group listener let a tap on the already checked sensor
        // clear the group; for example with "SofSensor" chosen, tapping Sof clears the group and
        // sets selectedSensor to "", while tapping Enlite just switches it to "Enlite".
        sensorSof.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedSensor != null && selectedSensor.equals("SofSensor")) {
                    sensorRadioGroup.clearCheck();
                    selectedSensor = "";
                } else {
                    selectedSensor = "SofSensor";
                }
            }
        });
        sensorEnlite.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                if (selectedSensor != null && selectedSensor.equals("Enlite")) {
                    sensorRadioGroup.clearCheck();
                    selectedSensor = "";
                } else {
                    selectedSensor = "Enlite";
                }
            }
        });

        // Each check box click copies its new checked state into the matching selected* flag that
        // the Done handler reads.
        infusionSilhouette.setOnClickListener(new View.OnClickListener() {

            public void onClick(final View v) {
                if (infusionSilhouette.isChecked()) {
                    selectedInfusionSilhouette = true;
                } else {
                    selectedInfusionSilhouette = false;
                }
            }
        });

        infusionQuick.setOnClickListener(new View.OnClickListener() {

            public void onClick(final View v) {
                if (infusionQuick.isChecked()) {
                    selectedInfusionQuick = true;
                } else {
                    selectedInfusionQuick = false;
                }
            }
        });

        infusionMio.setOnClickListener(new View.OnClickListener() {

            public void onClick(final View v) {
                if (infusionMio.isChecked()) {
                    selectedInfusionMio = true;
                } else {
                    selectedInfusionMio = false;
                }
            }
        });

        infusionSure.setOnClickListener(new View.OnClickListener() {

            public void onClick(final View v) {
                if (infusionSure.isChecked()) {
                    selectedInfusionSure = true;
                } else {
                    selectedInfusionSure = false;
                }
            }
        });

        // Each of the four legal links passes its own title text and summary from resources to
        // showTermsAndConditions.
        tosTextView.setOnClickListener(new View.OnClickListener() {

            public void onClick(final View v) {
                showTermsAndConditions(getResources().getText(R.string.mt_terms_tos), getResources().getString(R.string.mt_settings_tos_text));
            }
        });

        policyTextView.setOnClickListener(new View.OnClickListener() {

            public void onClick(final View v) {
                showTermsAndConditions(getResources().getText(R.string.mt_terms_policy), getResources().getString(R.string.mt_settings_policy_text));
            }
        });

        practiesTextView.setOnClickListener(new View.OnClickListener() {

            public void onClick(final View v) {
                showTermsAndConditions(getResources().getText(R.string.mt_terms_practies), getResources().getString(R.string.mt_settings_practies_text));
            }
        });

        safetyTextView.setOnClickListener(new View.OnClickListener() {

            public void onClick(final View v) {
                showTermsAndConditions(getResources().getText(R.string.mt_terms_safety), getResources().getString(R.string.mt_settings_safety_text));
            }
        });

        // Opens the contact link in WebViewActivity through EXTRA_URL and logs a Read event under
        // the info title.
        contactTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                final Intent i = new Intent(SettingsActivity.this, WebViewActivity.class);

                i.putExtra("EXTRA_URL", getString(R.string.mt_settings_contact_us_link));
                startActivity(i);
                FlurryAgent.logEvent(getString(R.string.mt_settings_info_title), AnalyticsHelper.params("Read",
                      getString(R.string.mt_settings_contact_us_text)));
            }
        });


        // Runs after all listeners are set, so restoring the pump fires the group listener and
        // fills selectedPump.
        checkSettings();
        FlurryAgent.logEvent("Settings");
    }

    /**
     * Supplies the Done item handled in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_settings_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.mt_settings_done_menu_item:
                boolean hasErrors = false;

                // At least one infusion set is required; with none chosen a toast is shown, false
                // is returned, and nothing is saved or closed.
                if (!selectedInfusionSilhouette &&
                        !selectedInfusionQuick &&
                        !selectedInfusionMio &&
                        !selectedInfusionSure) {
                    hasErrors = true;
                }

                if (hasErrors) {
                    Helper.showToast(R.string.mt_initial_setup_error_toast);
                    result = false;
                    break;
                }
                // Downloads are queued only on API 11 and up; below that the choices are still
                // saved. Example: pump "MiniMed530" with sensor "Enlite" passes both id arrays
                // before resumeVideoDownload is called.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    if ("MiniMed530".equals(selectedPump)) {
                        Video.autoDownloadVideo(pumpArray);
                    }
                    if ((selectedSensor != null) && selectedSensor.equals("Enlite")) {
                        Video.autoDownloadVideo(sensorArray);
                    }
                    VideoProvider.resumeVideoDownload();
                }
                // selectedPump and selectedSensor are written as they stand, which may be null or
                // "" when no pump or sensor was chosen.
                editor.putString("initialSetupPump", selectedPump);
                editor.putString("initialSetupSensor", selectedSensor);
                editor.putBoolean("Silhouette", selectedInfusionSilhouette);
                editor.putBoolean("QuickSet", selectedInfusionQuick);
                editor.putBoolean("Mio", selectedInfusionMio);
                editor.putBoolean("SureT", selectedInfusionSure);
                editor.apply();
                // Logs the saved choices, then finish closes the screen and true marks the item as
                // handled.
                FlurryAgent.logEvent("Settings", AnalyticsHelper.inputSettings(SettingsActivity.this,
                        selectedPump,
                        selectedSensor,
                        selectedInfusionSilhouette,
                        selectedInfusionQuick,
                        selectedInfusionMio,
                        selectedInfusionSure));
                finish();
                result = true;
                break;
            default:
                // Any other item, such as home, is left to BaseActivity.
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * The pump is restored only through its radio button, which sets selectedPump via the group
     * listener; the sensor click listeners do not fire on setChecked, so selectedSensor is set
     * here directly.
     */
    protected void checkSettings() {

        if (pumpSettings.length() != 0) {
            restorePumpSettings(pumpSettings);
        }

        if (sensorSettings.length() != 0) {
            restoreSensorSettings(sensorSettings);
            selectedSensor = sensorSettings;
        }
        restoreInfusionSettings();
    }

    /**
     * A stored name that matches neither pump leaves both buttons unchecked.
     */
    protected void restorePumpSettings(final String storedPump) {
        if ("MiniMedParadigm".equals(storedPump)) {
            pumpParadigm.setChecked(true);
        } else if ("MiniMed530".equals(storedPump)) {
            pump530.setChecked(true);
        }
    }

    protected void restoreSensorSettings(final String storedSensor) {
        if ("SofSensor".equals(storedSensor)) {
            sensorSof.setChecked(true);
        } else if ("Enlite".equals(storedSensor)) {
            sensorEnlite.setChecked(true);
        }
    }

    /**
     * Ticks the boxes from the flags loaded in onCreate; setChecked does not trigger the click
     * listeners, so the flags stay as loaded.
     */
    protected void restoreInfusionSettings() {
        infusionSilhouette.setChecked(selectedInfusionSilhouette);
        infusionQuick.setChecked(selectedInfusionQuick);
        infusionMio.setChecked(selectedInfusionMio);
        infusionSure.setChecked(selectedInfusionSure);
    }

    /**
     * Opens DetailsActivity with the shared info title, the given text and the summary.
     */
    protected void showTermsAndConditions(final CharSequence text, final String summary) {
        final Intent i = new Intent(SettingsActivity.this, DetailsActivity.class);

        i.putExtra("EXTRA_TITLE", getString(R.string.mt_settings_info_title));
        i.putExtra("EXTRA_TEXT", text);
        i.putExtra("EXTRA_SUMMARY", summary);
        startActivity(i);
    }
}
