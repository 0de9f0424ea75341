/*
 * Walks from Help to the alarms screen and checks its two action bar tabs, pump alarms and sensor
 * alarms, which share one list view. Tapping an item starts DetailsActivity with the alarm's
 * summary as an extra and the current tab's name as its title. After switching tabs, the same list
 * shows the sensor alarms and tapping one opens its details.
 */
package com.pririrex.diabetes.mymedtronicconnect;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import com.pririrex.diabetes.mymedtronicconnect.activities.DetailsActivity;
import com.pririrex.diabetes.mymedtronicconnect.activities.HelpActivity;
import com.pririrex.diabetes.mymedtronicconnect.activities.PumpSensorAlarmsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PumpSensorAlarmsTest extends AppTestBase {

    @Test
    public void tabsListTheAlarmsAndATapOpensItsDetails() throws Exception {
        Activity help = launch(HelpActivity.class);
        help.findViewById(R.id.help_pump_sensor_alarms_button).performClick();
        AppCompatActivity alarms = (AppCompatActivity) follow(help);
        assertEquals(PumpSensorAlarmsActivity.class, alarms.getClass());
        ActionBar bar = alarms.getSupportActionBar();
        assertEquals(2, bar.getTabCount());
        assertEquals("Pump alarms", bar.getTabAt(0).getText().toString());
        assertEquals("Sensor alarms", bar.getTabAt(1).getText().toString());

        ListView list = (ListView) alarms.findViewById(R.id.alarms_list);
        // The pump tab's five names are expected one per line, in list order.
        assertTrue(screen(alarms), screen(alarms).contains("Low reservoir\nNo delivery\nLow battery\nButton error\nMax delivery\n"));
        // Position 1 is the second entry, No delivery.
        shadowOf(list).performItemClick(1);
        // peek leaves the intent in place so follow below still finds it and opens the details
        // screen.
        Intent details = shadowOf(alarms).peekNextStartedActivity();
        assertEquals("No delivery alarm", details.getStringExtra(DetailsActivity.EXTRA_SUMMARY));
        AppCompatActivity page = (AppCompatActivity) follow(alarms);
        assertEquals(DetailsActivity.class, page.getClass());
        // The details title is the name of the tab the item came from.
        assertEquals("Pump alarms", page.getSupportActionBar().getTitle().toString());
        assertTrue(screen(page), screen(page).contains("web: No delivery Insulin is not being delivered."));

        // Selecting tab 1 refills the same ListView, which is why list is not looked up again.
        bar.getTabAt(1).select();
        ShadowLooper.idleMainLooper();
        assertTrue(screen(alarms), screen(alarms).contains("Lost sensor\nCalibration error\nWeak signal\nSensor end\nMeter BG now\n"));
        // Position 4 is the fifth sensor entry, Meter BG now.
        shadowOf(list).performItemClick(4);
        page = (AppCompatActivity) follow(alarms);
        assertEquals("Sensor alarms", page.getSupportActionBar().getTitle().toString());
        assertTrue(screen(page), screen(page).contains("web: Meter BG now A blood glucose reading is needed"));
    }
}
