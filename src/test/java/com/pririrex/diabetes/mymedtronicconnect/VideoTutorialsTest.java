/*
 * Covers the video tutorials: the list of groups and videos, the background download queue,
 * resuming part files, playback from a file or a stream, and rebuilding the catalogue. The tests
 * run against the shared replacement server and, where a download must hang, a local HttpServer.
 * They drive VideoProvider's static methods and App.self's download fields, and follow each video
 * through online, downloading and offline by reading the status column of the videos table.
 * Downloads run on a background task, so waitFor polls. stopDownloads must have ended the task
 * before a queued video can be expected to stay in downloading. Helpers lay out the
 * ExpandableListView to find rows by title and pick the group or child variant of each view id.
 */
package com.pririrex.diabetes.mymedtronicconnect;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.pririrex.diabetes.mymedtronicconnect.activities.InfusionAboutActivity;
import com.pririrex.diabetes.mymedtronicconnect.activities.VideoPlayerActivity;
import com.pririrex.diabetes.mymedtronicconnect.activities.VideoTutorialsActivity;
import com.pririrex.diabetes.mymedtronicconnect.models.Video;
import com.pririrex.diabetes.mymedtronicconnect.models.VideoComparator;
import com.pririrex.diabetes.mymedtronicconnect.providers.Api;
import com.pririrex.diabetes.mymedtronicconnect.providers.VideoProvider;
import com.pririrex.diabetes.mymedtronicconnect.utils.Preferences;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.ReplacementServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VideoTutorialsTest extends AppTestBase {

    @Before
    public void setUp() throws Exception {
        // The catalogue and video files come from the shared replacement server.
        ReplacementServer.startShared();
        // FileProvider keeps the files dir of the first test that used it; each test has a new one.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    // ------------------------------------------------------------------ the jobs

    @Test
    public void listShowsGroupsThatOpenAndTickingDownloadsUntickingDeletes() throws Exception {
        VideoTutorialsActivity activity = openTutorials();
        ExpandableListView list = list(activity);
        // Before anything opens, only the top-level rows show, in catalogue order.
        assertTrue(screen(activity).contains("Welcome\nPump Basics\nInfusion Sets\nEnlite® Sensor\n"));

        click(list, row(activity, "Pump Basics"));
        assertTrue(screen(activity).contains("Pump Basics\nGetting Started\nPump Alarms\nInfusion Sets\n"));

        // With the task stopped, a ticked video stays queued in downloading, so its progress
        // indicator can be checked.
        stopDownloads();
        tick(row(activity, "Getting Started"));
        assertEquals(Video.STATUS_DOWNLOADING, status("pump530basics"));
        assertRow(row(activity, "Getting Started"), true, true);
        // A group row shows checked and in progress while any child downloads.
        assertRow(row(activity, "Pump Basics"), true, true);

        // A fresh task takes the queued video.
        VideoProvider.startDownloadTask();
        waitForDownloaded(activity, "pump530basics", "Getting Started");
        assertRow(row(activity, "Getting Started"), true, false);
        assertRow(row(activity, "Pump Basics"), true, false);
        assertTrue(videoFile("vid_pump530basics").exists());

        // Unticking an offline video deletes its file and sets it back to online.
        tick(row(activity, "Getting Started"));
        assertEquals(Video.STATUS_ONLINE, status("pump530basics"));
        assertFalse(videoFile("vid_pump530basics").exists());
        assertRow(row(activity, "Getting Started"), false, false);

        // A second click collapses the group, so its children leave the list.
        click(list, row(activity, "Pump Basics"));
        assertFalse(screen(activity).contains("Getting Started"));
    }

    @Test
    public void queuedVideoResumesItsPartFileAndDeletingCancelsARunningDownload() throws Exception {
        openTutorials();
        stopDownloads();
        byte[] whole = storeFile("1_0_welcome_()_Welcome.mp4");
        byte[] head = new byte[1000];
        Arrays.fill(head, (byte) 'x');
        // A 1000-byte part of 'x' bytes stands in for an earlier download that stopped partway.
        Files.write(videoFile("vid_welcome.part").toPath(), head);

        VideoProvider.startVideoDownload("welcome", Video.findById("welcome").getUrl());
        VideoProvider.startDownloadTask();
        waitFor(() -> status("welcome") == Video.STATUS_OFFLINE);
        assertFalse(videoFile("vid_welcome.part").exists());
        byte[] expected = whole.clone();
        System.arraycopy(head, 0, expected, 0, head.length);
        // A resumed download appends only what follows the part, so the file is the store's bytes
        // with the first 1000 overwritten by 'x'. A restart would give the store's file unchanged.
        assertArrayEquals(expected, Files.readAllBytes(videoFile("vid_welcome").toPath()));

        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch goOn = new CountDownLatch(1);
        final AtomicInteger requests = new AtomicInteger();
        HttpServer slow = stallingServer(started, goOn, requests);
        try {
            String url = "http://127.0.0.1:" + slow.getAddress().getPort() + "/slow.mp4";
            // A catalogue row for the slow video, status 0, so the provider can update it.
            App.self.db.execSQL("INSERT INTO videos (group_id,position_id,video_id,parent,title,url,status) VALUES (9,0,'slow','','Slow',?,0)",
                    new Object[] { url });
            VideoProvider.startVideoDownload("slow", url);
            assertTrue(started.await(10, TimeUnit.SECONDS));
            // The part exists once the first kilobyte is written; the server then holds the rest
            // back.
            waitFor(() -> videoFile("vid_slow.part").exists());

            VideoProvider.deleteDownloadedVideo("slow");
            // Deleting a running download removes its part at once.
            assertFalse(videoFile("vid_slow.part").exists());
            goOn.countDown();
            // the queue is served in order: once the next video is in, the cancelled one is done with
            VideoProvider.startVideoDownload("enlitesensor", Video.findById("enlitesensor").getUrl());
            waitFor(() -> status("enlitesensor") == Video.STATUS_OFFLINE);
        } finally {
            slow.stop(0);
        }
        // The cancelled video ends online with neither file, and the server saw one request, so it
        // was not fetched again.
        assertEquals(Video.STATUS_ONLINE, status("slow"));
        assertFalse(videoFile("vid_slow").exists());
        assertFalse(videoFile("vid_slow.part").exists());
        assertEquals(1, requests.get());
    }

    @Test
    public void downloadStoppedWithItsTaskGoesBackToTheQueue() throws Exception {
        // The task is stopped and a new one started, so the field read below holds the running
        // task.
        stopDownloads();
        VideoProvider.startDownloadTask();
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch goOn = new CountDownLatch(1);
        HttpServer slow = stallingServer(started, goOn, new AtomicInteger());
        try {
            VideoProvider.startVideoDownload("slow", "http://127.0.0.1:" + slow.getAddress().getPort() + "/slow.mp4");
            assertTrue(started.await(10, TimeUnit.SECONDS));
            // as a changed catalogue does: the task is cancelled while it fetches
            final VideoProvider.DownloadTask task = App.self.downloadVideosTask;
            task.cancel(true);
            goOn.countDown();
            waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
            // After cancellation the slow video is back in App.self.videosForDownload.
            assertTrue(App.self.videosForDownload.contains(new VideoProvider.DownloadInfo("slow", null)));
        } finally {
            slow.stop(0);
        }
    }

    @Test
    public void downloadedVideoPlaysFromItsFileAndWatchLinkStreamsTheSetsVideo() throws Exception {
        VideoTutorialsActivity activity = openTutorials();
        tick(row(activity, "Welcome"));
        waitForDownloaded(activity, "welcome", "Welcome");
        click(list(activity), row(activity, "Welcome"));
        VideoPlayerActivity player = (VideoPlayerActivity) follow(activity);
        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.video_view));
        Uri uri = Uri.parse(video.getVideoURIString());
        // A downloaded video plays through the app's FileProvider URI for its file, not its store
        // URL.
        assertEquals("content://com.pririrex.diabetes.mymedtronicconnect.fileprovider/videos/vid_welcome", uri.toString());
        // the provider serves the downloaded file
        Cursor file = player.getContentResolver().query(uri, null, null, null, null);
        assertTrue(file.moveToFirst());
        // Display name and size come from the provider and match the store's file, so the whole
        // file was saved.
        assertEquals("vid_welcome " + storeFile("1_0_welcome_()_Welcome.mp4").length,
                file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)) + " " + file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
        file.close();
        // Simulates the player being ready; playback must then start.
        video.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        View controller = ReflectionHelpers.getField(player.findViewById(R.id.video_view), "mMediaController");
        // The custom close button in the player's media controller finishes the player.
        controller.findViewById(R.id.custom_close).performClick();
        assertTrue(player.isFinishing());

        Activity about = launch(InfusionAboutActivity.class);
        about.findViewById(R.id.tracker_about_mio).performClick();
        Activity details = follow(about);
        WebView page = (WebView) details.findViewById(R.id.tracker_infusion_text);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("href=\"watch://mio\""));
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "watch://mio"));
        VideoPlayerActivity stream = (VideoPlayerActivity) follow(details);
        video = shadowOf((VideoView) stream.findViewById(R.id.video_view));
        assertEquals("https://media-store.example/3_1_mioset_(Infusion_Sets)_Mio.mp4", video.getVideoURIString());
        Dialog buffering = ShadowDialog.getLatestDialog();
        assertTrue(buffering.isShowing());
        assertEquals("Buffering…", shadowOf((ProgressDialog) buffering).getMessage().toString());
        // A streamed video shows the buffering dialog until it is prepared.
        video.getOnPreparedListener().onPrepared(null);
        assertFalse(buffering.isShowing());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    // ------------------------------------------------------------------ the rules they rest on

    @Test
    public void rowsAndGroupsFollowTheStatusAndClicksActOnIt() throws Exception {
        VideoTutorialsActivity activity = openTutorials();
        ExpandableListView list = list(activity);
        stopDownloads();
        click(list, row(activity, "Infusion Sets"));
        // Infusion Sets starts with nothing downloaded: unchecked and no progress.
        assertRow(row(activity, "Infusion Sets"), false, false);

        // Stored status 1 reads back as Video.STATUS_OFFLINE. The list changes only after the
        // provider's broadcast is handled.
        App.self.db.execSQL("UPDATE videos SET status=1 WHERE video_id=?", new Object[] { "mioset" });
        App.self.getLocalBroadcastManager().sendBroadcast(new Intent(VideoProvider.BROADCAST_ACTION));
        ShadowLooper.idleMainLooper();
        assertRow(row(activity, "Infusion Sets"), true, false);
        tick(row(activity, "Quick-set"));
        // The group shows progress as long as one child is still downloading.
        assertRow(row(activity, "Infusion Sets"), true, true);
        assertRow(row(activity, "Quick-set"), true, true);
        assertRow(row(activity, "Mio"), true, false);
        assertRow(row(activity, "Sure-T"), false, false);

        click(list, row(activity, "Quick-set"));
        // A downloading video or an online one gives a toast; only an offline video opens the
        // player, with its id as EXTRA_ID.
        assertEquals(activity.getString(R.string.mt_video_downloading_error), ShadowToast.getTextOfLatestToast());
        click(list, row(activity, "Sure-T"));
        assertEquals(activity.getString(R.string.mt_video_online_error), ShadowToast.getTextOfLatestToast());
        click(list, row(activity, "Mio"));
        assertEquals("mioset", shadowOf(activity).getNextStartedActivity().getStringExtra(VideoPlayerActivity.EXTRA_ID));

        // a group's box acts on every member
        tick(row(activity, "Pump Basics"));
        assertEquals(Video.STATUS_DOWNLOADING, status("pump530basics"));
        assertEquals(Video.STATUS_DOWNLOADING, status("pump530alarms"));
        // The group tick queues every member, and the second tick takes them off the queue again.
        assertTrue(App.self.videosForDownload.contains(new VideoProvider.DownloadInfo("pump530alarms", null)));
        tick(row(activity, "Pump Basics"));
        assertEquals(Video.STATUS_ONLINE, status("pump530basics"));
        assertEquals(Video.STATUS_ONLINE, status("pump530alarms"));
        assertFalse(App.self.videosForDownload.contains(new VideoProvider.DownloadInfo("pump530alarms", null)));
        assertRow(row(activity, "Pump Basics"), false, false);

        // the setup's automatic downloads leave a downloaded video as it is
        Video.autoDownloadVideo(new String[] { "mioset", "sureset" });
        // Automatic downloads queue only videos that are not offline already.
        assertEquals(Video.STATUS_OFFLINE, status("mioset"));
        assertEquals(Video.STATUS_DOWNLOADING, status("sureset"));
    }

    @Test
    public void resumeOffsetComesFromTheStoresReply() throws Exception {
        String key = "4_0_enlitesensor_()_Enlite*_Sensor.mp4";
        byte[] whole = storeFile(key);
        File part = videoFile("vid_enlitesensor.part");
        // A manager that never cancels, so only the store's reply decides the result.
        Api.IDownloadManager goOn = new Api.IDownloadManager() {
            public boolean shouldCancelDownload() {
                return false;
            }
        };
        // a part as long as the file: the store sends it whole (200) and the part starts over
        Files.write(part.toPath(), new byte[whole.length]);
        // The store answered 200 with the full file, so the part is rewritten from the start
        // rather than appended to.
        assertEquals(Api.STATUS_CODE_OK, Api.downloadFile(part.getPath(), Api.VIDEO_URL + key, goOn));
        assertArrayEquals(whole, Files.readAllBytes(part.toPath()));

        // no part: the whole file
        part.delete();
        assertEquals(Api.STATUS_CODE_OK, Api.downloadFile(part.getPath(), Api.VIDEO_URL + key, goOn));
        assertArrayEquals(whole, Files.readAllBytes(part.toPath()));

        // a key the store lacks fails and leaves the part alone; so does a cancelled download
        assertNotEquals(Api.STATUS_CODE_OK, Api.downloadFile(part.getPath(), Api.VIDEO_URL + "9_0_gone_()_Gone.mp4", goOn));
        // Cancelling at the first check makes the call fail.
        assertNotEquals(Api.STATUS_CODE_OK, Api.downloadFile(part.getPath(), Api.VIDEO_URL + key, new Api.IDownloadManager() {
            public boolean shouldCancelDownload() {
                return true;
            }
        }));
        // Neither failure changed the part.
        assertArrayEquals(whole, Files.readAllBytes(part.toPath()));
    }

    @Test
    public void keysMakeGroupRowsInGroupAndPositionOrder() throws Exception {
        // The key is group_position_id_(parent)_title.mp4, with underscores read as spaces and *
        // as ®. This key gives group 4, position 0, id enlitesensor, an empty parent, the title
        // "Enlite® Sensor", and VIDEO_URL + key as the URL.
        Video v = Keys.parse("4_0_enlitesensor_()_Enlite*_Sensor.mp4");
        assertEquals("4 0 enlitesensor || Enlite® Sensor " + Api.VIDEO_URL + "4_0_enlitesensor_()_Enlite*_Sensor.mp4",
                v.getGroupId() + " " + v.getPositionId() + " " + v.getVideoId() + " |" + v.getParent() + "| " + v.getTitle() + " " + v.getUrl());
        // In the parent only the part before the dot is kept, with underscores as spaces.
        v = Keys.parse("2_1_a1b2c3_(Getting_Started.x)_Pump*_Basics.mp4");
        assertEquals("Getting Started|Pump® Basics", v.getParent() + "|" + v.getTitle());

        List<Video> videos = new ArrayList<>();
        // Every Key element is collected, including one outside a Contents element.
        for (String k : Keys.keys("<Contents><Key>3_2_b_(S)_B.mp4</Key></Contents><Key>1_0_w_()_W.mp4</Key><Key>3_1_a_(S)_A.mp4</Key>")) {
            videos.add(Keys.parse(k));
        }
        // Sorted by group, then position: w (1,0), a (3,1), b (3,2).
        Collections.sort(videos, VideoComparator.compare(VideoComparator.getComparator(VideoComparator.GROUP_SORT, VideoComparator.POSITION_SORT)));
        assertEquals("w a b", videos.get(0).getVideoId() + " " + videos.get(1).getVideoId() + " " + videos.get(2).getVideoId());

        // in the list: a stand-alone video has no arrow, a group's arrow turns when it opens
        VideoTutorialsActivity activity = openTutorials();
        // A video outside any group has no arrow.
        assertEquals(View.GONE, row(activity, "Welcome").findViewById(R.id.video_group_item_indicator).getVisibility());
        View arrow = row(activity, "Infusion Sets").findViewById(R.id.video_group_item_indicator);
        assertEquals(R.drawable.mt_arrow_right, shadowOf(((android.widget.ImageView) arrow).getDrawable()).getCreatedFromResId());
        click(list(activity), row(activity, "Infusion Sets"));
        arrow = row(activity, "Infusion Sets").findViewById(R.id.video_group_item_indicator);
        // Opening the group turns its arrow down, and its children list in the order shown.
        assertEquals(R.drawable.mt_arrow_down, shadowOf(((android.widget.ImageView) arrow).getDrawable()).getCreatedFromResId());
        assertTrue(screen(activity).contains("Infusion Sets\nMio\nQuick-set\nSilhouette\nSure-T\nEnlite® Sensor\n"));
    }

    @Test
    public void changedCatalogueRebuildsTheTableKeepingStatusesAndDroppingRemovedVideos() throws Exception {
        // A stored catalogue unlike the store's reply, so opening the list rebuilds the table.
        App.self.videos = "<ListBucketResult>an older catalogue</ListBucketResult>";
        String sql = "INSERT INTO videos (group_id,position_id,video_id,parent,title,url,status) VALUES (?,0,?,'',?,?,?)";
        App.self.db.execSQL(sql, new Object[] { 1, "welcome", "Welcome", "u", 1 });
        App.self.db.execSQL(sql, new Object[] { 5, "oldclip", "Old clip", "u", 1 });
        // Status 2 is a video left downloading, which the restarted task must finish.
        App.self.db.execSQL(sql, new Object[] { 6, "quickset", "Quick-set", "u", 2 });
        Files.write(videoFile("vid_welcome").toPath(), new byte[] { 1 });
        Files.write(videoFile("vid_oldclip").toPath(), new byte[] { 1 });
        // the rebuild cancels this (ended) task and starts a new one
        App.self.downloadVideosTask = stopDownloads();

        VideoTutorialsActivity activity = openTutorials();
        // The table now holds the store's 8 videos.
        assertEquals(8, Video.getVideoList().size());
        assertEquals(Video.STATUS_OFFLINE, status("welcome"));
        assertTrue(videoFile("vid_welcome").exists());
        // -1 from status means the row is gone, and its file with it.
        assertEquals(-1, status("oldclip"));
        assertFalse(videoFile("vid_oldclip").exists());
        assertFalse(screen(activity).contains("Old clip"));
        // The new reply is stored as the catalogue to compare against next time.
        assertTrue(Preferences.getPreferences(App.self).getString("videosResponse", "").contains("<Key>4_0_enlitesensor_()_Enlite*_Sensor.mp4</Key>"));
        // the restarted task picks up the video that was downloading
        waitFor(() -> status("quickset") == Video.STATUS_OFFLINE);
        assertEquals("https://media-store.example/3_2_quickset_(Infusion_Sets)_Quick-set.mp4", Video.findById("quickset").getUrl());

        // the same catalogue again leaves the table as it is
        App.self.db.execSQL("UPDATE videos SET title=? WHERE video_id=?", new Object[] { "Kept title", "welcome" });
        final VideoTutorialsActivity again = launch(VideoTutorialsActivity.class);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(screen(again).contains("Kept title"));
    }

    // ------------------------------------------------------------------ helpers

    /** Reaches VideoProvider's protected catalogue parsing. */
    static class Keys extends VideoProvider {
        /**
         * Exposes the provider's protected key parsing and listing extraction to the tests.
         */
        static Video parse(String key) {
            return parseVideoString(key);
        }

        static List<String> keys(String listing) {
            return getVideoFileString(listing);
        }
    }

    static VideoTutorialsActivity openTutorials() throws Exception {
        final VideoTutorialsActivity activity = launch(VideoTutorialsActivity.class);
        // Ready once the list has rows and the latest dialog, the loading one, is closed.
        waitFor(() -> list(activity).getCount() > 0 && !ShadowDialog.getLatestDialog().isShowing());
        return activity;
    }

    /**
     * Stops the background downloads, so a queued video stays in the downloading state. Waits for the task's end:
     * a cancelled task still waiting in take() can be handed the next queued item.
     */
    static VideoProvider.DownloadTask stopDownloads() throws Exception {
        // The cancel is awaited until FINISHED; the field is then cleared and the ended task
        // returned so a caller can put it back.
        final VideoProvider.DownloadTask task = App.self.downloadVideosTask;
        task.cancel(true);
        waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        App.self.downloadVideosTask = null;
        return task;
    }

    /** A store whose download hangs after its first kilobyte until the test lets it go on. */
    static HttpServer stallingServer(CountDownLatch started, CountDownLatch goOn, AtomicInteger requests) throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress.
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", ex -> {
            requests.incrementAndGet();
            // Announces 65536 bytes but sends only 1024 at first. The rest waits until goOn is
            // released or 10 s pass, so the client holds a part file mid-download.
            ex.sendResponseHeaders(200, 65536);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(new byte[1024]);
                out.flush();
                started.countDown();
                goOn.await(10, TimeUnit.SECONDS);
                out.write(new byte[65536 - 1024]);
            } catch (Exception ignored) {
            }
        });
        slow.start();
        return slow;
    }

    static ExpandableListView list(Activity activity) {
        return (ExpandableListView) activity.findViewById(R.id.video_list_view);
    }

    /** The list row titled so, after laying the list out tall enough for every row. */
    static View row(Activity activity, String title) {
        // Lays the list out 480 × 4000 px so every row becomes a child view; rows that were never
        // laid out could not be found.
        ExpandableListView list = list(activity);
        list.requestLayout();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // The same search covers group and child rows through their two name ids.
            if (title.contentEquals(((TextView) part(row, R.id.video_group_item_name, R.id.video_child_item_name)).getText())) {
                return row;
            }
        }
        throw new AssertionError("no row " + title);
    }

    static void click(ExpandableListView list, View row) {
        // Clicks through the list with the row's flat position, as a tap would, then idles so the
        // handler runs.
        list.performItemClick(row, list.getPositionForView(row), 0);
        ShadowLooper.idleMainLooper();
    }

    static void tick(View row) {
        part(row, R.id.video_group_item_status, R.id.video_child_item_status).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void assertRow(View row, boolean checked, boolean downloading) {
        assertEquals(checked, ((CheckBox) part(row, R.id.video_group_item_status, R.id.video_child_item_status)).isChecked());
        // Checked follows the stored status; progress is visible only while downloading.
        assertEquals(downloading, showsProgress(row));
    }

    static boolean showsProgress(View row) {
        return part(row, R.id.video_group_item_progress, R.id.video_child_item_progress).getVisibility() == View.VISIBLE;
    }

    /** The status is stored before the download's broadcast refreshes the list, so both are awaited. */
    static void waitForDownloaded(Activity activity, String videoId, String title) throws Exception {
        // The status is written before the broadcast refreshes the list, so the row's progress is
        // awaited as well.
        waitFor(() -> status(videoId) == Video.STATUS_OFFLINE && !showsProgress(row(activity, title)));
    }

    /** A group row's view or, in a child row, its counterpart. */
    static View part(View row, int inGroup, int inChild) {
        View view = row.findViewById(inGroup);
        // Group rows hold the first id; otherwise the child row's counterpart is used.
        return view != null ? view : row.findViewById(inChild);
    }

    static int status(String videoId) {
        Cursor c = App.self.db.rawQuery("SELECT status FROM videos WHERE video_id=?", new String[] { videoId });
        try {
            // -1 when the video has no row.
            return c.moveToFirst() ? c.getInt(0) : -1;
        } finally {
            c.close();
        }
    }

    static File videoFile(String name) {
        // Every download and part file lives in App.self.videoPath.
        return new File(App.self.videoPath, name);
    }

    static byte[] storeFile(String key) throws Exception {
        // Download checks compare against these bytes, so they must match what the replacement
        // server returns for the key.
        return Files.readAllBytes(new File(System.getProperty("user.dir"), "stubs/server/data/videos/" + key).toPath());
    }
}
