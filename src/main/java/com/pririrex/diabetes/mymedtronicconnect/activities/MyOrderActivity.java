/*
 * Shows a web page whose URL comes from a string resource, and logs an analytics event when the
 * screen opens. While resumed, it listens on the local broadcast manager for
 * "local:MyOrderLinkClicked" and logs each broadcast URL under the same event name.
 */
package com.pririrex.diabetes.mymedtronicconnect.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.flurry.android.FlurryAgent;
import com.pririrex.diabetes.mymedtronicconnect.App;
import com.pririrex.diabetes.mymedtronicconnect.R;
import com.pririrex.diabetes.mymedtronicconnect.utils.AnalyticsHelper;

public class MyOrderActivity extends WebViewActivity {

    protected final BroadcastReceiver linkClickedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The URL is read from the EXTRA_URL extra and falls back to an empty string when that
            // key is absent.
            FlurryAgent.logEvent("myOrder",
                    AnalyticsHelper.params("Open URL",
                            intent.getExtras().getString("EXTRA_URL", "")));
        }
    };

    @Override
    protected void initialize() {
        setupActionBar(R.string.mt_myorder_title);
        webView.loadUrl(getString(R.string.mt_myorder_url));
        FlurryAgent.logEvent("myOrder");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration here is paired with unregistration in onPause, so link events are only
        // logged while the screen is in the foreground.
        App.self.getLocalBroadcastManager().registerReceiver(linkClickedReceiver, new IntentFilter("local:MyOrderLinkClicked"));
    }

    @Override
    protected void onPause() {
        App.self.getLocalBroadcastManager().unregisterReceiver(linkClickedReceiver);
        super.onPause();
    }
}
