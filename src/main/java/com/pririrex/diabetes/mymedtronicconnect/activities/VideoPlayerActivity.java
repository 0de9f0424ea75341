/*
 * Plays one video chosen by the id in EXTRA_ID, streaming it when it is only online or playing the
 * downloaded file through a FileProvider uri. Playback starts once the player is prepared. On a
 * player error the activity closes after a short delay posted on a Handler, and onStop cancels
 * that delay.
 */
package com.pririrex.diabetes.mymedtronicconnect.activities;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.view.WindowManager;
import android.widget.VideoView;

import com.flurry.android.FlurryAgent;
import com.pririrex.diabetes.mymedtronicconnect.App;
import com.pririrex.diabetes.mymedtronicconnect.R;
import com.pririrex.diabetes.mymedtronicconnect.models.Video;
import com.pririrex.diabetes.mymedtronicconnect.utils.AnalyticsHelper;
import com.pririrex.diabetes.mymedtronicconnect.utils.CustomMediaController;
import com.pririrex.diabetes.mymedtronicconnect.utils.Helper;

import java.io.File;

public class VideoPlayerActivity extends BaseActivity {

    public final static String EXTRA_ID = "EXTRA_ID";
    /**
     * Milliseconds to wait before finish after a player error.
     */
    protected final static int ERROR_CLOSE_DELAY = 2000;

    protected VideoView videoView;
    protected final Handler handler = new Handler();
    protected String videoId;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        // Keeps the screen on while the video plays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_video_player);

        videoView = (VideoView) findViewById(R.id.video_view);

        try {
            videoId = getIntent().getStringExtra(EXTRA_ID);
            Video model = Video.findById(videoId);

            // A status other than online or offline loads nothing. Any exception in the lookup or
            // the load is logged and the progress dismissed, which leaves the activity open.
            switch (model.getStatus()) {
                // not downloaded: stream from the remote URL
                case Video.STATUS_ONLINE:
                    loadVideo(Uri.parse(model.getUrl()));
                    showProgress(R.string.mt_video_progress_buffering);
                    break;

                // downloaded: play the local copy
                case Video.STATUS_OFFLINE:
                    // For id "12" the file is videoPath + "/vid_12"; the authority string must
                    // match the FileProvider declared for the app.
                    Uri uri = FileProvider.getUriForFile(this,
                            "com.pririrex.diabetes.mymedtronicconnect.fileprovider",
                            new File(App.self.videoPath + "/vid_" + videoId));
                    loadVideo(uri);
                    break;
                default:
                    break;
            }

            FlurryAgent.logEvent("Video tutorials", AnalyticsHelper.params("Playing video",
                    model.getTitle()));

        } catch (Exception exception) {
            Helper.log(exception);
            dismissProgress();
        }
    }

    @Override
    protected void onStop() {
        // Drops a pending delayed finish so it cannot run after the activity has stopped.
        handler.removeCallbacksAndMessages(null);
        super.onStop();
    }

    /**
     * The same controller and listeners serve both remote and local uris.
     */
    protected void loadVideo(final Uri uri) {
        CustomMediaController mediaController = new CustomMediaController(this);
        mediaController.setAnchorView(videoView);
        mediaController.setMediaPlayer(videoView);
        videoView.setMediaController(mediaController);
        videoView.setVideoURI(uri);
        videoView.requestFocus();

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(final MediaPlayer mp) {
                // Hides the buffering progress shown while streaming and starts playback.
                dismissProgress();
                videoView.start();
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(final MediaPlayer mp, final int what, final int extra) {
                dismissProgress();
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        finish();
                    }
                }, ERROR_CLOSE_DELAY);
                // Returning false lets VideoView run its own error handling as well; the finish
                // posted above still follows after ERROR_CLOSE_DELAY.
                return false;
            }
        });
    }
}
