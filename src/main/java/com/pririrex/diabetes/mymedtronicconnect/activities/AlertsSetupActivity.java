/*
 * Lets the user pick a date and time, or a countdown, for one stored alert, and hands the choice
 * back to the calling screen as an activity result. onCreate loads the alert row named by the
 * row_id extra, decides whether a name field and alarm/timer tabs appear, and bounds the date
 * range; onResume then fills the pickers from the stored time or from a per-reminder default. The
 * Done item routes to setupChangeableAlert, which follows the tab-selected mode, or to
 * setupUnchangeableAlert, which always sets an alarm and may ask for confirmation first. Each
 * accepted choice is returned as an Intent carrying the end time in epoch seconds and the row id,
 * and the activity then finishes.
 */
package com.pririrex.diabetes.mymedtronicconnect.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.flurry.android.FlurryAgent;
import com.pririrex.diabetes.mymedtronicconnect.R;
import com.pririrex.diabetes.mymedtronicconnect.adapters.AlertsAdapter;
import com.pririrex.diabetes.mymedtronicconnect.utils.AnalyticsHelper;
import com.pririrex.diabetes.mymedtronicconnect.utils.Helper;
import com.pririrex.diabetes.mymedtronicconnect.utils.Preferences;

import java.util.Calendar;
import java.util.GregorianCalendar;

import net.simonvt.datepicker.DatePicker;
import net.simonvt.timepicker.TimePicker;

/**
 * The activity is its own picker and tab listener, so every callback shares the fields below. The
 * date callback is wired through datePicker.init in onResume, and the tab callbacks through
 * setTabListener in onCreate.
 */
public class AlertsSetupActivity extends BaseActivity implements
        TimePicker.OnTimeChangedListener, DatePicker.OnDateChangedListener,
        ActionBar.TabListener {

    /**
     * Row ids of built-in reminders that get special defaults, date limits and confirmation
     * checks. row_id is compared with these values directly, so they take effect only when they
     * equal the ids of the stored rows.
     */
    protected static final int INFUSION_SET_REMINDER = 1;
    protected static final int SENSOR_REMINDER = 3;
    protected static final int SUPPLY_ORDER_REMINDER = 4;
    protected ActionBar actionBar;
    protected ActionBar.Tab alarmTab, timerTab;
    protected InputMethodManager imm;
    protected DatePicker datePicker;
    protected TimePicker timePicker, timer;
    protected EditText alertNameEditText;
    /**
     * Id of the alert row being edited. It stays 0 when the launching intent has no extras.
     */
    protected long row_id;
    /**
     * Copies of the row's columns, taken in onCreate. mAlertDatetime holds seconds since the
     * epoch, which is why every use multiplies it by 1000L. mAlertMode is later overwritten by tab
     * selection and decides how a changeable alert is saved.
     */
    protected int mAlertStatus, mAlertDatetime, mAlertChangemode,
            mAlertChangename, mAlertMode;
    protected String mAlertName;
    /**
     * Sensor type read from preferences, empty when none was chosen. It is only read inside the
     * branch that loaded the row, so it stays null when the cursor is null.
     */
    protected String sensorSettings;

    /**
     * Extra key for the alert mode in the result intent. Its two values also serve as the tab
     * tags.
     */
    public static final String ALERT_MODE = "alert_mode";
    public static final int ALARM_MODE = 0;
    public static final int TIMER_MODE = 1;

    /**
     * Extra key that tells the receiver whether an alert_name extra is present. Its values match
     * the stored change-name column.
     */
    public static final String ALERT_NAME_MODE = "alert_name_mode";
    public static final int CHANGE_NAME = 1;
    public static final int UNCHANGE_NAME = 0;

    /**
     * Values of the stored change-mode column. CHANGEABLE alerts get alarm/timer tabs and the
     * tab-driven save path; UNCHANGEABLE ones are always saved as alarms.
     */
    public static final int CHANGEABLE = 1;
    public static final int UNCHANGEABLE = 0;

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The tab display mode is adjusted before the layout is set. A failure there is only
        // logged, so the screen still opens.
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        try {
            Helper.setActionbarEmbeddedTabsMode(actionBar, false);
        } catch (Exception e) {
            Helper.log("AlertsSetupActivity.setActionbarEmbeddedTabsMode: " + e);
        }
        setContentView(R.layout.activity_alerts_setup);

        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        alertNameEditText = (EditText) findViewById(R.id.alerts_setup_name);
        datePicker = (DatePicker) findViewById(R.id.alerts_setup_datepicker);
        // Blocking descendant focus stops the picker's inner fields from taking focus, so tapping
        // a picker does not move focus into an editable field.
        datePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
        datePicker.setCalendarViewShown(false);
        timePicker = (TimePicker) findViewById(R.id.alerts_setup_timepicker);
        timePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
        timer = (TimePicker) findViewById(R.id.alerts_setup_timer);
        timer.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
        // The timer picker holds a duration, so the 24-hour view lets hours run from 0 to 23
        // without an AM/PM choice.
        timer.setIs24HourView(true);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Without extras, row_id keeps its default of 0, which matches none of the reminder
            // ids.
            row_id = bundle.getLong("row_id");
        }

        // The reads below assume the column order status, name, datetime, mode, changemode,
        // changename at indexes 0 to 5, as getAlertById returns them.
        Cursor cursor = new AlertsAdapter(this).getAlertById(row_id);
        if (cursor != null) {
            cursor.moveToFirst();
            int status = cursor.getInt(0);
            String name = cursor.getString(1);
            int datetime = cursor.getInt(2);
            int mode = cursor.getInt(3);
            int changemode = cursor.getInt(4);
            int changename = cursor.getInt(5);

            mAlertStatus = status;
            mAlertName = name;
            mAlertDatetime = datetime;
            mAlertMode = mode;
            mAlertChangemode = changemode;
            mAlertChangename = changename;

            // The name field is shown only for renamable alerts. Otherwise it keeps its layout
            // visibility, and its text is never sent back.
            if (changename == CHANGE_NAME) {
                alertNameEditText.setVisibility(View.VISIBLE);
                alertNameEditText.setText(name);
            }
            if (changemode == CHANGEABLE) {
                // Tabs exist only for changeable alerts. The switch reads the local mode rather
                // than mAlertMode, so any write that tab callbacks make to the field while the
                // tabs are being added does not change which tab is chosen.
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
                alarmTab = actionBar.newTab()
                        .setText(R.string.mt_alerts_setup_alarm_type)
                        .setTag(ALARM_MODE).setTabListener(this);
                timerTab = actionBar.newTab()
                        .setText(R.string.mt_alerts_setup_timer_type)
                        .setTag(TIMER_MODE).setTabListener(this);
                actionBar.addTab(alarmTab);
                actionBar.addTab(timerTab);
                switch (mode) {
                    case ALARM_MODE:
                        actionBar.selectTab(alarmTab);
                        datePicker.setVisibility(View.VISIBLE);
                        timePicker.setVisibility(View.VISIBLE);
                        timer.setVisibility(View.GONE);
                        break;
                    case TIMER_MODE:
                        actionBar.selectTab(timerTab);
                        datePicker.setVisibility(View.GONE);
                        timePicker.setVisibility(View.GONE);
                        timer.setVisibility(View.VISIBLE);
                        break;
                }
            }
            // The cursor is closed once its values have been copied into fields.
            cursor.close();
            setTitle(mAlertName);
            sensorSettings = Preferences.getPreferences(this).getString(
                    "initialSetupSensor", "");
            try {
                // Subtracting one second puts the minimum just before now, so today's date stays
                // selectable. The one-week maximum applies only to the infusion set and sensor
                // reminders. If a bound fails to apply, the error is logged and any bound not yet
                // set is skipped.
                datePicker.setMinDate(System.currentTimeMillis() - DateUtils.SECOND_IN_MILLIS);
                if (row_id == INFUSION_SET_REMINDER || row_id == SENSOR_REMINDER) {
                    datePicker.setMaxDate(System.currentTimeMillis()
                            + DateUtils.WEEK_IN_MILLIS);
                }
            } catch (Exception e) {
                Helper.log(e);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // The pickers are recomputed on every resume, so values the user changed before the
            // activity went to the background are replaced. An exception while filling them is
            // only logged.
            Calendar calendar = Calendar.getInstance();
            // Unchangeable alerts fill only the date and time pickers. The timer is left alone
            // because these alerts never read it.
            switch (mAlertChangemode) {
                case UNCHANGEABLE:
                    switch (mAlertStatus) {
                        case AlertsActivity.ALERT_OFF: // alert not set
                            // Defaults for an unset reminder: three days ahead for the infusion
                            // set; three or six days for the sensor, depending on the stored
                            // sensor type (three when none is set); three calendar months for
                            // supply orders; and now for other rows. A sensor type that matches
                            // neither recognised value leaves the calendar at the moment
                            // Calendar.getInstance captured.
                            if (row_id == INFUSION_SET_REMINDER) {
                                calendar.setTimeInMillis(System
                                        .currentTimeMillis()
                                        + DateUtils.DAY_IN_MILLIS * 3);
                            } else if (row_id == SENSOR_REMINDER) {
                                if (sensorSettings.length() != 0) {
                                    if ("SofSensor".equals(sensorSettings)) {
                                        calendar.setTimeInMillis(System
                                                .currentTimeMillis()
                                                + DateUtils.DAY_IN_MILLIS * 3);
                                    } else if ("Enlite"
                                            .equals(sensorSettings)) {
                                        calendar.setTimeInMillis(System
                                                .currentTimeMillis()
                                                + DateUtils.DAY_IN_MILLIS * 6);
                                    }
                                } else {
                                    calendar.setTimeInMillis(System
                                            .currentTimeMillis()
                                            + DateUtils.DAY_IN_MILLIS * 3);
                                }
                            } else if (row_id == SUPPLY_ORDER_REMINDER) {
                                // The default supply order reminder is three months from now.
                                Calendar threeMonthsFromNow = Calendar
                                        .getInstance();
                                // Calendar.add clamps to the last valid day of the target month.
                                // For example, Jan 31 plus three months gives Apr 30 rather than
                                // spilling into May.
                                threeMonthsFromNow.setTimeInMillis(System
                                        .currentTimeMillis());
                                threeMonthsFromNow.add(Calendar.MONTH, 3);
                                calendar.setTimeInMillis(threeMonthsFromNow
                                        .getTimeInMillis());
                            } else {
                                calendar.setTimeInMillis(System
                                        .currentTimeMillis());
                            }
                            break;
                        case AlertsActivity.ALERT_ON: // alert set
                            // The long factor keeps the product from overflowing int. For example,
                            // 1,700,000,000 seconds times 1000 exceeds the int range but fits in a
                            // long.
                            calendar.setTimeInMillis(mAlertDatetime * 1000L);
                            break;
                    }

                    // Passing this to init registers onDateChanged as the date listener.
                    // Calendar's month is zero-based, like the picker's, so it is passed through
                    // unchanged.
                    datePicker.init(calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH), this);
                    timePicker.setCurrentHour(calendar
                            .get(Calendar.HOUR_OF_DAY));
                    timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
                    break;

                case CHANGEABLE:
                    switch (mAlertStatus) {
                        case AlertsActivity.ALERT_OFF: // alert not set
                            // A new changeable alert starts at the current date and time with a
                            // one-minute timer. That non-zero duration passes the timer check in
                            // setupChangeableAlert.
                            calendar.setTimeInMillis(System.currentTimeMillis());
                            datePicker.init(calendar.get(Calendar.YEAR),
                                    calendar.get(Calendar.MONTH),
                                    calendar.get(Calendar.DAY_OF_MONTH), this);
                            timePicker.setCurrentHour(calendar
                                    .get(Calendar.HOUR_OF_DAY));
                            timePicker
                                    .setCurrentMinute(calendar.get(Calendar.MINUTE));
                            timer.setCurrentHour(0);
                            timer.setCurrentMinute(1);
                            break;
                        case AlertsActivity.ALERT_ON: // alert set
                            switch (mAlertMode) {
                                case ALARM_MODE:
                                    calendar.setTimeInMillis(mAlertDatetime * 1000L);
                                    datePicker.init(calendar.get(Calendar.YEAR),
                                            calendar.get(Calendar.MONTH),
                                            calendar.get(Calendar.DAY_OF_MONTH), this);
                                    timePicker.setCurrentHour(calendar
                                            .get(Calendar.HOUR_OF_DAY));
                                    timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
                                    timer.setCurrentHour(0);
                                    timer.setCurrentMinute(1);
                                    break;
                                case TIMER_MODE:
                                    // For a running timer, the pickers show now and the timer
                                    // shows the time left. Example: an end stored 5,400 s after
                                    // now gives time = 5,400,000 ms, so hour = (5,400,000 /
                                    // 3,600,000) % 24 = 1 and minute = (5,400,000 / 60,000) % 60 =
                                    // 90 % 60 = 30, showing 1:30. The % 24 drops whole days.
                                    calendar.setTimeInMillis(System.currentTimeMillis());
                                    long time = mAlertDatetime * 1000L
                                            - System.currentTimeMillis();
                                    datePicker.init(calendar.get(Calendar.YEAR),
                                            calendar.get(Calendar.MONTH),
                                            calendar.get(Calendar.DAY_OF_MONTH), this);
                                    timePicker.setCurrentHour(calendar
                                            .get(Calendar.HOUR_OF_DAY));
                                    timePicker
                                            .setCurrentMinute(calendar.get(Calendar.MINUTE));
                                    timer.setCurrentHour((int) ((time / (1000 * 60 * 60)) % 24));
                                    timer.setCurrentMinute((int) ((time / (1000 * 60)) % 60));
                                    break;
                            }
                            break;
                    }
                    break;
            }
        } catch (Exception e) {
            Helper.log(String.valueOf(e));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_alerts_setup_activity, menu);
        return true;
    }

    /**
     * Handles the Done menu item by validating and saving the alert.
     *
     * @param item The menu item that was selected.
     *
     * @return true if the item was handled here, otherwise the result of the
     *         default processing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // result starts true, so the Done item counts as handled in every branch, including
        // rejected input.
        boolean result = true;
        switch (item.getItemId()) {

            case R.id.mt_alerts_setup_done_menu_item:
                switch (mAlertChangemode) {
                    case CHANGEABLE:
                        switch (mAlertChangename) {
                            case CHANGE_NAME:
                                // A renamable alert needs a non-empty name. On an empty field only
                                // a toast is shown, and the screen stays open.
                                if (alertNameEditText.getText().length() != 0) {
                                    setupChangeableAlert();
                                } else {
                                    Helper.showToast(R.string.mt_alerts_setup_empty_name_error);
                                }
                                break;
                            case UNCHANGE_NAME:
                                setupChangeableAlert();
                                break;
                        }
                        break;
                    case UNCHANGEABLE:
                        // Unchangeable alerts ignore the name field and are always saved as
                        // alarms.
                        setupUnchangeableAlert();
                        break;
                }
                break;

            default:
                // Other items, including the home/up button enabled in onCreate, go to the base
                // class.
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Saves a changeable alert in the mode chosen by the tabs through mAlertMode. Both branches
     * reject an end time that is not in the future with a toast. Otherwise they return the end in
     * epoch seconds with the row id, mode and name flag, adding the typed name only for renamable
     * alerts, and then finish.
     */
    private void setupChangeableAlert() {
        switch (mAlertMode) {
            case ALARM_MODE:
                // Seconds and milliseconds are zero, so the alarm falls at the start of the chosen
                // minute in the default time zone. Choosing the current minute therefore always
                // fails the strict future check below.
                GregorianCalendar calendar = new GregorianCalendar(
                        datePicker.getYear(),
                        datePicker.getMonth(),
                        datePicker.getDayOfMonth(),
                        timePicker.getCurrentHour(),
                        timePicker.getCurrentMinute());
                if (calendar.getTimeInMillis() > System.currentTimeMillis()) {
                    Intent intent = new Intent();
                    intent.putExtra("timestamp",
                            calendar.getTimeInMillis() / 1000L);
                    intent.putExtra("row_id", row_id);
                    intent.putExtra(ALERT_MODE, ALARM_MODE);
                    intent.putExtra(ALERT_NAME_MODE, mAlertChangename);
                    if (mAlertChangename == CHANGE_NAME) {
                        intent.putExtra("alert_name", String.valueOf(alertNameEditText
                                .getText()));
                    }
                    // The logged period runs from now to the alarm time. It is logged only for
                    // accepted alarms.
                    FlurryAgent.logEvent("Alerts", AnalyticsHelper.params("Alert setup", mAlertName + ", duration: " + Helper
                            .getPeriod(System.currentTimeMillis(), calendar.getTimeInMillis())));
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    Helper.showToast(R.string.mt_alerts_setup_error);
                }
                break;
            case TIMER_MODE:
                // The end is computed in whole seconds. A 1:30 timer gives now/1000 + 1*3600 +
                // 30*60 = now/1000 + 5400. Because now is truncated to seconds, a 0:00 timer gives
                // a timerEnd*1000 up to 999 ms below the current time.
                long timerEnd = System.currentTimeMillis() / 1000L
                        + timer.getCurrentHour() * 60 * 60
                        + timer.getCurrentMinute() * 60;
                // A timer of no length (0:00) is rejected.
                if ((timerEnd * 1000L > System.currentTimeMillis())
                        && (timer.getCurrentHour() != 0 || timer.getCurrentMinute() != 0)) {
                    Intent intent = new Intent();
                    intent.putExtra("timestamp", timerEnd);
                    intent.putExtra("row_id", row_id);
                    intent.putExtra(ALERT_MODE, TIMER_MODE);
                    intent.putExtra(ALERT_NAME_MODE, mAlertChangename);
                    if (mAlertChangename == CHANGE_NAME) {
                        intent.putExtra("alert_name", String
                                .valueOf(alertNameEditText.getText()));
                    }
                    FlurryAgent.logEvent("Alerts", AnalyticsHelper.params("Alert setup", mAlertName + ", duration: " + Helper
                            .getPeriod(System.currentTimeMillis(), timerEnd * 1000L)));
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    Helper.showToast(R.string.mt_alerts_setup_error);
                }
                break;
        }
    }

    /**
     * Saves a fixed alarm from the date and time pickers. A time not in the future gets a toast.
     * Infusion set and sensor reminders set further ahead than their limit ask for confirmation
     * through dialogBuilder instead of returning at once. Every other case returns the timestamp,
     * row id and ALARM_MODE, then finishes.
     */
    private void setupUnchangeableAlert() {
        GregorianCalendar calendar = new GregorianCalendar(datePicker.getYear(),
                datePicker.getMonth(),
                datePicker.getDayOfMonth(),
                timePicker.getCurrentHour(),
                timePicker.getCurrentMinute());
        if (calendar.getTimeInMillis() > System.currentTimeMillis()) {
            // An infusion set reminder more than three days ahead, for example four days, needs
            // confirmation. Three days or less is saved directly.
            if (row_id == INFUSION_SET_REMINDER) {
                if ((calendar.getTimeInMillis() - System
                        .currentTimeMillis()) > DateUtils.DAY_IN_MILLIS * 3) {
                    AlertDialog alert = dialogBuilder(
                            getString(R.string.mt_alerts_setup_use_good_health_infusion),
                            calendar).create();
                    alert.show();
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("timestamp",
                            calendar.getTimeInMillis() / 1000L);
                    intent.putExtra("row_id", row_id);
                    intent.putExtra(ALERT_MODE, ALARM_MODE);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            } else if (row_id == SENSOR_REMINDER) {
                // The sensor limit depends on the stored type: three days for the first recognised
                // value, six days for the second and for an empty setting, and no limit for any
                // other value.
                if ("SofSensor".equals(sensorSettings)) {
                    if ((calendar.getTimeInMillis() - System.currentTimeMillis()) > DateUtils.DAY_IN_MILLIS * 3) {
                        AlertDialog alert = dialogBuilder(
                                getString(R.string.mt_alerts_setup_use_good_health_sensor),
                                calendar).create();
                        alert.show();
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("timestamp",
                                calendar.getTimeInMillis() / 1000L);
                        intent.putExtra("row_id", row_id);
                        intent.putExtra(ALERT_MODE, ALARM_MODE);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                } else if ("Enlite".equals(sensorSettings)) {
                    if ((calendar.getTimeInMillis() - System.currentTimeMillis()) > DateUtils.DAY_IN_MILLIS * 6) {
                        AlertDialog alert = dialogBuilder(
                                getString(R.string.mt_alerts_setup_use_good_health_sensor),
                                calendar).create();
                        alert.show();
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("timestamp",
                                calendar.getTimeInMillis() / 1000L);
                        intent.putExtra("row_id", row_id);
                        intent.putExtra(ALERT_MODE, ALARM_MODE);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                } else if (sensorSettings.equals("")) {
                    if ((calendar.getTimeInMillis() - System.currentTimeMillis()) > DateUtils.DAY_IN_MILLIS * 6) {
                        AlertDialog alert = dialogBuilder(
                                getString(R.string.mt_alerts_setup_use_good_health_sensor),
                                calendar).create();
                        alert.show();
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("timestamp",
                                calendar.getTimeInMillis() / 1000L);
                        intent.putExtra("row_id", row_id);
                        intent.putExtra(ALERT_MODE, ALARM_MODE);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("timestamp",
                            calendar.getTimeInMillis() / 1000L);
                    intent.putExtra("row_id", row_id);
                    intent.putExtra(ALERT_MODE, ALARM_MODE);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            } else {
                Intent intent = new Intent();
                intent.putExtra("timestamp",
                        calendar.getTimeInMillis() / 1000L);
                intent.putExtra("row_id", row_id);
                intent.putExtra(ALERT_MODE, ALARM_MODE);
                setResult(RESULT_OK, intent);
                finish();
            }
            // This runs for every future time, including when the confirmation dialog is shown.
            // The event is therefore logged even if the user then cancels.
            FlurryAgent.logEvent("Alerts", AnalyticsHelper.params("Alert setup", mAlertName + ", duration: " + Helper
                    .getPeriod(System.currentTimeMillis(), calendar.getTimeInMillis())));
        } else {
            Helper.showToast(R.string.mt_alerts_setup_error);
        }
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear,
            int dayOfMonth) {
        // Saving reads the date picker directly, so this handler only keeps the view reference.
        datePicker = view;
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        // The new hour and minute are not stored here, because saving reads them from the pickers.
        timePicker = view;
        timer = view;
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Every tab callback hides the soft keyboard, so the name field does not keep input while
        // the mode changes.
        hideVirturalKeyboard();
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // The tag is the boxed Integer set with setTag in onCreate. The chosen mode is what
        // setupChangeableAlert later saves, and only the matching pickers stay visible.
        switch ((Integer) tab.getTag()) {
            case ALARM_MODE:
                mAlertMode = ALARM_MODE;
                datePicker.setVisibility(View.VISIBLE);
                timePicker.setVisibility(View.VISIBLE);
                timer.setVisibility(View.GONE);
                break;

            case TIMER_MODE:
                mAlertMode = TIMER_MODE;
                datePicker.setVisibility(View.GONE);
                timePicker.setVisibility(View.GONE);
                timer.setVisibility(View.VISIBLE);
                break;

        }
        hideVirturalKeyboard();
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        hideVirturalKeyboard();
    }

    /**
     * Focus moves to the timer so the name field loses it. The timer's window token tells the
     * input manager which window to hide the keyboard from, and no flags are passed.
     */
    private void hideVirturalKeyboard() {
        timer.requestFocus();
        imm.hideSoftInputFromWindow(timer.getWindowToken(), 0);
    }

    /**
     * Builds the confirmation for a reminder set further ahead than its limit. The positive button
     * returns the same result as the direct save path for the captured calendar, then finishes.
     * The negative button only dismisses the dialog, leaving the screen open to pick another date.
     * The calendar is final so the click listener can capture it.
     */
    private AlertDialog.Builder dialogBuilder(String message, final GregorianCalendar calendar) {
        return new AlertDialog.Builder(this)
                .setTitle(R.string.mt_alerts_setup_dialog_title)
                .setCancelable(true)
                .setMessage(message)
                .setPositiveButton(R.string.mt_alerts_setup_dialog_positive_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent();
                                intent.putExtra("timestamp",
                                        calendar.getTimeInMillis() / 1000L);
                                intent.putExtra("row_id", row_id);
                                intent.putExtra(ALERT_MODE, ALARM_MODE);
                                setResult(RESULT_OK, intent);
                                dialog.dismiss();
                                finish();
                            }
                        }).setNegativeButton(R.string.mt_alerts_setup_dialog_negative_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
    }

}
