/*
 * Shows the page named by the EXTRA_URL intent extra in a CustomWebView, with refresh, back and
 * forward menu items. The back and forward items are enabled to match the WebView history. Load
 * progress reported by the chrome client drives the action bar progress and refreshes those
 * navigation flags. Each url the page navigates to is also sent as a local broadcast. Failed loads
 * are replaced by a bundled error page, and back navigation skips that page and repeated entries.
 */
package com.pririrex.diabetes.mymedtronicconnect.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pririrex.diabetes.mymedtronicconnect.App;
import com.pririrex.diabetes.mymedtronicconnect.R;
import com.pririrex.diabetes.mymedtronicconnect.utils.Helper;
import com.pririrex.diabetes.mymedtronicconnect.widget.CustomWebView;

import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Class for displaying html pages
 */
public class WebViewActivity extends BaseActivity {

    /**
     * Bundle key under which the WebView state is saved and read back.
     */
    protected static final String KEY_WEBVIEW = "KEY_WEBVIEW";
    /**
     * Failed loads redirect here with the failing url, description and code as query parameters.
     */
    protected static final String ERROR_PAGE_URL = "file:///android_asset/web/error.html";

    public static final String LOCAL_BROADCAST_ACTION = "local:MyOrderLinkClicked";
    /**
     * Names both the url extra read at start and the extra on each link broadcast.
     */
    public static final String EXTRA_URL = "EXTRA_URL";

    protected CustomWebView webView;
    protected Bundle webViewState;

    /**
     * Last known canGoBack and canGoForward values, read by onPrepareOptionsMenu and kept current
     * by updateNavigation.
     */
    protected boolean goBackEnabled;
    protected boolean goForwardEnabled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webview);

        initWebView();
        initialize();
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void initWebView() {
        webView = (CustomWebView) findViewById(R.id.webview);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setCacheMode(WebSettings.LOAD_NORMAL);
        webSettings.setPluginState(WebSettings.PluginState.ON);

        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(true);
        // Long presses are consumed and long-clicking is turned off, so a long press does nothing.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        webView.setLongClickable(false);

        webView.setWebViewClient(new CustomWebViewClient());
        webView.setWebChromeClient(new CustomWebChromeClient());
    }

    protected void initialize() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String url = getIntent().getStringExtra(WebViewActivity.EXTRA_URL);
        // A missing extra loads the empty string.
        if (url == null) url = "";

        webView.loadUrl(url);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs before onResume, which applies this bundle to the WebView.
        webViewState = savedInstanceState.getBundle(KEY_WEBVIEW);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the WebView state into a fresh bundle. webViewState keeps only a restored state,
        // so a plain pause and resume does not restore the page over itself.
        Bundle state = new Bundle();
        webView.saveState(state);
        outState.putBundle(KEY_WEBVIEW, state);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webViewState != null)
            webView.restoreState(webViewState);

        try {
            // WebView.onResume and onPause are looked up by reflection; if the lookup or call
            // fails, the exception is logged and the activity carries on.
            Method onResume = WebView.class.getMethod("onResume");
            onResume.invoke(webView);
        } catch (Exception ex) {
            Helper.log(ex);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            Method onPause = WebView.class.getMethod("onPause");
            onPause.invoke(webView);
        } catch (Exception ex) {
            Helper.log(ex);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first walks the web history; the activity handles it only when doGoBack finds no
        // earlier page.
        if (!doGoBack())
            super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_webview_activity, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each item is enabled from the cached flags, and its icon is then tinted to match.
        updateMenuIcon(menu.findItem(R.id.back).setEnabled(goBackEnabled));
        updateMenuIcon(menu.findItem(R.id.forward).setEnabled(goForwardEnabled));

        return super.onPrepareOptionsMenu(menu);
    }

    protected void updateMenuIcon(MenuItem item) {
        // mutate gives this item its own drawable state, so the tint does not spread to other
        // users of the icon. Disabled icons turn light gray with SRC_IN keeping their shape, and
        // enabled ones lose the filter.
        Drawable icon = item.getIcon().mutate();
        if (item.isEnabled())
            icon.setColorFilter(null);
        else
            icon.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN);

        item.setIcon(icon);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.refresh:
                webView.reload();
                break;
            case R.id.back:
                doGoBack();
                break;
            case R.id.forward:
                doGoForward();
                break;
            default:
                // Items this menu does not define, such as Up, go to the base class.
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Called on every progress change, so the menu is only invalidated when a flag actually
     * changed.
     */
    protected void updateNavigation() {
        boolean invalidate = false;

        if (webView.canGoBack() != goBackEnabled) {
            goBackEnabled = webView.canGoBack();
            invalidate = true;
        }

        if (webView.canGoForward() != goForwardEnabled) {
            goForwardEnabled = webView.canGoForward();
            invalidate = true;
        }

        if (invalidate)
            supportInvalidateOptionsMenu();
    }

    protected void doGoForward() {
        webView.goForward();
        updateNavigation();
    }

    /**
     * Returns false when no earlier usable page exists. Example: history A, B, B, error page with
     * current index 3. Index 3 is skipped as an error, index 2 matches B at 1, and index 1 differs
     * from A at 0. selected ends at 0 and goBackOrForward(-3) lands on A.
     */
    protected boolean doGoBack() {
        boolean result;

        webView.stopLoading();
        WebBackForwardList list = webView.copyBackForwardList();
        int currentSelected = list.getCurrentIndex();

        // Walk back over error pages and repeated entries of the same url
        int selected = currentSelected;
        while (selected >= 0) {
            WebHistoryItem history = list.getItemAtIndex(selected);
            selected--;

            // Null entries are skipped like error pages.
            if ( history == null ) continue;

            String url = history.getUrl();
            if (url.startsWith(ERROR_PAGE_URL)) continue;

            // The oldest entry has nothing before it, so selected is -1 and the method returns
            // false.
            if (selected < 0) break;

            WebHistoryItem prev = list.getItemAtIndex(selected);
            if ((prev == null) || !url.equals(prev.getUrl()))
                break;
        }

        if ( selected < 0 )
            result = false;
        else {
            // The offset is negative: in the example 0 - 3 = -3.
            webView.goBackOrForward(selected - currentSelected);
            updateNavigation();
            result = true;
        }

        return result;
    }

    /**
     * Passes progress from 0 to 100 to the action bar and re-checks the history flags on every
     * update while a page loads.
     */
    protected class CustomWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            setActionBarProgressValue(newProgress);

            updateNavigation();
        }
    }

    protected class CustomWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every non-null url is broadcast; returning the default result lets the WebView still
            // load it itself.
            if ( url != null ) {
                App.self.getLocalBroadcastManager()
                        .sendBroadcast(new Intent(LOCAL_BROADCAST_ACTION)
                                .putExtra(EXTRA_URL, url));
            }

            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            setActionBarProgressVisibility(true);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            setActionBarProgressVisibility(false);
        }

        @SuppressLint("NewApi")
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            WebResourceResponse response = null;

            if (url.startsWith("file:///android_asset/")) {
                try {
                    Uri uri = Uri.parse( url.replaceFirst("file:///android_asset/", "") );
                    response = new WebResourceResponse(
                            "text/html",
                            "UTF-8",
                            view.getContext().getAssets().open(uri.getPath()));
                } catch (Exception ex) {
                    Helper.log(ex);
                }
            }

            return response;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Helper.log(String.format(Locale.US, "%d %s \"%s\"", errorCode, description, failingUrl));

            // Failures of the error page itself are not redirected, so it never loads itself in a
            // loop. A failed page becomes error.html?url=<encoded url>&description=<encoded
            // text>&code=<code>.
            if (!failingUrl.startsWith(ERROR_PAGE_URL)) {
                view.stopLoading();
                view.loadUrl(String.format(Locale.US, "%s?url=%s&description=%s&code=%s",
                        ERROR_PAGE_URL,
                        Helper.urlEncode(failingUrl),
                        Helper.urlEncode(description),
                        String.valueOf(errorCode)
                ));
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Every SSL error cancels the load.
            handler.cancel();
        }

        @Override
        @SuppressLint("NewApi")
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            // On KitKat and later, after each zoom, the html element's width is set to
            // window.innerWidth in pixels; it runs on the activity's webView field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                webView.evaluateJavascript("document.querySelector('html').style.width = window.innerWidth + 'px';", null);
        }
    }
}
