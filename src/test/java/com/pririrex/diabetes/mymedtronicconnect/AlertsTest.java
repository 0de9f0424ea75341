/*
 * Drives the alerts feature end to end with Robolectric: it reaches the list from the actions
 * screen, opens setup screens from its rows, saves through the Done menu item and checks the
 * alerts table, the shadow AlarmManager, notifications and toasts. Rows 1 to 5 of the alerts table
 * are the five fixed alerts. The store and stored helpers work in seconds, while alarms and
 * AlertsManager.setAlert work in milliseconds. openListFromActions must run before tapRow, and
 * tapRow records the request that deliverResult later answers.
 */
package com.pririrex.diabetes.mymedtronicconnect;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pririrex.diabetes.mymedtronicconnect.activities.ActionsActivity;
import com.pririrex.diabetes.mymedtronicconnect.activities.AlertsActivity;
import com.pririrex.diabetes.mymedtronicconnect.activities.AlertsSetupActivity;
import com.pririrex.diabetes.mymedtronicconnect.utils.AlertsManager;
import com.pririrex.diabetes.mymedtronicconnect.utils.Preferences;

import net.simonvt.datepicker.DatePicker;
import net.simonvt.timepicker.TimePicker;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Alerts list, alert setup, the alarm firing and the reschedule after a reboot. */
@Config(qualifiers = "h1000dp") // all five rows on screen
public class AlertsTest extends AppTestBase {

    /**
     * Kept so the teardown can pause the list; it stays null in tests that never open the list.
     */
    private ActivityController<AlertsActivity> listController;
    private AlertsActivity list;
    /**
     * The for-result intent of the latest tapRow, replayed to the list when a setup finishes.
     */
    private Intent setupRequest;

    @After
    public void pauseList() {
        // The list runs a refresh Timer thread until it is paused.
        if (listController != null && !list.isDestroyed()) {
            // Pause stops the list's refresh timer, so no timer thread outlives the test.
            listController.pause().stop().destroy();
        }
    }

    // ---- jobs ----

    @Test
    public void listShowsFiveAlertsAndUntickingSwitchesOneOff() throws Exception {
        // One day ahead, in seconds. timerEnd is 2 h 1 min 30 s ahead, so the countdown reads "2h
        // 1m" plus seconds, which the regex below strips.
        long at = System.currentTimeMillis() / 1000 + 86400;
        long timerEnd = System.currentTimeMillis() / 1000 + 2 * 3600 + 90;
        // Mode 0 is a fixed date and mode 1 a timer, as the setup tests below confirm.
        store(2, 1, at, 0);
        store(5, 1, timerEnd, 1);
        AlertsManager.setAlert("BG Reminder", 2, at * 1000);
        AlertsManager.setAlert("Custom Reminder", 5, timerEnd * 1000);

        openListFromActions();
        // Rows that are off show an empty third field; the BG row shows its date in US long-date,
        // short-time form.
        assertEquals("Infusion Set Reminder|off|\nBG Reminder|on|"
                + DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT, Locale.US).format(new Date(at * 1000))
                + "\nSensor Reminder|off|\nSupply Order|off|\nCustom Reminder|on|2h 1m", rows().replaceAll("m \\d+s", "m"));

        // Unticking row 2 clears its status and cancels its alarm, leaving only the alarm of row
        // 5.
        status(2).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, stored(2, "status"));
        assertTrue(rows().contains("BG Reminder|off|\n"));
        List<ScheduledAlarm> alarms = alarms();
        assertEquals(1, alarms.size());
        // ALERT_POSITION carries the row id as a long extra.
        assertEquals(5L, shadowOf(alarms.get(0).operation).getSavedIntent().getLongExtra("ALERT_POSITION", 0));
    }

    @Test
    public void setupStoresNamedTimerSwitchesItOnAndSchedulesIt() throws Exception {
        openListFromActions();
        // Row 5 is the custom reminder, whose setup offers both an Alarm tab and a Timer tab.
        AlertsSetupActivity setup = tapRow(5);
        assertTrue(screen(setup).contains("Alarm\nTimer"));
        ((EditText) setup.findViewById(R.id.alerts_setup_name)).setText("Pills");
        // Tab 1 is Timer: it hides the date picker and shows the timer picker.
        setup.getSupportActionBar().getTabAt(1).select();
        assertEquals(View.GONE, setup.findViewById(R.id.alerts_setup_datepicker).getVisibility());
        TimePicker timer = (TimePicker) setup.findViewById(R.id.alerts_setup_timer);
        assertEquals(View.VISIBLE, timer.getVisibility());
        // 1 h 30 min = 5400 s. The stored end may run up to 2 s past before + 5400 to allow for
        // the clock ticking during the test.
        timer.setCurrentHour(1);
        timer.setCurrentMinute(30);
        long before = System.currentTimeMillis() / 1000;
        done(setup);

        assertTrue(setup.isFinishing());
        assertTrue(rows().matches("(?s).*\nPills\\|on\\|1h 29m \\d+s$"));
        long seconds = stored(5, "datetime");
        assertTrue(seconds >= before + 5400 && seconds <= before + 5402);
        assertEquals(1, stored(5, "mode"));
        ScheduledAlarm alarm = alarms().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The alarm fires at the stored seconds times 1000.
        assertEquals(seconds * 1000, alarm.triggerAtTime);
        assertEquals("Pills", shadowOf(alarm.operation).getSavedIntent().getStringExtra("ALERT_NAME"));
    }

    @Test
    public void firedAlarmSwitchesAlertOffAndNotifiesWithItsName() throws Exception {
        long at = System.currentTimeMillis() / 1000 + 600;
        store(4, 1, at, 0);
        AlertsManager.setAlert("Supply Order", 4, at * 1000);
        openListFromActions();
        assertTrue(status(4).isChecked());

        // Sending the PendingIntent stands in for the alarm going off.
        alarms().get(0).operation.send();
        ShadowLooper.idleMainLooper();

        assertEquals(0, stored(4, "status"));
        assertFalse(status(4).isChecked());
        NotificationManager nm = (NotificationManager) App.self.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the row id, 4.
        Notification n = shadowOf(nm).getNotification(4);
        assertEquals("Reminder", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Supply Order", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Tapping the notification opens the alerts list.
        n.contentIntent.send();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AlertsActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void bootReschedulesEveryAlertThatIsOn() {
        long at = System.currentTimeMillis() / 1000 + 3600;
        store(1, 1, at, 0);
        store(3, 1, at + 60, 0);
        // Only rows 1 and 3 were switched on here, so exactly their two alarms are expected, in
        // row order, each with the row's name and time in milliseconds.
        App.self.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();

        List<String> got = new ArrayList<>();
        for (ScheduledAlarm alarm : alarms()) {
            Intent fire = shadowOf(alarm.operation).getSavedIntent();
            got.add(fire.getLongExtra("ALERT_POSITION", 0) + " " + fire.getStringExtra("ALERT_NAME") + " " + alarm.triggerAtTime);
        }
        assertEquals("[1 Infusion Set Reminder " + at * 1000 + ", 3 Sensor Reminder " + (at + 60) * 1000 + "]", got.toString());
    }

    // ---- rules ----

    @Test
    public void onlyBgAndCustomRowsOfferATimerAndOnlyCustomANewName() throws Exception {
        openListFromActions();
        StringBuilder seen = new StringBuilder();
        // Records "row:tabCount", plus " name" when the name field shows. A count of 0 means the
        // row has a date picker only.
        for (int row = 1; row <= 5; row++) {
            AlertsSetupActivity setup = tapRow(row);
            seen.append(row).append(':').append(setup.getSupportActionBar().getTabCount())
                    .append(setup.findViewById(R.id.alerts_setup_name).getVisibility() == View.VISIBLE ? " name" : "")
                    .append(' ');
            setup.finish();
        }
        assertEquals("1:0 2:2 3:0 4:0 5:2 name ", seen.toString());
    }

    @Test
    public void setupRejectsPastTimesEmptyNamesAndTimersOfNoLength() throws Exception {
        openListFromActions();

        // BG reminder opens at the current minute, which is not in the future.
        AlertsSetupActivity bg = tapRow(2);
        // The BG setup opens at the current minute, which is rejected as not in the future.
        done(bg);
        assertToast("Please choose a time in the future.", bg);
        bg.getSupportActionBar().getTabAt(1).select();
        TimePicker timer = (TimePicker) bg.findViewById(R.id.alerts_setup_timer);
        // A timer of 0:00 is rejected with the same toast.
        timer.setCurrentHour(0);
        timer.setCurrentMinute(0);
        done(bg);
        assertToast("Please choose a time in the future.", bg);
        // A 2:00 timer is accepted and closes the screen; it is the only alarm this test
        // schedules.
        timer.setCurrentHour(2);
        done(bg);
        assertTrue(bg.isFinishing());

        // Supply order: a fixed alarm at the current minute.
        AlertsSetupActivity supply = tapRow(4);
        // Picking the current minute on a fixed-date row is rejected as well.
        pick(supply, Calendar.getInstance());
        done(supply);
        assertToast("Please choose a time in the future.", supply);
        supply.finish();

        AlertsSetupActivity custom = tapRow(5);
        ((EditText) custom.findViewById(R.id.alerts_setup_name)).setText("");
        done(custom);
        assertToast("Please enter a reminder name.", custom);
        // Only the 2:00 timer was scheduled.
        assertEquals(1, alarms().size());
    }

    @Test
    public void remindersTooFarAheadAskBeforeSaving() throws Exception {
        // The stored sensor kind decides the sensor limit: a SofSensor warns past three days.
        Preferences.getPreferences(App.self).edit().putString("initialSetupSensor", "SofSensor").commit();
        openListFromActions();
        Calendar fiveDays = Calendar.getInstance();
        fiveDays.add(Calendar.DAY_OF_MONTH, 5);

        // Infusion set: more than three days ahead asks; Change keeps the screen, Keep saves.
        AlertsSetupActivity infusion = tapRow(1);
        pick(infusion, fiveDays);
        done(infusion);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("For good site health"));
        // The negative button (Change) closes the dialog and keeps the setup open; the positive
        // button (Keep) then saves.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertFalse(infusion.isFinishing());
        done(infusion);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // done delivered nothing, because the setup was still open behind the dialog, so the
        // result is handed back here.
        deliverResult(infusion);
        // The picked minute is stored in seconds.
        assertEquals(minute(fiveDays) / 1000, stored(1, "datetime"));
        assertEquals(1, stored(1, "status"));

        // Sensor: three days for one sensor kind, six for the other.
        ShadowAlertDialog.reset();
        AlertsSetupActivity sofSensor = tapRow(3);
        pick(sofSensor, fiveDays);
        done(sofSensor);
        // Five days is past the SofSensor limit, so saving asks first.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("This time is later"));
        sofSensor.finish();

        Preferences.getPreferences(App.self).edit().putString("initialSetupSensor", "Enlite").commit();
        ShadowAlertDialog.reset();
        AlertsSetupActivity enlite = tapRow(3);
        pick(enlite, fiveDays);
        done(enlite);
        // For Enlite, five days is within the six-day limit, so it saves without a dialog. The two
        // alarms are the infusion set and this sensor.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(enlite.isFinishing());
        assertEquals(2, alarms().size());
    }

    @Test
    public void alarmIsStoredInSecondsScheduledInMillisecondsAndReadBack() throws Exception {
        openListFromActions();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 10);
        tomorrow.set(Calendar.MINUTE, 30);

        AlertsSetupActivity setup = tapRow(2);
        pick(setup, tomorrow);
        done(setup);
        // The same moment is stored in seconds and scheduled in milliseconds, with mode 0 for a
        // fixed date.
        assertEquals(minute(tomorrow) / 1000, stored(2, "datetime"));
        assertEquals(0, stored(2, "mode"));
        assertEquals(minute(tomorrow), alarms().get(0).triggerAtTime);

        // Reopening the row fills the pickers back from the stored time.
        AlertsSetupActivity again = tapRow(2);
        DatePicker date = (DatePicker) again.findViewById(R.id.alerts_setup_datepicker);
        TimePicker time = (TimePicker) again.findViewById(R.id.alerts_setup_timepicker);
        assertEquals(tomorrow.get(Calendar.DAY_OF_MONTH), date.getDayOfMonth());
        assertEquals(10, (int) time.getCurrentHour());
        assertEquals(30, (int) time.getCurrentMinute());
    }

    // ---- helpers ----

    private void openListFromActions() throws Exception {
        Activity actions = launch(ActionsActivity.class);
        actions.findViewById(R.id.alerts_button).performClick();
        Intent intent = shadowOf(actions).getNextStartedActivity();
        // setup() creates, starts and resumes the list, and idling the looper runs the work it
        // posts.
        listController = Robolectric.buildActivity(AlertsActivity.class, intent).setup();
        list = listController.get();
        ShadowLooper.idleMainLooper();
    }

    private AlertsSetupActivity tapRow(int row) throws Exception {
        ListView view = (ListView) list.findViewById(R.id.mt_alerts_list_view);
        // The list rows are 0-based, so the shown row n is position n - 1.
        view.performItemClick(view.getChildAt(row - 1), row - 1, view.getItemIdAtPosition(row - 1));
        // Peeking leaves the started activity in the queue.
        setupRequest = shadowOf(list).peekNextStartedActivityForResult().intent;
        return (AlertsSetupActivity) follow(list);
    }

    /** Done in the setup's menu; a setup that finishes hands its result back to the list. */
    private void done(AlertsSetupActivity setup) {
        ShadowToast.reset();
        // clickMenuItem returns false when the menu does not handle the id, which fails the test.
        assertTrue(shadowOf(setup).clickMenuItem(R.id.mt_alerts_setup_done_menu_item));
        ShadowLooper.idleMainLooper();
        deliverResult(setup);
    }

    private void deliverResult(AlertsSetupActivity setup) {
        // Only a setup that is finishing and has set a result intent is passed back to the list.
        if (setup.isFinishing() && shadowOf(setup).getResultIntent() != null) {
            shadowOf(list).receiveResult(setupRequest, shadowOf(setup).getResultCode(), shadowOf(setup).getResultIntent());
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Sets the date picker first, then the hour and minute from the calendar.
     */
    private static void pick(Activity setup, Calendar when) {
        ((DatePicker) setup.findViewById(R.id.alerts_setup_datepicker))
                .updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        TimePicker time = (TimePicker) setup.findViewById(R.id.alerts_setup_timepicker);
        time.setCurrentHour(when.get(Calendar.HOUR_OF_DAY));
        time.setCurrentMinute(when.get(Calendar.MINUTE));
    }

    /**
     * Pickers have minute precision, so 10:30:42.123 becomes 10:30:00.000 before comparing.
     */
    private static long minute(Calendar when) {
        Calendar c = (Calendar) when.clone();
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static void assertToast(String text, Activity setup) {
        assertEquals(text, ShadowToast.getTextOfLatestToast());
        assertFalse(setup.isFinishing());
    }

    /** Each row as the person sees it: name|on or off|date or countdown. */
    private String rows() {
        ListView view = (ListView) list.findViewById(R.id.mt_alerts_list_view);
        StringBuilder out = new StringBuilder();
        // Reads only laid-out children; the h1000dp qualifier keeps all five rows on screen.
        for (int i = 0; i < view.getChildCount(); i++) {
            View row = view.getChildAt(i);
            out.append(i == 0 ? "" : "\n")
                    .append(((TextView) row.findViewById(R.id.alerts_alert_item_name)).getText()).append('|')
                    .append(((CheckBox) row.findViewById(R.id.alerts_alert_item_status)).isChecked() ? "on" : "off").append('|')
                    .append(((TextView) row.findViewById(R.id.alerts_alert_item_datetime)).getText());
        }
        return out.toString();
    }

    private CheckBox status(int row) {
        ListView view = (ListView) list.findViewById(R.id.mt_alerts_list_view);
        return (CheckBox) view.getChildAt(row - 1).findViewById(R.id.alerts_alert_item_status);
    }

    private static List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) App.self.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private static void store(int id, int status, long seconds, int mode) {
        App.self.db.execSQL("UPDATE alerts SET status=?, datetime=?, mode=? WHERE _id=?",
                new Object[] {status, seconds, mode, id});
    }

    /**
     * The column name is pasted into the SQL while the id is bound. With no matching row, getLong
     * on the unmoved cursor throws.
     */
    private static long stored(int id, String column) {
        Cursor c = App.self.db.rawQuery("SELECT " + column + " FROM alerts WHERE _id=?", new String[] {String.valueOf(id)});
        c.moveToFirst();
        long value = c.getLong(0);
        c.close();
        return value;
    }
}
