/*
 * Checks the navigation list in the action bar of each screen that has one. The spinner must open
 * on the screen's own entry. Choosing another entry must finish the screen and start the chosen
 * one. Up must finish a fresh copy of the screen. navigationList finds that spinner by walking the
 * window's view tree.
 */
package com.pririrex.diabetes.mymedtronicconnect;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.pririrex.diabetes.mymedtronicconnect.activities.ActionsActivity;
import com.pririrex.diabetes.mymedtronicconnect.activities.BlogActivity;
import com.pririrex.diabetes.mymedtronicconnect.activities.HelpActivity;
import com.pririrex.diabetes.mymedtronicconnect.activities.MyOrderActivity;
import com.pririrex.diabetes.mymedtronicconnect.activities.SettingsActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NavigationTest extends AppTestBase {

    /**
     * Depth-first search that returns the first Spinner met, or null when there is none; a screen
     * with another spinner earlier in the tree would yield that one instead.
     */
    static Spinner navigationList(View view) {
        if (view instanceof Spinner) {
            return (Spinner) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Spinner found = navigationList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void navigationListOpensChosenScreenAndUpCloses() throws Exception {
        // The list's entries in order: Main (no screen of its own), Blog, Actions, Help, My order, Settings.
        Class<?>[] entries = {null, BlogActivity.class, ActionsActivity.class, HelpActivity.class, MyOrderActivity.class, SettingsActivity.class};
        // chosen[i] is the entry picked from screen i, and index 0 is unused. From Blog (1) the
        // pick is 3, Help; from Settings (5) it is 1, Blog. No pick equals its own index, so every
        // pick must leave the screen.
        int[] chosen = {0, 3, 4, 5, 2, 1};
        // Starts at 1 because entries[0] is null and asSubclass would throw on it.
        for (int i = 1; i < entries.length; i++) {
            Activity screen = launch(entries[i].asSubclass(Activity.class));
            Spinner list = navigationList(screen.getWindow().getDecorView());
            // The entries array follows the list order, so each screen's own position is i.
            assertEquals(i, list.getSelectedItemPosition());
            assertFalse(screen.isFinishing());
            assertNull(shadowOf(screen).getNextStartedActivity());

            list.setSelection(chosen[i]);
            ShadowLooper.idleMainLooper();
            assertTrue(screen.isFinishing());
            assertEquals(entries[chosen[i]].getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
            // Robolectric's spinner shadow reports a selection at once and again when the looper
            // runs, where a device reports it once: the second start is dropped.
            shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

            // A second instance is launched because the first one is already finishing.
            Activity again = launch(entries[i].asSubclass(Activity.class));
            // android.R.id.home is the item id the action bar's Up button delivers to
            // onOptionsItemSelected.
            again.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
            assertTrue(again.isFinishing());
        }
    }
}
