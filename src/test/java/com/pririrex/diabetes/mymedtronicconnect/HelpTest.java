/*
 * Drives the help screen end to end under Robolectric. The stub server is started and the
 * acceptTerms and initialSetup flags are written before home is launched. The test opens Help from
 * the home button and checks that choosing Help's own entry in the navigation list does nothing.
 * It then clicks each of the five help buttons and checks the screen each one starts. A last step
 * opens Actions and picks Help in its list, which must finish Actions and start Help.
 */
package com.pririrex.diabetes.mymedtronicconnect;

import android.app.Activity;
import android.widget.ExpandableListView;

import com.pririrex.diabetes.mymedtronicconnect.activities.ActionsActivity;
import com.pririrex.diabetes.mymedtronicconnect.activities.ChecklistActivity;
import com.pririrex.diabetes.mymedtronicconnect.activities.HelpActivity;
import com.pririrex.diabetes.mymedtronicconnect.activities.InfusionAboutActivity;
import com.pririrex.diabetes.mymedtronicconnect.activities.MainActivity;
import com.pririrex.diabetes.mymedtronicconnect.activities.PumpSensorAlarmsActivity;
import com.pririrex.diabetes.mymedtronicconnect.activities.TravelTipsActivity;
import com.pririrex.diabetes.mymedtronicconnect.activities.VideoTutorialsActivity;
import com.pririrex.diabetes.mymedtronicconnect.utils.Preferences;

import org.junit.Test;

import stubserver.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HelpTest extends AppTestBase {

    @Test
    public void helpFromHomeButtonAndNavigationListOpensItsFiveScreens() throws Exception {
        // The shared stub server must be up before the screens that load from it open; the video
        // list wait below depends on it.
        ReplacementServer.startShared();
        // commit() writes synchronously, so both flags are stored before MainActivity is created
        // on the next line.
        Preferences.getPreferences(App.self).edit().putBoolean("acceptTerms", true).putBoolean("initialSetup", true).commit();

        Activity main = launch(MainActivity.class);
        main.findViewById(R.id.button_help).performClick();
        // The cast also checks which screen the help button started: any class but HelpActivity
        // fails here with ClassCastException.
        HelpActivity help = (HelpActivity) follow(main);
        assertTrue(screen(help), screen(help).contains("All about infusion sets"));
        // Entry 3 is Help in the list order Main 0, Blog 1, Actions 2, Help 3, so the list opens
        // on Help's own entry.
        assertEquals(3, help.getSupportActionBar().getSelectedNavigationIndex());
        // Reselecting Help in the list stays on the screen.
        help.onNavigationItemSelected(3, 3);
        // Both checks are needed: the screen must neither close itself nor start another copy of
        // Help.
        assertFalse(help.isFinishing());
        assertNull(shadowOf(help).getNextStartedActivity());

        // buttons[i] pairs with screens[i]; the loop indexes both arrays by i, so they must keep
        // the same order and length.
        int[] buttons = { R.id.help_video_tutorials_button, R.id.help_pump_sensor_alarms_button, R.id.help_checklist_button,
                R.id.help_infusion_about_button, R.id.help_travel_tips_button };
        Class<?>[] screens = { VideoTutorialsActivity.class, PumpSensorAlarmsActivity.class, ChecklistActivity.class,
                InfusionAboutActivity.class, TravelTipsActivity.class };
        for (int i = 0; i < buttons.length; i++) {
            help.findViewById(buttons[i]).performClick();
            // Each click is followed from help rather than from the screen opened before, since
            // every button sits on the Help screen.
            Activity opened = follow(help);
            assertEquals(screens[i], opened.getClass());
            assertFalse(opened.isFinishing());
            if (opened instanceof VideoTutorialsActivity) {
                // the store's videos are listed
                final ExpandableListView list = (ExpandableListView) opened.findViewById(R.id.video_list_view);
                // waitFor idles until the condition holds; checking getCount() at once could still
                // read 0 while the list is being filled.
                waitFor(() -> list.getCount() > 0);
            }
        }

        // From another screen the same entry 3 acts differently: Actions finishes and hands over
        // to Help.
        Activity actions = launch(ActionsActivity.class);
        ((ActionsActivity) actions).onNavigationItemSelected(3, 3);
        assertTrue(actions.isFinishing());
        assertEquals(HelpActivity.class, follow(actions).getClass());
    }
}
