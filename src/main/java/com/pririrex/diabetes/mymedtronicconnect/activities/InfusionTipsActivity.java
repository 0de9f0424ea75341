/*
 * Shows four infusion-set tip topics as buttons. Tapping one opens a dialog whose title and
 * web-view body come from a pair of string resources, and records an analytics event. onCreate
 * reads all eight strings and the layout inflater into fields once, before it attaches the
 * listeners, so each click handler only reads fields. A click goes through showDialog and then
 * dialogBuilder, which inflates the dialog layout and fills its CustomWebView. The newest dialog
 * is held in tipsDialog until its close button clears it.
 */
package com.pririrex.diabetes.mymedtronicconnect.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.flurry.android.FlurryAgent;
import com.pririrex.diabetes.mymedtronicconnect.R;
import com.pririrex.diabetes.mymedtronicconnect.utils.AnalyticsHelper;
import com.pririrex.diabetes.mymedtronicconnect.widget.CustomWebView;

public class InfusionTipsActivity extends BaseActivity {

    /**
     * Holds the most recently shown tips dialog; showDialog sets it and the dialog's close button
     * resets it to null.
     */
    protected AlertDialog tipsDialog = null;
    protected Button placementButton;
    protected Button rotationButton;
    protected Button troubleButton;
    protected Button otherButton;
    protected LayoutInflater layoutInflater;
    /**
     * Each title serves as both the dialog title and the analytics parameter value, so a tap on
     * placement logs the placement title.
     */
    protected String placementTitle;
    protected String rotationTitle;
    protected String troubleTitle;
    protected String otherTitle;
    /**
     * Body strings for the web view; each pairs by prefix with one of the title fields above.
     */
    protected String placementText;
    protected String rotationText;
    protected String troubleText;
    protected String otherText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_infusion_tips);

        // Cached for dialogBuilder. It is set before any button can be tapped because the
        // listeners are only attached further down.
        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        placementTitle = getResources().getString(R.string.mt_infusion_tips_placement);
        rotationTitle = getResources().getString(R.string.mt_infusion_tips_rotation);
        troubleTitle = getResources().getString(R.string.mt_infusion_tips_trouble);
        otherTitle = getResources().getString(R.string.mt_infusion_tips_other);
        placementText = getResources().getString(R.string.mt_tips_placement);
        rotationText = getResources().getString(R.string.mt_tips_rotation);
        troubleText = getResources().getString(R.string.mt_tips_trouble);
        otherText = getResources().getString(R.string.mt_tips_other);
        placementButton = (Button) findViewById(R.id.infusion_tips_placement_button);
        rotationButton = (Button) findViewById(R.id.infusion_tips_rotation_button);
        troubleButton = (Button) findViewById(R.id.infusion_tips_trouble_button);
        otherButton = (Button) findViewById(R.id.infusion_tips_other_button);

        // All four listeners follow the same order: show the dialog first, then log "All About
        // Infusion Sets" with parameters that AnalyticsHelper.params builds from "Infusion Tips"
        // and the topic title.
        placementButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showDialog(placementTitle, placementText);
                        FlurryAgent.logEvent(
                                "All About Infusion Sets",
                                AnalyticsHelper.params("Infusion Tips", placementTitle));
                    }
                }
        );

        rotationButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showDialog(rotationTitle, rotationText);
                        FlurryAgent.logEvent(
                                "All About Infusion Sets",
                                AnalyticsHelper.params("Infusion Tips", rotationTitle));
                    }
                }
        );

        troubleButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showDialog(troubleTitle, troubleText);
                        FlurryAgent.logEvent(
                                "All About Infusion Sets",
                                AnalyticsHelper.params("Infusion Tips", troubleTitle));
                    }
                }
        );

        otherButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showDialog(otherTitle, otherText);
                        FlurryAgent.logEvent(
                                "All About Infusion Sets",
                                AnalyticsHelper.params("Infusion Tips", otherTitle));
                    }
                }
        );
    }

    /**
     * Builds a new dialog on every call instead of reusing one, so each tap shows the title and
     * text passed in; the previous reference is replaced.
     */
    protected void showDialog(String title, String text) {
        if (tipsDialog != null) {
            tipsDialog = null;
        }
        tipsDialog = dialogBuilder(title, text).create();
        tipsDialog.show();
    }

    /**
     * The view is inflated without a parent because the AlertDialog hosts it through setView,
     * which is why the InflateParams lint warning is suppressed.
     */
    @SuppressLint("InflateParams")
    protected AlertDialog.Builder dialogBuilder(String title, String text) {
        ViewGroup view = (ViewGroup) layoutInflater.inflate(R.layout.dialog_tips, null);

        CustomWebView webView = (CustomWebView) view.findViewById(R.id.webView);
        // Loads the tip text into the web view through setWebViewContent, which comes from
        // BaseActivity.
        setWebViewContent(webView, text, false, null, null);

        // The dialog is cancelable, so Back or a touch outside closes it without running the
        // close-button handler below.
        return new AlertDialog.Builder(this)
                .setTitle(title)
                .setCancelable(true)
                .setView(view)
                .setPositiveButton(R.string.mt_infusion_tips_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Dismisses the dialog, then drops the held reference so tipsDialog is
                        // null after a close through the button.
                        dialog.dismiss();
                        if (tipsDialog != null) {
                            tipsDialog = null;
                        }
                    }
                });
    }
}
