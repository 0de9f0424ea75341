/*
 * Lists travel tip titles and opens the chosen tip in DetailsActivity. Titles and bodies come from
 * two parallel string arrays, so the clicked position selects both.
 */
package com.pririrex.diabetes.mymedtronicconnect.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.WindowCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.pririrex.diabetes.mymedtronicconnect.R;

public class TravelTipsActivity extends BaseActivity {

    protected ListView travelTipsListView;
    protected String[] contentList;
    protected String[] titleList;

    @Override
    @SuppressLint("InlinedApi")
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so the overlay action bar is
        // set up first.
        supportRequestWindowFeature(WindowCompat.FEATURE_ACTION_BAR_OVERLAY);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_travel_tips);

        travelTipsListView = (ListView) findViewById(R.id.travel_tips_list);
        // Must keep the same length and order as R.array.tips; position 2 in the list shows
        // tips[2] and opens tips_content[2].
        contentList = getResources().getStringArray(R.array.tips_content);
        titleList = getResources().getStringArray(R.array.tips);

        // The adapter shows the same tips array that titleList holds, so list positions line up
        // with both arrays.
        travelTipsListView.setAdapter(new ArrayAdapter<>(TravelTipsActivity.this,
                android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.tips)));

        travelTipsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(final AdapterView<?> adapter, final View view, final int position, final long id) {
                final Intent i = new Intent(TravelTipsActivity.this, DetailsActivity.class);

                // Uses the screen title as heading, the tip body as text and the tip title as
                // summary.
                i.putExtra("EXTRA_TITLE", getString(R.string.mt_travel_tips_title));
                i.putExtra("EXTRA_TEXT", contentList[position]);
                i.putExtra("EXTRA_SUMMARY", titleList[position]);
                startActivity(i);
            }
        });

        FlurryAgent.logEvent("Travel Tips");
    }
}
