package com.pririrex.diabetes.mymedtronicconnect;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pririrex.diabetes.mymedtronicconnect.activities.ActionsActivity;
import com.pririrex.diabetes.mymedtronicconnect.activities.InfusionSiteActivity;
import com.pririrex.diabetes.mymedtronicconnect.activities.InfusionSiteDateActivity;
import com.pririrex.diabetes.mymedtronicconnect.activities.InfusionSiteLocationActivity;
import com.pririrex.diabetes.mymedtronicconnect.activities.TrackerActivity;
import com.squareup.timessquare.CalendarPickerView;
import com.squareup.timessquare.CalendarCellView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The infusion-site tracker, its new-site screens, the replacement reminder and the history. */
public class TrackerTest extends AppTestBase {

    private static final long HOUR = 3600L;

    // ---- jobs ----

    @Test
    public void newSiteIsPickedDatedSavedAndSetsTheReminder() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        addSite(0, 0, now - 3 * 24 * HOUR, 2, 2);   // an older stomach site in cell (2,2)
        Activity tracker = openTracker();

        click(tracker, R.id.site_button);
        Activity site = next(tracker);
        Activity location = next(site);            // the draft is empty: the picker opens at once
        click(location, R.id.location_site_stomach);
        assertEquals(View.VISIBLE, location.findViewById(R.id.location_site_gridview).getVisibility());
        assertEquals("STOMACH", text(location, R.id.location_site_gridview_title));

        cell(location, 2, 3).performClick();       // beside the used cell: the warning
        assertTrue(popupText(location).contains(App.self.getString(R.string.mt_infusion_site_location_site_warning)));
        cell(location, 4, 5).performClick();       // far from it: a new site
        assertTrue(popupText(location).contains(App.self.getString(R.string.mt_infusion_site_location_site_new)));
        assertEquals("2", text(location, R.id.location_site_stomach));
        click(location, R.id.location_site_save_button);
        back(location);

        assertEquals(View.VISIBLE, site.findViewById(R.id.infusion_site_last_wrap).getVisibility());
        assertTrue(site.findViewById(R.id.infusion_site_date).isEnabled());
        assertFalse(site.findViewById(R.id.infusion_site_save).isEnabled());
        click(site, R.id.infusion_site_date);
        Activity date = next(site);
        click(date, R.id.infusion_site_date_sure);
        click(date, R.id.infusion_site_date_select_button);
        AlertDialog calendar = (AlertDialog) ShadowDialog.getLatestDialog();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        pickDay(calendar, yesterday);
        calendar.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(calendar.isShowing());
        click(date, R.id.infusion_site_date_save_button);
        back(date);

        assertTrue(site.findViewById(R.id.infusion_site_save).isEnabled());
        click(site, R.id.infusion_site_save);
        back(site);

        Cursor c = App.self.db.rawQuery("SELECT areaId,deviceId,datetime,row,column FROM sites ORDER BY datetime DESC", null);
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals(0, c.getInt(0));
        assertEquals(1, c.getInt(1));
        long saved = c.getLong(2);
        assertEquals(4, c.getInt(3));
        assertEquals(5, c.getInt(4));
        c.close();
        Calendar savedDay = Calendar.getInstance();
        savedDay.setTimeInMillis(saved * 1000);
        assertEquals(yesterday.get(Calendar.DAY_OF_YEAR), savedDay.get(Calendar.DAY_OF_YEAR));

        // The set is replaced every 48 h: alerts row 1 is on at that time and the alarm is set.
        assertReminder(1, saved + 48 * HOUR);
        assertEquals((saved + 48 * HOUR) * 1000, alarms().getNextScheduledAlarm().getTriggerAtMs());
        assertEquals(View.VISIBLE, tracker.findViewById(R.id.tracker_body_wrap).getVisibility());
        assertEquals(View.VISIBLE, tracker.findViewById(R.id.tracker_stomach).getVisibility());
    }


    @Test
    public void trackerShowsTheLatestSiteItsGridAndRecommendedDateAndSwitchesGender() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        addSite(3, 0, now - 30 * HOUR, 1, 4);
        addSite(3, 0, now - 80 * HOUR, 1, 4);
        addSite(3, 0, now - 120 * HOUR, 5, 0);
        addSite(3, 1, now - 2 * HOUR, 1, 4);        // latest: left arm, Sure-T, cell (1,4)
        Activity tracker = openTracker();

        assertEquals(View.VISIBLE, tracker.findViewById(R.id.tracker_left_arm).getVisibility());
        for (int id : new int[] { R.id.tracker_stomach, R.id.tracker_left_thigh, R.id.tracker_right_thigh,
                R.id.tracker_right_arm, R.id.tracker_hips }) {
            assertEquals(View.GONE, tracker.findViewById(id).getVisibility());
        }
        assertEquals(App.self.getString(R.string.mt_infusion_site_date_replacement_sure), text(tracker, R.id.tracker_info_textview));
        assertEquals(day((now - 2 * HOUR + 48 * HOUR) * 1000), text(tracker, R.id.tracker_replacement_date_view));
        assertTrue(tracker.findViewById(R.id.history_button).isEnabled());
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);  // the set card of the latest site
        String card = popupText(tracker);
        assertTrue(card, card.contains("Sure-T") && card.contains(day((now - 2 * HOUR) * 1000, "MMM dd, yyyy")));

        click(tracker, R.id.tracker_left_arm);
        assertEquals(View.VISIBLE, tracker.findViewById(R.id.tracker_grid_view).getVisibility());
        View latest = cell(tracker, 1, 4);
        assertEquals(View.VISIBLE, latest.findViewById(R.id.grid_item_multiple_image).getVisibility());
        assertEquals("3x", ((TextView) latest.findViewById(R.id.grid_item_text)).getText().toString());
        assertEquals(1f, latest.getAlpha(), 0.001);
        assertEquals(0.8f, cell(tracker, 5, 0).getAlpha(), 0.001);   // rank 3: the fourth newest row
        assertEquals(View.GONE, cell(tracker, 0, 0).findViewById(R.id.grid_item_text).getVisibility());
        cell(tracker, 5, 0).performClick();
        popup(tracker).getContentView().findViewById(R.id.popup_history_button).performClick();
        ShadowLooper.idleMainLooper();
        Dialog history = ShadowDialog.getLatestDialog();
        assertTrue(history.isShowing());
        assertEquals("Quick-set\n", texts(history.findViewById(R.id.dialog_locations_container)).replaceAll("^.*\n", ""));
        history.dismiss();
        cell(tracker, 1, 4).performClick();
        popup(tracker).getContentView().findViewById(R.id.popup_history_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(3, ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_locations_container)).getChildCount());
        ShadowDialog.getLatestDialog().dismiss();
        click(tracker, R.id.tracker_gridview_zoom);
        assertEquals(View.GONE, tracker.findViewById(R.id.tracker_grid_view).getVisibility());

        // The outline asked of the image loader right after the switch (it loads in the background).
        tracker.findViewById(R.id.gender_switch).performClick();
        assertEquals("drawable://" + R.drawable.mt_female_back, picture(tracker));
        tracker.findViewById(R.id.gender_switch).performClick();
        assertEquals("drawable://" + R.drawable.mt_male_back, picture(tracker));
        tracker.findViewById(R.id.gender_switch).performClick();
        controllers.get(tracker).pause().stop();
        assertTrue(com.pririrex.diabetes.mymedtronicconnect.utils.Preferences.getPreferences(App.self).getBoolean("trackerGender", false));
        Activity again = openTracker();
        assertTrue(((android.widget.Switch) again.findViewById(R.id.gender_switch)).isChecked());
    }


    @Test
    public void reminderSwitchDateTodayAndTimeDialogsSetItAndRefuseThePast() throws Exception {
        long entry = System.currentTimeMillis() / 1000 - 2 * HOUR;
        addSite(0, 0, entry, 1, 1);
        Activity tracker = openTracker();
        assertEquals(View.GONE, tracker.findViewById(R.id.reminder_selectors_wrap).getVisibility());

        click(tracker, R.id.reminder_switch);          // on: the set's default, entry + 72 h
        assertEquals(View.VISIBLE, tracker.findViewById(R.id.reminder_selectors_wrap).getVisibility());
        assertReminder(1, entry + 72 * HOUR);
        assertEquals((entry + 72 * HOUR) * 1000, alarms().peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals(day((entry + 72 * HOUR) * 1000), text(tracker, R.id.tracker_set_date_view));

        Calendar later = Calendar.getInstance();
        later.add(Calendar.DATE, 2);
        click(tracker, R.id.tracker_set_date_view);
        AlertDialog dates = (AlertDialog) ShadowDialog.getLatestDialog();
        pickDay(dates, later);
        dates.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dates.isShowing());
        assertEquals(day(later.getTimeInMillis()), text(tracker, R.id.tracker_set_date_view));
        assertEquals(day(later.getTimeInMillis()), day(storedReminder() * 1000));

        setTime(tracker, 23, 59).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("11:59 PM", text(tracker, R.id.tracker_set_time_view));
        assertEquals(at(later, 23, 59) + entry % 60, storedReminder());

        click(tracker, R.id.tracker_set_date_view);
        dates = (AlertDialog) ShadowDialog.getLatestDialog();
        dates.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();   // Today keeps the dialog open
        assertTrue(dates.isShowing());
        dates.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(at(Calendar.getInstance(), 23, 59) + entry % 60, storedReminder());

        AlertDialog times = setTime(tracker, 0, 0);       // today at midnight has passed
        times.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(App.self.getString(R.string.mt_alerts_setup_error), ShadowToast.getTextOfLatestToast());
        assertTrue(times.isShowing());
        assertEquals(at(Calendar.getInstance(), 23, 59) + entry % 60, storedReminder());
        times.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(times.isShowing());

        click(tracker, R.id.reminder_switch);           // off
        assertEquals(View.GONE, tracker.findViewById(R.id.reminder_selectors_wrap).getVisibility());
        assertReminder(0, at(Calendar.getInstance(), 23, 59) + entry % 60);
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void dateDialogOkThenTimeDialogOkWithoutMovingTheWheelsKeepsTheTime() throws Exception {
        long entry = System.currentTimeMillis() / 1000 - 2 * HOUR;
        addSite(0, 0, entry, 1, 1);
        Activity tracker = openTracker();
        click(tracker, R.id.reminder_switch);
        String time = text(tracker, R.id.tracker_set_time_view);
        Calendar reminder = Calendar.getInstance();
        reminder.setTimeInMillis((entry + 72 * HOUR) * 1000);

        Calendar later = Calendar.getInstance();
        later.add(Calendar.DATE, 4);
        click(tracker, R.id.tracker_set_date_view);
        AlertDialog dates = (AlertDialog) ShadowDialog.getLatestDialog();
        pickDay(dates, later);
        dates.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        click(tracker, R.id.tracker_set_time_view);
        AlertDialog times = (AlertDialog) ShadowDialog.getLatestDialog();
        times.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertFalse(times.isShowing());
        assertEquals(at(later, reminder.get(Calendar.HOUR_OF_DAY), reminder.get(Calendar.MINUTE)) + entry % 60, storedReminder());
        assertEquals(time, text(tracker, R.id.tracker_set_time_view).replaceAll("^0", ""));
    }

    @Test
    public void historyShowsSitesPerAreaAndTheLogAndClearAllEmptiesIt() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        addSite(0, 0, now - 50 * HOUR, 0, 1);
        addSite(0, 2, now - 26 * HOUR, 3, 3);
        addSite(4, 3, now - 2 * HOUR, 2, 2);      // latest: right arm, on the back page
        Activity tracker = openTracker();
        click(tracker, R.id.history_button);
        Activity history = next(tracker);

        ViewPager pager = (ViewPager) history.findViewById(R.id.view_pager);
        assertEquals(1, pager.getCurrentItem());
        assertFalse(history.findViewById(R.id.location_site_back_button).isEnabled());
        assertEquals("2", text(history, R.id.location_site_stomach));
        assertEquals("1", text(history, R.id.location_site_right_arm));
        assertEquals("", text(history, R.id.location_site_hips));
        assertEquals(View.VISIBLE, history.findViewById(R.id.location_site_right_arm_star).getVisibility());
        assertEquals(View.GONE, history.findViewById(R.id.location_site_stomach_star).getVisibility());
        click(history, R.id.location_site_front_button);
        assertEquals(0, pager.getCurrentItem());
        assertFalse(history.findViewById(R.id.location_site_front_button).isEnabled());

        ViewGroup log = (ViewGroup) history.findViewById(R.id.location_history_log_container);
        assertEquals(5, log.getChildCount());     // three rows and two dividers
        assertEquals(day((now - 2 * HOUR) * 1000) + "\nSilhouette\n" + App.self.getString(R.string.mt_infusion_site_location_right_arm) + "\n",
                texts(log.getChildAt(0)));
        assertEquals(day((now - 50 * HOUR) * 1000) + "\nQuick-set\n" + App.self.getString(R.string.mt_infusion_site_location_stomach) + "\n",
                texts(log.getChildAt(4)));
        log.getChildAt(2).performClick();          // the Mio row opens its area's grid, then its tooltip
        ShadowLooper.idleMainLooper(1100, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, history.findViewById(R.id.location_site_gridview).getVisibility());
        assertEquals("STOMACH", text(history, R.id.location_site_gridview_title));
        assertEquals(View.VISIBLE, cell(history, 3, 3).findViewById(R.id.grid_item_text).getVisibility());
        assertTrue(popupText(history).contains(day((now - 26 * HOUR) * 1000)));
        click(history, R.id.location_site_gridview_zoom);
        assertEquals(View.GONE, history.findViewById(R.id.location_site_gridview).getVisibility());

        click(history, R.id.location_history_clear_button);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(App.self.getString(R.string.mt_infusion_history_dialog_text), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();  // Keep
        ShadowLooper.idleMainLooper();
        assertFalse(confirm.isShowing());
        assertEquals(3, siteCount());
        assertFalse(history.isFinishing());
        click(history, R.id.location_history_clear_button);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, siteCount());
        back(history);
        assertFalse(tracker.findViewById(R.id.history_button).isEnabled());
        assertEquals(View.GONE, tracker.findViewById(R.id.tracker_body_wrap).getVisibility());
    }

    @Test
    public void learnMoreOpensTheChosenInfusionSetsDetails() throws Exception {
        addSite(5, 2, System.currentTimeMillis() / 1000 - HOUR, 0, 0);   // latest set: Mio
        Activity tracker = openTracker();
        click(tracker, R.id.tracker_reminder_about_button);
        assertDetails(next(tracker), 2, "Mio");

        Activity site = pickLocation(tracker, R.id.location_site_stomach, 1, 1);
        click(site, R.id.infusion_site_date);
        Activity date = next(site);
        assertFalse(date.findViewById(R.id.infusion_site_date_mio).isEnabled());   // the last set
        click(date, R.id.infusion_site_date_learn_button);
        assertDetails(next(date), 2, "Mio");
        click(date, R.id.infusion_site_date_silhouette);
        assertEquals(App.self.getString(R.string.mt_infusion_site_date_replacement_silhouette), text(date, R.id.infusion_site_date_learn_text));
        click(date, R.id.infusion_site_date_learn_button);
        assertDetails(next(date), 3, "Silhouette");
    }

    // ---- helpers ----

    private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();
    private final Map<Activity, Object[]> parents = new HashMap<>();

    private <T extends Activity> T open(Intent intent, Class<T> cls) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).create();
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        ShadowLooper.idleMainLooper();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    private Activity openTracker() throws Exception {
        Activity actions = open(new Intent(App.self, ActionsActivity.class), ActionsActivity.class);
        click(actions, R.id.tracker_button);
        return next(actions);
    }

    /** Opens the screen that the given one started last, pausing the given one as Android does. */
    private Activity next(Activity from) throws Exception {
        ShadowActivity.IntentForResult forResult = shadowOf(from).peekNextStartedActivityForResult();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        controllers.get(from).pause();
        Activity to = open(intent, Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class));
        parents.put(to, new Object[] { from, forResult != null && forResult.intent.filterEquals(intent) ? forResult.requestCode : -1 });
        return to;
    }

    /** The given screen has finished: its result goes to the screen below, which resumes. */
    private void back(Activity finished) {
        assertTrue(finished.isFinishing());
        Activity parent = (Activity) parents.get(finished)[0];
        int requestCode = (Integer) parents.get(finished)[1];
        controllers.get(finished).pause().stop().destroy();
        if (requestCode >= 0) {
            shadowOf(parent).callOnActivityResult(requestCode, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        }
        controllers.get(parent).resume();
        ShadowLooper.idleMainLooper();
    }

    /** New site from the tracker: picks a cell of an area in the location picker and saves it. */
    private Activity pickLocation(Activity tracker, int areaView, int row, int column) throws Exception {
        click(tracker, R.id.site_button);
        Activity site = next(tracker);
        Activity location = next(site);
        click(location, areaView);
        cell(location, row, column).performClick();
        click(location, R.id.location_site_save_button);
        back(location);
        return site;
    }

    private static void assertDetails(Activity details, int set, String title) {
        assertEquals(set, details.getIntent().getIntExtra("INFUSION_SET", -1));
        assertEquals(title, text(details, R.id.tracker_about_details_set_title));
    }

    /** Opens the reminder's time dialog and turns its wheels. */
    private static AlertDialog setTime(Activity tracker, int hour, int minute) {
        click(tracker, R.id.tracker_set_time_view);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TimePicker picker = find(dialog.getWindow().getDecorView(), TimePicker.class);
        picker.setHour(hour);
        picker.setMinute(minute);
        return dialog;
    }

    private static <T extends View> T find(View view, Class<T> cls) {
        if (cls.isInstance(view)) {
            return cls.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The given day at hour:minute:00, in seconds (the reminder keeps the seconds of its first value). */
    private static long at(Calendar day, int hour, int minute) {
        Calendar c = (Calendar) day.clone();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis() / 1000;
    }

    private static long storedReminder() {
        Cursor c = App.self.db.rawQuery("SELECT datetime FROM alerts WHERE _id=1", null);
        c.moveToFirst();
        long datetime = c.getLong(0);
        c.close();
        return datetime;
    }

    private static int siteCount() {
        Cursor c = App.self.db.rawQuery("SELECT _id FROM sites", null);
        int count = c.getCount();
        c.close();
        return count;
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static View cell(Activity activity, int row, int column) {
        ViewGroup container = (ViewGroup) activity.findViewById(R.id.container);
        assertEquals(6, container.getChildCount());
        return ((ViewGroup) container.getChildAt(row)).getChildAt(column);
    }

    private static PopupWindow popup(Activity activity) {
        return ReflectionHelpers.getField(activity, "popupWindow");
    }

    private static String popupText(Activity activity) {
        PopupWindow popup = popup(activity);
        assertTrue(popup != null && popup.isShowing());
        return texts(popup.getContentView());
    }

    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /** Taps a day in a calendar dialog, as a person would. */
    private static void pickDay(Dialog dialog, Calendar day) {
        List<View> cells = new ArrayList<>();
        collectCells(dialog.getWindow().getDecorView(), cells);
        for (View cell : cells) {
            Calendar c = Calendar.getInstance();
            c.setTime(ReflectionHelpers.<java.util.Date>callInstanceMethod(cell.getTag(), "getDate"));
            if (((CalendarCellView) cell).isCurrentMonth() && c.get(Calendar.YEAR) == day.get(Calendar.YEAR)
                    && c.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR)) {
                cell.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("day not shown: " + day.getTime() + " among " + cells.size() + " cells");
    }

    private static void collectCells(View view, List<View> out) {
        if (view instanceof CalendarCellView && view.getTag() != null) {
            out.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectCells(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static void addSite(int areaId, int deviceId, long datetime, int row, int column) {
        App.self.db.execSQL("INSERT INTO sites (areaId,deviceId,datetime,row,column) VALUES (?,?,?,?,?)",
                new Object[] { areaId, deviceId, datetime, row, column });
    }

    private static void assertReminder(int status, long datetime) {
        Cursor c = App.self.db.rawQuery("SELECT status,datetime FROM alerts WHERE _id=1", null);
        c.moveToFirst();
        assertEquals(status, c.getInt(0));
        assertEquals(datetime, c.getLong(1));
        c.close();
    }

    private static String picture(Activity tracker) {
        String key = ImageLoader.getInstance().getLoadingUriForView((ImageView) tracker.findViewById(R.id.tracker_body_image));
        return key == null ? null : key.replaceAll("_\\d+x\\d+$", "");
    }

    private static String day(long millis) {
        return day(millis, "MMMM dd, yyyy");
    }

    private static String day(long millis, String pattern) {
        return new java.text.SimpleDateFormat(pattern).format(new java.util.Date(millis));
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) App.self.getSystemService(Context.ALARM_SERVICE));
    }
}
