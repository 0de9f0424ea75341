/*
 * Detail screen for one infusion set, with four tabs (overview, features, specs, tips) drawn as
 * buttons over a web view. onCreate picks the set from the INFUSION_SET extra or from saved state.
 * showInfusionSet then loads that set's title, picture and all four texts into fields, and
 * showInfusionSetInfo shows the selected tab. The two choices live in selectedInfusionSet and
 * selectedInfusionInfo, which onSaveInstanceState stores so a recreated screen returns to the same
 * set and tab. Tab clicks only swap the text, because all four strings are already loaded.
 */
package com.pririrex.diabetes.mymedtronicconnect.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.pririrex.diabetes.mymedtronicconnect.App;
import com.pririrex.diabetes.mymedtronicconnect.R;
import com.pririrex.diabetes.mymedtronicconnect.models.InfusionSite;
import com.pririrex.diabetes.mymedtronicconnect.utils.AnalyticsHelper;
import com.pririrex.diabetes.mymedtronicconnect.utils.Helper;
import com.pririrex.diabetes.mymedtronicconnect.widget.CustomWebView;
import com.nostra13.universalimageloader.core.ImageLoader;

public class InfusionAboutDetailsActivity extends BaseActivity {

    /**
     * Tab codes stored in selectedInfusionInfo and switched on by showInfusionSetInfo; any value
     * outside 0 to 3 changes nothing on screen.
     */
    public static final int OVERVIEW = 0;
    public static final int FEATURES = 1;
    public static final int SPECS = 2;
    public static final int TIPS = 3;

    /**
     * Bundle keys for saved state, separate from the intent extra key.
     */
    protected static final String SELECTED_SET = "SELECTED_SET";
    protected static final String SELECTED_INFO = "SELECTED_INFO";

    protected TextView infusionSetTitle;
    protected Button overviewButton;
    protected Button featuresButton;
    protected Button specsButton;
    protected Button tipsButton;
    protected ImageView infusionSetImage;
    protected CustomWebView infusionSetText;

    /**
     * Filled by showInfusionSet. If the set code matches no case they keep their old values, which
     * start empty, so the web view then gets empty content.
     */
    protected String overviewString = "";
    protected String featuresString = "";
    protected String specsString = "";
    protected String tipsString = "";

    /**
     * Defaults used when neither the extras nor the saved state supply values.
     */
    protected int selectedInfusionSet = InfusionSite.QUICK;
    protected int selectedInfusionInfo = InfusionAboutDetailsActivity.OVERVIEW;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_infusion_about_details);

        infusionSetTitle = (TextView) findViewById(R.id.tracker_about_details_set_title);
        overviewButton = (Button) findViewById(R.id.tracker_about_overview);
        featuresButton = (Button) findViewById(R.id.tracker_about_features);
        specsButton = (Button) findViewById(R.id.tracker_about_specs);
        tipsButton = (Button) findViewById(R.id.tracker_about_tips);
        infusionSetImage = (ImageView) findViewById(R.id.tracker_infusion_set_image);
        infusionSetText = (CustomWebView) findViewById(R.id.tracker_infusion_text);

        overviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The field is set before the call so that onSaveInstanceState can keep this tab
                // across recreation.
                selectedInfusionInfo = OVERVIEW;
                showInfusionSetInfo(OVERVIEW);
            }
        });
        featuresButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedInfusionInfo = FEATURES;
                showInfusionSetInfo(FEATURES);
            }
        });
        specsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedInfusionInfo = SPECS;
                showInfusionSetInfo(SPECS);
            }
        });
        tipsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedInfusionInfo = TIPS;
                showInfusionSetInfo(TIPS);
            }
        });

        // getInt returns 0 when the key is absent, so extras without INFUSION_SET give set code 0
        // instead of keeping the QUICK default.
        if (getIntent().getExtras() != null)
        {
            selectedInfusionSet = getIntent().getExtras().getInt(InfusionAboutActivity.INFUSION_SET);
        }

        // Checked after the extras so restored state wins. After rotation the screen keeps the
        // saved set and tab, even though the intent still carries its original extra.
        if (savedInstanceState != null)
        {
            selectedInfusionSet = savedInstanceState.getInt(SELECTED_SET);
            selectedInfusionInfo = savedInstanceState.getInt(SELECTED_INFO);
        }

        // Called last, after the listeners and both selections are in place, because it ends by
        // showing the tab in selectedInfusionInfo.
        showInfusionSet(selectedInfusionSet);        
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt(SELECTED_SET, selectedInfusionSet);
        outState.putInt(SELECTED_INFO, selectedInfusionInfo);
    }

    @Override
    protected void onDestroy() {
        // Clearing the drawable releases the image the loader placed in the view. Any failure here
        // is ignored, so super.onDestroy still runs.
        try{ infusionSetImage.setImageDrawable(null); }catch(Exception e){}
        super.onDestroy();
    }

    /**
     * Example: for SURE it sets the Sure title, sets resId to mt_sure, fills the four mt_sure
     * strings, loads the picture and shows the current tab. For an unknown code resId stays -1,
     * the title and strings keep their previous values, and no picture is loaded.
     */
    protected void showInfusionSet(int set)
    {
        int resId = -1;

        switch(set)
        {
            case InfusionSite.QUICK:
                infusionSetTitle.setText(R.string.mt_infusion_about_details_quick);
                resId = R.drawable.mt_quick;
                overviewString = getResources().getString(R.string.mt_quick_overview);
                featuresString = getResources().getString(R.string.mt_quick_features);
                specsString = getResources().getString(R.string.mt_quick_specs);
                tipsString = getResources().getString(R.string.mt_quick_tips);
                break;
            case InfusionSite.SURE:
                infusionSetTitle.setText(R.string.mt_infusion_about_details_sure);
                resId = R.drawable.mt_sure;
                overviewString = getResources().getString(R.string.mt_sure_overview);
                featuresString = getResources().getString(R.string.mt_sure_features);
                specsString = getResources().getString(R.string.mt_sure_specs);
                tipsString = getResources().getString(R.string.mt_sure_tips);
                break;
            case InfusionSite.MIO:
                infusionSetTitle.setText(R.string.mt_infusion_about_details_mio);
                resId = R.drawable.mt_mio;
                overviewString = getResources().getString(R.string.mt_mio_overview);
                featuresString = getResources().getString(R.string.mt_mio_features);
                specsString = getResources().getString(R.string.mt_mio_specs);
                tipsString = getResources().getString(R.string.mt_mio_tips);
                break;
            case InfusionSite.SILHOUETTE:
                infusionSetTitle.setText(R.string.mt_infusion_about_details_silhouette);
                resId = R.drawable.mt_silhouette;
                overviewString = getResources().getString(R.string.mt_silhouette_overview);
                featuresString = getResources().getString(R.string.mt_silhouette_features);
                specsString = getResources().getString(R.string.mt_silhouette_specs);
                tipsString = getResources().getString(R.string.mt_silhouette_tips);
                break;
        }

        if (resId != -1)
        {
            try
            {
                ImageLoader.getInstance().clearMemoryCache();
                ImageLoader.getInstance().displayImage("drawable://" + resId,infusionSetImage, App.self.defaultDisplayImageOptions);                
            }
            catch(Exception ex)
            {
                Helper.log("InfusionAboutDetailsActivity.showInfusionSet: "+ex);
            }
        }

        // Re-shows the tab selected before, so a restored SPECS tab appears as SPECS for the
        // chosen set.
        showInfusionSetInfo(selectedInfusionInfo);
    }

    protected void showInfusionSetInfo(int info)
    {
        // Only the current tab's button is disabled, which marks it as selected and blocks
        // reloading it. Each case also logs an analytics event carrying the tab and the device
        // name of selectedInfusionSet, including at creation and after rotation.
        switch(info)
        {
            case OVERVIEW:
                overviewButton.setEnabled(false);
                featuresButton.setEnabled(true);
                specsButton.setEnabled(true);
                tipsButton.setEnabled(true);
                setWebViewContent(infusionSetText,overviewString,false,null,null);
                FlurryAgent.logEvent("All About Infusion Sets", AnalyticsHelper.params("Infusion Set, Overview",InfusionSite.getDeviceName(selectedInfusionSet)));
                break;
            case FEATURES:
                overviewButton.setEnabled(true);
                featuresButton.setEnabled(false);
                specsButton.setEnabled(true);
                tipsButton.setEnabled(true);
                setWebViewContent(infusionSetText,featuresString,false,null,null);
                FlurryAgent.logEvent("All About Infusion Sets", AnalyticsHelper.params("Infusion Set, Features",InfusionSite.getDeviceName(selectedInfusionSet)));
                break;
            case SPECS:
                overviewButton.setEnabled(true);
                featuresButton.setEnabled(true);
                specsButton.setEnabled(false);
                tipsButton.setEnabled(true);
                setWebViewContent(infusionSetText,specsString,false,null,null);
                FlurryAgent.logEvent("All About Infusion Sets", AnalyticsHelper.params("Infusion Set, Specs",InfusionSite.getDeviceName(selectedInfusionSet)));
                break;
            case TIPS:
                overviewButton.setEnabled(true);
                featuresButton.setEnabled(true);
                specsButton.setEnabled(true);
                tipsButton.setEnabled(false);
                setWebViewContent(infusionSetText,tipsString,false,null,null);
                FlurryAgent.logEvent("All About Infusion Sets", AnalyticsHelper.params("Infusion Set, Tips",InfusionSite.getDeviceName(selectedInfusionSet)));
                break;
        }
    }
}
