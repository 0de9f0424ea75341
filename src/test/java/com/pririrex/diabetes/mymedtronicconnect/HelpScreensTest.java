/*
 * Drives the Help screens under Robolectric: the checklist, the infusion set details, the infusion
 * set selector, the infusion tips and the travel tips. The helpers click views, idle the main
 * looper so posted work runs, read the HTML handed to each WebView, and read the tasks table
 * directly. Some tests replace shared `App.self` state (the database and the selector answers) to
 * simulate a restart or to preset answers. The tall-screen qualifier lays out every checklist row
 * as a child view, which `rows` and the index-based clicks depend on.
 */
package com.pririrex.diabetes.mymedtronicconnect;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.pririrex.diabetes.mymedtronicconnect.adapters.ChecklistAdapter;
import com.pririrex.diabetes.mymedtronicconnect.activities.ChecklistActivity;
import com.pririrex.diabetes.mymedtronicconnect.activities.DetailsActivity;
import com.pririrex.diabetes.mymedtronicconnect.activities.HelpActivity;
import com.pririrex.diabetes.mymedtronicconnect.activities.InfusionAboutActivity;
import com.pririrex.diabetes.mymedtronicconnect.activities.InfusionAboutDetailsActivity;
import com.pririrex.diabetes.mymedtronicconnect.activities.InfusionSelectorActivity;
import com.pririrex.diabetes.mymedtronicconnect.activities.InfusionTipsActivity;
import com.pririrex.diabetes.mymedtronicconnect.database.DbOpenHelper;
import com.pririrex.diabetes.mymedtronicconnect.models.InfusionSelector;
import com.pririrex.diabetes.mymedtronicconnect.utils.Preferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Checklist, infusion set pages, selector and tips, and travel tips, reached from Help. */
@Config(qualifiers = "w360dp-h1200dp") // every checklist row on screen
public class HelpScreensTest extends AppTestBase {

    // ---- helpers ----

    private static Activity open(Activity from, int buttonId) throws Exception {
        // Clicks the button and returns the activity it started, through `follow`.
        from.findViewById(buttonId).performClick();
        return follow(from);
    }

    /** Taps an action bar or action mode item as shown on screen. */
    private static void tapMenu(Activity a, int itemId) {
        // Idling before the lookup lets the action bar or action mode inflate; idling after the
        // click runs the work it posted. A disabled item fails the test at this point.
        ShadowLooper.idleMainLooper();
        View item = a.getWindow().getDecorView().findViewById(itemId);
        assertTrue("menu item enabled", item.isEnabled());
        item.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String web(View webView) {
        // Reads the HTML source last passed to `loadDataWithBaseURL`, not rendered text, so
        // callers check for substrings of that HTML.
        return shadowOf((WebView) webView).getLastLoadDataWithBaseURL().data;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    private static boolean covered(Activity a, int overlayId) {
        return a.findViewById(overlayId).getVisibility() == View.VISIBLE;
    }

    /** Names in the order the list shows them. */
    private static List<String> rows(ListView list) {
        // Reads only the child views that are laid out, after pending list updates have run;
        // off-screen rows would be missing.
        ShadowLooper.idleMainLooper();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.mt_checklist_item_name)).getText().toString());
        }
        return names;
    }

    private static void longPress(ListView list, int position) {
        // Calls the long-click listener directly, passing the row view, its position and the
        // adapter's id for it.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, list.getAdapter().getItemId(position));
        ShadowLooper.idleMainLooper();
    }

    private static AlertDialog saveTaskName(String name) {
        // Fills and confirms the most recently shown dialog, then idles so the save completes
        // before the caller checks.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.mt_checklist_new_task)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    /** "name:status:position" rows of the tasks table by position. */
    private static List<String> tasks() {
        List<String> out = new ArrayList<>();
        // Positions are 1-based and status is stored as 0 or 1.
        Cursor c = App.self.db.rawQuery("SELECT name,status,position FROM tasks ORDER BY position", null);
        while (c.moveToNext()) {
            out.add(c.getString(0) + ":" + c.getInt(1) + ":" + c.getInt(2));
        }
        c.close();
        return out;
    }

    // ---- jobs ----

    @Test
    public void checklistTicksAddsEditsDeletesReordersAndKeepsTasksAcrossRestart() throws Exception {
        Activity checklist = open(launch(HelpActivity.class), R.id.help_checklist_button);
        ListView list = (ListView) checklist.findViewById(R.id.mt_checklist_view);
        String[] defaults = checklist.getResources().getStringArray(R.array.default_checklist_items);
        assertEquals(Arrays.asList(defaults), rows(list));

        // Tick by tapping the row, untick by its check box.
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        rows(list);
        assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.mt_checklist_item_status)).isChecked());
        list.getChildAt(0).findViewById(R.id.mt_checklist_item_status).performClick();
        list.performItemClick(list.getChildAt(1), 1, list.getAdapter().getItemId(1));
        assertEquals(defaults[0] + ":0:1", tasks().get(0));
        assertEquals(defaults[1] + ":1:2", tasks().get(1));

        // Add from the menu; an empty name is refused.
        tapMenu(checklist, R.id.mt_checklist_add_menu_item);
        // A name of only spaces is refused with a toast and adds no row, so the name is checked
        // after trimming.
        saveTaskName("   ");
        assertEquals(checklist.getString(R.string.mt_checklist_dialog_empty_name_error), ShadowToast.getTextOfLatestToast());
        assertEquals(defaults.length, tasks().size());
        tapMenu(checklist, R.id.mt_checklist_add_menu_item);
        saveTaskName("Pack sunscreen");
        tapMenu(checklist, R.id.mt_checklist_add_menu_item);
        saveTaskName("Pack snacks");
        // The user tasks follow the n defaults: "Pack sunscreen" is at index n and "Pack snacks"
        // at n + 1.
        int n = defaults.length;

        // Default tasks can't be edited or deleted.
        longPress(list, 0);
        assertFalse(checklist.getWindow().getDecorView().findViewById(R.id.mt_checklist_task_edit).isEnabled());
        assertFalse(checklist.getWindow().getDecorView().findViewById(R.id.mt_checklist_task_delete).isEnabled());
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0)); // closes the mode only
        assertEquals(defaults[0] + ":0:1", tasks().get(0));

        // Edit a user task through the action mode; the dialog starts with its name.
        longPress(list, n + 1);
        tapMenu(checklist, R.id.mt_checklist_task_edit);
        assertEquals("Pack snacks", ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.mt_checklist_new_task)).getText().toString());
        saveTaskName("Pack healthy snacks");

        // Delete one.
        longPress(list, n);
        tapMenu(checklist, R.id.mt_checklist_task_delete);
        assertEquals("Pack healthy snacks", rows(list).get(n));
        assertEquals(n + 1, rows(list).size());

        // Edit mode: drag handles replace the check boxes; drop the last task on top.
        longPress(list, n);
        View row = list.getChildAt(1);
        assertEquals(View.GONE, row.findViewById(R.id.mt_checklist_item_status).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.drag_handle).getVisibility());
        ((DragSortListView) list).moveItem(n, 0);
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        assertEquals("Pack healthy snacks", rows(list).get(0));
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.mt_checklist_item_status).getVisibility());

        // Restart: a new process opens the same database.
        App.self.db.close();
        App.self.db = new DbOpenHelper(App.self).getWritableDatabase();
        ListView again = (ListView) launch(ChecklistActivity.class).findViewById(R.id.mt_checklist_view);
        List<String> shown = rows(again);
        assertEquals("Pack healthy snacks", shown.get(0));
        assertEquals(defaults[0], shown.get(1));
        assertFalse(shown.contains("Pack sunscreen"));
        assertTrue(((CheckBox) again.getChildAt(2).findViewById(R.id.mt_checklist_item_status)).isChecked());
    }

    @Test
    public void eachInfusionSetOpensItsDetailsWithFourTabs() throws Exception {
        // Each of the four sets opens a details screen with its own title. The first tab shows on
        // arrival, and the current tab's button is the only disabled one.
        Activity about = open(launch(HelpActivity.class), R.id.help_infusion_about_button);
        int[] buttons = {R.id.tracker_about_quick, R.id.tracker_about_sure, R.id.tracker_about_mio, R.id.tracker_about_silhouette};
        int[] titles = {R.string.mt_infusion_about_details_quick, R.string.mt_infusion_about_details_sure,
                R.string.mt_infusion_about_details_mio, R.string.mt_infusion_about_details_silhouette};
        int[][] texts = {
                {R.string.mt_quick_overview, R.string.mt_quick_features, R.string.mt_quick_specs, R.string.mt_quick_tips},
                {R.string.mt_sure_overview, R.string.mt_sure_features, R.string.mt_sure_specs, R.string.mt_sure_tips},
                {R.string.mt_mio_overview, R.string.mt_mio_features, R.string.mt_mio_specs, R.string.mt_mio_tips},
                {R.string.mt_silhouette_overview, R.string.mt_silhouette_features, R.string.mt_silhouette_specs, R.string.mt_silhouette_tips}};
        int[] tabs = {R.id.tracker_about_overview, R.id.tracker_about_features, R.id.tracker_about_specs, R.id.tracker_about_tips};

        for (int set = 0; set < 4; set++) {
            Activity details = open(about, buttons[set]);
            assertEquals(InfusionAboutDetailsActivity.class, details.getClass());
            assertEquals(details.getString(titles[set]), text(details, R.id.tracker_about_details_set_title));
            for (int tab = 0; tab < 4; tab++) {
                if (tab > 0) {
                    details.findViewById(tabs[tab]).performClick();
                }
                // The WebView's HTML must contain the string resource for this set and tab.
                assertTrue(web(details.findViewById(R.id.tracker_infusion_text)).contains(details.getString(texts[set][tab])));
                for (int other = 0; other < 4; other++) {
                    assertEquals(other != tab, details.findViewById(tabs[other]).isEnabled());
                }
            }
        }
    }

    @Test
    public void selectorAnswersGiveResultAreRememberedAndClearedFromMenu() throws Exception {
        Activity about = open(launch(HelpActivity.class), R.id.help_infusion_about_button);
        about.findViewById(R.id.tracker_about_selector_button).performClick();
        Intent intent = shadowOf(about).getNextStartedActivity();
        // The activity is built from the captured intent through a controller, so the test can
        // later run pause, stop and destroy itself.
        ActivityController<InfusionSelectorActivity> controller = Robolectric.buildActivity(InfusionSelectorActivity.class, intent).setup();
        Activity s = controller.get();
        ShadowLooper.idleMainLooper();
        // An intro dialog appears on launch and is dismissed with its positive button.
        AlertDialog intro = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(s.getString(R.string.mt_infusion_selector_intro), shadowOf(intro).getMessage().toString());
        intro.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Each step is covered until the ones before it are answered.
        assertTrue(covered(s, R.id.selector_gender_disabled));
        s.findViewById(R.id.selector_age_adult).performClick();
        assertFalse(covered(s, R.id.selector_gender_disabled));
        assertTrue(covered(s, R.id.selector_bmi_disabled));
        s.findViewById(R.id.selector_gender_female).performClick();
        type(s, R.id.selector_height_ft, "5");
        type(s, R.id.selector_height_in, "10");
        type(s, R.id.selector_weight_lb, "154");
        s.findViewById(R.id.selector_exercise_less_active).performClick();
        s.findViewById(R.id.selector_pregnant_yes).performClick();
        // The pump step stays covered after "yes" until the in-or-past answer is given.
        assertTrue("pump waits for in/past", covered(s, R.id.selector_pump_disabled));
        s.findViewById(R.id.selector_pregnant_yes_past).performClick();
        s.findViewById(R.id.selector_pump_close).performClick();
        // Complete stays disabled until an "other" box is ticked. Choosing "none" unticks
        // "struggle", so only "none" counts.
        assertFalse(s.findViewById(R.id.selector_button_complete).isEnabled());
        s.findViewById(R.id.selector_other_struggle).performClick();
        s.findViewById(R.id.selector_other_none).performClick();
        assertFalse("none unticks the others", ((CheckBox) s.findViewById(R.id.selector_other_struggle)).isChecked());
        s.findViewById(R.id.selector_button_complete).performClick();

        // Past pregnancy, normal BMI, pump close to the site.
        assertEquals(View.VISIBLE, s.findViewById(R.id.selector_result_view).getVisibility());
        assertEquals("Silhouette", text(s, R.id.selector_result_device_title));
        assertTrue(text(s, R.id.selector_result_device_specs).contains("Cannula: 13 mm"));
        assertTrue(text(s, R.id.selector_result_device_specs_alt).contains("Silhouette, 13 mm cannula, 18 in tubing"));
        String summary = text(s, R.id.selector_result_summary);
        for (String line : new String[]{"Age: adult", "Gender: female", "Height: 5 ft 10 in", "Weight: 154 lb",
                "Exercises less often", "Recently pregnant", "Wears the pump close to the site"}) {
            assertTrue(line, summary.contains(line));
        }

        // Saved on stop; a restarted app shows the same answers.
        controller.pause().stop().destroy();
        assertTrue(Preferences.getPreferences(s).getString("infusionSelector", "").contains("\"agePosition\":3"));
        // `App.onCreate` is rerun with blank selector answers, so the answers seen next come from
        // preferences.
        App.self.downloadVideosTask.cancel(true);
        App.self.infusionSelector = new InfusionSelector();
        App.self.onCreate();
        Activity again = launch(InfusionSelectorActivity.class);
        assertTrue(((RadioButton) again.findViewById(R.id.selector_age_adult)).isChecked());
        assertTrue(((RadioButton) again.findViewById(R.id.selector_pregnant_yes_past)).isChecked());
        assertEquals("10", text(again, R.id.selector_height_in));
        assertTrue(again.findViewById(R.id.selector_button_complete).isEnabled());

        // Clear from the menu.
        tapMenu(again, R.id.clear);
        assertEquals("", Preferences.getPreferences(again).getString("infusionSelector", null));
        assertEquals(-1, ((RadioGroup) again.findViewById(R.id.selector_segment_age)).getCheckedRadioButtonId());
        assertEquals(-1, ((RadioGroup) again.findViewById(R.id.selector_segment_pregnant_yes)).getCheckedRadioButtonId());
        assertEquals("", text(again, R.id.selector_height_ft));
        assertTrue(covered(again, R.id.selector_gender_disabled));
        assertFalse(again.getWindow().getDecorView().findViewById(R.id.clear).isEnabled());
    }

    @Test
    public void eachInfusionTipOpensItsDialog() throws Exception {
        // Tips are reached through the tips button on the about screen, not from Help directly.
        Activity about = open(launch(HelpActivity.class), R.id.help_infusion_about_button);
        Activity tips = open(about, R.id.tracker_about_tips);
        assertEquals(InfusionTipsActivity.class, tips.getClass());
        int[] buttons = {R.id.infusion_tips_placement_button, R.id.infusion_tips_rotation_button,
                R.id.infusion_tips_trouble_button, R.id.infusion_tips_other_button};
        int[] titles = {R.string.mt_infusion_tips_placement, R.string.mt_infusion_tips_rotation,
                R.string.mt_infusion_tips_trouble, R.string.mt_infusion_tips_other};
        int[] bodies = {R.string.mt_tips_placement, R.string.mt_tips_rotation, R.string.mt_tips_trouble, R.string.mt_tips_other};
        // Each button shows a dialog with its title and body HTML, and the positive button closes
        // it.
        for (int i = 0; i < 4; i++) {
            tips.findViewById(buttons[i]).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            assertEquals(tips.getString(titles[i]), shadowOf(dialog).getTitle().toString());
            assertTrue(web(dialog.findViewById(R.id.webView)).contains(tips.getString(bodies[i])));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void eachTravelTipOpensItsDetails() throws Exception {
        Activity travel = open(launch(HelpActivity.class), R.id.help_travel_tips_button);
        ListView list = (ListView) travel.findViewById(R.id.travel_tips_list);
        String[] titles = travel.getResources().getStringArray(R.array.tips);
        String[] contents = travel.getResources().getStringArray(R.array.tips_content);
        // Each child is a TextView holding one title. Tapping it opens details with the travel
        // tips title and the matching entry of the content array.
        assertEquals(titles.length, list.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) list.getChildAt(i)).getText().toString());
            list.performItemClick(list.getChildAt(i), i, i);
            DetailsActivity details = (DetailsActivity) follow(travel);
            assertEquals(travel.getString(R.string.mt_travel_tips_title), details.getSupportActionBar().getTitle().toString());
            assertTrue(web(details.findViewById(R.id.details_text)).contains(contents[i]));
        }
    }

    // ---- rules ----

    @Test
    public void taskPositionsFollowMovesDeletesAndNewTasks() throws Exception {
        Activity checklist = launch(ChecklistActivity.class);
        DragSortListView list = (DragSortListView) checklist.findViewById(R.id.mt_checklist_view);
        // The table is emptied first, so the first added task takes position 1 and each later one
        // goes after the last.
        App.self.db.execSQL("DELETE FROM tasks");
        // Into an empty table a new task takes position 1, then each goes after the last.
        for (String name : new String[]{"a", "b", "c", "d", "e"}) {
            checklist.onOptionsItemSelected(new RoboMenuItem(R.id.mt_checklist_add_menu_item));
            saveTaskName(name);
        }
        assertEquals(Arrays.asList("a:0:1", "b:0:2", "c:0:3", "d:0:4", "e:0:5"), tasks());
        // Moving b from index 1 to 3 shifts c and d up by one: a1 c2 d3 b4 e5.
        list.moveItem(1, 3);    // down: the rows between move up one
        assertEquals(Arrays.asList("a:0:1", "c:0:2", "d:0:3", "b:0:4", "e:0:5"), tasks());
        // Moving e from index 4 to the top shifts a, c, d and b down by one.
        list.moveItem(4, 0);    // up: the rows between move down one
        assertEquals(Arrays.asList("e:0:1", "a:0:2", "c:0:3", "d:0:4", "b:0:5"), tasks());
        list.moveItem(2, 2);    // no move
        assertEquals(Arrays.asList("e", "a", "c", "d", "b"), rows(list));

        // After a delete leaves a gap, moves and adds keep every position distinct and in order.
        App.self.db.execSQL("DELETE FROM tasks WHERE name='a'");
        ((ChecklistAdapter) list.getInputAdapter()).initCursor();
        list.moveItem(3, 0);
        list.moveItem(0, 2);
        checklist.onOptionsItemSelected(new RoboMenuItem(R.id.mt_checklist_add_menu_item));
        saveTaskName("f");
        assertEquals(Arrays.asList("e:0:1", "c:0:3", "b:0:4", "d:0:5", "f:0:6"), tasks());
        assertEquals(Arrays.asList("e", "c", "b", "d", "f"), rows(list));
    }

    @Test
    public void selectorBmiInUsAndMetricUnits() throws Exception {
        Activity s = launch(InfusionSelectorActivity.class);
        s.findViewById(R.id.selector_age_teen).performClick();
        s.findViewById(R.id.selector_gender_male).performClick();
        // This is the live answers object that the screen updates as fields change.
        InfusionSelector a = App.self.infusionSelector;

        // US: 703 * lb / in^2; 5 ft 10 in, 154 lb -> 22.1, normal; kept also as 178 cm and 70 kg.
        type(s, R.id.selector_height_ft, "5");
        type(s, R.id.selector_height_in, "10");
        type(s, R.id.selector_weight_lb, "154");
        assertFalse(covered(s, R.id.selector_exercise_disabled));
        // A normal BMI shows no message; only a high one shows text.
        assertEquals("", text(s, R.id.selector_bmi_result));
        assertEquals(178.0, a.bmiHeightCm, 0);
        assertEquals(70.0, a.bmiWeightKg, 0);
        // 5 ft 10 in at 175 lb -> 25.1, above normal.
        type(s, R.id.selector_weight_lb, "175");
        assertEquals(s.getString(R.string.mt_infusion_selector_bmi_high), text(s, R.id.selector_bmi_result));
        // Inches without feet give no BMI, so the next step stays covered.
        type(s, R.id.selector_height_ft, "");
        assertEquals("", text(s, R.id.selector_bmi_result));
        assertTrue(covered(s, R.id.selector_exercise_disabled));

        // Metric shows the converted values and uses kg / m^2.
        type(s, R.id.selector_height_ft, "6");
        type(s, R.id.selector_height_in, "");
        type(s, R.id.selector_weight_lb, "198");
        ((Switch) s.findViewById(R.id.selector_bmi_type)).setChecked(false);
        assertEquals(View.VISIBLE, s.findViewById(R.id.selector_height_metric_view).getVisibility());
        assertEquals(View.GONE, s.findViewById(R.id.selector_height_us_view).getVisibility());
        assertEquals("183", text(s, R.id.selector_height_cm));
        assertEquals("90", text(s, R.id.selector_weight_kg));
        // Typing 80 kg updates the US value to 176 lb, since 80 × 2.2046 ≈ 176.4.
        type(s, R.id.selector_weight_kg, "80");   // 80 / 1.83^2 = 23.9
        assertEquals("", text(s, R.id.selector_bmi_result));
        assertFalse(a.bmiUS);
        assertEquals(176.0, a.bmiWeightLb, 0);
        // 170 cm is about 66.9 in, stored as 5 ft 7 in.
        type(s, R.id.selector_height_cm, "170");  // 80 / 1.70^2 = 27.7
        assertEquals(s.getString(R.string.mt_infusion_selector_bmi_high), text(s, R.id.selector_bmi_result));
        assertEquals(5.0, a.bmiHeightFt, 0);
        assertEquals(7.0, a.bmiHeightIn, 0);
        // An empty weight gives no BMI, so the exercise step is covered again.
        type(s, R.id.selector_weight_kg, "");
        assertTrue(covered(s, R.id.selector_exercise_disabled));
    }

    /** Answers: age, gender, ft, lb, exercise, pregnant, in/past, pump, other box (-1 = none). */
    private static String[] result(int age, int gender, int ft, int lb, int exercise, int pregnant, int secondary, int pump, int other) {
        InfusionSelector a = new InfusionSelector();
        a.agePosition = age;
        a.genderPosition = gender;
        a.bmiHeightFt = ft;
        a.bmiWeightLb = lb;
        a.exercisePosition = exercise;
        a.pregnantPosition = pregnant;
        a.pregnantPositionSecondary = secondary;
        a.pumpPosition = pump;
        a.otherPositions[other < 0 ? 6 : other] = true;
        App.self.infusionSelector = a;
        Activity s = launch(InfusionSelectorActivity.class);
        assertTrue(s.findViewById(R.id.selector_button_complete).isEnabled());
        s.findViewById(R.id.selector_button_complete).performClick();
        return new String[]{text(s, R.id.selector_result_device_title), text(s, R.id.selector_result_device_specs),
                text(s, R.id.selector_result_device_specs_alt)};
    }

    @Test
    public void selectorResultTableBranches() throws Exception {
        // 6 ft: 160 lb -> BMI 21.7 (normal), 200 lb -> 27.1 (high).
        String[] r = result(1, 1, 0, 0, 0, 0, 0, 2, -1);                       // child, pump away
        assertEquals("Sure-T", r[0]);
        assertTrue(r[1].contains("Cannula: 6 mm") && r[1].contains("Tubing: 32 in"));
        assertTrue(r[2].contains("Mio, 6 mm cannula, 32 in tubing"));

        r = result(3, 2, 6, 200, 2, 1, 1, 1, -1);                              // pregnant now, high, close
        assertEquals("Sure-T", r[0]);
        assertTrue(r[1].contains("Cannula: 8 mm") && r[1].contains("Tubing: 23 in"));
        // When pregnant now, there is no alternative set.
        assertEquals("", r[2]);

        r = result(2, 1, 6, 160, 1, 0, 0, 3, 4);                               // muscular, normal, don't know
        assertEquals("Silhouette", r[0]);
        assertTrue(r[1].contains("30° to 45°") && r[1].contains("Cannula: 13 mm"));

        // This case and the last one differ only in the "other" box. "Struggles" gives Quick-set
        // with a 9 mm cannula; with none ticked the result is Silhouette with 17 mm.
        r = result(3, 1, 6, 200, 2, 0, 0, 2, 1);                               // struggles, adult, high, away
        assertEquals("Quick-set", r[0]);
        assertTrue(r[1].contains("Cannula: 9 mm") && r[1].contains("Tubing: 32 in"));
        assertTrue(r[2].contains("Quick-set, 9 mm cannula, 43 in tubing") && r[2].contains("Mio, 9 mm cannula, 32 in tubing"));

        r = result(2, 2, 6, 160, 1, 2, 0, 1, -1);                              // less active teen, normal, close
        assertEquals("Mio", r[0]);
        assertTrue(r[1].contains("Cannula: 6 mm") && r[1].contains("Tubing: 23 in"));

        // Only the weight differs from the case above: a high BMI moves Mio from a 6 mm to a 9 mm
        // cannula.
        r = result(2, 2, 6, 200, 1, 2, 0, 1, -1);                              // less active teen, high, close
        assertEquals("Mio", r[0]);
        assertTrue(r[1].contains("Cannula: 9 mm") && r[1].contains("Tubing: 23 in"));

        r = result(3, 1, 6, 200, 2, 0, 0, 2, -1);                              // active, high, away
        assertEquals("Silhouette", r[0]);
        assertTrue(r[1].contains("Cannula: 17 mm") && r[1].contains("Tubing: 32 in"));
        assertTrue(r[2].contains("Silhouette, 17 mm cannula, 43 in tubing"));
    }
}
