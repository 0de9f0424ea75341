/*
 * Fetches the video list from the server, turns each listed key into a Video, and runs one
 * background download loop that keeps offline copies. Callers queue a video with
 * startVideoDownload, which marks its database row as downloading and puts it on
 * App.self.videosForDownload. DownloadTask takes items from that queue, writes each to a .part
 * file, renames it on success and marks the row offline. deleteDownloadedVideo and the task share
 * App.self.videosForCancel, which the task checks during a download to stop it and drop the
 * partial file. Downloads only run once startDownloadTask has created the task, which also
 * requeues rows left in the downloading state.
 */
package com.pririrex.diabetes.mymedtronicconnect.providers;

import android.annotation.TargetApi;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;

import com.pririrex.diabetes.mymedtronicconnect.App;
import com.pririrex.diabetes.mymedtronicconnect.database.DbHelper;
import com.pririrex.diabetes.mymedtronicconnect.models.Video;
import com.pririrex.diabetes.mymedtronicconnect.models.VideoComparator;
import com.pririrex.diabetes.mymedtronicconnect.utils.Helper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Videos download provider
 */
public class VideoProvider {
	/**
	 * Local broadcast sent after each finished download so listeners can reload the video states.
	 */
	public static final String BROADCAST_ACTION = "local:VideoProvider";

    /**
     * Gets videos list
     *
     * @return VideoResult information
     */
	public static VideoResult videos() {
		// Success means a non-empty list sorted by group, then position; an API error passes
		// through with updated false, and any other failure becomes ":Unknown" with a null list.
		try {
			Api.VideoResponse response = Api.getVideoRequest();
			if (response.getError() != null) {
                return new VideoResult(response.getError(), false, null);
            }

            String apiResult = response.getResult();
            ArrayList<String> videoFiles = getVideoFileString(apiResult);

            // An empty key list is not an error from the API, but it still falls through to the
            // ":Unknown" result below.
            if (videoFiles.size() != 0) {
                LinkedList<Video> videos = new LinkedList<Video>();
                boolean isUpdated = false;

                for (String videoItem : videoFiles) {
                    videos.add(parseVideoString(videoItem));
                }

                // Groups first, then position within a group, so videos of one group come out
                // together in play order.
                Collections.sort(videos, VideoComparator.compare(
                        VideoComparator.getComparator(VideoComparator.GROUP_SORT, VideoComparator.POSITION_SORT)));

                // The raw response text is the cache key: updated is true only when the text
                // differs from what App.self.videos last held, and that text is then stored for
                // the next call.
                if (!App.self.videos.equals(apiResult)) {
                    App.self.videos = apiResult;
                    isUpdated = true;
                }

                return new VideoResult(null, isUpdated, videos);
            }
		} catch (Exception e) {
            Helper.log("VideoProvider.videos: " + e);
			return new VideoResult(":Unknown", false, null);
		}
		return new VideoResult(":Unknown", false, null);
	}

    /**
     * Gets videos information from parsing XML string
     *
     * @param responseString server answer
     * @return Array of information for video
     */
    protected static ArrayList<String> getVideoFileString(String responseString) {
        ArrayList<String> videoList = new ArrayList<String>();
        try {
            // The lazy match ends at the first closing tag, so each key is captured on its own;
            // '.' does not match a lone '\n', so a key broken by one is not found.
            Pattern pattern = Pattern.compile("<Key>(.|\r\n)*?</Key>");
            Matcher matcher = pattern.matcher(responseString);

            while (matcher.find()) {
                // Skips the 5 characters of "<Key>" and drops the 6 of "</Key>", so
                // "<Key>a.mp4</Key>" yields "a.mp4".
                videoList.add(responseString.substring(matcher.start() + 5,
                        matcher.end() - 6));
            }
        } catch (Exception e) {
            Helper.log("VideoProvider.getVideoFileString: " + e);
        }

        return videoList;
    }

    /**
     * Converts string to video object
     *
     * @param videoString string representation in XML file
     * @return video object
     */
	protected static Video parseVideoString(String videoString) {
        // Key layout taken apart here, e.g. "3_2_abc_(Pump_Basics)_Intro_to_Pump.mp4": group 3,
        // position 2, id "abc", parent "Pump Basics", title "Intro to Pump". A key with fewer than
        // three '_' parts or no brackets throws, and videos() then reports ":Unknown".
        int groupId = Helper.asInteger(videoString.split("_")[0]);
        int positionId = Helper.asInteger(videoString.split("_")[1]);
        String videoId = videoString.split("_")[2];
        String parent = createVideoName(videoString.substring(videoString.indexOf("(") + 1, videoString.indexOf(")")));
        // The +2 skips the ')' and the one separator after it, so the title starts right after
        // "_".
        String title =  createVideoName(videoString.substring(videoString.indexOf(")") + 2));
        // The whole key, not just the title, forms the file path on the media host.
        String url = "https://media-store.example/" + videoString;
        int status = Video.STATUS_ONLINE;

        return new Video(groupId, positionId, videoId, parent, title, url, status);
    }

    /**
     * Formats video name
     *
     * @param videoString video file name
     * @return formatted name
     */
	protected static String createVideoName(String videoString) {
		// Returns "" when the work below throws, e.g. on a null input.
		String videoName = "";

		try {
			// Only the last dot counts, so "a.b.mp4" becomes "a.b".
			int dotIndex = videoString.lastIndexOf('.');
			if (dotIndex >= 0) {
                videoName = videoString.substring(0, dotIndex);
            } else {
                videoName = videoString;
            }

		    // "*" stands in for the registered sign in keys, so "A*B_c.mp4" comes out as "A®B c".
		    videoName = videoName.replace('_', ' ').replace('*', '\u00AE'); // Registered sign
		} catch (Exception e) {
            Helper.log("VideoProvider.createVideoName: " + e);
		}

		return videoName;
	}

    /**
     * Puts video download task to queue
     *
     * @param videoId video id
     * @param url video url
     */
    public static void startVideoDownload(String videoId, String url) {
        // The row is marked first so that, even if the queue put below is interrupted,
        // resumeVideoDownload still finds it in the downloading state and queues it again.
        DbHelper.exec(App.self.db, "UPDATE videos SET status=? WHERE video_id=?",
                new String[] {String.valueOf(Video.STATUS_DOWNLOADING), videoId});
        // Clears any cancel mark left by an earlier delete, so the running task does not stop this
        // new download at once.
        App.self.videosForCancel.remove(videoId);

        try {
            App.self.videosForDownload.put(new DownloadInfo(videoId, url));
        } catch (InterruptedException e) {
        }
    }

    /**
     * Deletes video
     *
     * @param videoId video id
     */
    public static void deleteDownloadedVideo(String videoId) {
        // DownloadInfo compares by video id only, so a null url still removes the queued entry for
        // this id.
        App.self.videosForDownload.remove(new DownloadInfo(videoId, null));
        // The mark makes DownloadTask.shouldCancelDownload return true if this video is being
        // downloaded now, so the task stops and deletes its .part file.
        App.self.videosForCancel.put(videoId, true);

        // Both the finished file and any partial file are removed, since either may exist
        // depending on how far the download got.
        new File(App.self.videoPath + "/vid_" + videoId).delete();
        new File(App.self.videoPath + "/vid_" + videoId + ".part").delete();

        DbHelper.exec(App.self.db, "UPDATE videos SET status=? WHERE video_id=?",
                new String[] {String.valueOf(Video.STATUS_ONLINE), videoId});
    }

    /**
     * Starts download task
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void startDownloadTask() {
        // Only one download loop may exist; later calls do nothing while
        // App.self.downloadVideosTask is set.
        if (App.self.downloadVideosTask == null) {
            App.self.downloadVideosTask = new DownloadTask();
            // From Honeycomb on, plain execute runs AsyncTasks one at a time on a shared thread,
            // so this endless loop would block every other task; the thread pool gives it its own
            // thread.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                App.self.downloadVideosTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                App.self.downloadVideosTask.execute();
            }

            // Requeues rows still marked downloading, e.g. those left when the app last stopped.
            resumeVideoDownload();
        }
    }

    /**
     * Resume all videos in download state
     */
    public static void resumeVideoDownload() {
        Cursor cursor = App.self.db.rawQuery("SELECT video_id,url FROM videos WHERE status=?", new String[] {
                String.valueOf(Video.STATUS_DOWNLOADING)
        });

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    DownloadInfo item = new DownloadInfo(cursor.getString(0),cursor.getString(1));
                    // Skips ids already queued (matched by video id) and ids marked for cancel, so
                    // no video is queued twice.
                    if (!App.self.videosForDownload.contains(item) && !App.self.videosForCancel.containsKey(
                            item.getVideoId())) {
                        try {
                            App.self.videosForDownload.put(item);
                        } catch (InterruptedException e) {
                        }
                    }
                } while (cursor.moveToNext());
            }

            cursor.close();
        }
    }

    /**
     * Async task for videos download
     */
    public static class DownloadTask extends AsyncTask<Void, Integer, Void>  implements Api.IDownloadManager {
        /**
         * Id of the video being downloaded now, read by shouldCancelDownload from the download
         * thread.
         */
        protected String downloadedVideoId = "";

        @Override
        protected Void doInBackground(Void... params) {
            while (!isCancelled()) {
                // Cancel marks from earlier loops are dropped before waiting, so a mark only
                // applies to the download in progress or the next one taken.
                App.self.videosForCancel.clear();

                DownloadInfo item;
                try {
                    item = App.self.videosForDownload.take();
                } catch (InterruptedException e) {
                    // An interrupt while the task is still wanted is treated as a hiccup: wait one
                    // second and take again; once cancelled, the loop ends.
                    if (!isCancelled()) {
                        try {
                            Thread.sleep(1000);
                        } catch(InterruptedException e1) {
                        }
                        continue;
                    }
                    break;
                }

                String filePath = App.self.videoPath + "/vid_" + item.getVideoId();
                // A finished file from an earlier run counts as downloaded, so only the row is set
                // offline and no request is made.
                if (new File(filePath).exists()) {
                    DbHelper.exec(App.self.db, "UPDATE videos SET status=? WHERE video_id=?", new String[] {
                            String.valueOf(Video.STATUS_OFFLINE), String.valueOf(item.getVideoId())});
                    continue;
                }

                // Set before downloading so a delete of this id during the transfer is seen by
                // shouldCancelDownload.
                downloadedVideoId = item.getVideoId();

                String partPath = filePath + ".part";
                // A return value of 0 is taken as a complete download; anything else is a stop or
                // a failure.
                if (Api.downloadFile(partPath, item.getUrl(), this) == 0) {
                    // The final name only appears after a full download, which is why a file at
                    // filePath is trusted as complete above.
                    Helper.safeRename(partPath, filePath);

                    DbHelper.exec(App.self.db, "UPDATE videos SET status=? WHERE video_id=?", new String[] {
                            String.valueOf(Video.STATUS_OFFLINE), item.getVideoId()});

                    App.self.getLocalBroadcastManager().sendBroadcast(new Intent(VideoProvider.BROADCAST_ACTION));

                } else if (App.self.videosForCancel.containsKey(downloadedVideoId)) {
                    new File(partPath).delete();
                } else {
                    // Requeued even when this task was cancelled (offer ignores the interrupt), so
                    // the next task fetches it.
                    App.self.videosForDownload.offer(item);
                }

                // Reset so later cancel checks no longer match the video that just finished.
                downloadedVideoId = "";
            }

            return null;
        }

        @Override
        public boolean shouldCancelDownload() {
            // Api.downloadFile gets this task as its download manager and checks here whether to
            // stop: true when the task is cancelled or the current video has a cancel mark.
            return isCancelled() || App.self.videosForCancel.containsKey(downloadedVideoId);
        }
    }

    /**
     * Video download information
     */
    public static class DownloadInfo {
        /**
         * Only videoId takes part in equality; url is carried along for the download.
         */
        protected final String videoId;
        protected final String url;

        public DownloadInfo(String videoId, String url) {
            this.videoId = videoId;
            this.url = url;
        }

        public String getVideoId() {
            return videoId;
        }

        public String getUrl() {
            return url;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof DownloadInfo)) {
                return false;
            }

            DownloadInfo other = (DownloadInfo)o;
            // Two entries with the same id are equal whatever their urls, which is what lets queue
            // remove and contains work with a null url.
            return videoId.equals(other.videoId);
        }

        @Override
        public int hashCode() {
            // Hash built from the id alone, matching equals; a null id would throw here and in
            // equals.
            return 17 * 31 + videoId.hashCode();
        }
    }

    /**
     * Video list information
     */
    public static class VideoResult {
        /**
         * Null when the list loaded; holds the API error text or ":Unknown" otherwise.
         */
        protected final String error;
        /**
         * True only when the response text differs from the cached one; always false on errors.
         */
        protected final boolean updated;
        /**
         * Null whenever error is set.
         */
        protected final List<Video> videoList;

        public VideoResult(String error, boolean updated, List<Video> videoList) {
            this.error = error;
            this.updated = updated;
            this.videoList = videoList;
        }

        public String getError() {
            return error;
        }

        public boolean isUpdated() {
            return updated;
        }

        public List<Video> getVideoList() {
            return videoList;
        }
    }
}
