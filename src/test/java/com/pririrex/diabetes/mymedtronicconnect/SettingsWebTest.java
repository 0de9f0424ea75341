/*
 * Robolectric tests that drive the settings, details, web view, My order and push-notification
 * paths through the real activities, the shared preference store and the videos table of
 * App.self.db. The helpers seed video rows, read the app's download queue and collect analytics
 * lines logged under the FlurryAgent tag, so each test checks stored state rather than widgets
 * alone. Screens are started and followed with the inherited launch, follow and screen helpers.
 * Where a result is posted to the main looper, such as a toast, an analytics event or a delivered
 * broadcast, the test idles that looper before asserting.
 */
package com.pririrex.diabetes.mymedtronicconnect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.ProgressBar;

import com.pririrex.diabetes.mymedtronicconnect.activities.DetailsActivity;
import com.pririrex.diabetes.mymedtronicconnect.activities.MainActivity;
import com.pririrex.diabetes.mymedtronicconnect.activities.MyOrderActivity;
import com.pririrex.diabetes.mymedtronicconnect.activities.SettingsActivity;
import com.pririrex.diabetes.mymedtronicconnect.activities.WebViewActivity;
import com.pririrex.diabetes.mymedtronicconnect.database.DbHelper;
import com.pririrex.diabetes.mymedtronicconnect.providers.VideoProvider;
import com.pririrex.diabetes.mymedtronicconnect.utils.Preferences;
import com.urbanairship.push.PushManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, the information pages, the web view screen, My order and opening a push notification. */
public class SettingsWebTest extends AppTestBase {

    /**
     * Starting address for both web view tests, and the value the error-page test expects to stay
     * loaded when no redirect happens.
     */
    private static final String PAGE = "https://www.example.com/a";

    /**
     * Reads the same preference store the activities write, so assertions see exactly what Done
     * saved.
     */
    private static SharedPreferences prefs() {
        return Preferences.getPreferences(RuntimeEnvironment.getApplication());
    }

    /** Rows as the video listing stores them; the download task is stopped so the queue stays put. */
    private static void seedVideos(String... idAndStatus) {
        // Cancelling first keeps the background task from draining App.self.videosForDownload, so
        // queued() shows only what the screen under test added.
        App.self.downloadVideosTask.cancel(true);
        // Arguments are read as id,status pairs, so an odd count throws on idAndStatus[i + 1];
        // position_id takes the pair's array index, e.g. ("a","0","b","1") inserts positions 0 and
        // 2, with title equal to the id.
        for (int i = 0; i < idAndStatus.length; i += 2) {
            DbHelper.exec(App.self.db, "INSERT INTO videos (group_id,position_id,video_id,parent,title,url,status) VALUES (?,?,?,?,?,?,?)",
                    new String[] {"1", String.valueOf(i), idAndStatus[i], "", idAndStatus[i], "https://media-store.example/" + idAndStatus[i], idAndStatus[i + 1]});
        }
    }

    /**
     * Keeps queue order, which matters where a test compares against an exact one-element list.
     */
    private static List<String> queued() {
        List<String> ids = new ArrayList<String>();
        for (VideoProvider.DownloadInfo info : App.self.videosForDownload) {
            ids.add(info.getVideoId());
        }
        return ids;
    }

    /**
     * Fails with ClassCastException if the id is not a checkable view.
     */
    private static boolean checked(Activity activity, int id) {
        return ((CompoundButton) activity.findViewById(id)).isChecked();
    }

    /**
     * Each entry is the raw log message, so events are matched as text such as "logEvent: myOrder
     * {Open URL=...}".
     */
    private static List<String> flurry() {
        List<String> out = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
            out.add(item.msg);
        }
        return out;
    }

    private static WebViewActivity openWebView(String url) {
        // The address travels only in WebViewActivity.EXTRA_URL; the activity is expected to load
        // it on creation.
        return launch(new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra(WebViewActivity.EXTRA_URL, url), WebViewActivity.class);
    }

    // Job 1
    @Test
    public void settingsShowStoredChoicesAndDoneSavesThemAndQueuesVideos() {
        // Stored choices the screen must reflect on opening: Paradigm pump, Sof sensor and the Mio
        // infusion flag.
        prefs().edit().putString("initialSetupPump", "MiniMedParadigm").putString("initialSetupSensor", "SofSensor")
                .putBoolean("Mio", true).apply();
        // All four rows start at status 0, so any change afterwards comes from pressing Done.
        seedVideos("pump530basics", "0", "pump530alarms", "0", "enlitesensor", "0", "mioset", "0");
        SettingsActivity settings = launch(SettingsActivity.class);
        assertTrue(checked(settings, R.id.settings_pump_paradigm));
        assertTrue(checked(settings, R.id.settings_sensor_sof));
        assertTrue(checked(settings, R.id.settings_infusion_mio));
        assertFalse(checked(settings, R.id.settings_infusion_quick));

        settings.findViewById(R.id.settings_pump_530).performClick();
        settings.findViewById(R.id.settings_sensor_enlite).performClick();
        // Mio was already checked, so this tap toggles it off; Quick is switched on by the next
        // tap.
        settings.findViewById(R.id.settings_infusion_mio).performClick();
        settings.findViewById(R.id.settings_infusion_quick).performClick();
        // A true return means Done was accepted and the choices were stored.
        assertTrue(settings.onOptionsItemSelected(new RoboMenuItem(R.id.mt_settings_done_menu_item)));

        assertTrue(settings.isFinishing());
        assertEquals("MiniMed530", prefs().getString("initialSetupPump", ""));
        assertEquals("Enlite", prefs().getString("initialSetupSensor", ""));
        assertFalse(prefs().getBoolean("Mio", true));
        assertTrue(prefs().getBoolean("QuickSet", false));
        // Videos for the chosen pump and sensor move to status 2, while mioset stays 0 because Mio
        // was unchecked before Done.
        assertEquals(2, VideoTutorialsTest.status("pump530basics"));
        assertEquals(2, VideoTutorialsTest.status("enlitesensor"));
        assertEquals(0, VideoTutorialsTest.status("mioset"));
        assertTrue(queued().containsAll(Arrays.asList("pump530basics", "pump530alarms", "enlitesensor")));
        // Exactly three ids are queued: the two pump videos and the sensor video, with no
        // infusion-set video.
        assertEquals(3, queued().size());
    }

    @Test
    public void settingsDoneRules() {
        // pump530basics starts at status 1, which is what keeps it out of the queue later.
        seedVideos("pump530basics", "1", "pump530alarms", "0", "enlitesensor", "0");
        prefs().edit().putString("initialSetupPump", "MiniMed530").putString("initialSetupSensor", "Enlite").apply();

        // No infusion set: refused with the toast, nothing stored, the screen stays.
        SettingsActivity settings = launch(SettingsActivity.class);
        assertTrue(checked(settings, R.id.settings_pump_530));
        assertTrue(checked(settings, R.id.settings_sensor_enlite));
        // A false return with no infusion set checked means Done was refused.
        assertFalse(settings.onOptionsItemSelected(new RoboMenuItem(R.id.mt_settings_done_menu_item)));
        // The toast is shown through the main looper, so it is idled before the latest toast is
        // read.
        ShadowLooper.idleMainLooper();
        assertEquals(settings.getString(R.string.mt_initial_setup_error_toast), ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isFinishing());
        // Silhouette has not been chosen yet, so its absence shows nothing was stored by the
        // refused Done.
        assertFalse(prefs().contains("Silhouette"));
        assertTrue(queued().isEmpty());

        // Tapping the chosen sensor again clears it and saves no sensor; a downloaded video stays
        // downloaded and is not queued again.
        settings.findViewById(R.id.settings_sensor_enlite).performClick();
        assertFalse(checked(settings, R.id.settings_sensor_enlite));
        settings.findViewById(R.id.settings_infusion_silhouette).performClick();
        assertTrue(settings.onOptionsItemSelected(new RoboMenuItem(R.id.mt_settings_done_menu_item)));
        // A default of null would come back if the key were removed, so "" proves an empty sensor
        // was written instead.
        assertEquals("", prefs().getString("initialSetupSensor", null));
        assertTrue(prefs().getBoolean("Silhouette", false));
        assertEquals(1, VideoTutorialsTest.status("pump530basics"));
        // enlitesensor stays 0 because no sensor is chosen any more.
        assertEquals(0, VideoTutorialsTest.status("enlitesensor"));
        // Only the pump video still at status 0 is queued, so a row at status 1 is skipped.
        assertEquals(Arrays.asList("pump530alarms"), queued());
    }

    // Job 2
    @Test
    public void informationRowsOpenDetailsAndContactUsOpensWebView() throws Exception {
        SettingsActivity settings = launch(SettingsActivity.class);
        // rows and heads are parallel arrays: index i pairs a clickable row with the heading its
        // details page must show.
        int[] rows = {R.id.settings_tos_text, R.id.settings_policy_text, R.id.settings_practies_text, R.id.settings_safety_text};
        String[] heads = {"Terms of use", "Privacy policy", "Privacy practices", "Safety information"};
        for (int i = 0; i < rows.length; i++) {
            settings.findViewById(rows[i]).performClick();
            // Each click starts a new screen from settings, and follow is checked once per row.
            Activity details = follow(settings);
            assertEquals(DetailsActivity.class, details.getClass());
            assertTrue(screen(details).contains("Information\n"));
            assertTrue(screen(details).contains("web: " + heads[i] + " "));
        }
        settings.findViewById(R.id.settings_contact_us_text).performClick();
        Activity web = follow(settings);
        assertEquals(WebViewActivity.class, web.getClass());
        // The contact link goes to WebViewActivity with the string resource as its address, not to
        // DetailsActivity.
        assertTrue(screen(web).contains("web: " + settings.getString(R.string.mt_settings_contact_us_link) + "\n"));
    }

    // Job 3
    @Test
    public void webViewLoadsAddressShowsProgressMenuAndErrorPage() {
        WebViewActivity web = openWebView(PAGE);
        WebView view = (WebView) web.findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(view);
        assertEquals(PAGE, shadow.getLastLoadedUrl());

        ProgressBar progress = (ProgressBar) web.findViewById(R.id.actionbar_progress);
        // Callbacks are invoked directly on the clients the activity installed, standing in for
        // the WebView's own loading events.
        shadow.getWebViewClient().onPageStarted(view, PAGE, null);
        shadow.getWebChromeClient().onProgressChanged(view, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(40, progress.getProgress());
        shadow.getWebViewClient().onPageFinished(view, PAGE);
        // Finishing the page hides the bar again after a progress of 40 had made it visible.
        assertEquals(View.GONE, progress.getVisibility());

        // Two history entries give back and forward something to act on; each menu item must
        // return true and call its WebView method once.
        shadow.pushEntryToHistory(PAGE);
        shadow.pushEntryToHistory("https://www.example.com/b");
        assertTrue(web.onOptionsItemSelected(new RoboMenuItem(R.id.back)));
        assertEquals(1, shadow.getGoBackInvocations());
        assertTrue(web.onOptionsItemSelected(new RoboMenuItem(R.id.forward)));
        assertEquals(1, shadow.getGoForwardInvocations());
        assertTrue(web.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
        assertEquals(1, shadow.getReloadInvocations());

        shadow.getWebViewClient().onReceivedError(view, -2, "net::ERR_NAME_NOT_RESOLVED", "https://www.example.com/b?x=1");
        String error = shadow.getLastLoadedUrl();
        // Each parameter is percent-encoded, e.g. ":" becomes %3A, "/" becomes %2F, "?" becomes
        // %3F and "=" becomes %3D, so the failing address survives as one query value.
        assertEquals("file:///android_asset/web/error.html?url=https%3A%2F%2Fwww.example.com%2Fb%3Fx%3D1"
                + "&description=net%3A%3AERR_NAME_NOT_RESOLVED&code=-2", error);
        // The error page address is answered by the client itself, and its body must contain the
        // error text.
        WebResourceResponse page = shadow.getWebViewClient().shouldInterceptRequest(view, error);
        // The \A delimiter makes Scanner return the whole stream as a single token.
        assertTrue(new Scanner(page.getData(), "UTF-8").useDelimiter("\\A").next().contains("This page could not be loaded"));

        // Recreated, as on rotation, the screen comes back on the page it showed.
        ActivityController<WebViewActivity> shown = Robolectric.buildActivity(WebViewActivity.class, web.getIntent()).setup();
        shadowOf((WebView) shown.get().findViewById(R.id.webview)).pushEntryToHistory("https://www.example.com/b");
        Bundle saved = new Bundle();
        shown.pause().saveInstanceState(saved).stop().destroy();
        // The restored activity gets the saved bundle, so its WebView must come back on the last
        // history entry rather than the intent address.
        WebViewActivity again = Robolectric.buildActivity(WebViewActivity.class, web.getIntent()).setup(saved).get();
        assertEquals("https://www.example.com/b", ((WebView) again.findViewById(R.id.webview)).getUrl());
    }

    @Test
    public void webViewNavigationRules() {
        WebViewActivity web = openWebView(PAGE);
        WebView view = (WebView) web.findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(view);
        WebViewClient client = shadow.getWebViewClient();

        // Back and forward are greyed out until there is history; a progress update refreshes them.
        RoboMenu menu = new RoboMenu(web);
        // A fresh menu is created and prepared, matching what the framework does before showing
        // it.
        web.onCreateOptionsMenu(menu);
        web.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.back).isEnabled());
        // A color filter on the icon is how the disabled state is shown; it is removed once back
        // is enabled.
        assertNotNull(menu.findItem(R.id.back).getIcon().getColorFilter());
        shadow.pushEntryToHistory(PAGE);
        shadow.pushEntryToHistory("https://www.example.com/b");
        // This progress update is what refreshes the item states before the next prepare.
        shadow.getWebChromeClient().onProgressChanged(view, 100);
        web.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.back).isEnabled());
        assertNull(menu.findItem(R.id.back).getIcon().getColorFilter());
        assertFalse(menu.findItem(R.id.forward).isEnabled());

        // Back from the error page passes over it and over the failing address: [A, B, B, error] -> A.
        shadow.pushEntryToHistory("https://www.example.com/b");
        shadow.pushEntryToHistory("file:///android_asset/web/error.html?url=b&description=x&code=-2");
        web.onBackPressed();
        // One goBack call per step, so three calls reach A; the count changes if entries are
        // skipped differently.
        assertEquals(3, shadow.getGoBackInvocations());
        assertFalse(web.isFinishing());
        // With nothing usable behind, Back leaves the screen.
        web.onBackPressed();
        assertTrue(web.isFinishing());

        // An error on the error page itself does not redirect again; other asset addresses are
        // served from the assets with the query dropped, missing ones fall back to the WebView.
        String error = "file:///android_asset/web/error.html?url=b";
        client.onReceivedError(view, -6, "refused", error);
        // PAGE is still the last loaded address, so the error page was not loaded a second time.
        assertEquals(PAGE, shadow.getLastLoadedUrl());
        // The ?v=2 query is dropped, so the lookup finds the stylesheet asset.
        assertNotNull(client.shouldInterceptRequest(view, "file:///android_asset/web/pririrex_styles.css?v=2"));
        assertNull(client.shouldInterceptRequest(view, "file:///android_asset/web/none.html"));
        // Non-asset addresses are not intercepted and load from the network through the WebView.
        assertNull(client.shouldInterceptRequest(view, PAGE));

        // A followed link is still loaded by the WebView itself.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://www.example.com/c"));
    }

    // Job 4
    @Test
    public void myOrderLoadsOrderPageAndReportsFollowedLinks() {
        MyOrderActivity order = launch(MyOrderActivity.class);
        WebView view = (WebView) order.findViewById(R.id.webview);
        assertEquals(order.getString(R.string.mt_myorder_url), shadowOf(view).getLastLoadedUrl());

        // The link is still loaded by the WebView, yet it must be reported to analytics.
        assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://www.example.com/order/2"));
        // The event is logged through the main looper, so it is idled before the log is read.
        ShadowLooper.idleMainLooper();
        assertTrue(flurry().contains("logEvent: myOrder {Open URL=https://www.example.com/order/2}"));
    }

    @Test
    public void myOrderReportsLinksOnlyWhileShown() {
        ActivityController<MyOrderActivity> controller = Robolectric.buildActivity(MyOrderActivity.class).setup();
        WebView view = (WebView) controller.get().findViewById(R.id.webview);
        // While paused, a followed link must not be reported; after resume it must be.
        controller.pause();
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://www.example.com/hidden");
        ShadowLooper.idleMainLooper();
        controller.resume();
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://www.example.com/shown");
        ShadowLooper.idleMainLooper();
        String all = flurry().toString();
        assertFalse(all.contains("hidden"));
        assertTrue(all.contains("Open URL=https://www.example.com/shown"));
    }

    // Job 5
    @Test
    public void openedPushNotificationOpensHomeScreen() {
        Context app = RuntimeEnvironment.getApplication();
        // The broadcast is explicit to the receiver class registered with PushManager, so only
        // that receiver handles it.
        app.sendBroadcast(new Intent("com.urbanairship.push.NOTIFICATION_OPENED")
                .setClass(app, PushManager.shared().getIntentReceiver()));
        ShadowLooper.idleMainLooper();
        Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // Masking with the three flags compares only those flags and ignores any others on the
        // intent.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP,
                home.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));

        // A received push that was not opened starts nothing.
        app.sendBroadcast(new Intent("com.urbanairship.push.PUSH_RECEIVED")
                .setClass(app, PushManager.shared().getIntentReceiver()));
        ShadowLooper.idleMainLooper();
        // getNextStartedActivity consumes the home intent above, so null here means the received
        // push started nothing further.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
