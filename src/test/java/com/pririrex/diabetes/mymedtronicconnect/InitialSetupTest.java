/*
 * Tests the first-run setup screen in two cases. With the stub server up, the screen lists four
 * videos as checkboxes and refuses Done until a pump and an infusion set are chosen. It then
 * stores the choices in preferences, writes eight video rows, queues seven of them for download
 * and opens home. With the server stopped, it shows the no-network toast and hides the video
 * section, yet still saves the choices and opens home with an empty videos table. launchSetup is
 * used so that no test clicks before the list task ends.
 */
package com.pririrex.diabetes.mymedtronicconnect;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pririrex.diabetes.mymedtronicconnect.activities.InitialSetupActivity;
import com.pririrex.diabetes.mymedtronicconnect.activities.MainActivity;
import com.pririrex.diabetes.mymedtronicconnect.providers.VideoProvider;
import com.pririrex.diabetes.mymedtronicconnect.utils.Preferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InitialSetupTest extends AppTestBase {

    /** Launches the setup and idles the main looper until the video list task has finished. */
    static Activity launchSetup() throws Exception {
        Activity setup = launch(InitialSetupActivity.class);
        // Clicking before this holds would act on a screen whose checkbox rows may not exist yet.
        waitFor(1000, () -> setup.findViewById(R.id.button_done).isEnabled());
        return setup;
    }

    /**
     * Clicks the ids in the order given; order matters where a later click depends on an earlier
     * one, as Done does when passed last.
     */
    static void click(Activity activity, int... ids) {
        for (int id : ids) {
            activity.findViewById(id).performClick();
        }
    }

    /**
     * Takes and removes the next started intent, so a second call returns the start after it; with
     * nothing started it fails with NullPointerException.
     */
    static String nextScreen(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void setupListsStoreVideosChecksChoicesAndQueuesDownloads() throws Exception {
        ReplacementServer.startShared();
        Activity setup = launchSetup();
        ViewGroup rows = (ViewGroup) setup.findViewById(R.id.video_container);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            names.add(((CheckBox) rows.getChildAt(i)).getText().toString());
        }
        assertEquals(Arrays.asList("Welcome", "Pump Basics", "Infusion Sets", "Enlite\u00AE Sensor"), names);

        // Done with nothing chosen: the pump and infusion titles both get the same error text and
        // the screen stays open.
        click(setup, R.id.button_done);
        String error = setup.getString(R.string.mt_initial_setup_error_title);
        assertEquals(error, ((TextView) setup.findViewById(R.id.pump_title)).getError().toString());
        assertEquals(error, ((TextView) setup.findViewById(R.id.infusion_title)).getError().toString());
        // Idled so anything the click posted has run before the toast text is read.
        ShadowLooper.idleMainLooper();
        assertEquals(setup.getString(R.string.mt_initial_setup_error_toast), ShadowToast.getTextOfLatestToast());
        assertFalse(setup.isFinishing());

        // Stops the download task so that the queue Done fills stays as it is.
        App.self.downloadVideosTask.cancel(true);
        // One pump, one sensor and one infusion set are picked; the Infusion Sets video checkbox
        // is ticked on the next line.
        click(setup, R.id.pump_530, R.id.sensor_enlite, R.id.infusion_mio);
        rows.getChildAt(2).performClick(); // Infusion Sets
        click(setup, R.id.button_done);

        SharedPreferences prefs = Preferences.getPreferences(setup);
        // Choices are stored under fixed keys such as initialSetupPump and initialSetupSensor, not
        // under their on-screen labels.
        assertTrue(prefs.getBoolean("initialSetup", false));
        assertEquals("MiniMed530", prefs.getString("initialSetupPump", null));
        assertEquals("Enlite", prefs.getString("initialSetupSensor", null));
        assertTrue(prefs.getBoolean("Mio", false));
        // The default of true makes this check prove that a false was actually written for
        // QuickSet.
        assertFalse(prefs.getBoolean("QuickSet", true));
        List<String> queued = new ArrayList<>();
        for (VideoProvider.DownloadInfo item : App.self.videosForDownload) {
            queued.add(item.getVideoId());
        }
        // Rows are read in insert order by _id and joined as video_id=status.
        Cursor videos = App.self.db.rawQuery("SELECT video_id,status FROM videos ORDER BY _id", null);
        List<String> stored = new ArrayList<>();
        while (videos.moveToNext()) {
            stored.add(videos.getString(0) + "=" + videos.getInt(1));
        }
        videos.close();
        // Only the first video has status 0 and is left out of the queue; every other row has
        // status 2 and is queued in the same order as in the table.
        assertEquals(Arrays.asList("welcome=0", "pump530basics=2", "pump530alarms=2", "mioset=2", "quickset=2",
                "silhouetteset=2", "sureset=2", "enlitesensor=2"), stored);
        assertEquals(Arrays.asList("pump530basics", "pump530alarms", "mioset", "quickset", "silhouetteset", "sureset",
                "enlitesensor"), queued);
        // Setup closes itself when it starts MainActivity.
        assertTrue(setup.isFinishing());
        assertEquals(MainActivity.class.getName(), nextScreen(setup));
    }

    @Test
    public void storeUnreachableShowsToastAndDoneStillOpensHome() throws Exception {
        // startShared returns the server, which is stopped at once, so the store request fails.
        ReplacementServer.startShared().stop();
        Activity setup = launchSetup();
        assertEquals(setup.getString(R.string.mt_common_no_network_connection), ShadowToast.getTextOfLatestToast());
        // With no list received, the title of the video section is hidden.
        assertEquals(View.GONE, setup.findViewById(R.id.video_title).getVisibility());

        click(setup, R.id.pump_paradigm, R.id.infusion_quick, R.id.button_done);
        SharedPreferences prefs = Preferences.getPreferences(setup);
        assertTrue(prefs.getBoolean("initialSetup", false));
        assertEquals("MiniMedParadigm", prefs.getString("initialSetupPump", null));
        // No sensor was clicked, so the sensor key stays absent rather than empty.
        assertNull(prefs.getString("initialSetupSensor", null));
        // With no list, no video rows are written; DataRulesTest.count is reused to count them.
        assertEquals(0, DataRulesTest.count(App.self.db, "SELECT * FROM videos"));
        assertEquals(MainActivity.class.getName(), nextScreen(setup));
    }
}
