/*
 * Collects the user's first-run choices: one pump, an optional sensor, at least one infusion set
 * and optional videos. It then saves them and opens MainActivity. On API 11 and later,
 * GetVideosTask fetches the video list off the UI thread and adds one checkbox per entry to
 * videoContainer; on older versions the video section is hidden. Checkbox clicks write a status
 * into the Video objects held in videoList, and the Done handler later inserts those objects into
 * the videos table, so the chosen statuses reach the database. Listeners keep plain fields in step
 * with the widgets, and Done checks those fields rather than the widgets.
 */
package com.pririrex.diabetes.mymedtronicconnect.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.pririrex.diabetes.mymedtronicconnect.App;
import com.pririrex.diabetes.mymedtronicconnect.R;
import com.pririrex.diabetes.mymedtronicconnect.database.DbHelper;
import com.pririrex.diabetes.mymedtronicconnect.models.Video;
import com.pririrex.diabetes.mymedtronicconnect.providers.VideoProvider;
import com.pririrex.diabetes.mymedtronicconnect.utils.AnalyticsHelper;
import com.pririrex.diabetes.mymedtronicconnect.utils.Helper;
import com.pririrex.diabetes.mymedtronicconnect.utils.Preferences;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class InitialSetupActivity extends BaseActivity {

    protected TextView pumpTitleView;
    protected TextView infusionTitleView;
    protected TextView videoTitle;
    protected RadioGroup sensorRadioGroup;
    protected RadioGroup pumpRadioGroup;
    protected CheckBox infusionSilhouette;
    protected CheckBox infusionQuick;
    protected CheckBox infusionMio;
    protected CheckBox infusionSure;
    protected ViewGroup videoLoadingContainer;
    protected ViewGroup videoContainer;
    protected Button doneButton;
    /**
     * Resource arrays of video ids that are passed to Video.autoDownloadVideo when the matching
     * pump or sensor is chosen.
     */
    protected String[] pumpArray;
    protected String[] sensorArray;
    protected boolean selectedInfusionSilhouette;
    protected boolean selectedInfusionQuick;
    protected boolean selectedInfusionMio;
    protected boolean selectedInfusionSure;
    protected RadioButton sensorSof;
    protected RadioButton sensorEnlite;
    /**
     * Null until a pump button is checked; Done will not continue while it is null.
     */
    protected String selectedPump = null;
    /**
     * Null means no sensor was ever picked, and an empty string means one was picked and then
     * cleared. The sensor is optional, and either value is saved as it stands.
     */
    protected String selectedSensor = null;
    /**
     * Filled only in GetVideosTask.onPostExecute after a successful fetch, then changed by
     * setStatus and read by Done. It stays empty if the fetch fails or the device is below API 11.
     */
    protected final LinkedList<Video> videoList = new LinkedList<>();
    protected Map<String, String> eventParams = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initial_setup);
        pumpArray = getResources().getStringArray(R.array.pump_auto_download_ids);
        sensorArray = getResources().getStringArray(R.array.sensor_auto_download_ids);

        videoContainer = (ViewGroup) findViewById(R.id.video_container);
        videoLoadingContainer = (ViewGroup) findViewById(R.id.video_loading_container);
        pumpTitleView = (TextView) findViewById(R.id.pump_title);
        infusionTitleView = (TextView) findViewById(R.id.infusion_title);
        pumpRadioGroup = (RadioGroup) findViewById(R.id.pump_group);
        sensorRadioGroup = (RadioGroup) findViewById(R.id.sensor_group);
        infusionSilhouette = (CheckBox) findViewById(R.id.infusion_silhouette);
        infusionQuick = (CheckBox) findViewById(R.id.infusion_quick);
        infusionMio = (CheckBox) findViewById(R.id.infusion_mio);
        infusionSure = (CheckBox) findViewById(R.id.infusion_sure);
        videoTitle = (TextView) findViewById(R.id.video_title);
        doneButton = (Button) findViewById(R.id.button_done);
        sensorSof = (RadioButton) findViewById(R.id.sensor_sof);
        sensorEnlite = (RadioButton) findViewById(R.id.sensor_enlite);

        pumpRadioGroup.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                        // Any pump change clears the error mark that Done may have set on the pump
                        // title.
                        pumpTitleView.setError(null);
                        // Only the two known ids set a value. Any other id, such as -1 from a
                        // cleared group, leaves the previous choice in place.
                        switch (checkedId) {
                            case R.id.pump_paradigm:
                                selectedPump = "MiniMedParadigm";
                                break;
                            case R.id.pump_530:
                                selectedPump = "MiniMed530";
                                break;
                            default:
                                break;
                        }
                    }
                }
        );

        // Click listeners are used here instead of a group change listener so that a second tap on
        // the checked sensor unchecks it. Tapping sof once stores its value, and tapping it again
        // clears the group and stores an empty string. Tapping the other sensor after that stores
        // the other value, because the empty string matches neither.
        sensorSof.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (selectedSensor != null && selectedSensor.equals("SofSensor")) {
                            sensorRadioGroup.clearCheck();
                            selectedSensor = "";
                        } else {
                            selectedSensor = "SofSensor";
                        }
                    }
                }
        );

        sensorEnlite.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (selectedSensor != null && selectedSensor.equals("Enlite")) {
                            sensorRadioGroup.clearCheck();
                            selectedSensor = "";
                        } else {
                            selectedSensor = "Enlite";
                        }
                    }
                }
        );

        // Each infusion checkbox clears the infusion error mark and copies its checked state into
        // its own flag; Done reads only these flags.
        infusionSilhouette.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        infusionTitleView.setError(null);
                        if (infusionSilhouette.isChecked()) {
                            selectedInfusionSilhouette = true;
                        } else {
                            selectedInfusionSilhouette = false;
                        }
                    }
                }
        );

        infusionQuick.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        infusionTitleView.setError(null);
                        if (infusionQuick.isChecked()) {
                            selectedInfusionQuick = true;
                        } else {
                            selectedInfusionQuick = false;
                        }
                    }
                }
        );

        infusionMio.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        infusionTitleView.setError(null);
                        if (infusionMio.isChecked()) {
                            selectedInfusionMio = true;
                        } else {
                            selectedInfusionMio = false;
                        }
                    }
                }
        );

        infusionSure.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        infusionTitleView.setError(null);
                        if (infusionSure.isChecked()) {
                            selectedInfusionSure = true;
                        } else {
                            selectedInfusionSure = false;
                        }
                    }
                }
        );

        doneButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Both checks run before anything is reported, so a missing pump and an
                        // empty infusion choice are marked together, with a single toast.
                        boolean error = false;

                        if (selectedPump == null) {
                            pumpTitleView.setError(getText(R.string.mt_initial_setup_error_title));
                            error = true;
                        }

                        // At least one of the four infusion flags must be true; the sensor is not
                        // checked here.
                        if (!selectedInfusionSilhouette && !selectedInfusionQuick
                                && !selectedInfusionMio && !selectedInfusionSure) {
                            infusionTitleView.setError(getText(R.string.mt_initial_setup_error_title));
                            error = true;
                        }

                        if (error) {
                            Helper.showToast(R.string.mt_initial_setup_error_toast);
                        } else {
                            // Inserts one row per fetched video, carrying the status the
                            // checkboxes left on it. If the fetch failed or was skipped, the list
                            // is empty and nothing is inserted.
                            for (Video model : videoList) {
                                DbHelper.exec(App.self.db, "INSERT INTO videos (group_id,position_id,video_id,parent,title,url,status) VALUES (?,?,?,?,?,?,?)",
                                        new String[] {
                                                String.valueOf(model.getGroupId()),
                                                String.valueOf(model.getPositionId()),
                                                model.getVideoId(),
                                                model.getParent(),
                                                model.getTitle(),
                                                model.getUrl(),
                                                String.valueOf(model.getStatus())
                                        });
                            }

                            // Video downloads are only used on API 11 and later
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                // selectedPump is non-null here, because a null pump sets error
                                // and takes the toast branch instead.
                                if (selectedPump.equals("MiniMed530")) {
                                    Video.autoDownloadVideo(pumpArray);
                                }
                                // The null check is needed because the sensor may never have been
                                // picked; an empty string from deselecting simply fails the match.
                                if (selectedSensor != null && selectedSensor.equals("Enlite")) {
                                    Video.autoDownloadVideo(sensorArray);
                                }
                                // Runs after both optional autoDownloadVideo calls, even when
                                // neither condition matched.
                                VideoProvider.resumeVideoDownload();
                            }

                            // Saves the choices, an initialSetup flag set to true and the string
                            // held in App.self.videos. apply writes them without blocking the
                            // click handler.
                            SharedPreferences.Editor editor = Preferences.getPreferences(InitialSetupActivity.this).edit();
                            editor.putString("initialSetupPump", selectedPump);
                            editor.putString("initialSetupSensor", selectedSensor);
                            editor.putBoolean("Silhouette", selectedInfusionSilhouette);
                            editor.putBoolean("QuickSet", selectedInfusionQuick);
                            editor.putBoolean("Mio", selectedInfusionMio);
                            editor.putBoolean("SureT", selectedInfusionSure);
                            editor.putBoolean("initialSetup", true);
                            editor.putString("videosResponse", App.self.videos);
                            editor.apply();

                            FlurryAgent.logEvent(
                                    "Initial Setup",
                                    AnalyticsHelper.inputSettings(InitialSetupActivity.this, selectedPump, selectedSensor, selectedInfusionSilhouette,
                                            selectedInfusionQuick, selectedInfusionMio, selectedInfusionSure));

                            // finish removes this screen from the back stack, so Back from
                            // MainActivity does not return to setup.
                            Intent intent = new Intent(InitialSetupActivity.this, MainActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }
                }
        );

        // Below API 11 no videos are fetched: the whole video section is hidden and Done is
        // enabled at once, which leaves videoList empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new GetVideosTask().execute();
        } else {
            videoTitle.setVisibility(View.GONE);
            videoLoadingContainer.setVisibility(View.GONE);
            videoContainer.setVisibility(View.GONE);
            doneButton.setEnabled(true);
        }

        eventParams.clear();
        // Logged with no parameters on each onCreate; Done logs the same event name again with the
        // chosen settings.
        FlurryAgent.logEvent("Initial Setup");
    }

    /**
     * Builds one video checkbox. isGroup decides whether its label is matched against each video's
     * parent or against its title when the box is toggled.
     */
    @SuppressLint("InflateParams")
    protected View createVideoView(LayoutInflater inflater, final String name, final boolean isGroup) {
        final CheckBox view = (CheckBox) inflater.inflate(R.layout.list_item_initial_video, null);
        view.setText(name);
        view.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Checking the box marks the matching videos STATUS_DOWNLOADING, and
                        // unchecking puts them back to STATUS_ONLINE. Nothing reaches the database
                        // until Done inserts the rows.
                        if (view.isChecked()) {
                            setStatus(isGroup, name, Video.STATUS_DOWNLOADING);
                        } else {
                            setStatus(isGroup, name, Video.STATUS_ONLINE);
                        }
                    }
                }
        );
        return view;
    }

    /**
     * Updates every video whose parent (group mode) or title (single mode) equals name, so one
     * checkbox can change several videos. For example, with three videos sharing parent G,
     * toggling the G box sets all three.
     */
    protected void setStatus(boolean isGroup, String name, int status) {
        if (!videoList.isEmpty()) {
            for (Video video : videoList) {
                if (isGroup) {
                    if (name.equals(video.getParent())) {
                        video.setStatus(status);
                    }
                } else {
                    if (name.equals(video.getTitle())) {
                        video.setStatus(status);
                    }
                }
            }
        }
    }

    /**
     * doInBackground runs VideoProvider.videos on a worker thread. onPostExecute then runs on the
     * UI thread, so it can touch views and videoList.
     */
    protected class GetVideosTask extends AsyncTask<Void, Void, VideoProvider.VideoResult> {

        @Override
        protected VideoProvider.VideoResult doInBackground(Void... voids) {
            return VideoProvider.videos();
        }

        @Override
        protected void onPostExecute(VideoProvider.VideoResult result) {
            // The loading area is swapped for the list and Done is enabled whether or not the
            // fetch succeeded.
            videoLoadingContainer.setVisibility(View.GONE);
            videoContainer.setVisibility(View.VISIBLE);
            doneButton.setEnabled(true);

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // An error and an empty list are handled the same way: a no-connection toast, the
            // video title hidden and videoList left empty.
            if (result.getError() != null || result.getVideoList().isEmpty()) {
                Helper.showToast(R.string.mt_common_no_network_connection);
                videoTitle.setVisibility(View.GONE);
            } else {
                for (Video model : result.getVideoList()) {
                    // A positionId of 0 gets a checkbox labelled with the video's title, and 1
                    // gets one labelled with its parent in group mode. Any other value gets no
                    // checkbox, but every video is still added to videoList and so is still
                    // inserted by Done.
                    if (model.getPositionId() == 0) {
                        videoContainer.addView(createVideoView(inflater, model.getTitle(), false));
                    } else if (model.getPositionId() == 1) {
                        videoContainer.addView(createVideoView(inflater, model.getParent(), true));
                    }
                    videoList.add(model);
                }
            }
        }
    }
}
