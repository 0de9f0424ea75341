/*
 * Exercises the pump settings screen through its four tabs (basal, bolus, sensor, utilities) and
 * the three pages of one flipper: 0 is the read-only viewer, 1 the item list shown by Edit and 2
 * the editor for one item. Each test seeds preferences under PumpSettings keys and calls open to
 * arrive from Actions. It then moves between pages with pressEditDone, tapRow and Back, checking
 * both the stored keys and the text the views show. texts flattens a view tree into its visible
 * labels joined by '|', and most checks compare against that string.
 */
package com.pririrex.diabetes.mymedtronicconnect;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.pririrex.diabetes.mymedtronicconnect.activities.ActionsActivity;
import com.pririrex.diabetes.mymedtronicconnect.activities.PumpSettingsActivity;
import com.pririrex.diabetes.mymedtronicconnect.utils.Preferences;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PumpSettingsTest extends AppTestBase {

    /**
     * The screen under test, set by open; every other helper reads it, so each test calls open
     * first.
     */
    private PumpSettingsActivity ps;
    /**
     * Filled by onCreateOptionsMenu in open; editDone reads the Edit/Done item from it.
     */
    private RoboMenu menu;

    /** Opens the screen from Actions, as a user does, and lets the first tooltip time out. */
    private PumpSettingsActivity open() throws Exception {
        Activity actions = launch(ActionsActivity.class);
        actions.findViewById(R.id.pump_settings_button).performClick();
        ps = (PumpSettingsActivity) follow(actions);
        menu = new RoboMenu(ps);
        // onCreateOptionsMenu is called by hand to fill menu, which editDone reads later.
        ps.onCreateOptionsMenu(menu);
        waitTooltip();
        return ps;
    }

    private static SharedPreferences prefs() {
        return Preferences.getPreferences(App.self);
    }

    private static void waitTooltip() {
        // The tests rely on eleven seconds of looper time being enough for a shown tooltip to be
        // hidden again.
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
    }

    private MenuItem editDone() {
        // onPrepareOptionsMenu runs first so the item's title and enabled state match the current
        // page.
        ps.onPrepareOptionsMenu(menu);
        return menu.findItem(R.id.pump_edit_done);
    }

    private void pressEditDone() {
        ps.onOptionsItemSelected(editDone());
        // The wait lets any tooltip started by the switch time out before the next step.
        waitTooltip();
    }

    private void tab(int n) {
        // Tabs are counted from 0, and the idle lets the selection's work run.
        ps.getSupportActionBar().getTabAt(n).select();
        ShadowLooper.idleMainLooper();
    }

    private ListView list() {
        return (ListView) ps.findViewById(R.id.items_list);
    }

    private int page() {
        return ((ViewAnimator) ps.findViewById(R.id.view_flipper)).getDisplayedChild();
    }

    private View row(int i) {
        ListView lv = list();
        // setSelection scrolls row i into view; the child index is then i minus the first visible
        // position, because a ListView holds children only for visible rows. With rows 3 to 8 on
        // screen, for example, row 5 is child 2.
        lv.setSelection(i);
        ShadowLooper.idleMainLooper();
        return lv.getChildAt(i - lv.getFirstVisiblePosition());
    }

    private void tapRow(int i) {
        View r = row(i);
        // The adapter is asked first, so tapping a disabled row fails with a message instead of
        // silently doing nothing.
        assertTrue("row " + i + " enabled", list().getAdapter().isEnabled(i));
        // Row i is passed as both the position and the id.
        list().performItemClick(r, i, i);
        ShadowLooper.idleMainLooper();
    }

    private View editor() {
        return ps.findViewById(R.id.editor_container);
    }

    /** The visible texts of a view tree, joined by '|'. */
    private static String texts(View v) {
        StringBuilder out = new StringBuilder();
        collectTexts(v, out);
        return out.toString();
    }

    private static void collectTexts(View v, StringBuilder out) {
        // Views that are not VISIBLE are skipped along with their whole subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditText is left out so typed values never appear, and empty texts add nothing; a row
        // whose only text is its title reads as 'Pattern B|'.
        if (v instanceof TextView && !(v instanceof EditText) && ((TextView) v).getText().length() > 0) {
            out.append(((TextView) v).getText()).append('|');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectTexts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    private void type(int id, String text) {
        ((EditText) editor().findViewById(id)).setText(text);
    }

    private void ok() {
        // Idled after OK so the save and the return to the list have run before the next check.
        editor().findViewById(R.id.ok).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** x offset at which an animation starts, for a 100 px wide parent. */
    private static float startX(Animation a) {
        // initialize gives a 100 px view and parent, so offsets relative to the parent resolve
        // against 100: starting one width to the right reads 100, and one width to the left reads
        // -100.
        a.initialize(100, 100, 100, 100);
        a.setStartTime(0);
        Transformation t = new Transformation();
        // Time 0 with start time 0 gives the first frame of the animation.
        a.getTransformation(0, t);
        float[] v = new float[9];
        t.getMatrix().getValues(v);
        // MTRANS_X is the horizontal translation entry of the 3x3 matrix.
        return v[Matrix.MTRANS_X];
    }

    @Test
    public void tabsShowStoredSettingsInTheirViewers() throws Exception {
        // One or more values are seeded per tab, so each viewer shows stored values beside '-' for
        // the unset ones.
        prefs().edit().putString("PumpSettings.Basal.MaxRate", "2.5").putInt("PumpSettings.Basal.TempType", 2)
                .putString("PumpSettings.Bolus.Max", "10").putBoolean("PumpSettings.Bolus.DualSquareOption", true)
                .putBoolean("PumpSettings.Sensor.Sensor", true).putString("PumpSettings.Sensor.HiRepeat", "0:30")
                .putString("PumpSettings.Utilities.MeterOptions.Value", "123").commit();
        open();
        View viewer = ps.findViewById(R.id.viewer_container);
        assertEquals(0, page());
        assertTrue(texts(viewer), texts(viewer).startsWith("Max basal rate|2.5|U/h|Standard basal rates|-|-|U/h|"));
        // TempType 2 makes '%' the unit of the temp basal type and of pattern A; its unset hours
        // and value show as '-'.
        assertTrue(texts(viewer), texts(viewer).contains("Temp basal type|%|Pattern A|-|-|%|"));

        tab(1);
        assertTrue(texts(viewer), texts(viewer).startsWith("Max bolus|10|units|Easy bolus|-|units|"));
        assertTrue(texts(viewer), texts(viewer).contains("Dual/Square Option is on|BG reminder|BG Reminder is off|"));
        tab(2);
        assertTrue(texts(viewer), texts(viewer).contains("Sensor is on|Glucose alerts|Glucose Alerts is off|"));
        assertTrue(texts(viewer), texts(viewer).contains("High repeat|0:30|"));
        tab(3);
        assertTrue(texts(viewer), texts(viewer).contains("Meter options|ID 123|Remote options|-|"));
        // A tab change is instant; Edit slides the list in from the right, Done slides the viewer
        // back in from the left.
        ViewAnimator flipper = (ViewAnimator) ps.findViewById(R.id.view_flipper);
        // Before any Edit, no in-animation is set, so tab changes switch without sliding.
        assertNull(flipper.getInAnimation());
        pressEditDone();
        assertEquals(1, page());
        // 100 is the parent width: the list enters from the right edge while the viewer leaves
        // from 0.
        assertEquals(100f, startX(flipper.getInAnimation()), 0.01f);
        assertEquals(0f, startX(flipper.getOutAnimation()), 0.01f);
        pressEditDone();
        assertEquals(0, page());
        // -100 means the viewer comes back in from one width to the left.
        assertEquals(-100f, startX(flipper.getInAnimation()), 0.01f);
    }

    @Test
    public void editModeEditsAnItemAndBackStepsBackOneLevel() throws Exception {
        open();
        // The title reads Edit on the viewer and Done on the list.
        assertEquals("Edit", editDone().getTitle().toString());
        pressEditDone();
        assertEquals("Done", editDone().getTitle().toString());
        assertEquals(1, page());
        // The basal tab lists six rows; rows 3 to 5 are the patterns switch and patterns A and B
        // used in a later test.
        assertEquals(6, list().getCount());
        assertEquals("Max basal rate|", texts(row(0)));

        // A long press shows the item's menu path.
        list().getOnItemLongClickListener().onItemLongClick(list(), row(0), 0, 0);
        ShadowLooper.idleMainLooper();
        // The tooltip holds the menu path, one level per line, ending in the item's own name.
        assertEquals("Main menu\nBasal\nBasal setup\nMax basal rate",
                ((TextView) ps.findViewById(R.id.help_tooltip_text)).getText().toString());
        assertEquals(View.VISIBLE, ps.findViewById(R.id.help_tooltip).getVisibility());
        waitTooltip();
        assertEquals(View.GONE, ps.findViewById(R.id.help_tooltip).getVisibility());

        tapRow(0);
        assertEquals(2, page());
        // Done is disabled while the editor is open and is enabled again after OK.
        assertFalse(editDone().isEnabled());
        assertEquals("Max basal rate|U/h|Cancel|OK|", texts(editor()));
        // Surrounding spaces are trimmed before saving: ' 3.25 ' is stored as '3.25'.
        type(R.id.value, " 3.25 ");
        ok();
        assertEquals(1, page());
        assertTrue(editDone().isEnabled());
        assertEquals("3.25", prefs().getString("PumpSettings.Basal.MaxRate", null));
        assertEquals("Max basal rate|3.25|U/h|", texts(row(0)));

        // Back: editor -> list (nothing saved), list -> viewer (rebuilt), viewer -> leaves.
        tapRow(0);
        type(R.id.value, "9");
        ps.onBackPressed();
        assertEquals(1, page());
        assertEquals("3.25", prefs().getString("PumpSettings.Basal.MaxRate", null));
        ps.onBackPressed();
        assertEquals(0, page());
        // Back from the list leaves edit mode, so the menu title reverts to Edit.
        assertEquals("Edit", editDone().getTitle().toString());
        assertTrue(texts(ps.findViewById(R.id.viewer_container)).startsWith("Max basal rate|3.25|U/h|"));
        assertFalse(ps.isFinishing());
        // Only the third Back, from the viewer, finishes the screen.
        ps.onBackPressed();
        assertTrue(ps.isFinishing());
    }

    @Test
    public void itemsDependingOnASwitchedOffItemAreDisabled() throws Exception {
        open();
        pressEditDone();
        // Basal patterns (row 3) is off: pattern A and B are disabled and greyed.
        TextView title = (TextView) row(4).findViewById(R.id.title);
        // Row 0 is enabled, so its title colour is the reference for the greyed check below.
        int enabledColour = ((TextView) row(0).findViewById(R.id.title)).getCurrentTextColor();
        assertFalse(list().getAdapter().isEnabled(4));
        assertFalse(list().getAdapter().isEnabled(5));
        assertFalse(title.isEnabled());
        // Greyed here means a text colour different from row 0's.
        assertNotEquals(enabledColour, title.getCurrentTextColor());
        View viewer = ps.findViewById(R.id.viewer_container);

        // Tapping the switch row stores it as on and enables rows 4 and 5 straight away.
        tapRow(3);
        assertTrue(prefs().getBoolean("PumpSettings.Basal.Patterns", false));
        assertTrue(((CheckBox) row(3).findViewById(R.id.checkbox)).isChecked());
        assertTrue(list().getAdapter().isEnabled(4));
        assertTrue(row(5).findViewById(R.id.title).isEnabled());
        tapRow(4);
        assertEquals(2, page());
        // Back takes the pattern editor back to the list without saving.
        ps.onBackPressed();

        // The bolus wizard switch governs the items after it; the viewer greys what is off.
        tab(1);
        pressEditDone();
        // Nothing is seeded, so on the bolus tab rows 5 to 10 follow the switched-off wizard and
        // are disabled, while row 3 stays enabled.
        for (int i = 5; i <= 10; i++) {
            assertFalse("row " + i, list().getAdapter().isEnabled(i));
        }
        assertTrue(list().getAdapter().isEnabled(3));
        pressEditDone();
        int off = ps.getResources().getColor(R.color.mt_pump_settings_patterns_disabled);
        int on = ps.getResources().getColor(R.color.mt_pump_settings_patterns_enabled);
        // The viewer paints the active insulin value in the disabled colour; on the basal tab,
        // pattern A's first value keeps the enabled colour now that patterns are on.
        assertEquals(off, ((TextView) viewer.findViewById(R.id.active_insulin_value)).getCurrentTextColor());
        tab(0);
        assertEquals(on, ((TextView) ((ViewGroup) viewer.findViewById(R.id.basal_patterns_a_values)).getChildAt(0)
                .findViewById(R.id.row_value)).getCurrentTextColor());
    }

    /**
     * Clicks any editor control by id, whether a checkbox or a button.
     */
    private void check(int id) {
        editor().findViewById(id).performClick();
    }

    /**
     * Finds a radio by its caption rather than its position; the AssertionError names the caption
     * when none matches.
     */
    private RadioButton radio(String caption) {
        ViewGroup items = (ViewGroup) editor().findViewById(R.id.items_container);
        for (int i = 0; i < items.getChildCount(); i++) {
            RadioButton r = (RadioButton) items.getChildAt(i).findViewById(R.id.radio);
            if (caption.equals(r.getText().toString())) {
                return r;
            }
        }
        throw new AssertionError(caption);
    }

    /** Types into the hours and value fields of row n (0-based) of a list editor. */
    private void typeRow(int n, String hrs, String value) {
        // n counts editor rows from 0 while the stored keys count from 1: row 1 writes Hrs.2 and
        // Value.2.
        View r = ((ViewGroup) editor().findViewById(R.id.items_container)).getChildAt(n);
        ((EditText) r.findViewById(R.id.hrs)).setText(hrs);
        ((EditText) r.findViewById(R.id.value)).setText(value);
    }

    @Test
    public void eachEditorSavesItsKeys() throws Exception {
        // Seeded on before open; the sensor tab's row 2 is tapped below, and tapRow fails on a
        // disabled row.
        prefs().edit().putBoolean("PumpSettings.Sensor.GlucoseAlerts", true).commit();
        open();
        SharedPreferences sp = prefs();

        // Standard list: a half-filled row stores "0" in its blank field, a blank row stores "".
        pressEditDone();
        tapRow(1);
        assertEquals("Standard basal rates|1.|2.|3.|4.|5.|6.|Cancel|OK|", texts(editor()));
        // Row 1 (keys .2) gets hours only, so Value.2 becomes '0'; row 2 (keys .3) gets a value
        // only, so Hrs.3 becomes '0' and ' 0.8 ' is trimmed to '0.8'.
        typeRow(1, "6:00", "");
        typeRow(2, "", " 0.8 ");
        ok();
        assertEquals("", sp.getString("PumpSettings.Basal.StandardRates.Hrs.1", null));
        assertEquals("", sp.getString("PumpSettings.Basal.StandardRates.Value.1", null));
        assertEquals("0", sp.getString("PumpSettings.Basal.StandardRates.Value.2", null));
        assertEquals("0", sp.getString("PumpSettings.Basal.StandardRates.Hrs.3", null));
        assertEquals("0.8", sp.getString("PumpSettings.Basal.StandardRates.Value.3", null));
        // Cancel writes nothing.
        tapRow(1);
        typeRow(0, "1:00", "1");
        check(R.id.cancel);
        ShadowLooper.idleMainLooper();
        assertEquals(1, page());
        assertEquals("", sp.getString("PumpSettings.Basal.StandardRates.Hrs.1", null));

        // Checkbox with digit: flag and trimmed value.
        tab(1);
        pressEditDone();
        tapRow(1);
        assertEquals("Easy bolus|On, set|units|Cancel|OK|", texts(editor()));
        check(R.id.checkbox);
        EditText step = (EditText) editor().findViewById(R.id.value);
        step.requestFocus();
        // '0.5' reaches the field as key events from the virtual keyboard map, one per character,
        // after the field takes focus.
        for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents("0.5".toCharArray())) {
            step.dispatchKeyEvent(key);
        }
        ok();
        assertTrue(sp.getBoolean("PumpSettings.Bolus.Easy.Checked", false));
        assertEquals("0.5", sp.getString("PumpSettings.Bolus.Easy.Value", null));
        assertEquals("Easy bolus|0.5|units|", texts(row(1)));
        // With the box checked, the row's value is enabled; compare the unchecked meter options
        // row below, whose value is disabled.
        assertTrue(row(1).findViewById(R.id.value).isEnabled());

        // Two texts: one blank field becomes "0"; both blank stay blank.
        tab(2);
        pressEditDone();
        tapRow(2);
        assertEquals("Glucose limits|mg/dL|Cancel|OK|", texts(editor()));
        type(R.id.value, " 250 ");
        ok();
        // Only the value was typed, so the blank hours field is stored as '0'; the row joins hours
        // and value with '.', giving '0.250'.
        assertEquals("0", sp.getString("PumpSettings.Sensor.GlucoseLimits.Hrs", null));
        assertEquals("250", sp.getString("PumpSettings.Sensor.GlucoseLimits.Value", null));
        assertEquals("Glucose limits|0.250|mg/dL|", texts(row(2)));
        tapRow(2);
        // A lone space counts as blank once trimmed, so with both fields blank neither becomes '0'
        // and the row shows only its title.
        type(R.id.hrs, " ");
        type(R.id.value, "");
        ok();
        assertEquals("", sp.getString("PumpSettings.Sensor.GlucoseLimits.Hrs", null));
        assertEquals("Glucose limits|", texts(row(2)));

        // Select: one option at a time, its key is stored and its caption listed.
        tab(3);
        pressEditDone();
        tapRow(0);
        // Clicking a second radio clears the first.
        radio("Vibrate").performClick();
        radio("Beep short").performClick();
        assertFalse(radio("Vibrate").isChecked());
        ok();
        // The stored key can differ from the caption: 'Beep Short' is kept while the row lists
        // 'Beep short'.
        assertEquals("Beep Short", sp.getString("PumpSettings.Utilities.AlertType", null));
        assertEquals("Alert type|Beep short|", texts(row(0)));
        // Reopening preselects the stored option, and OK with no change keeps the same key.
        tapRow(0);
        assertTrue(radio("Beep short").isChecked());
        ok();
        assertEquals("Beep Short", sp.getString("PumpSettings.Utilities.AlertType", null));

        // Two checkboxes, each with its own value.
        tapRow(2);
        assertEquals("Low reservoir warning|Warn at units left|units|Warn at time left|time|Cancel|OK|", texts(editor()));
        // Box 1 stays unchecked while its value is typed; both the false flag and the value are
        // saved.
        type(R.id.value1, "20");
        check(R.id.checkbox2);
        type(R.id.value2, "1:00");
        ok();
        assertFalse(sp.getBoolean("PumpSettings.Utilities.LowReservoir.Checked.1", true));
        assertEquals("20", sp.getString("PumpSettings.Utilities.LowReservoir.Value.1", null));
        assertTrue(sp.getBoolean("PumpSettings.Utilities.LowReservoir.Checked.2", false));
        assertEquals("1:00", sp.getString("PumpSettings.Utilities.LowReservoir.Value.2", null));

        // Checkbox with text: unit before only; an unchecked value is kept but greyed.
        tapRow(3);
        assertEquals("Meter options|On|ID|Cancel|OK|", texts(editor()));
        // The box is not checked, so Checked is stored false while the text is kept; the row lists
        // 'ID' before the value and disables the value.
        type(R.id.value, "AB1");
        ok();
        assertFalse(sp.getBoolean("PumpSettings.Utilities.MeterOptions.Checked", true));
        assertEquals("AB1", sp.getString("PumpSettings.Utilities.MeterOptions.Value", null));
        assertEquals("Meter options|ID|AB1|", texts(row(3)));
        assertFalse(row(3).findViewById(R.id.value).isEnabled());
        pressEditDone();
        // The viewer lists both low reservoir values with their units and the meter option as 'ID
        // AB1'.
        assertTrue(texts(ps.findViewById(R.id.viewer_container)).contains("Low reservoir warning|20|units|1:00|time|Meter options|ID AB1|"));
    }

    @Test
    public void unitsFollowTheOneOfChoiceAndListsShowTheirLastEntry() throws Exception {
        // Pattern A entries 1, 3 and 4 are seeded, with entry 4 holding hours only and entry 2
        // nothing.
        prefs().edit().putBoolean("PumpSettings.Basal.Patterns", true)
                .putString("PumpSettings.Basal.PatternsA.Hrs.1", "0:00").putString("PumpSettings.Basal.PatternsA.Value.1", "1.1")
                .putString("PumpSettings.Basal.PatternsA.Hrs.3", "12:00").putString("PumpSettings.Basal.PatternsA.Value.3", "0.9")
                .putString("PumpSettings.Basal.PatternsA.Hrs.4", "18:00")
                .putString("PumpSettings.Sensor.TransmitterID", "T1")
                .putString("PumpSettings.Utilities.AlertType", "Loud").commit();
        open();
        pressEditDone();
        // No temp basal type chosen: neither radio is checked and the list has no unit.
        RadioButton radio1 = (RadioButton) row(2).findViewById(R.id.radio1);
        assertFalse(radio1.isChecked() || ((RadioButton) row(2).findViewById(R.id.radio2)).isChecked());
        // The row shows entry 3 as hours and value joined with '.', '12:00.0.9'; entry 4, with
        // hours only, is not the one shown.
        assertEquals("Pattern A|12:00.0.9|", texts(row(4)));
        assertEquals("Pattern B|", texts(row(5)));
        tapRow(4);
        // The editor has four rows and no unit while no temp type is chosen.
        assertEquals("Pattern A|1.|2.|3.|4.|Cancel|OK|", texts(editor()));
        ps.onBackPressed();

        // The second unit's caption picks it as well as its radio.
        row(2).findViewById(R.id.unit2).performClick();
        ShadowLooper.idleMainLooper();
        // Unit 2 stores TempType 2 and the pattern row gains '%'; radio 1 then stores 1 and the
        // unit becomes 'U/h'.
        assertEquals(2, prefs().getInt("PumpSettings.Basal.TempType", 0));
        assertTrue(((RadioButton) row(2).findViewById(R.id.radio2)).isChecked());
        assertEquals("Pattern A|12:00.0.9|%|", texts(row(4)));
        row(2).findViewById(R.id.radio1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, prefs().getInt("PumpSettings.Basal.TempType", 0));
        assertFalse(((RadioButton) row(2).findViewById(R.id.radio2)).isChecked());
        assertEquals("Pattern A|12:00.0.9|U/h|", texts(row(4)));
        tapRow(4);
        // With a unit chosen, each editor row shows it after the value field.
        assertEquals("Pattern A|1.|U/h|2.|U/h|3.|U/h|4.|U/h|Cancel|OK|", texts(editor()));
        ps.onBackPressed();
        pressEditDone();
        // The viewer lists every pattern entry, with blanks as '-': 0:00 1.1, then - -, then 12:00
        // 0.9, then 18:00 -, each followed by U/h.
        assertTrue(texts(ps.findViewById(R.id.viewer_container)).contains("Temp basal type|U/h|Pattern A|0:00|1.1|U/h|-|-|U/h|12:00|0.9|U/h|18:00|-|U/h|"));

        // Transmitter ID and weak signal take the sensor's BG units.
        tab(2);
        pressEditDone();
        // Transmitter ID shows no unit until a BG unit is chosen on row 7.
        assertEquals("Transmitter ID|T1|", texts(row(8)));
        tapRow(8);
        assertEquals("Transmitter ID|Cancel|OK|", texts(editor()));
        ps.onBackPressed();
        // radio2 of the BG units row is mmol/L, which rows 8 and 9 then take as their unit.
        row(7).findViewById(R.id.radio2).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Transmitter ID|T1|mmol/L|", texts(row(8)));
        tapRow(9);
        assertEquals("Weak signal|mmol/L|Cancel|OK|", texts(editor()));
        ps.onBackPressed();
        pressEditDone();
        assertTrue(texts(ps.findViewById(R.id.viewer_container)).contains("BG units|mmol/L|Transmitter ID|T1|mmol/L|Weak signal|-|mmol/L|"));

        // A stored alert type that is no option is not listed.
        tab(3);
        pressEditDone();
        assertEquals("Alert type|", texts(row(0)));
    }
}
