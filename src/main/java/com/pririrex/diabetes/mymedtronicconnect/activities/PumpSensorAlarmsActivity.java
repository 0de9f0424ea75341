/*
 * Lists pump alarms or sensor alarms under two action bar tabs, and opens a details screen for the
 * tapped alarm. Selecting a tab replaces the list adapter and three parallel arrays, the shown
 * names, their detail texts and the tab title, and the item click handler reads these by list
 * position. Each content array must therefore match its name array in length and order, or a tap
 * shows the wrong text or indexes out of range.
 */
package com.pririrex.diabetes.mymedtronicconnect.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.pririrex.diabetes.mymedtronicconnect.R;
import com.pririrex.diabetes.mymedtronicconnect.utils.Helper;

public class PumpSensorAlarmsActivity extends BaseActivity implements ActionBar.TabListener {

    /**
     * Tab tags that onTabSelected switches on to pick which set of string arrays to show.
     */
    protected static final int TAG_PUMP_ALARMS = 1;
    protected static final int TAG_SENSOR_ALARMS = 2;

    protected ListView alarmsListView;
    protected String[] contentList;
    protected String contentTitle;
    protected String[] titleList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pump_sensor_alarms);
        alarmsListView = (ListView)findViewById(R.id.alarms_list);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        // A failure to set the embedded-tabs mode is only logged, and the tabs are still added
        // below.
        try {
            Helper.setActionbarEmbeddedTabsMode(actionBar, false);
        }
        catch (Exception e) {
            Helper.log("PumpSensorAlarmsActivity.setActionbarEmbeddedTabsMode: " + e);
        }

        // Adding the first tab to the action bar makes it the selected tab, so onTabSelected fills
        // the list with pump alarms before any user input.
        actionBar.addTab(actionBar.newTab().setText(R.string.mt_pump_sensor_alarms_pump_tab).setTag(TAG_PUMP_ALARMS).setTabListener(this));
        actionBar.addTab(actionBar.newTab().setText(R.string.mt_pump_sensor_alarms_sensor_tab).setTag(TAG_SENSOR_ALARMS).setTabListener(this));

        alarmsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Until a tab has been selected contentList is null, and a tap does nothing.
                if (contentList != null) {
                    Intent intent = new Intent(PumpSensorAlarmsActivity.this, DetailsActivity.class);
                    intent.putExtra("EXTRA_TITLE", contentTitle);
                    intent.putExtra("EXTRA_TEXT", contentList[position]);
                    // The summary is the tapped alarm's name with " alarm" appended, taken from
                    // the same position in titleList as the text from contentList.
                    intent.putExtra("EXTRA_SUMMARY", titleList[position] + " alarm");
                    startActivity(intent);
                }
            }
        });

        FlurryAgent.logEvent("Pump & Sensor Alarms");
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // Unboxes the tag set when the tabs were added; a tag matching neither constant leaves the
        // list and arrays unchanged.
        switch ((Integer)tab.getTag()) {
        case TAG_PUMP_ALARMS:
            alarmsListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.pump_alarms)));
            contentTitle = getString(R.string.mt_pump_sensor_alarms_pump_tab);
            contentList = getResources().getStringArray(R.array.pump_alarms_content);
            // titleList holds the same array that feeds the adapter, so a list position maps
            // straight to the name in the summary.
            titleList = getResources().getStringArray(R.array.pump_alarms);
            break;
        case TAG_SENSOR_ALARMS:
            alarmsListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.sensor_alarms)));
            contentTitle = getString(R.string.mt_pump_sensor_alarms_sensor_tab);
            contentList = getResources().getStringArray(R.array.sensor_alarms_content);
            titleList = getResources().getStringArray(R.array.sensor_alarms);
            break;
        }

    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }
}
