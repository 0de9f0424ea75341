/*
 * Shows the tutorial video catalogue as an expandable list and lets the user play, download or
 * delete videos. It also shows a tooltip that fades in on touch and fades out after a delay. On
 * creation a background task fetches the catalogue through VideoProvider. When that result is
 * marked updated, the videos table is rewritten while keeping the stored status of known videos,
 * files for dropped videos are deleted, and downloads restart. refreshVideoList rebuilds the
 * groups from stored videos after that rewrite, on resume, on each local VideoProvider broadcast
 * and after every check-box change. The receiver is registered in onResume and unregistered in
 * onPause, and onPause also drops a pending tooltip hide.
 */
package com.pririrex.diabetes.mymedtronicconnect.activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.pririrex.diabetes.mymedtronicconnect.App;
import com.pririrex.diabetes.mymedtronicconnect.R;
import com.pririrex.diabetes.mymedtronicconnect.adapters.VideoAdapter;
import com.pririrex.diabetes.mymedtronicconnect.database.DbHelper;
import com.pririrex.diabetes.mymedtronicconnect.models.Video;
import com.pririrex.diabetes.mymedtronicconnect.models.VideoItemChild;
import com.pririrex.diabetes.mymedtronicconnect.models.VideoItemGroup;
import com.pririrex.diabetes.mymedtronicconnect.providers.VideoProvider;
import com.pririrex.diabetes.mymedtronicconnect.utils.Helper;
import com.pririrex.diabetes.mymedtronicconnect.utils.Preferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

/**
 * Video Tutorials screen
 */
@SuppressWarnings("deprecation")
public class VideoTutorialsActivity extends BaseActivity
        implements VideoAdapter.OnVideoClickListener {

    protected View videoTooltip;
    protected ImageView videoHeadImage;
    protected ExpandableListView listView;
    protected TextView emptyView;
    protected VideoAdapter adapter;

    /**
     * Runs the delayed tooltip hide on the thread that creates the activity; onDestroy clears
     * everything it still holds.
     */
    protected final Handler handler = new Handler();
    /**
     * Mirrors the rows last read by refreshVideoList, in the order Video.getVideoList returns
     * them.
     */
    protected List<Video> videoList = new ArrayList<>();
    /**
     * This exact list object is handed to the adapter in onCreate; refreshVideoList empties and
     * refills it rather than assigning a new one.
     */
    protected List<VideoItemGroup> groupItems = new ArrayList<>();
    /**
     * Keyed by group id, so as a TreeMap it yields groups in ascending id order: ids added as 3,
     * 1, 2 reach groupItems as 1, 2, 3.
     */
    protected TreeMap<Integer, VideoItemGroup> groupMap = new TreeMap<>();
    /**
     * True while a fade-in runs, so touches during that second do not start overlapping fade-ins.
     */
    protected boolean showingStarted = false;

    /**
     * Both values are milliseconds: the fade takes 1 s and the tooltip stays 10 s before it starts
     * hiding.
     */
    protected static final int TOOLTIP_ANIMATION_DURATION = 1000;
    protected static final int TOOLTIP_TIME_OUT = 10000;

    /**
     * Fades the tooltip from full to zero opacity and then marks it GONE; the alpha animation only
     * changes drawing while it runs, so without the GONE step the tooltip would appear again once
     * the fade ends.
     */
    protected final Runnable hideTooltipRunnable = new Runnable() {
        @Override
        public void run() {
            Animation animation = new AlphaAnimation(1, 0);
            animation.setDuration(TOOLTIP_ANIMATION_DURATION);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    videoTooltip.setVisibility(View.GONE);
                }

                @Override public void onAnimationRepeat(Animation animation) {}
            });

            videoTooltip.startAnimation(animation);
        }
    };

    /**
     * Any local broadcast with the VideoProvider action rebuilds the list so new download states
     * show up.
     */
    protected final BroadcastReceiver videoLocalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshVideoList();
        }
    };

    @SuppressLint({ "InlinedApi", "ClickableViewAccessibility" })
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The action bar overlay is requested before setContentView because window features can
        // only be requested before content is set.
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_video_tutorials);

        videoTooltip = findViewById(R.id.video_tooltip);
        videoHeadImage = (ImageView) findViewById(R.id.video_head_image);
        emptyView = (TextView) findViewById(R.id.video_list_empty);

        adapter = new VideoAdapter(this, groupItems);
        adapter.setOnVideoClickListener(this);

        listView = (ExpandableListView) findViewById(R.id.video_list_view);
        listView.setAdapter(adapter);

        // Video status: 0 - online, 1 - downloaded, 2 - downloading
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
                // A group with children only toggles expansion and consumes the click; a childless
                // group stands for a single video, acts like a child row and returns false so the
                // list's default handling still runs.
                boolean result = false;
                final VideoItemGroup item = adapter.getGroup(groupPosition);
                if (item.hasChilds()) {
                    if (listView.isGroupExpanded(groupPosition))
                        listView.collapseGroup(groupPosition);
                    else
                        listView.expandGroup(groupPosition);
                    result = true;
                } else {
                    switch (item.getStatus()) {
                        // An online video is streamed only below Honeycomb and only with a network
                        // connection; on Honeycomb and later the online error toast appears
                        // instead, so only downloaded videos play there.
                        case Video.STATUS_ONLINE:
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                                if (App.self.isNetworkConnected())
                                    startActivity(new Intent(VideoTutorialsActivity.this, VideoPlayerActivity.class)
                                            .putExtra("EXTRA_ID", item.getVideoId()));
                                else
                                    Helper.showToast(R.string.mt_common_no_network_connection);
                            } else
                                Helper.showToast(R.string.mt_video_online_error);
                            break;
                        // A downloaded video opens in the player with no network check, its id
                        // passed as EXTRA_ID.
                        case Video.STATUS_OFFLINE:
                            startActivity(new Intent(VideoTutorialsActivity.this, VideoPlayerActivity.class)
                                    .putExtra("EXTRA_ID", item.getVideoId()));
                            break;
                        case Video.STATUS_DOWNLOADING:
                            Helper.showToast(R.string.mt_video_downloading_error);
                            break;
                    }
                }

                return result;
            }
        });

        // Child rows follow the same status rules as childless groups but always consume the
        // click.
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
                final VideoItemChild item = adapter.getChild(groupPosition, childPosition);
                switch (item.getStatus()) {
                    case Video.STATUS_ONLINE:
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                            if (App.self.isNetworkConnected())
                                startActivity(new Intent(VideoTutorialsActivity.this, VideoPlayerActivity.class)
                                        .putExtra("EXTRA_ID", item.getVideoId()));
                            else
                                Helper.showToast(R.string.mt_common_no_network_connection);
                        } else
                            Helper.showToast(R.string.mt_video_online_error);
                        break;
                    case Video.STATUS_OFFLINE:
                        startActivity(new Intent(VideoTutorialsActivity.this, VideoPlayerActivity.class)
                                .putExtra("EXTRA_ID", item.getVideoId()));
                        break;
                    case Video.STATUS_DOWNLOADING:
                        Helper.showToast(R.string.mt_video_downloading_error);
                        break;
                }
                return true;
            }
        });

        // Every touch on the list, scrolls included, shows the tooltip or restarts its hide timer;
        // returning false leaves the touch to the list so it still scrolls and clicks.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                showTooltip();
                return false;
            }
        });

        videoHeadImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTooltip();
            }
        });

        // Until this task finishes, the list shows whatever refreshVideoList reads in onResume.
        new UpdateVideosTask().execute();

        FlurryAgent.logEvent("Video tutorials");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On Honeycomb and later a fade-out is scheduled 10 s after each resume; on older versions
        // the tooltip is hidden at once and showTooltip never brings it back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            handler.postDelayed(hideTooltipRunnable, TOOLTIP_TIME_OUT);
        else
            videoTooltip.setVisibility(View.GONE);

        App.self.getLocalBroadcastManager()
                .registerReceiver(videoLocalReceiver, new IntentFilter("local:VideoProvider"));

        // Rebuilds the list so status changes made while paused appear.
        refreshVideoList();
    }

    @Override
    protected void onPause() {
        // Undoes what onResume set up: the receiver registration and the pending tooltip hide.
        App.self.getLocalBroadcastManager().unregisterReceiver(videoLocalReceiver);
        handler.removeCallbacks(hideTooltipRunnable);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        try {
            // A null token removes every pending callback and message, including a hide posted
            // when a fade-in ended.
            handler.removeCallbacksAndMessages(null);
        } catch (Exception ignored) {}

        super.onDestroy();
    }

    /**
     * Shows progress, fetches the catalogue with VideoProvider.videos() off the main thread and
     * applies the result on the main thread.
     */
    protected class UpdateVideosTask extends AsyncTask<Void, Void, VideoProvider.VideoResult> {
        @Override
        protected void onPreExecute() {
            showProgress(R.string.mt_video_progress_updating);
        }

        @Override
        protected VideoProvider.VideoResult doInBackground(Void... params) {
            return VideoProvider.videos();
        }

        @Override
        protected void onPostExecute(VideoProvider.VideoResult result) {
            dismissProgress();

            // An error or an empty catalogue shows the error toast; a valid result that is not
            // marked updated changes nothing.
            if (result.getError() == null && !result.getVideoList().isEmpty()) {
                if (result.isUpdated()) {
                    try {
                        // The running download task is cancelled and both App queues emptied
                        // before the table is replaced; downloads start again only after the new
                        // rows exist.
                        App.self.downloadVideosTask.cancel(result.isUpdated());
                        App.self.downloadVideosTask = null;

                        App.self.videosForDownload.clear();
                        App.self.videosForCancel.clear();

                        // These statuses, keyed by video id, are read before the DELETE below
                        // removes them.
                        HashMap<String, Integer> activeVideos = Video.getActiveVideos();

                        DbHelper.exec(App.self.db, "DELETE FROM videos", null);
                        // A video already in activeVideos keeps its stored status; any other takes
                        // the status from the response. Example: activeVideos {A: 1, B: 2} and a
                        // response with A and C store A with status 1 and C with its own status.
                        for (Video video : result.getVideoList())
                            DbHelper.exec(App.self.db, "INSERT INTO videos (group_id,position_id,video_id,parent,title,url,status) VALUES (?,?,?,?,?,?,?)",
                                    new String[]{ String.valueOf(video.getGroupId()),
                                                  String.valueOf(video.getPositionId()),
                                                  video.getVideoId(),
                                                  video.getParent(),
                                                  video.getTitle(),
                                                  video.getUrl(),
                                                  activeVideos.containsKey(video.getVideoId()) ?
                                                  String.valueOf(activeVideos.get(video.getVideoId())) : String.valueOf(video.getStatus())
                                    });

                        // After this call videoList holds the new rows, which the next step
                        // compares against.
                        refreshVideoList();

                        // Ids still in the catalogue are removed from activeVideos, leaving only
                        // dropped ones to delete; continuing the example, A is removed and B's
                        // file is deleted. With no rows nothing is deleted.
                        if (!videoList.isEmpty()) {
                            for (Video video : videoList) {
                                if (activeVideos.containsKey(video.getVideoId()))
                                    activeVideos.remove(video.getVideoId());
                            }

                            if (!activeVideos.isEmpty()) {
                                for (String key : activeVideos.keySet())
                                    VideoProvider.deleteDownloadedVideo(key);
                            }
                        }

                        VideoProvider.startDownloadTask();

                        // apply writes the preference asynchronously and does not report failure.
                        SharedPreferences.Editor editor = Preferences.getPreferences(VideoTutorialsActivity.this).edit();
                        editor.putString("videosResponse", App.self.videos);
                        editor.apply();
                    } catch (Exception ex) {
                        // Any exception stops the remaining update steps and is only logged.
                        Helper.log("VideoTutorialsActivity.isUpdated: " + ex);
                    }
                }
            } else
                Helper.showToast(R.string.mt_initial_get_videos_error);
        }
    }

    /**
     * Rebuilds the groups in three passes: create groups, attach children, then derive each
     * group's status. Afterwards it shows either the list or the empty view. Any exception is
     * logged and swallowed.
     */
    protected void refreshVideoList() {
        try {
            videoList.clear();
            groupItems.clear();
            groupMap.clear();

            for (Video video : Video.getVideoList()) {
                videoList.add(video);
                // Position 0 is a standalone video and becomes a childless group with its own
                // title, status, id and url. Position 1 starts a multi-video group: a header
                // titled with the video's parent, with no id or url and a placeholder online
                // status that the third pass replaces. A later entry with the same group id
                // replaces the earlier group.
                if (video.getPositionId() == 0)
                    groupMap.put(video.getGroupId(), new VideoItemGroup(
                            video.getGroupId(), video.getTitle(),
                            video.getStatus(), video.getVideoId(),
                            video.getUrl(), new LinkedList<VideoItemChild>(), false));
                else if (video.getPositionId() == 1)
                    groupMap.put(video.getGroupId(), new VideoItemGroup(
                            video.getGroupId(), video.getParent(),
                            Video.STATUS_ONLINE, null, null, new LinkedList<VideoItemChild>(), true));
            }

            // Every video with a nonzero position, the position-1 one included, becomes a child;
            // each such group id needs a position-1 row, since only that row creates the group.
            for (Video video : videoList) {
                if (video.getPositionId() != 0)
                    groupMap.get(video.getGroupId()).addChild(
                            new VideoItemChild(video.getGroupId(), video.getTitle(),
                                    video.getStatus(), video.getVideoId(), video.getUrl()));
            }

            for (VideoItemGroup item : groupMap.values()) {
                // Childless groups keep the status of their own video.
                if (item.hasChilds())
                    item.setStatus(setGroupStatus(item.getChilds()));
                groupItems.add(item);
            }

            adapter.notifyDataSetChanged();

            // Shows the empty view instead of the list when no group was built.
            if (adapter.getGroupCount() > 0) {
                listView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            } else {
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            Helper.log("VideoTutorialsActivity.refreshVideoList: " + ex);
        }
    }

    /**
     * Returns downloading as soon as any child is downloading; otherwise online only if every
     * child is online, else offline. Example: online, downloaded, online counts 2 of 3, so the
     * group is offline. An empty list counts 0 of 0 and would give online.
     */
    protected int setGroupStatus(List<VideoItemChild> childs) {
        int onlineCount = 0;
        for (VideoItemChild child : childs) {
            if (child.getStatus() == Video.STATUS_DOWNLOADING) {
                return Video.STATUS_DOWNLOADING;
            } else if (child.getStatus() == Video.STATUS_ONLINE)
                onlineCount++;
        }

        return (onlineCount == childs.size()) ? Video.STATUS_ONLINE : Video.STATUS_OFFLINE;
    }

    /**
     * Checking starts downloads for every child, or the group's own video, only with a network
     * connection; unchecking deletes them with no network check. The list is rebuilt in every
     * branch.
     */
    @Override
    public void onGroupChecked(boolean checked, VideoItemGroup item) {
        if (checked) {
            if (App.self.isNetworkConnected()) {
                if (item.hasChilds()) {
                    for (VideoItemChild child : item.getChilds())
                        VideoProvider.startVideoDownload(child.getVideoId(), child.getUrl());
                } else
                    VideoProvider.startVideoDownload(item.getVideoId(), item.getUrl());
            } else
                Helper.showToast(R.string.mt_common_no_network_connection);
        } else {
            if (item.hasChilds()) {
                for (VideoItemChild child : item.getChilds())
                    VideoProvider.deleteDownloadedVideo(child.getVideoId());
            } else
                VideoProvider.deleteDownloadedVideo(item.getVideoId());
        }

        refreshVideoList();
    }

    /**
     * Applies the group rules to one child: download when checked and connected, delete when
     * unchecked, then rebuild.
     */
    @Override
    public void onChildChecked(boolean checked, VideoItemChild item) {
        if (checked) {
            if (App.self.isNetworkConnected())
                VideoProvider.startVideoDownload(item.getVideoId(), item.getUrl());
            else
                Helper.showToast(R.string.mt_common_no_network_connection);
        } else
            VideoProvider.deleteDownloadedVideo(item.getVideoId());

        refreshVideoList();
    }

    /**
     * Does nothing below Honeycomb. If the tooltip is not GONE, its hide is pushed back to a full
     * 10 s from now. If it is GONE and no fade-in runs, it fades in over 1 s and the hide is
     * scheduled only when that fade-in ends.
     */
    protected void showTooltip() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (videoTooltip.getVisibility() != View.GONE) {
                handler.removeCallbacks(hideTooltipRunnable);
                handler.postDelayed(hideTooltipRunnable, TOOLTIP_TIME_OUT);
            } else {
                if (!showingStarted) {
                    showingStarted = true;

                    Animation animation = new AlphaAnimation(0, 1);
                    animation.setDuration(TOOLTIP_ANIMATION_DURATION);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override public void onAnimationStart(Animation animation) {}

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            videoTooltip.setVisibility(View.VISIBLE);
                            handler.postDelayed(hideTooltipRunnable, TOOLTIP_TIME_OUT);
                            // Clearing the flag lets the next touch start a fade-in once the
                            // tooltip is GONE again.
                            showingStarted = false;
                        }

                        @Override public void onAnimationRepeat(Animation animation) {}
                    });

                    // A gone view runs no animation, so the tooltip is made visible first.
                    videoTooltip.setVisibility(View.VISIBLE);
                    videoTooltip.startAnimation(animation);
                }
            }
        }
    }
}
