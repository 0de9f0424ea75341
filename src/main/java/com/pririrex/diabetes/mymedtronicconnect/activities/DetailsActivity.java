/*
 * Shows a title and text passed in intent extras: the title goes in the action bar and the text in
 * a CustomWebView, and a read event is logged with the summary. While the screen is resumed, it
 * listens for "local:WebViewLinkClicked" broadcasts. It logs the clicked URL only when the title
 * matches the travel tips string.
 */
package com.pririrex.diabetes.mymedtronicconnect.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.flurry.android.FlurryAgent;
import com.pririrex.diabetes.mymedtronicconnect.App;
import com.pririrex.diabetes.mymedtronicconnect.R;
import com.pririrex.diabetes.mymedtronicconnect.utils.AnalyticsHelper;
import com.pririrex.diabetes.mymedtronicconnect.utils.Helper;
import com.pririrex.diabetes.mymedtronicconnect.widget.CustomWebView;

@SuppressWarnings({"FieldCanBeLocal"})
public class DetailsActivity extends BaseActivity {

    // Intent extra keys. Missing values go through Helper.defaultize with "" as the fallback.
    public static final String EXTRA_TITLE = "EXTRA_TITLE";
    public static final String EXTRA_TEXT = "EXTRA_TEXT";
    public static final String EXTRA_SUMMARY = "EXTRA_SUMMARY";

    protected String title;
    protected String text;
    protected String summary;
    protected CustomWebView detailsWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_details);

        detailsWebView = (CustomWebView) findViewById(R.id.details_text);
        title = Helper.defaultize(getIntent().getStringExtra(EXTRA_TITLE), "");
        text = Helper.defaultize(getIntent().getStringExtra(EXTRA_TEXT), "");
        summary = Helper.defaultize(getIntent().getStringExtra(EXTRA_SUMMARY), "");

        getSupportActionBar().setTitle(title);
        setWebViewContent(detailsWebView, text, false, null, null);
        FlurryAgent.logEvent(title, AnalyticsHelper.params("Read", summary));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration is paired with the unregister in onPause, so link clicks are handled only
        // while this screen is in front.
        App.self.getLocalBroadcastManager().registerReceiver(linkClickedReceiver, new IntentFilter("local:WebViewLinkClicked"));
    }

    @Override
    protected void onPause() {
        App.self.getLocalBroadcastManager().unregisterReceiver(linkClickedReceiver);
        super.onPause();
    }

    protected final BroadcastReceiver linkClickedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the travel tips screen logs followed links; the URL comes from the
            // "WEBVIEW_URL" extra.
            if (title != null && title.equals(getString(R.string.mt_travel_tips_title))) {
                String url = intent.getStringExtra("WEBVIEW_URL");
                FlurryAgent.logEvent(title, AnalyticsHelper.params("Travel Tips, Follow URL", url));
            }
        }
    };
}
