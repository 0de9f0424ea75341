/*
 * Shows the newest infusion-site entry as a marker on a front or back body outline, opens a 6x6
 * grid of earlier sites for that body area, and keeps one replacement reminder. updateViews is the
 * hub: onResume, the gender switch and the local broadcast all call it. It prunes old rows,
 * reloads the last site and the reminder, and redraws the body, tooltip and recommended date. The
 * reminder time lives in two fields: selectedDateTime holds the committed value and
 * tempSelectedDate holds a dialog's pending pick. The date and time dialogs merge these and hand
 * the result to setAlert, which stores it in seconds. The shared Handler runs delayed tooltips and
 * is cleared on any scroll-view touch, in onPause and in onDestroy.
 */
package com.pririrex.diabetes.mymedtronicconnect.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.flurry.android.FlurryAgent;
import com.pririrex.diabetes.mymedtronicconnect.App;
import com.pririrex.diabetes.mymedtronicconnect.R;
import com.pririrex.diabetes.mymedtronicconnect.database.DbHelper;
import com.pririrex.diabetes.mymedtronicconnect.models.GridItem;
import com.pririrex.diabetes.mymedtronicconnect.models.InfusionSite;
import com.pririrex.diabetes.mymedtronicconnect.utils.AnalyticsHelper;
import com.pririrex.diabetes.mymedtronicconnect.utils.Helper;
import com.pririrex.diabetes.mymedtronicconnect.utils.Preferences;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.timessquare.CalendarPickerView;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Tooltip display and dismissal, the ViewHolder cell type, the cell background drawable, the
 * per-device replacement strings and the calendar fields are used here but not declared in this
 * class.
 */
public class TrackerActivity extends BaseGridActivity {

    /**
     * Request code for the new-entry screen. onActivityResult checks only resultCode, so this
     * value is never compared.
     */
    public static final int DEFAULT_REQUEST_CODE = 1;

    /**
     * Created during field initialisation, so it posts to the thread that builds the activity.
     * removeCallbacksAndMessages(null) is called in several places to drop every pending tooltip
     * runnable at once.
     */
    protected final Handler handler = new Handler();

    protected ScrollView scrollView;
    /**
     * Root view inflated in onCreate. autoScrollTo hangs its one-shot layout listener on this
     * view's tree observer.
     */
    protected ScrollView mainLayout;
    protected TextView emptyEntryText, trackerInfoText, trackerReplacementDateView, trackerReminderEmpty,
            setDateView, setTimeView, latestEntryText;
    protected ViewGroup activeReminderView, recommendedReminderView, reminderSelectorsView, bodyGridView,
        bodyView;
    protected Switch genderSwitch, reminderSwitch;
    protected Button alertsButton, siteButton, historyButton, reminderAboutButton;
    protected ImageView bodyImage, stomachImage, leftThighImage, rightThighImage,
            hipsImage, leftArmImage, rightArmImage, zoomImage, gridViewImage;
    protected ViewGroup gridViewContainer;

    /**
     * Writes to the app preferences. onStop saves the gender choice through it.
     */
    protected SharedPreferences.Editor editor;

    /**
     * Null when the sites table has no rows. The area and cell handlers and the grid code read
     * row, column, areaId and datetime from it without further null checks, so they must only run
     * after updateViews has loaded an entry.
     */
    protected InfusionSite lastInfusionSite = null;
    protected InfusionSite.Reminder reminder = null;
    protected String reminderWarning;

    /**
     * Site counts for the current area, indexed [row][column]. fillGridView reads 6x6 cells, so a
     * smaller array throws. The array stays null until showGrid first runs.
     */
    protected GridItem[][] items = null;

    /**
     * Grid cell picked by a tap or by the auto tooltip; -1 means none. onHistoryButtonClick passes
     * both values straight to the coordinate query.
     */
    protected int selectedRow = -1;
    protected int selectedColumn = -1;

    /**
     * While true, the next updateViews that finds an entry scrolls to the marker and schedules its
     * tooltip, then clears the flag. onActivityResult sets it again after a new entry is saved.
     */
    protected boolean firstRun = true;
    /**
     * Raised while updateViews sets the reminder switch in code. The switch listener then only
     * updates the selector visibility and does not rewrite the stored reminder.
     */
    protected boolean ignoreReminderToggle = false;

    /**
     * Both values are epoch milliseconds. setAlert stores selectedDateTime divided by 1000, and
     * updateViews multiplies the stored seconds by 1000 to restore it.
     */
    protected long selectedDateTime = 0;
    protected long tempSelectedDate = 0;

    /**
     * The body-area image whose marker is visible. The delayed tooltip anchors to it, and it is
     * null when there is no entry.
     */
    protected View tooltipView = null;

    @Override
    @SuppressLint({"ClickableViewAccessibility", "InflateParams"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The inflated root is kept in mainLayout, not only passed to setContentView, because
        // autoScrollTo needs its view tree observer.
        mainLayout = (ScrollView)getLayoutInflater().inflate(R.layout.activity_tracker, null);
        setContentView(mainLayout);
        // Prefix for the warning toast shown when the picked date is past the device's replacement
        // window.
        reminderWarning = getResources().getString(R.string.mt_tracker_reminder_warning);
        editor = Preferences.getPreferences(this).edit();

        scrollView = (ScrollView)findViewById(R.id.scroll_view);
        alertsButton = (Button)findViewById(R.id.tracker_alerts_button);
        siteButton = (Button)findViewById(R.id.site_button);
        historyButton = (Button)findViewById(R.id.history_button);
        reminderAboutButton = (Button)findViewById(R.id.tracker_reminder_about_button);
        genderSwitch = (Switch)findViewById(R.id.gender_switch);
        reminderSwitch = (Switch)findViewById(R.id.reminder_switch);
        emptyEntryText = (TextView)findViewById(R.id.empty_entry_text);
        trackerInfoText = (TextView)findViewById(R.id.tracker_info_textview);
        trackerReplacementDateView = (TextView)findViewById(R.id.tracker_replacement_date_view);
        trackerReminderEmpty = (TextView)findViewById(R.id.tracker_alerts_empty);
        setDateView = (TextView)findViewById(R.id.tracker_set_date_view);
        setTimeView = (TextView)findViewById(R.id.tracker_set_time_view);
        activeReminderView = (ViewGroup)findViewById(R.id.tracker_active_reminder_view);
        recommendedReminderView = (ViewGroup)findViewById(R.id.tracker_active_reminder_recommended);
        reminderSelectorsView = (ViewGroup)findViewById(R.id.reminder_selectors_wrap);
        latestEntryText = (TextView)findViewById(R.id.tracker_latest_entry_header);
        bodyView = (ViewGroup)findViewById(R.id.tracker_body_wrap);
        bodyGridView = (ViewGroup)findViewById(R.id.tracker_grid_view);
        bodyImage = (ImageView)findViewById(R.id.tracker_body_image);
        stomachImage = (ImageView)findViewById(R.id.tracker_stomach);
        leftThighImage = (ImageView)findViewById(R.id.tracker_left_thigh);
        rightThighImage = (ImageView)findViewById(R.id.tracker_right_thigh);
        hipsImage = (ImageView)findViewById(R.id.tracker_hips);
        leftArmImage = (ImageView)findViewById(R.id.tracker_left_arm);
        rightArmImage = (ImageView)findViewById(R.id.tracker_right_arm);
        zoomImage = (ImageView)findViewById(R.id.tracker_gridview_zoom);
        gridViewImage = (ImageView)findViewById(R.id.location_site_gridview_image);
        gridViewContainer = (ViewGroup)findViewById(R.id.container);

        // Every touch phase cancels queued tooltips and hides the open one, so a tooltip never
        // appears over content that has just scrolled.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        handler.removeCallbacksAndMessages(null);
                        dismissTooltip();
                        break;

                    case MotionEvent.ACTION_UP:
                        handler.removeCallbacksAndMessages(null);
                        dismissTooltip();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        handler.removeCallbacksAndMessages(null);
                        dismissTooltip();
                        break;
                }

                // Returning false leaves the event unconsumed, so the ScrollView still scrolls.
                return false;
            }
        });

        // All six markers share one listener. Only one marker is visible at a time, and the
        // listener always opens the grid for the last entry's area, whichever view was tapped.
        stomachImage.setOnClickListener(areaClickListener);
        leftThighImage.setOnClickListener(areaClickListener);
        rightThighImage.setOnClickListener(areaClickListener);
        hipsImage.setOnClickListener(areaClickListener);
        leftArmImage.setOnClickListener(areaClickListener);
        rightArmImage.setOnClickListener(areaClickListener);

        zoomImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the grid and drops its image so the bitmap is no longer held by the view.
                bodyGridView.setVisibility(View.GONE);

                try {
                    gridViewImage.setImageDrawable(null);
                } catch (Exception e) {}
            }
        });

        alertsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(TrackerActivity.this, AlertsActivity.class).setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
        });

        siteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Puts a fresh InfusionSite on App.self for the entry screen to fill. RESULT_OK
                // from that screen leads to onActivityResult.
                if (App.self.infusionSite != null) {
                    App.self.infusionSite = null;
                }
                App.self.infusionSite = new InfusionSite();
                startActivityForResult(new Intent(TrackerActivity.this, InfusionSiteActivity.class),
                        DEFAULT_REQUEST_CODE);
            }
        });

        historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(TrackerActivity.this, InfusionHistoryActivity.class));
            }
        });

        reminderAboutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A deviceId of -1 has no device details page, so the tap is ignored.
                if (lastInfusionSite == null || lastInfusionSite.deviceId == -1) { return; }
                startActivity(new Intent(TrackerActivity.this, InfusionAboutDetailsActivity.class)
                        .putExtra("INFUSION_SET", lastInfusionSite.deviceId));
                FlurryAgent.logEvent("Infusion Site Tracker", AnalyticsHelper.params("Learn More",
                        InfusionSite.getDeviceName(lastInfusionSite.deviceId)));
            }
        });

        reminderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // Selector visibility follows the switch even for changes made in code, which
                // updateViews relies on.
                reminderSelectorsView.setVisibility(isChecked ? View.VISIBLE : View.GONE);

                // On a user toggle, both times reset to the default replacement time from
                // setLastDateMillis. setAlert then stores that time or clears the reminder.
                // Example: the last entry at 1,000,000 s on device 0 gives 1,000,000,000 +
                // 259,200,000 = 1,259,200,000 ms. If that moment has passed, setAlert shows an
                // error toast and stores nothing, but the switch stays on.
                if (!ignoreReminderToggle) {
                    setLastDateMillis();
                    setAlert(reminderSwitch.isChecked());
                    setDateView.setText(Helper.formatDate(new Date(selectedDateTime), "MMMM dd, yyyy"));
                    setTimeView.setText(Helper.formatDate(new Date(selectedDateTime), "h:mm a"));
                    FlurryAgent.logEvent("Infusion Site Tracker", AnalyticsHelper.params("Set Replacement reminder",
                            "Set Replacement reminder"));
                }
            }
        });

        genderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // The flag is shared through App.self and saved in onStop. updateViews then
                // reloads the front or back outline for the chosen gender.
                if (isChecked) {
                    App.self.female = true;
                } else {
                    App.self.female = false;
                }

                FlurryAgent.logEvent("Infusion Site Tracker", AnalyticsHelper.params("Tracker settings",
                        App.self.female ? "Female" : "Male"));
                updateViews();
            }
        });

        emptyEntryText.setText(Html.fromHtml(getString(R.string.mt_tracker_latest_entry_empty)));
        // CompoundButton.setChecked calls the listener only when the state changes. Restoring the
        // saved gender can therefore trigger updateViews and an analytics event before onResume.
        genderSwitch.setChecked(App.self.female);

        /*
            Toggle date dialog
         */

        setDateView.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("InflateParams")
            @Override
            public void onClick(View v) {
                try {
                    if (calendarView != null) {
                        calendarView = null;
                    }
                    // A new picker is inflated on every tap, so a closed dialog never carries its
                    // old selection over.
                    calendarView = (CalendarPickerView)getLayoutInflater()
                            .inflate(R.layout.dialog_calendar, null, false);
                    // The earliest selectable day is today: the current time is clamped to each
                    // field's minimum, which is local midnight.
                    Calendar minDate = Calendar.getInstance();
                    minDate.setTime(new Date());
                    minDate.set(Calendar.HOUR_OF_DAY, minDate.getMinimum(Calendar.HOUR_OF_DAY));
                    minDate.set(Calendar.MINUTE, minDate.getMinimum(Calendar.MINUTE));
                    minDate.set(Calendar.SECOND, minDate.getMinimum(Calendar.SECOND));
                    minDate.set(Calendar.MILLISECOND, minDate.getMinimum(Calendar.MILLISECOND));
                    // The latest selectable day is now plus 2,592,000,000 ms (30 days), pushed to
                    // 23:59:59.999. Example: opened at 14:00 on day D, the range runs from D
                    // 00:00:00.000 to D+30 23:59:59.999.
                    Calendar maxDate = Calendar.getInstance();
                    maxDate.setTime(new Date(System.currentTimeMillis() + 2592000000L));
                    maxDate.set(Calendar.HOUR_OF_DAY, maxDate.getMaximum(Calendar.HOUR_OF_DAY));
                    maxDate.set(Calendar.MINUTE, maxDate.getMaximum(Calendar.MINUTE));
                    maxDate.set(Calendar.SECOND, maxDate.getMaximum(Calendar.SECOND));
                    maxDate.set(Calendar.MILLISECOND, maxDate.getMaximum(Calendar.MILLISECOND));

                    // Preselects the pending date. If that call throws, the picker is initialised
                    // again with no preselection.
                    try {
                        calendarView.init(minDate.getTime(), maxDate.getTime(), Locale.US).withSelectedDate(
                                new Date(tempSelectedDate));
                    } catch (Exception e) {
                        calendarView.init(minDate.getTime(), maxDate.getTime(), Locale.US);
                    }

                    if (calendarDialog != null) {
                        calendarDialog = null;
                    }
                    // The button handlers here are empty on purpose. The real handlers are set on
                    // the Button views in onShow, which stops AlertDialog from closing by itself
                    // and lets each button decide.
                    calendarDialog = new AlertDialog.Builder(TrackerActivity.this)
                            .setTitle(R.string.mt_tracker_replacement_date_dialog_title)
                            .setView(calendarView)
                            .setCancelable(false)
                            .setNegativeButton(R.string.mt_tracker_reminder_select_cancel,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {}
                                    })
                            .setNeutralButton(R.string.mt_tracker_reminder_select_date_today,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {}
                                    })
                            .setPositiveButton(R.string.mt_tracker_reminder_select_date,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {}
                                    })
                            .create();
                    calendarDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(final DialogInterface dialog) {
                            // Called once the dialog is on screen, before the buttons are wired.
                            calendarView.fixDialogDimens();
                            Button okay = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                            Button cancel = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                            Button today = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_NEUTRAL);
                            okay.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // OK keeps the committed hour and minute and takes only year,
                                    // month and day from the pick. Example: committed day D at
                                    // 09:30 and pending day D+3 at 00:00 give day D+3 at 09:30.
                                    // The dialog closes, then setAlert rejects the result if it is
                                    // not in the future.
                                    Calendar selected = Calendar.getInstance();
                                    selected.setTime(new Date(tempSelectedDate));
                                    Calendar selectedDate = Calendar.getInstance();
                                    selectedDate.setTime(new Date(selectedDateTime));
                                    selectedDate.set(Calendar.YEAR, selected.get(Calendar.YEAR));
                                    selectedDate.set(Calendar.MONTH, selected.get(Calendar.MONTH));
                                    selectedDate.set(Calendar.DAY_OF_MONTH, selected.get(Calendar.DAY_OF_MONTH));
                                    selectedDateTime = selectedDate.getTimeInMillis();
                                    tempSelectedDate = selectedDateTime;
                                    setDateView.setText(Helper.formatDate(new Date(selectedDateTime), "MMMM dd, yyyy"));
                                    dialog.dismiss();
                                    setAlert(true);
                                }
                            });
                            // Cancel drops the pending pick so the next dialog starts from the
                            // committed value.
                            cancel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    tempSelectedDate = selectedDateTime;
                                }
                            });
                            today.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Today moves the picker and the pending value to now, with
                                    // seconds and milliseconds zeroed. The dialog stays open until
                                    // OK or Cancel.
                                    calendarView.selectDate(new Date());
                                    Calendar selected = Calendar.getInstance();
                                    selected.setTime(new Date());
                                    selected.set(Calendar.SECOND, selected.getMinimum(Calendar.SECOND));
                                    selected.set(Calendar.MILLISECOND, selected.getMinimum(Calendar.MILLISECOND));
                                    tempSelectedDate = selected.getTimeInMillis();
                                }
                            });
                        }
                    });
                    calendarView.setOnDateSelectedListener(new CalendarPickerView.OnDateSelectedListener() {
                        @Override
                        public void onDateUnselected(Date date) {}

                        @Override
                        public void onDateSelected(Date date) {
                            // Pending value becomes the tapped day with seconds and milliseconds
                            // cleared. Hour and minute are replaced from selectedDateTime only
                            // when OK is pressed.
                            Calendar selected = Calendar.getInstance();
                            selected.setTime(date);
                            selected.set(Calendar.SECOND, selected.getMinimum(Calendar.SECOND));
                            selected.set(Calendar.MILLISECOND, selected.getMinimum(Calendar.MILLISECOND));
                            tempSelectedDate = selected.getTimeInMillis();

                            // Warns when the tapped day lies beyond the device's window measured
                            // from now, not from the entry: 172,800,000 ms (48 h) for device 1 and
                            // 259,200,000 ms (72 h) for devices 0, 2 and 3. Example: at 10:00,
                            // midnight three days ahead is 62 h away, so there is no toast; four
                            // days ahead is 86 h, so there is a toast. Other device ids never
                            // warn.
                            if (lastInfusionSite != null) {
                                StringBuilder warning = new StringBuilder(reminderWarning);
                                switch (lastInfusionSite.deviceId) {
                                    case InfusionSite.QUICK:
                                        if (date.getTime() - System.currentTimeMillis() > 259200000L) {
                                            warning.append(quickReplacementString);
                                            Helper.showToast(warning.toString());
                                        }
                                        break;

                                    case InfusionSite.SURE:
                                        if (date.getTime() - System.currentTimeMillis() > 172800000L) {
                                            warning.append(sureReplacementString);
                                            Helper.showToast(warning.toString());
                                        }
                                        break;

                                    case InfusionSite.MIO:
                                        if (date.getTime() - System.currentTimeMillis() > 259200000L) {
                                            warning.append(mioReplacementString);
                                            Helper.showToast(warning.toString());
                                        }
                                        break;

                                    case InfusionSite.SILHOUETTE:
                                        if (date.getTime() - System.currentTimeMillis() > 259200000L) {
                                            warning.append(silhouetteReplacementString);
                                            Helper.showToast(warning.toString());
                                        }
                                        break;
                                }
                            }
                        }
                    });
                    // Taps on days outside the allowed range do nothing here.
                    calendarView.setOnInvalidDateSelectedListener(
                            new CalendarPickerView.OnInvalidDateSelectedListener() {
                                @Override
                                public void onInvalidDateSelected(Date date) {

                                }
                            });
                    // Any exception while building or showing the dialog is swallowed, so the tap
                    // then has no visible effect.
                    calendarDialog.show();
                } catch (Exception e) {

                }
            }
        });

        /*
            Toggle time dialog
         */

        setTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The wheels start at the committed hour and minute in 12-hour mode.
                Calendar selected = Calendar.getInstance();
                selected.setTime(new Date(selectedDateTime));
                TimePicker timePicker = new TimePicker(TrackerActivity.this);
                timePicker.setIs24HourView(false);
                timePicker.setCurrentHour(selected.get(Calendar.HOUR_OF_DAY));
                timePicker.setCurrentMinute(selected.get(Calendar.MINUTE));
                timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                    @Override
                    public void onTimeChanged(TimePicker view, int hour, int minute) {
                        // Each wheel change writes the committed day with the new hour and minute
                        // into the pending value. Seconds carry over from selectedDateTime.
                        Calendar selected = Calendar.getInstance();
                        selected.setTime(new Date(selectedDateTime));
                        selected.set(Calendar.HOUR_OF_DAY, hour);
                        selected.set(Calendar.MINUTE, minute);
                        tempSelectedDate = selected.getTimeInMillis();
                    }
                });

                // OK and Cancel are rebound in onShow, as in the date dialog, so an invalid time
                // keeps the dialog open.
                final AlertDialog dialog = dialogBuilder(timePicker).create();
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(final DialogInterface dialog) {
                        Button okay = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                        Button cancel = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                        okay.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Accepts only a pending time later than now. Otherwise it shows
                                // the setup error toast and leaves the dialog and both fields
                                // unchanged.
                                if (tempSelectedDate > System.currentTimeMillis()) {
                                    Calendar selected = Calendar.getInstance();
                                    selected.setTime(new Date(tempSelectedDate));
                                    Calendar selectedDate = Calendar.getInstance();
                                    selectedDate.setTime(new Date(selectedDateTime));
                                    // Only hour and minute are copied, so a day chosen earlier in
                                    // the date dialog is kept.
                                    selectedDate.set(
                                            Calendar.HOUR_OF_DAY, selected.get(Calendar.HOUR_OF_DAY));
                                    selectedDate.set(Calendar.MINUTE, selected.get(Calendar.MINUTE));
                                    selectedDateTime = selectedDate.getTimeInMillis();
                                    setTimeView.setText(Helper.formatDate(new Date(selectedDateTime), "hh:mm a"));
                                    // Pending and committed values are brought back in line after
                                    // a successful commit.
                                    tempSelectedDate = selectedDateTime;
                                    // Stores the new reminder. setAlert repeats the future check,
                                    // which passes because of the check above.
                                    setAlert(true);
                                    dialog.dismiss();
                                } else {
                                    Helper.showToast(R.string.mt_alerts_setup_error);
                                }
                            }
                        });
                        cancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                    }
                });
                dialog.show();
            }
        });

        FlurryAgent.logEvent("Infusion Site Tracker");
    }

    /**
     * Returns an unshown builder for the time dialog. Its button handlers are empty because
     * callers attach the working ones to the Button views after show, when getButton first returns
     * them.
     */
    protected AlertDialog.Builder dialogBuilder(View view) {
        return new AlertDialog.Builder(this)
                .setView(view)
                .setTitle(R.string.mt_tracker_replacement_time_dialog_title)
                .setCancelable(false)
                .setPositiveButton(R.string.mt_tracker_reminder_select_time,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        })
                .setNegativeButton(R.string.mt_tracker_reminder_select_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
    }

    @Override
    protected void onPause() {
        // Pairs with the registration in onResume, so broadcasts refresh the screen only while it
        // is in the foreground. Pending tooltips are dropped so none fire after the activity
        // leaves the screen.
        App.self.getLocalBroadcastManager().unregisterReceiver(alertsLocalReceiver);
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen is refreshed before the receiver is registered, so it is current even if
        // broadcasts were missed while paused.
        updateViews();
        App.self.getLocalBroadcastManager().registerReceiver(alertsLocalReceiver, new IntentFilter("local:AlertsReceiver"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Android delivers this result before onResume. Setting firstRun here makes the following
        // updateViews scroll to the new entry and show its tooltip, and the grid is hidden because
        // it shows the previous data.
        if (resultCode == RESULT_OK) {
            firstRun = true;
            bodyGridView.setVisibility(View.GONE);
        }
    }

    protected void updateViews() {
        // Any exception ends the refresh early and is only logged, so some views may keep their
        // earlier state.
        try {
            // Deletes entries whose datetime, in seconds, is more than 2,678,400 s (31 days) old.
            // Example: now = 5,000,000 s gives a cutoff of 2,321,600, so a row at 2,000,000 is
            // removed.
            DbHelper.exec(App.self.db, "DELETE FROM sites WHERE datetime < ?",
                    new String[] { String.valueOf((System.currentTimeMillis() / 1000) - 2678400L) });

            lastInfusionSite = InfusionSite.getLastInfusionSite();
            reminder = InfusionSite.getInfusionSetReminder();

            // With no stored reminder, the switch and the date and time labels keep whatever they
            // show.
            if (reminder != null) {
                ignoreReminderToggle = true;
                switch (reminder.status) {
                    // Status 0 is off, so the labels show the default replacement time. Status 1
                    // is on, so both fields and the labels use the stored seconds times 1000. Any
                    // other status leaves the switch and labels as they are.
                    case AlertsActivity.ALERT_OFF:
                        reminderSwitch.setChecked(false);
                        setLastDateMillis();
                        setDateView.setText(Helper.formatDate(new Date(selectedDateTime), "MMMM dd, yyyy"));
                        setTimeView.setText(Helper.formatDate(new Date(selectedDateTime), "h:mm a"));
                        break;

                    case AlertsActivity.ALERT_ON:
                        reminderSwitch.setChecked(true);
                        selectedDateTime = tempSelectedDate = (reminder.datetime * 1000L);
                        setDateView.setText(Helper.formatDate(new Date(reminder.datetime * 1000L), "MMMM dd, yyyy"));
                        setTimeView.setText(Helper.formatDate(new Date(reminder.datetime * 1000L), "h:mm a"));
                        break;
                }
                ignoreReminderToggle = false;
            }

            if (lastInfusionSite != null) {
                historyButton.setEnabled(true);
                latestEntryText.setVisibility(View.VISIBLE);
                emptyEntryText.setVisibility(View.GONE);
                bodyView.setVisibility(View.VISIBLE);
                trackerReminderEmpty.setVisibility(View.GONE);
                // Stays -1 for an areaId outside 0 to 5. The outline is then not reloaded, marker
                // visibility is unchanged and tooltipView keeps its earlier value.
                int resId = -1;

                // Areas 0 to 2 are drawn on the front outline and 3 to 5 on the back. Exactly one
                // marker is made visible and becomes the tooltip anchor.
                switch (lastInfusionSite.areaId) {
                    case InfusionSite.STOMACH:
                        resId = App.self.female ? R.drawable.mt_female_front : R.drawable.mt_male_front;
                        stomachImage.setVisibility(View.VISIBLE);
                        leftThighImage.setVisibility(View.GONE);
                        rightThighImage.setVisibility(View.GONE);
                        hipsImage.setVisibility(View.GONE);
                        leftArmImage.setVisibility(View.GONE);
                        rightArmImage.setVisibility(View.GONE);
                        tooltipView = stomachImage;
                        break;

                    case InfusionSite.LEFT_THIGH:
                        resId = App.self.female ? R.drawable.mt_female_front : R.drawable.mt_male_front;
                        stomachImage.setVisibility(View.GONE);
                        leftThighImage.setVisibility(View.VISIBLE);
                        rightThighImage.setVisibility(View.GONE);
                        hipsImage.setVisibility(View.GONE);
                        leftArmImage.setVisibility(View.GONE);
                        rightArmImage.setVisibility(View.GONE);
                        tooltipView = leftThighImage;
                        break;

                    case InfusionSite.RIGHT_THIGH:
                        resId = App.self.female ? R.drawable.mt_female_front : R.drawable.mt_male_front;
                        stomachImage.setVisibility(View.GONE);
                        leftThighImage.setVisibility(View.GONE);
                        rightThighImage.setVisibility(View.VISIBLE);
                        hipsImage.setVisibility(View.GONE);
                        leftArmImage.setVisibility(View.GONE);
                        rightArmImage.setVisibility(View.GONE);
                        tooltipView = rightThighImage;
                        break;

                    case InfusionSite.LEFT_ARM:
                        resId = App.self.female ? R.drawable.mt_female_back : R.drawable.mt_male_back;
                        stomachImage.setVisibility(View.GONE);
                        leftThighImage.setVisibility(View.GONE);
                        rightThighImage.setVisibility(View.GONE);
                        hipsImage.setVisibility(View.GONE);
                        leftArmImage.setVisibility(View.VISIBLE);
                        rightArmImage.setVisibility(View.GONE);
                        tooltipView = leftArmImage;
                        break;

                    case InfusionSite.RIGHT_ARM:
                        resId = App.self.female ? R.drawable.mt_female_back : R.drawable.mt_male_back;
                        stomachImage.setVisibility(View.GONE);
                        leftThighImage.setVisibility(View.GONE);
                        rightThighImage.setVisibility(View.GONE);
                        hipsImage.setVisibility(View.GONE);
                        leftArmImage.setVisibility(View.GONE);
                        rightArmImage.setVisibility(View.VISIBLE);
                        tooltipView = rightArmImage;
                        break;

                    case InfusionSite.HIPS:
                        resId = App.self.female ? R.drawable.mt_female_back : R.drawable.mt_male_back;
                        stomachImage.setVisibility(View.GONE);
                        leftThighImage.setVisibility(View.GONE);
                        rightThighImage.setVisibility(View.GONE);
                        hipsImage.setVisibility(View.VISIBLE);
                        leftArmImage.setVisibility(View.GONE);
                        rightArmImage.setVisibility(View.GONE);
                        tooltipView = hipsImage;
                        break;
                }

                if (resId != -1) {
                    try {
                        ImageLoader.getInstance().clearMemoryCache();
                        ImageLoader.getInstance().displayImage("drawable://" + resId, bodyImage,
                                App.self.defaultDisplayImageOptions);
                    } catch (Exception e) {}
                }

                // Runs once per firstRun cycle. The grid is closed, the page scrolls to the
                // marker, and after 500 ms the marker tooltip appears unless a touch or onPause
                // clears the handler first.
                if (tooltipView != null && firstRun) {
                    bodyGridView.setVisibility(View.GONE);
                    autoScrollTo(tooltipView);
                    // Show the tooltip after a short delay
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Tooltip type 5 shows the device name and the entry date, joined with
                            // a newline. The entry datetime is in seconds.
                            showTooltip(tooltipView, 5, null,
                                    InfusionSite.getDeviceName(lastInfusionSite.deviceId),
                                    InfusionSite.setSiteDate(lastInfusionSite.datetime * 1000L,
                                    "MMM dd, yyyy", true, "\n", TrackerActivity.this));
                        }
                    }, InfusionSite.TOOLTIP_DELAY);
                    firstRun = false;
                }

                recommendedReminderView.setVisibility(View.VISIBLE);
                // Passes the entry time in seconds. updateRecommendedView adds the device's
                // replacement window.
                updateRecommendedView(lastInfusionSite.deviceId, lastInfusionSite.datetime);
            } else {
                // With no entries, the body, recommended panel and history button are turned off
                // and the empty-state text is shown.
                historyButton.setEnabled(false);
                latestEntryText.setVisibility(View.GONE);
                emptyEntryText.setVisibility(View.VISIBLE);
                bodyView.setVisibility(View.GONE);
                recommendedReminderView.setVisibility(View.GONE);
                trackerReminderEmpty.setVisibility(View.VISIBLE);
                tooltipView = null;
            }
        } catch (Exception e) {
            Helper.log("TrackerActivity.updateViews: " + e);
        }
    }

    /**
     * Ignores taps when there is no entry or its areaId is -1. Otherwise it always opens the grid
     * for the last entry's area.
     */
    protected View.OnClickListener areaClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (lastInfusionSite != null && lastInfusionSite.areaId != -1) {
                showGrid(lastInfusionSite.areaId);
            }
        }
    };

    /**
     * Loads the area's grid image, rebuilds items and the cell views, shows the grid, then finds
     * the cell of the last entry. It scrolls to that cell and, after 500 ms, shows its tooltip and
     * records it as the selected cell.
     */
    protected void showGrid(final int area) {
        try {
            ImageLoader.getInstance().clearMemoryCache();
            ImageLoader.getInstance().displayImage("drawable://" + InfusionSite.setGridImage(area),
                    gridViewImage, App.self.defaultDisplayImageOptions);
            if (items != null) { items = null; }
            // The second argument is passed through unchanged; the returned array must cover 6x6
            // cells for fillGridView.
            items = InfusionSite.getSiteLocationsByAreaId(area, InfusionSite.SITE_LIMIT);

            fillGridView(area);

            if (bodyGridView.getVisibility() != View.VISIBLE) {
                bodyGridView.setVisibility(View.VISIBLE);
            }

            // Loop through container to setup View tooltips
            for (int i = 0; i < gridViewContainer.getChildCount(); i++) {
                ViewGroup row = (ViewGroup) gridViewContainer.getChildAt(i);

                for (int j = 0; j < row.getChildCount(); j++) {
                    View child = row.getChildAt(j);
                    // Each cell's tag is the ViewHolder set in fillGridView, and gridItemCell
                    // holds its (row, column).
                    final BaseGridActivity.ViewHolder holder = (BaseGridActivity.ViewHolder) child.getTag();

                    if ((lastInfusionSite.row == holder.gridItemCell.first) &&
                            (lastInfusionSite.column == holder.gridItemCell.second)) {

                        autoScrollTo(holder.gridItemText);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Tooltip type 1 is used for a cell holding more than one entry
                                // and type 0 for a single entry. Both show the last entry's date.
                                if (items[holder.gridItemCell.first]
                                        [holder.gridItemCell.second].getCount() > 1) {
                                    showTooltip(holder.gridItemText, 1, null,
                                            InfusionSite.setSiteDate(lastInfusionSite.datetime * 1000L,
                                                    "MMMM dd, yyyy", true, " ", TrackerActivity.this),
                                            null);
                                } else {
                                    showTooltip(holder.gridItemText, 0, null,
                                            InfusionSite.setSiteDate(lastInfusionSite.datetime * 1000L,
                                                    "MMMM dd, yyyy", true, " ", TrackerActivity.this),
                                            null);
                                }
                                // The selection is set only when the delayed tooltip actually
                                // runs, so a touch that cancels it leaves the previous selection
                                // in place.
                                selectedRow = lastInfusionSite.row;
                                selectedColumn = lastInfusionSite.column;
                            }
                        }, InfusionSite.TOOLTIP_DELAY);
                    }
                }
            }

        } catch (Exception e) {
            Helper.log("TrackerActivity.showGrid: " + e);
        }
    }

    @SuppressLint("InflateParams")
    protected void fillGridView(final int area) {
        // Old cells are removed first, so each call rebuilds the grid completely. A null items
        // array leaves the grid empty.
        gridViewContainer.removeAllViews();

        if (items != null) {
            // Rows and cells all get weight 1 with MATCH_PARENT, so the 36 cells share the
            // container space evenly.
            for (int r = 0; r < InfusionSite.GRID_SIDE; ++r) {
                final LinearLayout row = new LinearLayout(this);
                row.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f));

                for (int c = 0; c < InfusionSite.GRID_SIDE; ++c) {
                    final View view = getLayoutInflater().inflate(R.layout.view_grid_item, null);
                    final ViewHolder holder = new ViewHolder();
                    view.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
                    holder.gridItemImage = (ImageView)view.findViewById(R.id.grid_item_image);
                    holder.gridItemImageMultiple = (ImageView)view.findViewById(R.id.grid_item_multiple_image);
                    holder.gridItemText = (TextView)view.findViewById(R.id.grid_item_text);
                    holder.gridItemCell = new Pair<>(r,c);
                    holder.gridItemCount = 0;
                    view.setTag(holder);
                    // Every cell gets the click listener, including empty ones. cellClickListener
                    // ignores cells with no count.
                    view.setOnClickListener(cellClickListener);

                    // Only cells with entries get the background, a date, a count and an opacity.
                    // Empty cells keep the default look.
                    if (items[r][c] != null && items[r][c].getCount() > 0) {
                        view.setBackgroundDrawable(gridItemDrawable);
                        holder.gridItemText.setVisibility(View.VISIBLE);
                        holder.gridItemDatetime = items[r][c].getDatetime();
                        // A count label is shown only for two or more entries; a single entry
                        // shows no number.
                        if (items[r][c].getCount() > 1) {
                            holder.gridItemText.setText(InfusionSite.setCountLabel(items[r][c].getCount()));
                        }
                        holder.gridItemCount = items[r][c].getCount();
                        // Opacity comes from the item's number through calculateTransparency.
                        view.setAlpha((float)(InfusionSite
                                .calculateTransparency(items[r][c].getNumber())));

                        // The last entry's cell is drawn fully opaque with a single or multiple
                        // marker image. This reads lastInfusionSite, so that entry must be loaded.
                        if (lastInfusionSite.row == r && lastInfusionSite.column == c) {
                            if (items[r][c].getCount() > 1) {
                                holder.gridItemImage.setVisibility(View.GONE);
                                holder.gridItemImageMultiple.setVisibility(View.VISIBLE);
                            } else {
                                holder.gridItemImage.setVisibility(View.VISIBLE);
                                holder.gridItemImageMultiple.setVisibility(View.GONE);
                            }
                            view.setAlpha(1.0f);
                        }
                    }
                    row.addView(view);
                }
                gridViewContainer.addView(row);
            }
        }
    }

    protected View.OnClickListener cellClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the ViewHolder built in fillGridView, so the cell's row and column come
            // from gridItemCell.
            final ViewHolder holder = (ViewHolder)v.getTag();

            // Taps on cells with no entries do nothing.
            if (items[holder.gridItemCell.first][holder.gridItemCell.second] != null &&
                    items[holder.gridItemCell.first][holder.gridItemCell.second].getCount() > 0) {

                // For the last entry's own cell, the tooltip shows that entry's date. Other cells
                // show the date stored in the holder, which is the GridItem datetime in seconds.
                if (lastInfusionSite.row == holder.gridItemCell.first &&
                        lastInfusionSite.column == holder.gridItemCell.second) {

                    if (items[holder.gridItemCell.first][holder.gridItemCell.second]
                            .getCount() > 1) {
                        showTooltip(v, 1, null, InfusionSite.setSiteDate(
                                lastInfusionSite.datetime * 1000L, "MMMM dd, yyyy", true, " ",
                                TrackerActivity.this), null);
                    } else {
                        showTooltip(v, 0, null, InfusionSite.setSiteDate(
                                lastInfusionSite.datetime * 1000L, "MMMM dd, yyyy", true, " ",
                                TrackerActivity.this), null);
                    }
                    // The tapped cell becomes the selection used by onHistoryButtonClick.
                    selectedRow = lastInfusionSite.row;
                    selectedColumn = lastInfusionSite.column;

                } else {

                    if (items[holder.gridItemCell.first][holder.gridItemCell.second]
                            .getCount() > 1) {
                        showTooltip(v, 1, null, InfusionSite.setSiteDate(
                                holder.gridItemDatetime * 1000L, "MMMM dd, yyyy", true, " ",
                                TrackerActivity.this), null);
                    } else {
                        showTooltip(v, 0, null, InfusionSite.setSiteDate(
                                holder.gridItemDatetime * 1000L, "MMMM dd, yyyy", true, " ",
                                TrackerActivity.this), null);
                    }
                    selectedRow = holder.gridItemCell.first;
                    selectedColumn = holder.gridItemCell.second;

                }
            }
        }
    };

    @Override
    protected void onStop() {
        // Saves the gender under "trackerGender". apply writes asynchronously and does not block
        // the stop.
        editor.putBoolean("trackerGender", App.self.female);
        editor.apply();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        try {
            // Releases both loaded images and drops pending tooltips. Any exception is ignored so
            // super.onDestroy still runs.
            bodyImage.setImageDrawable(null);
            gridViewImage.setImageDrawable(null);
            handler.removeCallbacksAndMessages(null);
        } catch (Exception e) {}

        super.onDestroy();
    }

    /**
     * Turning on stores status 1 with selectedDateTime in whole seconds, and only for a future
     * time. Example: 1,700,000,000,123 ms is stored as 1,700,000,000. A past or current time shows
     * the setup error toast and leaves the stored reminder unchanged. Turning off stores status 0
     * with time 0.
     */
    protected void setAlert(final boolean toggle) {
        if (toggle) {
            if (selectedDateTime > System.currentTimeMillis()) {
                InfusionSite.setInfusionSetReminder(1,
                        (int) (selectedDateTime / 1000));
            } else {
                Helper.showToast(R.string.mt_alerts_setup_error);
            }
        } else {
            InfusionSite.setInfusionSetReminder(0, 0);
        }
    }

    @Override
    public void onHistoryButtonClick() {
        try {
            List<InfusionSite> showItems = InfusionSite.getByCoordinates(selectedRow, selectedColumn,
                    lastInfusionSite.areaId);

            if (showItems != null && showItems.size() != 0) {
                InfusionSite.dialogBuilder(this, showItems).create().show();
            }
        } catch (Exception e) {
            Helper.log("TrackerActivity.onHistoryButtonClick: " + e);
        }
    }

    /**
     * The datetime argument is in seconds. The shown date is the entry time plus 259,200,000 ms
     * (72 h) for devices 0, 2 and 3, or 172,800,000 ms (48 h) for device 1. Example: 100,000 s
     * becomes 100,000,000 + 259,200,000 = 359,200,000 ms. An unknown deviceId leaves both texts
     * unchanged.
     */
    protected void updateRecommendedView(int deviceId, int datetime) {
        switch (deviceId) {
            case InfusionSite.QUICK:
                trackerInfoText.setText(quickReplacementString);
                trackerReplacementDateView.setText(Helper.formatDate(
                        new Date((datetime * 1000L) + 259200000L), "MMMM dd, yyyy"));
                break;

            case InfusionSite.SURE:
                trackerInfoText.setText(sureReplacementString);
                trackerReplacementDateView.setText(Helper.formatDate(
                        new Date((datetime * 1000L) + 172800000L), "MMMM dd, yyyy"));
                break;

            case InfusionSite.MIO:
                trackerInfoText.setText(mioReplacementString);
                trackerReplacementDateView.setText(Helper.formatDate(
                        new Date((datetime * 1000L) + 259200000L), "MMMM dd, yyyy"));
                break;

            case InfusionSite.SILHOUETTE:
                trackerInfoText.setText(silhouetteReplacementString);
                trackerReplacementDateView.setText(Helper.formatDate(
                        new Date((datetime * 1000L) + 259200000L), "MMMM dd, yyyy"));
                break;
        }
    }

    /**
     * Sets both time fields to the default reminder time: the last entry plus 48 h for device 1
     * and plus 72 h for every other id, including -1. With no entry, it uses now with seconds
     * cleared plus 48 h; for example, 10:15:42 becomes 10:15:00 two days later. Only entry-based
     * results can already be in the past.
     */
    protected void setLastDateMillis() {
        if (lastInfusionSite != null) {

            if (lastInfusionSite.deviceId == InfusionSite.SURE) {
                selectedDateTime = tempSelectedDate =
                        (lastInfusionSite.datetime * 1000L) + 172800000L;
            } else {
                selectedDateTime = tempSelectedDate =
                        (lastInfusionSite.datetime * 1000L) + 259200000L;
            }

        } else {

            Calendar selected = Calendar.getInstance();
            selected.setTime(new Date());
            selected.set(Calendar.SECOND, selected.getMinimum(Calendar.SECOND));
            selected.set(Calendar.MILLISECOND, selected.getMinimum(Calendar.MILLISECOND));
            selectedDateTime = tempSelectedDate = selected.getTimeInMillis() + 172800000L;
        }
    }

    /**
     * Waits for the next layout pass so that view positions are final. The listener removes
     * itself, so it runs only once per call; the API 16 check picks the current or the older
     * removal method. If the view is not visible, the page jumps to the top and then
     * smooth-scrolls to the view's bottom edge.
     */
    protected void autoScrollTo(final View view) {
        try {
            mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressLint("NewApi")
                @Override
                public void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        mainLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        mainLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }

                    if (!isViewVisible(scrollView, view)) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.fullScroll(View.FOCUS_UP);
                                scrollView.smoothScrollTo(0, view.getBottom());
                            }
                        });
                    }
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Registered only between onResume and onPause for the "local:AlertsReceiver" action. Each
     * broadcast reruns the full updateViews refresh.
     */
    protected final BroadcastReceiver alertsLocalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateViews();
        }
    };
}
