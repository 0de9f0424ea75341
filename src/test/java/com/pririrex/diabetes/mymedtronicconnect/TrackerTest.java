/*
 * Exercises the infusion-site tracker under Robolectric: sites are seeded straight into the sites
 * table, screens are opened through ActivityControllers, and assertions read views, popups,
 * dialogs, row 1 of the alerts table and the scheduled alarms. The helpers next and back move from
 * screen to screen in the order Android uses: the lower screen pauses, the upper one starts, and
 * on return a result goes back by request code before the lower screen resumes. The controllers
 * and parents maps hold that state for each opened activity, so back works only on a screen that
 * next opened. All datetimes are seconds; a test sets App.self.infusionSite before it opens a
 * new-site screen directly.
 */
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
import android.widget.*;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pririrex.diabetes.mymedtronicconnect.activities.ActionsActivity;
import com.pririrex.diabetes.mymedtronicconnect.activities.InfusionSiteActivity;
import com.pririrex.diabetes.mymedtronicconnect.activities.InfusionSiteLocationActivity;
import com.pririrex.diabetes.mymedtronicconnect.models.GridItem;
import com.pririrex.diabetes.mymedtronicconnect.models.InfusionSite;
import com.pririrex.diabetes.mymedtronicconnect.utils.Preferences;
import com.pririrex.diabetes.mymedtronicconnect.widget.WeightedLayout;
import com.squareup.timessquare.CalendarCellView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The infusion-site tracker, its new-site screens, the replacement reminder and the history. */
public class TrackerTest extends AppTestBase {

    /**
     * Sites and alerts store datetimes in seconds, so offsets are built in seconds and turn into
     * milliseconds only where alarm trigger times are compared (×1000).
     */
    private static final long HOUR = 3600L;
    /**
     * Taken once per test instance, so every offset in a test, such as now - 2 * HOUR, is measured
     * from the same instant. pickDay and at read the clock again for themselves.
     */
    private final long now = System.currentTimeMillis() / 1000;

    // ---- jobs ----

    @Test
    public void trackerShowsTheLatestSiteItsGridAndRecommendedDateAndSwitchesGender() throws Exception {
        // Three sites in area 3. The one inserted last is also the newest (2 h ago) and uses set
        // 1, so the tracker shows that area and set 1's 48 h window. The replacement date is
        // therefore the insertion day plus 48 h.
        addSite(3, 0, now - 30 * HOUR, 1, 4);
        addSite(3, 0, now - 120 * HOUR, 5, 0);
        addSite(3, 1, now - 2 * HOUR, 1, 4);        // latest: left arm (back), Sure-T, cell (1,4)
        Activity tracker = openTracker();

        assertTrue(shown(tracker, R.id.tracker_left_arm));
        assertFalse(shown(tracker, R.id.tracker_stomach) || shown(tracker, R.id.tracker_hips));
        assertEquals(string(R.string.mt_infusion_site_date_replacement_sure), text(tracker, R.id.tracker_info_textview));
        assertEquals(day(now - 2 * HOUR + 48 * HOUR, "MMMM dd, yyyy"), text(tracker, R.id.tracker_replacement_date_view));
        // The card shows only after a delay, so the looper clock is moved on 600 ms before the
        // popup field is read.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);    // the set card of the latest site
        assertTrue(popupText(tracker).startsWith("Infusion set\nSure-T\nInserted\n" + day(now - 2 * HOUR, "MMM dd, yyyy") + "\n("));

        click(tracker, R.id.tracker_left_arm);
        assertTrue(shown(tracker, R.id.tracker_grid_view));
        // Cell (1,4) holds two area-3 sites and shows the multiple marker. Cell (5,0) holds one,
        // so its history dialog lists 1 row and (1,4)'s lists 2.
        assertTrue(cell(tracker, 1, 4).findViewById(R.id.grid_item_multiple_image).isShown());
        cell(tracker, 5, 0).performClick();
        assertEquals(1, historyDialogRows(tracker));
        cell(tracker, 1, 4).performClick();
        assertEquals(2, historyDialogRows(tracker));
        // Zooming out hides the grid again.
        click(tracker, R.id.tracker_gridview_zoom);
        assertFalse(shown(tracker, R.id.tracker_grid_view));

        // The outline handed to the image loader (it loads in the background) by the switch.
        tracker.findViewById(R.id.gender_switch).performClick();
        // picture drops the loader's size suffix so that only the drawable URI is compared.
        assertEquals("drawable://" + R.drawable.mt_female_back, picture(tracker));
        // The stored gender is checked only after pause and stop, and a freshly opened tracker
        // must show the switch on.
        controllers.get(tracker).pause().stop();
        assertTrue(Preferences.getPreferences(App.self).getBoolean("trackerGender", false));
        assertTrue(((Switch) openTracker().findViewById(R.id.gender_switch)).isChecked());
    }

    @Test
    public void newSiteIsPickedDatedSavedAndSetsTheReminder() throws Exception {
        // One stomach site at (2,2). Picking (2,3) touches it and brings the warning; (4,5) is far
        // enough away to count as new.
        addSite(0, 0, now - 72 * HOUR, 2, 2);
        Activity tracker = openTracker();
        click(tracker, R.id.site_button);
        Activity site = next(tracker);
        // next opens the picker that the site screen started itself, and records the site screen
        // as its parent so back can return the picker's result.
        Activity location = next(site);            // the draft is empty: the picker opens at once
        click(location, R.id.location_site_stomach);
        cell(location, 2, 3).performClick();       // beside the used cell
        assertTrue(popupText(location).contains(string(R.string.mt_infusion_site_location_site_warning)));
        cell(location, 4, 5).performClick();
        assertTrue(popupText(location).contains(string(R.string.mt_infusion_site_location_site_new)));
        // The area's count goes from 1 to 2 while the pick is pending, before anything is saved.
        assertEquals("2", text(location, R.id.location_site_stomach));
        click(location, R.id.location_site_save_button);
        // back destroys the picker, sends its result to the site screen and resumes it, so the
        // last-site block below reflects the pick.
        back(location);

        assertTrue(shown(site, R.id.infusion_site_last_wrap));
        // Saving stays disabled until a date has been chosen on the date screen.
        assertFalse(site.findViewById(R.id.infusion_site_save).isEnabled());
        click(site, R.id.infusion_site_date);
        Activity date = next(site);
        click(date, R.id.infusion_site_date_sure);
        click(date, R.id.infusion_site_date_select_button);
        AlertDialog calendar = (AlertDialog) ShadowDialog.getLatestDialog();
        // -1 picks yesterday, so only the saved row's month and day are compared with now - 24 h.
        pickDay(calendar, -1);
        calendar.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        click(date, R.id.infusion_site_date_save_button);
        back(date);
        click(site, R.id.infusion_site_save);
        back(site);

        Cursor c = App.self.db.rawQuery("SELECT areaId,deviceId,row,column,datetime FROM sites ORDER BY datetime DESC", null);
        c.moveToFirst();
        // The expected values: area 0, set 1, row 4, column 5, as picked.
        assertEquals("0 1 4 5", c.getInt(0) + " " + c.getInt(1) + " " + c.getInt(2) + " " + c.getInt(3));
        long saved = c.getLong(4);
        c.close();
        // The seeded site plus the new one.
        assertEquals(2, siteCount());
        assertEquals(day(now - 24 * HOUR, "MMM dd"), day(saved, "MMM dd"));
        // The Sure-T set is replaced every 48 h: alerts row 1 is on at that time, and the alarm set.
        assertReminder(1, saved + 48 * HOUR);
        // The scheduled alarm fires at the same instant, in milliseconds.
        assertEquals((saved + 48 * HOUR) * 1000, alarms().getNextScheduledAlarm().getTriggerAtMs());
        assertTrue(shown(tracker, R.id.tracker_stomach));
    }

    @Test
    public void reminderSwitchDateTodayAndTimeDialogsSetItAndRefuseThePast() throws Exception {
        // The date and time dialogs set only day, hour and minute, and the reminder keeps the
        // entry's seconds. So every expected time is at(...) plus entry % 60; for example, an
        // entry at …:17 makes 23:59 two days on come out as at(2, 23, 59) + 17.
        long entry = now - 2 * HOUR, seconds = entry % 60;
        addSite(0, 0, entry, 1, 1);
        Activity tracker = openTracker();
        assertFalse(shown(tracker, R.id.reminder_selectors_wrap));
        click(tracker, R.id.reminder_switch);           // on: the Quick-set default, entry + 72 h
        assertTrue(shown(tracker, R.id.reminder_selectors_wrap));
        assertReminder(1, entry + 72 * HOUR);

        AlertDialog dates = dateDialog(tracker);
        pickDay(dates, 2);
        dates.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Two days ahead shows as now + 48 h, formatted the way the view shows it.
        assertEquals(day(now + 48 * HOUR, "MMMM dd, yyyy"), text(tracker, R.id.tracker_set_date_view));
        setTime(tracker, 23, 59).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("11:59 PM", text(tracker, R.id.tracker_set_time_view));
        assertReminder(1, at(2, 23, 59) + seconds);

        dates = dateDialog(tracker);
        dates.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();    // Today; the dialog stays
        assertTrue(dates.isShowing());
        dates.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Today keeps the 23:59 chosen earlier and moves only the day.
        assertReminder(1, at(0, 23, 59) + seconds);

        AlertDialog times = setTime(tracker, 0, 0);                    // today 00:00 has passed
        times.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // A past time brings the setup-error toast, keeps the dialog open and leaves the stored
        // reminder unchanged.
        assertEquals(string(R.string.mt_alerts_setup_error), ShadowToast.getTextOfLatestToast());
        assertTrue(times.isShowing());
        assertReminder(1, at(0, 23, 59) + seconds);
        // Cancel closes the time dialog without storing anything.
        times.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        click(tracker, R.id.reminder_switch);           // off
        assertFalse(shown(tracker, R.id.reminder_selectors_wrap));
        // Off stores status 0 but keeps the last datetime, and clears every scheduled alarm.
        assertReminder(0, at(0, 23, 59) + seconds);
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void dateDialogOkThenTimeDialogOkWithoutMovingTheWheelsKeepsTheTime() throws Exception {
        long entry = now - 2 * HOUR;
        addSite(0, 0, entry, 1, 1);
        Activity tracker = openTracker();
        click(tracker, R.id.reminder_switch);
        // The time shown before either dialog; the default reminder is entry + 72 h for set 0.
        String time = text(tracker, R.id.tracker_set_time_view);
        AlertDialog dates = dateDialog(tracker);
        pickDay(dates, 4);
        dates.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        click(tracker, R.id.tracker_set_time_view);
        AlertDialog times = (AlertDialog) ShadowDialog.getLatestDialog();
        times.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertFalse(times.isShowing());
        Calendar reminder = Calendar.getInstance();
        reminder.setTimeInMillis((entry + 72 * HOUR) * 1000);
        // The expected reminder is day +4 at the hour and minute of entry + 72 h, plus the entry's
        // seconds, so an OK without moving the wheels must keep the old time of day.
        assertReminder(1, at(4, reminder.get(Calendar.HOUR_OF_DAY), reminder.get(Calendar.MINUTE)) + entry % 60);
        // One leading zero is dropped from the later text, so that for example 09:15 and 9:15
        // compare equal.
        assertEquals(time, text(tracker, R.id.tracker_set_time_view).replaceAll("^0", ""));
    }

    @Test
    public void historyShowsSitesPerAreaAndTheLogAndClearAllEmptiesIt() throws Exception {
        // Two stomach sites with different sets and the latest, a right-arm site, all in the same
        // grid cell except the first.
        addSite(0, 0, now - 50 * HOUR, 0, 1);
        addSite(0, 2, now - 26 * HOUR, 2, 2);
        addSite(4, 3, now - 2 * HOUR, 2, 2);      // latest: right arm, on the back page, same cell
        Activity tracker = openTracker();
        assertFalse(shown(tracker, R.id.empty_entry_text));
        click(tracker, R.id.history_button);
        Activity history = next(tracker);

        ViewPager pager = (ViewPager) history.findViewById(R.id.view_pager);
        // The pager opens on page 1 because the latest site's area is on the back.
        assertEquals(1, pager.getCurrentItem());
        // The counts are stomach 2, right arm 1 and hips empty, which is why the string ends in a
        // space.
        assertEquals("2 1 ", text(history, R.id.location_site_stomach) + " " + text(history, R.id.location_site_right_arm)
                + " " + text(history, R.id.location_site_hips));
        // Only the latest site's area carries the star.
        assertTrue(shown(history, R.id.location_site_right_arm_star));
        click(history, R.id.location_site_right_arm);    // the area's grid, the latest cell's tooltip
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals("RIGHT ARM", text(history, R.id.location_site_gridview_title));
        // The tooltip of the latest cell starts with its long date.
        assertTrue(popupText(history).startsWith(day(now - 2 * HOUR, "MMMM dd, yyyy") + " ("));
        click(history, R.id.location_site_front_button);
        assertEquals(0, pager.getCurrentItem());

        ViewGroup log = (ViewGroup) history.findViewById(R.id.location_history_log_container);
        // The log is newest first: child 0 is the latest site, child 4 the oldest, and dividers
        // sit at the odd indices.
        assertEquals(5, log.getChildCount());     // three rows and two dividers
        assertEquals(day(now - 2 * HOUR, "MMMM dd, yyyy") + "\nSilhouette\nRight arm", texts(log.getChildAt(0)));
        assertEquals(day(now - 50 * HOUR, "MMMM dd, yyyy") + "\nQuick-set\nStomach", texts(log.getChildAt(4)));
        log.getChildAt(2).performClick();          // the Mio row opens its area's grid, then its tooltip
        // 1100 ms covers both delayed steps: opening the area's grid, then showing the row's
        // tooltip.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        assertEquals("STOMACH", text(history, R.id.location_site_gridview_title));
        assertTrue(shown(history, R.id.location_site_gridview));
        assertTrue(popupText(history).startsWith(day(now - 26 * HOUR, "MMMM dd, yyyy") + " ("));
        // The latest-site image is shown only in the cell of the newest site overall, and this
        // stomach cell is not it.
        assertFalse(cell(history, 2, 2).findViewById(R.id.grid_item_image).isShown());   // not the latest site
        cell(history, 2, 2).performClick();
        assertTrue(popupText(history).startsWith(day(now - 26 * HOUR, "MMMM dd, yyyy") + " ("));
        click(history, R.id.location_site_gridview_zoom);
        assertFalse(shown(history, R.id.location_site_gridview));

        click(history, R.id.location_history_clear_button);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(string(R.string.mt_infusion_history_dialog_text), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();  // Keep
        ShadowLooper.idleMainLooper();
        // Keep leaves all three rows in place.
        assertEquals(3, siteCount());
        click(history, R.id.location_history_clear_button);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, siteCount());
        back(history);
        // Once back on the tracker with no sites, History is disabled, the body is hidden and the
        // empty text shows.
        assertFalse(tracker.findViewById(R.id.history_button).isEnabled());
        assertFalse(shown(tracker, R.id.tracker_body_wrap));
        assertTrue(shown(tracker, R.id.empty_entry_text));
    }

    @Test
    public void learnMoreOpensTheChosenInfusionSetsDetails() throws Exception {
        // The newest site uses set 2, so the tracker's learn-more screen opens with INFUSION_SET
        // 2.
        addSite(5, 2, now - HOUR, 0, 0);           // latest set: Mio
        Activity tracker = openTracker();
        click(tracker, R.id.tracker_reminder_about_button);
        assertDetails(next(tracker), 2, "Mio");

        App.self.infusionSite = new InfusionSite(0, -1, -1, 1, 1);   // a location picked
        Activity site = open(new Intent(App.self, InfusionSiteActivity.class), InfusionSiteActivity.class);
        click(site, R.id.infusion_site_date);
        Activity date = next(site);
        assertFalse(date.findViewById(R.id.infusion_site_date_mio).isEnabled());   // the last set
        click(date, R.id.infusion_site_date_learn_button);
        assertDetails(next(date), 2, "Mio");
        click(date, R.id.infusion_site_date_silhouette);
        // Choosing another set replaces the guidance text, and Learn then opens that set's details
        // (3) rather than the last set's.
        assertEquals(string(R.string.mt_infusion_site_date_replacement_silhouette), text(date, R.id.infusion_site_date_learn_text));
        click(date, R.id.infusion_site_date_learn_button);
        assertDetails(next(date), 3, "Silhouette");
    }

    // ---- rules ----

    @Test
    public void weightedLayoutMadeInCodeDividesItsSidesIntoOneUnit() {
        // Built in code with no XML attributes; weights are fractions of the parent's measured
        // sides.
        WeightedLayout layout = new WeightedLayout(App.self);
        View child = new View(App.self);
        WeightedLayout.LayoutParams params = new WeightedLayout.LayoutParams(0, 0);
        params.widthWeight = 0.5f;
        params.heightWeight = 0.25f;
        layout.addView(child, params);
        int side = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY);
        // Exactly 400 px a side: 0.5 × 400 = 200 wide and 0.25 × 400 = 100 high.
        layout.measure(side, side);
        assertEquals(200, child.getMeasuredWidth());
        assertEquals(100, child.getMeasuredHeight());
    }

    @Test
    public void gridCellsCountSitesKeepTheNewestRankAndThePickerTellsNewNearAndReusedCells() throws Exception {
        // Area 1, newest first: rank 0 at (0,0), 1 at (0,1), 2 at (0,0) again, 3 at (5,5). Cell
        // (0,0) counts 2 rows and keeps rank 0 and the newest datetime.
        addSite(1, 0, now - 1 * HOUR, 0, 0);
        addSite(1, 1, now - 2 * HOUR, 0, 1);
        addSite(1, 2, now - 3 * HOUR, 0, 0);
        addSite(1, 3, now - 4 * HOUR, 5, 5);
        addSite(2, 0, now - 5 * HOUR, 3, 3);        // another area
        GridItem[][] grid = InfusionSite.getSiteLocationsByAreaId(1, 10);
        assertCell(grid[0][0], 2, 0, now - 1 * HOUR);   // rows at A, B, A, C: the rank counts rows
        assertCell(grid[0][1], 1, 1, now - 2 * HOUR);
        assertCell(grid[5][5], 1, 3, now - 4 * HOUR);
        // (3,3) is used only in area 2, so area 1's grid has no item there.
        assertNull(grid[3][3]);
        // Transparency falls by 0.2 for every two ranks, from 1 at ranks 0–1 down to 0 at rank 10.
        double[] fade = { 1, 1, 0.8, 0.8, 0.6, 0.6, 0.4, 0.4, 0.2, 0.2, 0 };
        for (int rank = 0; rank < fade.length; rank++) {
            assertEquals(fade[rank], InfusionSite.calculateTransparency(rank), 0.0001);
        }

        App.self.infusionSite = new InfusionSite();
        Activity location = open(new Intent(App.self, InfusionSiteLocationActivity.class), InfusionSiteLocationActivity.class);
        // The label counts area 1's four stored sites.
        assertEquals("4", text(location, R.id.location_site_left_thigh));
        click(location, R.id.location_site_left_thigh);
        cell(location, 0, 0).performClick();       // used: reused site, with Remove and History
        // A used cell brings the reused-site text, with Remove and History buttons.
        assertEquals(string(R.string.mt_infusion_site_location_site_title) + "\n" + string(R.string.mt_infusion_site_location_site_recent)
                + "\nRemove\nHistory", popupText(location));
        // Tapping (0,0) makes it the pending pick, so its label counts the two stored sites plus
        // the pick: 3x. Its history dialog lists only the 2 stored rows.
        assertEquals("3x", texts(cell(location, 0, 0)));
        assertEquals(2, historyDialogRows(location));
        cell(location, 1, 1).performClick();       // diagonal to a used cell
        assertTrue(popupText(location).contains(string(R.string.mt_infusion_site_location_site_warning)));
        cell(location, 3, 3).performClick();       // used only in another area: new
        assertTrue(popupText(location).contains(string(R.string.mt_infusion_site_location_site_new)));
        // Only one pick is pending at a time: each tap moves it, so the count stays at four stored
        // plus one.
        assertEquals("5", text(location, R.id.location_site_left_thigh));
        assertTrue(location.findViewById(R.id.location_site_save_button).isEnabled());
        popup(location).getContentView().findViewById(R.id.popup_remove_button).performClick();
        assertEquals("4", text(location, R.id.location_site_left_thigh));
        // Remove drops the pick, the count returns to 4, saving is disabled and the cell loses its
        // label.
        assertFalse(location.findViewById(R.id.location_site_save_button).isEnabled());
        assertFalse(cell(location, 3, 3).findViewById(R.id.grid_item_text).isShown());
    }

    @Test
    public void eachAreaKeepsItsLastTenSitesAndTheTrackerDropsMonthOldOnes() throws Exception {
        for (int i = 0; i < 10; i++) {
            // Ten stomach sites 20 to 11 days old, filling cells row i/6, column i%6. i = 0 puts
            // the oldest at (0,0); i = 9 lands at (1,3).
            addSite(0, 0, now - (20 - i) * 24 * HOUR, i / 6, i % 6);   // the oldest in (0,0)
        }
        addSite(1, 0, now - 25 * 24 * HOUR, 0, 0);
        addSite(2, 0, now - 32 * 24 * HOUR, 0, 0);                     // over 31 days old
        // getLocationsCount is indexed by area id.
        assertEquals(10, InfusionSite.getLocationsCount()[0]);

        // The picker counts a pending pick within the ten: the oldest cell leaves the grid.
        App.self.infusionSite = new InfusionSite();
        Activity location = open(new Intent(App.self, InfusionSiteLocationActivity.class), InfusionSiteLocationActivity.class);
        click(location, R.id.location_site_stomach);
        assertTrue(cell(location, 0, 0).findViewById(R.id.grid_item_text).isShown());
        cell(location, 5, 5).performClick();
        // The pending pick counts toward the ten, so the label stays at 10 and the oldest cell's
        // label disappears.
        assertEquals("10", text(location, R.id.location_site_stomach));
        assertFalse(cell(location, 0, 0).findViewById(R.id.grid_item_text).isShown());
        assertTrue(cell(location, 5, 5).findViewById(R.id.grid_item_image).isShown());

        // Saving an eleventh stomach site removes the oldest one of that area only.
        saveSite(0, now - HOUR);
        // saveSite adds a stomach site at (2,2). The area is back at ten because the oldest, at
        // (0,0), is gone, while area 1 keeps its single site.
        assertEquals(10, InfusionSite.getLocationsCount()[0]);
        assertEquals(0, InfusionSite.getByCoordinates(0, 0, 0).size());
        assertEquals(1, InfusionSite.getByCoordinates(2, 2, 0).size());
        assertEquals(1, InfusionSite.getLocationsCount()[1]);

        openTracker();
        // Opening the tracker drops area 2's 32-day-old site, leaving 10 stomach sites + 1 in area
        // 1 = 11.
        assertEquals(0, InfusionSite.getLocationsCount()[2]);
        assertEquals(11, siteCount());
    }

    @Test
    public void recommendedDateDefaultReminderAndWarningsFollowTheSet() throws Exception {
        int[] guidance = { R.string.mt_infusion_site_date_replacement_quick, R.string.mt_infusion_site_date_replacement_sure,
                R.string.mt_infusion_site_date_replacement_mio, R.string.mt_infusion_site_date_replacement_silhouette };
        long[] window = { 72 * HOUR, 48 * HOUR, 72 * HOUR, 72 * HOUR };
        // Each pass seeds one site whose area and set both equal set, and checks its guidance, its
        // replacement date and the default reminder for its window.
        for (int set = 0; set < 4; set++) {
            InfusionSite.removeAllSites();
            // Each set's entry is an hour earlier than the last, so the expected times differ
            // between passes.
            long entry = now - set * HOUR;
            addSite(set, set, entry, 0, 0);
            Activity tracker = openTracker();
            assertEquals(string(guidance[set]), text(tracker, R.id.tracker_info_textview));
            assertEquals(day(entry + window[set], "MMMM dd, yyyy"), text(tracker, R.id.tracker_replacement_date_view));
            click(tracker, R.id.reminder_switch);
            assertReminder(1, entry + window[set]);
            // Midnight in three days is 48 to 72 h away: past the window of the 48 h set only.
            ShadowToast.reset();
            AlertDialog dates = dateDialog(tracker);
            pickDay(dates, 3);
            // Only set 1, with its 48 h window, gets the warning toast, whose text is the warning
            // followed by that set's guidance.
            assertEquals(set == 1 ? string(R.string.mt_tracker_reminder_warning) + string(guidance[1]) : null,
                    ShadowToast.getTextOfLatestToast());
            // Cancelling and switching off leaves the next pass starting with the reminder off.
            dates.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            click(tracker, R.id.reminder_switch);
        }

        // Saving a site sets the reminder only while the set's window is open, and only for a
        // site newer than the latest one.
        InfusionSite.removeAllSites();
        saveSite(1, now - 50 * HOUR);                 // Sure-T, 50 h ago: its 48 h are over
        // The loop left row 1 off (status 0) at set 3's time: (now - 3 h) + 72 h.
        assertReminder(0, now - 3 * HOUR + window[3]); // as the loop left it
        saveSite(0, now - 49 * HOUR);                 // Quick-set, 49 h ago: 23 h left
        // Set 0 has a 72 h window and 49 h have passed, so the reminder is turned on for entry +
        // 72 h.
        assertReminder(1, now - 49 * HOUR + 72 * HOUR);
        saveSite(2, now - 60 * HOUR);                 // older than the latest
        assertReminder(1, now - 49 * HOUR + 72 * HOUR);
        // All three saves are kept, even those that left the reminder alone.
        assertEquals(3, siteCount());
    }

    // ---- helpers ----

    private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();
    private final Map<Activity, Object[]> parents = new HashMap<>();   // screen below, request code

    /**
     * Runs the rest of the lifecycle only when onCreate did not finish the activity at once. It
     * then idles the looper so posted work runs, and records the controller for next and back.
     */
    private <T extends Activity> T open(Intent intent, Class<T> cls) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).create();
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        ShadowLooper.idleMainLooper();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /**
     * Reaches the tracker the way a user does, through the actions screen, so the tracker's parent
     * is known for back.
     */
    private Activity openTracker() throws Exception {
        Activity actions = open(new Intent(App.self, ActionsActivity.class), ActionsActivity.class);
        click(actions, R.id.tracker_button);
        return next(actions);
    }

    /** Opens the screen that the given one started last, pausing the given one as Android does. */
    private Activity next(Activity from) throws Exception {
        // Peeked before getNextStartedActivity consumes the intent. The request code is kept only
        // if that same intent was started for a result; otherwise -1 is stored.
        ShadowActivity.IntentForResult forResult = shadowOf(from).peekNextStartedActivityForResult();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        // The current screen pauses before the next one is created, as on a device.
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
        // The finished screen is torn down before its result is delivered and before the lower
        // screen resumes, matching Android's order.
        controllers.get(finished).pause().stop().destroy();
        // -1 marks a screen started without a request code, so no result is delivered.
        if (requestCode >= 0) {
            shadowOf(parent).callOnActivityResult(requestCode, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        }
        controllers.get(parent).resume();
        ShadowLooper.idleMainLooper();
    }

    /** Saves a filled-in stomach draft from the new-site screen. */
    private void saveSite(int set, long datetime) {
        // A complete draft: area 0 at cell (2,2) with the given set and datetime, so the site
        // screen can save at once.
        App.self.infusionSite = new InfusionSite(0, set, (int) datetime, 2, 2);
        Activity site = open(new Intent(App.self, InfusionSiteActivity.class), InfusionSiteActivity.class);
        click(site, R.id.infusion_site_save);
        // A successful save finishes the site screen.
        assertTrue(site.isFinishing());
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idles so handlers posted by the click run before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    private static boolean shown(Activity activity, int id) { return activity.findViewById(id).isShown(); }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String string(int id) { return App.self.getString(id); }

    /** The visible texts under a view, one a line. */
    private static String texts(View view) {
        // all walks the tree depth-first, parents before children, so lines come out in view
        // order. Hidden and empty TextViews are skipped.
        StringBuilder out = new StringBuilder();
        for (TextView t : all(view, TextView.class)) {
            if (t.isShown() && t.getText().length() > 0) {
                out.append(out.length() > 0 ? "\n" : "").append(t.getText());
            }
        }
        return out.toString();
    }

    private static <T extends View> List<T> all(View view, Class<T> cls) {
        List<T> out = new ArrayList<>();
        // The view itself is included when it matches, not only its descendants.
        if (cls.isInstance(view)) {
            out.add(cls.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(all(((ViewGroup) view).getChildAt(i), cls));
            }
        }
        return out;
    }

    private static View cell(Activity activity, int row, int column) {
        ViewGroup container = (ViewGroup) activity.findViewById(R.id.container);
        // The grid container holds six row groups, each holding the cells of that row, so a cell
        // is found by row, then column.
        assertEquals(6, container.getChildCount());
        return ((ViewGroup) container.getChildAt(row)).getChildAt(column);
    }

    private static PopupWindow popup(Activity activity) {
        // Reads the activity's private popupWindow field by reflection; it holds whichever tooltip
        // was shown last.
        return ReflectionHelpers.getField(activity, "popupWindow");
    }

    private static String popupText(Activity activity) {
        PopupWindow popup = popup(activity);
        // Fails unless a popup exists and is showing.
        assertTrue(popup != null && popup.isShowing());
        return texts(popup.getContentView());
    }

    /** Presses the shown tooltip's History button: the rows of the site-history dialog. */
    private static int historyDialogRows(Activity activity) {
        // Presses History on the shown popup and reads the row count before dismissing the dialog,
        // so later calls start with no dialog open.
        popup(activity).getContentView().findViewById(R.id.popup_history_button).performClick();
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        int rows = ((ViewGroup) dialog.findViewById(R.id.dialog_locations_container)).getChildCount();
        dialog.dismiss();
        return rows;
    }

    private static AlertDialog dateDialog(Activity tracker) {
        click(tracker, R.id.tracker_set_date_view);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps the day so many days from today in a calendar dialog. */
    private static void pickDay(Dialog dialog, int days) {
        // The target date is taken from a fresh clock rather than now. Cells outside the shown
        // month and cells without a tag are skipped, and a match is found by comparing yyyy-MM-dd
        // with the date from the tag's getDate.
        String want = day(System.currentTimeMillis() / 1000 + days * 24 * HOUR, "yyyy-MM-dd");
        for (CalendarCellView cell : all(dialog.getWindow().getDecorView(), CalendarCellView.class)) {
            if (cell.getTag() != null && cell.isCurrentMonth()
                    && want.equals(new SimpleDateFormat("yyyy-MM-dd").format(ReflectionHelpers.<Date>callInstanceMethod(cell.getTag(), "getDate")))) {
                cell.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // A day that the shown month page does not hold cannot be tapped.
        throw new AssertionError("day not shown: " + want);
    }

    /** Opens the reminder's time dialog and turns its wheels. */
    private static AlertDialog setTime(Activity tracker, int hour, int minute) {
        click(tracker, R.id.tracker_set_time_view);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first TimePicker in the dialog's views. The wheels are set but OK is left for the
        // caller to press.
        TimePicker picker = all(dialog.getWindow().getDecorView(), TimePicker.class).get(0);
        picker.setHour(hour);
        picker.setMinute(minute);
        return dialog;
    }

    private static void assertDetails(Activity details, int set, String title) {
        // The details screen gets the set through the INFUSION_SET extra; -1 means it is absent.
        assertEquals(set, details.getIntent().getIntExtra("INFUSION_SET", -1));
        assertEquals(title, text(details, R.id.tracker_about_details_set_title));
    }

    private static void assertCell(GridItem item, int count, int rank, long datetime) {
        // One joined string, so a failure shows count, rank and datetime together.
        assertEquals(count + " " + rank + " " + datetime, item.getCount() + " " + item.getNumber() + " " + item.getDatetime());
    }

    private static String picture(Activity tracker) {
        // Removes a trailing _<width>x<height> from the loader's key for the view, leaving the
        // drawable URI.
        return ImageLoader.getInstance().getLoadingUriForView((ImageView) tracker.findViewById(R.id.tracker_body_image)).replaceAll("_\\d+x\\d+$", "");
    }

    private static String day(long seconds, String pattern) {
        // Formats in the default time zone and locale, as the screens do, so the strings can be
        // compared with view texts.
        return new SimpleDateFormat(pattern).format(new Date(seconds * 1000));
    }

    /** The day so many days from today at hour:minute:00, in seconds. */
    private static long at(int days, int hour, int minute) {
        // Adds the days first and then sets the time, so at(2, 23, 59) is the day after tomorrow
        // at 23:59:00, in seconds.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis() / 1000;
    }

    private static void addSite(int areaId, int deviceId, long datetime, int row, int column) {
        // Writes straight to the table without app code, so neither the ten-site cap nor the
        // reminder is applied.
        App.self.db.execSQL("INSERT INTO sites (areaId,deviceId,datetime,row,column) VALUES (?,?,?,?,?)",
                new Object[] { areaId, deviceId, datetime, row, column });
    }

    private static int siteCount() {
        Cursor c = App.self.db.rawQuery("SELECT _id FROM sites", null);
        int count = c.getCount();
        c.close();
        return count;
    }

    private static void assertReminder(int status, long datetime) {
        // Reads row 1 of alerts and compares status and datetime as one string, so a mismatch
        // shows both values.
        Cursor c = App.self.db.rawQuery("SELECT status,datetime FROM alerts WHERE _id=1", null);
        c.moveToFirst();
        assertEquals(status + " " + datetime, c.getInt(0) + " " + c.getLong(1));
        c.close();
    }

    private static org.robolectric.shadows.ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) App.self.getSystemService(Context.ALARM_SERVICE));
    }
}
