package com.pririrex.diabetes.mymedtronicconnect.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import com.flurry.android.FlurryAgent;
import com.pririrex.diabetes.mymedtronicconnect.App;
import com.pririrex.diabetes.mymedtronicconnect.R;
import com.pririrex.diabetes.mymedtronicconnect.models.Video;
import com.pririrex.diabetes.mymedtronicconnect.utils.Helper;
import com.pririrex.diabetes.mymedtronicconnect.utils.WebAppInterface;

public abstract class BaseActivity extends ActionBarActivity implements ActionBar.OnNavigationListener {
    protected String[] infusionIds;
    /**
     * Extra key that carries the clicked URL on the LOCAL_BROADCAST_ACTION broadcast sent from
     * setWebViewContent.
     */
    public final static String WEBVIEW_URL = "WEBVIEW_URL";
    public final static String LOCAL_BROADCAST_ACTION = "local:WebViewLinkClicked";
    /**
     * Non-null only while a dialog opened by showProgress is on screen; dismissProgress resets it
     * to null.
     */
    protected ProgressDialog progressDialog;
    protected ArrayAdapter<ActionBarItem> actionBarAdapter;
    /**
     * Title resource of the screen currently showing, set by setupActionBar and compared in
     * onNavigationItemSelected so that reselecting the current section does nothing.
     */
    protected int currentTitleResId;
    /**
     * Assigned each time getCustomRootLayout runs, so the progress setters only work after some
     * setContentView call.
     */
    protected ProgressBar actionBarProgress = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        infusionIds = getResources().getStringArray(R.array.infusion_ids);
    }

    @Override
    public void setContentView(View view) {
        getCustomRootLayout().addView(view);
    }

    @Override
    public void setContentView(int layoutResId) {
        getLayoutInflater().inflate(layoutResId, getCustomRootLayout(), true);
    }

    @Override
    public void setContentView(View view, android.view.ViewGroup.LayoutParams params) {
        getCustomRootLayout().addView(view, params);
    }

    /**
     * Each call replaces the whole window content with activity_base, so calling any
     * setContentView twice drops the earlier content instead of adding to it.
     */
    protected ViewGroup getCustomRootLayout() {
        super.setContentView(R.layout.activity_base);

        actionBarProgress = (ProgressBar) findViewById(R.id.actionbar_progress);

        return (ViewGroup)findViewById(R.id.custom_root);
    }

    /**
     * Resolves the theme's actionBarSize and converts it to pixels. API 11 and later read the
     * framework attribute and older versions read the support library attribute. Returns 0 when
     * the theme does not define it.
     */
    protected int getActionBarHeight() {
        int result = 0;
        TypedValue tv = new TypedValue();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                result = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            }
        } else {
            if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
                result = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            }
        }
        return result;
    }

    /**
     * Entries are added in a fixed order and matched by title resource. For example, passing
     * mt_blog_title selects index 1, while a title that matches no entry leaves the default
     * selection at index 0.
     */
    protected void setupActionBar(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        // Set before the navigation callbacks are registered, so the selection event raised while
        // the list is set up matches the current title and starts no activity.
        currentTitleResId = titleResId;
        actionBarAdapter = new ArrayAdapter<ActionBarItem>(this, R.layout.support_simple_spinner_dropdown_item);
        actionBarAdapter.add(new ActionBarItem(this, R.string.mt_main_title));
        actionBarAdapter.add(new ActionBarItem(this, R.string.mt_blog_title));
        actionBarAdapter.add(new ActionBarItem(this, R.string.mt_actions_title));
        actionBarAdapter.add(new ActionBarItem(this, R.string.mt_help_title));
        actionBarAdapter.add(new ActionBarItem(this, R.string.mt_myorder_title));
        actionBarAdapter.add(new ActionBarItem(this, R.string.mt_settings_title));

        actionBar.setListNavigationCallbacks(actionBarAdapter, this);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

        int len = actionBarAdapter.getCount();
        for (int i = 0; i < len; i++) {
            if (actionBarAdapter.getItem(i).titleResId == titleResId) {
                actionBar.setSelectedNavigationItem(i);
                break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        // The Up arrow enabled in setupActionBar only closes this activity and does not start a
        // parent screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        // Navigation is keyed by title resource, not by position, so changing the order of entries
        // in setupActionBar keeps this mapping valid.
        int selectedTitleResId = actionBarAdapter.getItem(itemPosition).titleResId;
        if (selectedTitleResId != currentTitleResId) {
            // The current screen is finished before the new one starts, so sections replace each
            // other instead of stacking. mt_main_title has no case below, so choosing it only
            // finishes this activity.
            finish();

            switch (selectedTitleResId) {
                case R.string.mt_myorder_title:
                    startActivity(new Intent(this, MyOrderActivity.class));
                    break;

                case R.string.mt_blog_title:
                    startActivity(new Intent(this, BlogActivity.class));
                    break;

                case R.string.mt_actions_title:
                    startActivity(new Intent(this, ActionsActivity.class));
                    break;

                case R.string.mt_help_title:
                    startActivity(new Intent(this, HelpActivity.class));
                    break;

                case R.string.mt_settings_title:
                    startActivity(new Intent(this, SettingsActivity.class));
                    break;
            }
        }

        return true;
    }

    /**
     * Both progress helpers assume actionBarProgress has been found, which happens in
     * getCustomRootLayout.
     */
    protected void setActionBarProgressVisibility(boolean visibility) {
        actionBarProgress.setVisibility(visibility ? ProgressBar.VISIBLE : ProgressBar.GONE);
    }

    protected void setActionBarProgressValue(int value) {
        actionBarProgress.setProgress(value);
    }

    /**
     * Shows an indeterminate dialog that cannot be cancelled, with an empty title. Returns true
     * only when a new dialog was created; while one is already shown the call returns false and
     * keeps the old message.
     */
    protected boolean showProgress(int resId) {
        boolean result = false;

        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(this, "", getString(resId), true, false);
            result = true;
        }

        return result;
    }

    protected void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * getHitRect first fills the rectangle, then getLocalVisibleRect overwrites it with the
     * visible part of view. The result is true when any part of view is on screen.
     */
    protected boolean isViewVisible(ScrollView scrollView, View view) {
        Rect scrollRect = new Rect();
        scrollView.getHitRect(scrollRect);
        return view.getLocalVisibleRect(scrollRect);
    }

    /**
     * Online and offline videos both open VideoPlayerActivity with the id under "EXTRA_ID". A
     * downloading video shows a toast, and other statuses do nothing. Any exception from the
     * lookup or the launch is swallowed, so a failed call has no visible effect.
     */
    protected void playVideo(String id) {
        Intent intent;
        try {
            switch (Video.findById(id).getStatus()) {
                case Video.STATUS_ONLINE:
                    intent = new Intent(this, VideoPlayerActivity.class);
                    intent.putExtra("EXTRA_ID", id);
                    startActivity(intent);
                    break;

                case Video.STATUS_OFFLINE:
                    intent = new Intent(this, VideoPlayerActivity.class);
                    intent.putExtra("EXTRA_ID", id);
                    startActivity(intent);
                    break;

                case Video.STATUS_DOWNLOADING:
                    Helper.showToast(R.string.mt_video_downloading_error);
                    break;
            }
        } catch (Exception e) {
        }
    }

    @SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
    protected void setWebViewContent(final WebView webView, String text, boolean useJS, WebAppInterface webAppInterface, String name) {
        WebSettings webSettings = webView.getSettings();
        // JavaScript is switched on whatever useJS says. useJS only controls whether the interface
        // object and the comments button are added.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);

        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(true);

        // The interface is registered only when both the object and the name are given; the same
        // condition guards the comments markup below.
        if (useJS) {
            if (webAppInterface != null && name != null) {
                webView.addJavascriptInterface(webAppInterface, name);
            }
        }

        // Consuming every long press blocks the WebView's default long-press handling.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return true;
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean result;
                try {
                    // Web links open in the system browser and are announced through the local
                    // broadcast. Returning true keeps the WebView itself from loading them.
                    if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                        // Send a url to system web browser
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(url)));

                        // Notify a web url has been clicked
                        App.self.getLocalBroadcastManager().sendBroadcast(new Intent(LOCAL_BROADCAST_ACTION).putExtra(WEBVIEW_URL, url));

                        result = true;
                    } else {
                        String videoId = "";
                        if (url.startsWith("watch://mio")) {
                            videoId = infusionIds[0];
                        } else if (url.startsWith("watch://quick")) {
                            videoId = infusionIds[1];
                        } else if (url.startsWith("watch://silhouette")) {
                            videoId = infusionIds[2];
                        } else if (url.startsWith("watch://sure")) {
                            videoId = infusionIds[3];
                        }

                        if (!"".equals(videoId)) {
                            playVideo(videoId);
                        }

                        result = true;
                    }
                } catch (Exception e) {
                    // If anything above throws, the decision falls back to WebViewClient's default
                    // handling.
                    result = super.shouldOverrideUrlLoading(view, url);
                }

                return result;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Lets a caller hide the WebView until the page has loaded; it becomes visible
                // once loading finishes.
                if (webView.getVisibility() == View.GONE) {
                    webView.setVisibility(View.VISIBLE);
                }
            }

            @SuppressLint("NewApi")
            @Override
            public void onScaleChanged(WebView view, float oldScale, float newScale) {
                // evaluateJavascript exists only from KitKat on. After a zoom change, it pins the
                // html element's width to the current inner window width.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript("document.querySelector('html').style.width = window.innerWidth + 'px';", null);
                }
            }
        });

        webView.setLongClickable(false);

        // Limit images to the width of the view
        text = text.replace("<img ", "<img style=\"max-width:100%;\" ");

        // The fragment goes into a full page that links a stylesheet from the app assets. The
        // asset base URL passed to loadDataWithBaseURL lets that file: link and relative
        // references resolve.
        StringBuilder contentBuilder = new StringBuilder();
        contentBuilder.append("<html><head>");
        contentBuilder.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/web/pririrex_styles.css\" />");
        contentBuilder.append("</head><body>");
        contentBuilder.append(text);

        if (useJS) {
            if (webAppInterface != null && name != null) {
                // The button's script calls Android.showComments(), so it only works when the
                // interface was registered under the name "Android".
                contentBuilder.append("<input type=\"button\" style=\"width:100%;\" value=\"Comments\" onClick=\"showCommentsScreen()\"/>");
                contentBuilder.append("<script type=\"text/javascript\">function showCommentsScreen() {Android.showComments();}</script>");
            }
        }

        contentBuilder.append("</body></html>");

        webView.loadDataWithBaseURL("file:///android_asset/", contentBuilder.toString(), "text/html", "UTF-8", null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Sessions are opened and closed per visible activity; the session ends before
        // super.onStop runs.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        FlurryAgent.onEndSession(this);
        super.onStop();
    }

    /**
     * Spinner entry holding a title resource for matching and its text resolved once at
     * construction. toString returns the text because ArrayAdapter uses toString to render each
     * row.
     */
    protected static class ActionBarItem {
        public int titleResId;
        public String title;

        public ActionBarItem(Context context, int titleResId) {
            this.titleResId = titleResId;
            this.title = context.getString(titleResId);
        }

        @Override
        public String toString() {
            return title;
        }
    }
}
