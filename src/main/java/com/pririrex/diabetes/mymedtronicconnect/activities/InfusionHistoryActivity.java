/*
 * Shows the saved infusion-site history: per-area counters on front and back body pages in a
 * ViewPager, a star on the area of the newest site, a log row per site, and an overlay grid of
 * cells for one area. `onCreate` loads `list` and `count` once from `InfusionSite`, and
 * `updateViews` (run on every resume) rebuilds the counters, star and log from them, treating
 * `list.get(0)` as the most recent site. Tapping an area counter or a log row calls `showGrid`,
 * which loads `items` for that area, lets `fillGridView` build the cells, then schedules a tooltip
 * on the matching cell. Cell taps and those scheduled tooltips store `selectedRow` and
 * `selectedColumn`, which `onHistoryButtonClick` combines with `selectedAreaId` to list the sites
 * in that cell. Delayed work is posted on one shared `handler`, so scroll touches, `onPause` and
 * `onDestroy` can drop it all at once.
 */
package com.pririrex.diabetes.mymedtronicconnect.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.pririrex.diabetes.mymedtronicconnect.App;
import com.pririrex.diabetes.mymedtronicconnect.R;
import com.pririrex.diabetes.mymedtronicconnect.adapters.ViewPagerAdapter;
import com.pririrex.diabetes.mymedtronicconnect.models.GridItem;
import com.pririrex.diabetes.mymedtronicconnect.models.InfusionSite;
import com.pririrex.diabetes.mymedtronicconnect.utils.AnalyticsHelper;
import com.pririrex.diabetes.mymedtronicconnect.utils.Helper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class InfusionHistoryActivity extends BaseGridActivity {

    /**
     * Every delayed tooltip and grid opening is posted here, so `removeCallbacksAndMessages(null)`
     * cancels all of them together.
     */
    protected final Handler handler = new Handler();

    /**
     * Root view of the activity; `autoScrollTo` listens on its view tree for the next layout pass.
     */
    protected ScrollView mainLayout;
    /**
     * The scroller that `autoScrollTo` moves and whose touches cancel pending tooltips.
     */
    protected ScrollView scrollView;

    protected Button frontButton;
    protected Button backButton;
    protected Button clearAllButton;

    protected ImageView frontImage;
    protected ImageView backImage;

    protected TextView stomachView;
    protected TextView leftThighView;
    protected TextView rightThighView;
    protected TextView leftArmView;
    protected TextView rightArmView;
    protected TextView hipsView;

    protected ImageView stomachStar;
    protected ImageView leftThighStar;
    protected ImageView rightThighStar;
    protected ImageView leftArmStar;
    protected ImageView rightArmStar;
    protected ImageView hipsStar;

    /**
     * Background colour of the 1-pixel dividers placed between log rows.
     */
    protected int dividerColor;
    protected Drawable siteDrawable;

    /**
     * Holds one inflated row per saved site plus dividers; `updateViews` empties and refills it.
     */
    protected ViewGroup logContainer;

    protected TextView gridTitleView;
    protected ImageButton gridZoomButton;
    protected ImageView gridImage;
    /**
     * `gridView` and `gridViewBackground` are shown and hidden together as one overlay;
     * `gridViewContainer` holds the row layouts built by `fillGridView`.
     */
    protected ViewGroup gridView;
    protected ViewGroup gridViewContainer;
    protected ViewGroup gridViewBackground;

    /**
     * Set to `list.get(0)` by `updateViews`; the area listeners, `fillGridView` and the cell
     * listener read its `areaId`, `row` and `column`.
     */
    protected InfusionSite lastSite = null;

    /**
     * Loaded once in `onCreate`; `updateViews` and the log-row listener index into it, and it is
     * not reloaded on resume.
     */
    protected List<InfusionSite> list = null;

    /**
     * Cells of the grid currently shown, indexed `[row][column]`; replaced on each `showGrid` call
     * and read later by delayed runnables and cell clicks.
     */
    protected GridItem[][] items = null;
    /**
     * Site totals per area, indexed by the `InfusionSite` area constants.
     */
    protected int[] count = null;

    /**
     * Limits hiding the grid, auto-scrolling and the opening tooltip to the first `updateViews`
     * call of this activity instance.
     */
    protected boolean firstRun = true;

    // Selected grid cell in the history dialog
    protected int selectedRow = -1;
    protected int selectedColumn = -1;
    /**
     * Area whose grid `showGrid` last displayed; together with the row and column it is passed to
     * `getByCoordinates`, and all three stay -1 until a grid is shown and a cell is chosen.
     */
    protected int selectedAreaId = -1;

    /**
     * Counter view of the newest site's area, used as the anchor for the first-run scroll and
     * tooltip; stays null when the area id matches none of the six cases.
     */
    protected View tooltipView = null;

    @Override
    @SuppressLint({ "ClickableViewAccessibility", "InflateParams" })
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Enable action bar 'Up' navigation
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Inflate the layout
        mainLayout = (ScrollView) getLayoutInflater().inflate(R.layout.activity_infusion_history, null);
        // The inflated `ScrollView` becomes both the content view and `mainLayout`.
        setContentView(mainLayout);

        // Prepare helper objects
        siteDrawable = getResources().getDrawable(R.drawable.mt_tracker_site_background);
        dividerColor = getResources().getColor(R.color.mt_infusion_black);

        // Get views
        scrollView = (ScrollView) findViewById(R.id.scroll_view);

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        gridView = (ViewGroup) findViewById(R.id.location_site_gridview);
        gridViewContainer = (ViewGroup) findViewById(R.id.container);
        gridViewBackground = (ViewGroup) findViewById(R.id.location_site_background);

        frontButton = (Button) findViewById(R.id.location_site_front_button);
        backButton = (Button) findViewById(R.id.location_site_back_button);
        clearAllButton = (Button) findViewById(R.id.location_history_clear_button);

        // The body images, counters and stars are looked up inside the `frontView` and `backView`
        // pages, not in the activity layout, because those pages are hosted by the pager.
        frontImage = (ImageView) frontView.findViewById(R.id.location_site_front_image);
        backImage = (ImageView) backView.findViewById(R.id.location_site_back_image);

        stomachView = (TextView) frontView.findViewById(R.id.location_site_stomach);
        leftThighView = (TextView) frontView.findViewById(R.id.location_site_left_thigh);
        rightThighView = (TextView) frontView.findViewById(R.id.location_site_right_thigh);
        leftArmView = (TextView) backView.findViewById(R.id.location_site_left_arm);
        rightArmView = (TextView) backView.findViewById(R.id.location_site_right_arm);
        hipsView = (TextView) backView.findViewById(R.id.location_site_hips);

        stomachStar = (ImageView) frontView.findViewById(R.id.location_site_stomach_star);
        leftThighStar = (ImageView) frontView.findViewById(R.id.location_site_left_thigh_star);
        rightThighStar = (ImageView) frontView.findViewById(R.id.location_site_right_thigh_star);
        leftArmStar = (ImageView) backView.findViewById(R.id.location_site_left_arm_star);
        rightArmStar = (ImageView) backView.findViewById(R.id.location_site_right_arm_star);
        hipsStar = (ImageView) backView.findViewById(R.id.location_site_hips_star);

        gridTitleView = (TextView) findViewById(R.id.location_site_gridview_title);
        gridZoomButton = (ImageButton) findViewById(R.id.location_site_gridview_zoom);
        gridImage = (ImageView) findViewById(R.id.location_site_gridview_image);

        logContainer = (ViewGroup) findViewById(R.id.location_history_log_container);

        // Cancel pending tooltips and dismiss the shown one on scroll touches
        scrollView.setOnTouchListener(new ScrollView.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // Passing null removes every pending callback, including the tooltip
                        // runnables and the delayed `showGrid` posted by the log-row listener.
                        handler.removeCallbacksAndMessages(null);
                        dismissTooltip();
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        handler.removeCallbacksAndMessages(null);
                        dismissTooltip();
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        handler.removeCallbacksAndMessages(null);
                        dismissTooltip();
                        break;
                    }
                }

                // Returning false leaves the event to the `ScrollView`, so scrolling still works
                // after the tooltip handling; actions other than down, up and move are ignored.
                return false;
            }
        });

        // Configure view pager
        viewPagerPages.clear();
        // Page changes reach `onPageSelected`, which keeps the front and back buttons in step with
        // the visible page.
        viewPager.setOnPageChangeListener(this);
        viewPagerPages.add(frontView);
        viewPagerPages.add(backView);
        viewPager.setAdapter(new ViewPagerAdapter(viewPagerPages));

        // Button listeners
        frontButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(FRONT);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(BACK);
            }
        });

        clearAllButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Builds a fresh confirmation dialog on each click; confirming clears all sites
                // and closes the activity.
                dialogBuilder().show();
            }
        });


        // Stomach Buttons ----------------------------------------------------------------------------------------------------
        stomachView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each area tap passes `lastSite`'s row and column with `isLastItem` true;
                // `showGrid` only preselects that cell when the tapped area is `lastSite`'s area,
                // so for any other area just the grid appears.
                showGrid(InfusionSite.STOMACH, lastSite.row, lastSite.column, true);
            }
        });

        // Thigh Buttons ----------------------------------------------------------------------------------------------------
        leftThighView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showGrid(InfusionSite.LEFT_THIGH, lastSite.row, lastSite.column, true);
            }
        });

        rightThighView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showGrid(InfusionSite.RIGHT_THIGH, lastSite.row, lastSite.column, true);
            }
        });

        // Hand Buttons ----------------------------------------------------------------------------------------------------
        leftArmView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showGrid(InfusionSite.LEFT_ARM, lastSite.row, lastSite.column, true);
            }
        });

        rightArmView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showGrid(InfusionSite.RIGHT_ARM, lastSite.row, lastSite.column, true);
            }
        });

        // Hips Buttons ----------------------------------------------------------------------------------------------------
        hipsView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showGrid(InfusionSite.HIPS, lastSite.row, lastSite.column, true);
            }
        });


        // Grid Buttons ----------------------------------------------------------------------------------------------------
       gridZoomButton.setOnClickListener(new View.OnClickListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {

                // Hides the overlay and its background together, then drops the grid bitmap; any
                // exception from clearing it is ignored.
                gridView.setVisibility(View.GONE);
                gridViewBackground.setVisibility(View.GONE);

                try {
                    gridImage.setImageDrawable(null);
                } catch(Exception e) {

                }
            }
        });


       // Having a click listener makes the background consume taps, so they do not reach the body
       // pages underneath the overlay.
       gridViewBackground.setOnClickListener(new View.OnClickListener() {

           @Override
           public void onClick(View v) {
               // Filter clicks on the background
           }
       });


        // Set images
        try {
            ImageLoader.getInstance().clearMemoryCache();
            ImageLoader.getInstance().displayImage(
                    "drawable://" + (App.self.female ? R.drawable.mt_female_front : R.drawable.mt_male_front), frontImage,
                    App.self.defaultDisplayImageOptions);

            ImageLoader.getInstance().displayImage(
                    "drawable://" + (App.self.female ? R.drawable.mt_female_back : R.drawable.mt_male_back), backImage,
                    App.self.defaultDisplayImageOptions);
        } catch (Exception e) {

        }

        // Read only here, so later `updateViews` calls work from these same objects.
        list = InfusionSite.getSiteLocations();
        count = InfusionSite.getLocationsCount();

        // Report logEvent
        FlurryAgent.logEvent("Infusion Site", AnalyticsHelper.params("View/Edit", "History"));
    }

    @Override
    protected void onResume() {
        // `updateViews` runs on every resume; only its first-run block is guarded.
        super.onResume();

        // Display data
        updateViews();
    }

    @SuppressLint("InflateParams")
    protected void updateViews() {

        // Any exception inside is caught and logged, which can leave the screen partly updated.
        try {

            // List can be empty after an user clean all
            if (this.list == null || this.list.size() < 1) {
                // Leaves the screen when there is nothing to show, before `list.get(0)` below
                // could fail.
                finish();
                return;
            }

            // Site count per area
            stomachView.setText(count[InfusionSite.STOMACH] == 0 ? "" : String.valueOf(count[InfusionSite.STOMACH]));
            leftThighView.setText(count[InfusionSite.LEFT_THIGH] == 0 ? "" : String.valueOf(count[InfusionSite.LEFT_THIGH]));
            rightThighView.setText(count[InfusionSite.RIGHT_THIGH] == 0 ? "" : String.valueOf(count[InfusionSite.RIGHT_THIGH]));
            leftArmView.setText(count[InfusionSite.LEFT_ARM] == 0 ? "" : String.valueOf(count[InfusionSite.LEFT_ARM]));
            rightArmView.setText(count[InfusionSite.RIGHT_ARM] == 0 ? "" : String.valueOf(count[InfusionSite.RIGHT_ARM]));
            hipsView.setText(count[InfusionSite.HIPS] == 0 ? "" : String.valueOf(count[InfusionSite.HIPS]));

            // Last saved site
            if (lastSite != null) {
                lastSite = null;
            }

            // The first element is taken as the newest site and drives the page, the star, the
            // tooltip anchor and the highlighted grid cell.
            lastSite = list.get(0);

            // Tooltip view object
            tooltipView = null;

            // Last site area
            switch (lastSite.areaId) {
                case InfusionSite.STOMACH:

                    viewPager.setCurrentItem(FRONT);
                    frontButton.setEnabled(false);
                    backButton.setEnabled(true);

                    stomachStar.setVisibility(View.VISIBLE);
                    leftThighStar.setVisibility(View.GONE);
                    rightThighStar.setVisibility(View.GONE);
                    leftArmStar.setVisibility(View.GONE);
                    rightArmStar.setVisibility(View.GONE);
                    hipsStar.setVisibility(View.GONE);

                    tooltipView = stomachView;
                    break;

                case InfusionSite.LEFT_THIGH:

                    viewPager.setCurrentItem(FRONT);
                    frontButton.setEnabled(false);
                    backButton.setEnabled(true);

                    stomachStar.setVisibility(View.GONE);
                    leftThighStar.setVisibility(View.VISIBLE);
                    rightThighStar.setVisibility(View.GONE);
                    leftArmStar.setVisibility(View.GONE);
                    rightArmStar.setVisibility(View.GONE);
                    hipsStar.setVisibility(View.GONE);

                    tooltipView = leftThighView;
                    break;

                case InfusionSite.RIGHT_THIGH:

                    viewPager.setCurrentItem(FRONT);
                    frontButton.setEnabled(false);
                    backButton.setEnabled(true);

                    stomachStar.setVisibility(View.GONE);
                    leftThighStar.setVisibility(View.GONE);
                    rightThighStar.setVisibility(View.VISIBLE);
                    leftArmStar.setVisibility(View.GONE);
                    rightArmStar.setVisibility(View.GONE);
                    hipsStar.setVisibility(View.GONE);

                    tooltipView = rightThighView;
                    break;

                case InfusionSite.LEFT_ARM:

                    viewPager.setCurrentItem(BACK);
                    frontButton.setEnabled(true);
                    backButton.setEnabled(false);

                    stomachStar.setVisibility(View.GONE);
                    leftThighStar.setVisibility(View.GONE);
                    rightThighStar.setVisibility(View.GONE);
                    leftArmStar.setVisibility(View.VISIBLE);
                    rightArmStar.setVisibility(View.GONE);
                    hipsStar.setVisibility(View.GONE);

                    tooltipView = leftArmView;
                    break;

                case InfusionSite.RIGHT_ARM:

                    viewPager.setCurrentItem(BACK);
                    frontButton.setEnabled(true);
                    backButton.setEnabled(false);

                    stomachStar.setVisibility(View.GONE);
                    leftThighStar.setVisibility(View.GONE);
                    rightThighStar.setVisibility(View.GONE);
                    leftArmStar.setVisibility(View.GONE);
                    rightArmStar.setVisibility(View.VISIBLE);
                    hipsStar.setVisibility(View.GONE);

                    tooltipView = rightArmView;
                    break;

                case InfusionSite.HIPS:

                    viewPager.setCurrentItem(BACK);
                    frontButton.setEnabled(true);
                    backButton.setEnabled(false);

                    stomachStar.setVisibility(View.GONE);
                    leftThighStar.setVisibility(View.GONE);
                    rightThighStar.setVisibility(View.GONE);
                    leftArmStar.setVisibility(View.GONE);
                    rightArmStar.setVisibility(View.GONE);
                    hipsStar.setVisibility(View.VISIBLE);

                    tooltipView = hipsView;
                    break;
            }


            // Display every saved site
            logContainer.removeAllViews();

            for (int i = 0; i < list.size(); i++) {

                View view = inflater.inflate(R.layout.list_item_tracker_history, null);

                LogViewHolder holder = new LogViewHolder();

                // Lets the click listener map a row back to its index in `list`.
                holder.position = i;

                holder.date = (TextView) view.findViewById(R.id.location_history_log_date);
                holder.infusion = (TextView) view.findViewById(R.id.location_history_log_infusion);
                holder.location = (TextView) view.findViewById(R.id.location_history_log_location);

                // `datetime` is taken as seconds and multiplied by the long `1000L`, so the
                // product is computed in long arithmetic. For example, 1,500,000,000 seconds
                // becomes 1,500,000,000,000 ms, which is past the int range.
                holder.date.setText(InfusionSite.setSiteDate(list.get(i).datetime * 1000L, "MMMM dd, yyyy", false, "", this));
                holder.infusion.setText(InfusionSite.getDeviceName(list.get(i).deviceId));
                holder.location.setText(InfusionSite.getLocationName(list.get(i).areaId, false));

                view.setTag(holder);
                view.setOnClickListener(logRowClickListener);

                logContainer.addView(view);

                // Dividers go only between rows, so n sites give n rows and n-1 dividers; for
                // example, 3 sites produce 2 dividers.
                if (i != list.size() - 1) {
                    // Add divider
                    View divider = new View(this);
                    // Height is a raw 1 pixel, not density-scaled.
                    divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
                    divider.setBackgroundColor(dividerColor);
                    logContainer.addView(divider);
                }
            }

            // On later resumes the grid keeps its current visibility and no tooltip is scheduled.
            if (firstRun) {

                // Hide grids
                gridView.setVisibility(View.GONE);
                gridViewBackground.setVisibility(View.GONE);

                // Scroll to last saved view
                autoScrollTo(tooltipView);

                // Display tooltip
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        // Runs after `TOOLTIP_DELAY` unless a scroll touch or `onPause` cancels it
                        // first; it shows the device name and a short date built with a newline
                        // separator.
                        showTooltip(tooltipView, 5, null,
                                InfusionSite.getDeviceName(lastSite.deviceId),
                                InfusionSite.setSiteDate(lastSite.datetime * 1000L, "MMM dd, yyyy", true, "\n", InfusionHistoryActivity.this));
                    }
                }, InfusionSite.TOOLTIP_DELAY);

                // Cleared right after scheduling, so a tooltip cancelled by `onPause` is not
                // scheduled again on resume.
                firstRun = false;
            }

        } catch (Exception e) {
            Helper.log("InfusionHistoryActivity.updateViews: " + e);
        }
    }

    protected View.OnClickListener logRowClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Holder attached to the row by `updateViews`; its `position` indexes `list`.
            LogViewHolder holder = (LogViewHolder) v.getTag();

            if (list == null || list.size() <= 0) { return; }

            // Valid as long as `list` is the same list the rows were built from.
            final InfusionSite infusionSite = list.get(holder.position);

            // Moves the pager straight away to the page that holds the site's area.
            switch (infusionSite.areaId) {
                case InfusionSite.STOMACH:
                    viewPager.setCurrentItem(FRONT);
                    break;

                case InfusionSite.LEFT_THIGH:
                    viewPager.setCurrentItem(FRONT);
                    break;

                case InfusionSite.RIGHT_THIGH:
                    viewPager.setCurrentItem(FRONT);
                    break;

                case InfusionSite.LEFT_ARM:
                    viewPager.setCurrentItem(BACK);
                    break;

                case InfusionSite.RIGHT_ARM:
                    viewPager.setCurrentItem(BACK);
                    break;

                case InfusionSite.HIPS:
                    viewPager.setCurrentItem(BACK);
                    break;
            }

            // Opens the grid 500 ms later with `isLastItem` false, so `showGrid` preselects this
            // row's cell in whatever area it lies; a scroll touch or `onPause` before then cancels
            // it.
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    showGrid(infusionSite.areaId, infusionSite.row, infusionSite.column, false);
                }
            }, 500);
        }
    };

    protected void showGrid(int areaId, int row, int column, boolean isLastItem) {
        // Any exception is logged; the overlay may then be left partly built.
        try {

            // Clears the memory cache, then loads the area's grid image by resource id.
            ImageLoader.getInstance().clearMemoryCache();
            ImageLoader.getInstance().displayImage("drawable://" + InfusionSite.setGridImage(areaId), gridImage, App.self.defaultDisplayImageOptions);

            // Remember the shown area for the history dialog
            selectedAreaId = areaId;

            // Clear old items
            if (items != null) {
                items = null;
            }

            // Must be set before `fillGridView`, which reads `items` to mark cells.
            items = InfusionSite.getSiteLocationsByAreaId(areaId, InfusionSite.SITE_LIMIT);

            // Fill grid view
            fillGridView(areaId);

            // Set location name
            gridTitleView.setText(InfusionSite.getLocationName(areaId, true));

            // Show grid
            gridView.setVisibility(View.VISIBLE);
            gridViewBackground.setVisibility(View.VISIBLE);

            // Walks each row, then each cell, to find the cell whose stored `(row, column)` pair
            // matches the requested one.
            for (int i=0; i<gridViewContainer.getChildCount(); i++) {

                // Get rows
                ViewGroup rowView = (ViewGroup) gridViewContainer.getChildAt(i);

                for (int j=0; j<rowView.getChildCount(); j++) {

                    // Get cells
                    View cell = rowView.getChildAt(j);

                    // Holder created by `fillGridView`; `gridItemCell` holds the cell's row and
                    // column.
                    final ViewHolder holder = (ViewHolder) cell.getTag();

                    // Select last item
                    if (row == holder.gridItemCell.first && column == holder.gridItemCell.second
                            && areaId == lastSite.areaId && isLastItem) {

                        // Scroll to last saved item
                        autoScrollTo(holder.gridItemText);

                        // After `TOOLTIP_DELAY`, shows `lastSite`'s date with second argument 1
                        // when the cell holds more than one site, otherwise 0, then records the
                        // cell for the history button; a cancelled runnable leaves the previous
                        // selection in place.
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {

                                // `items` is read when the runnable runs, not when it was posted.
                                if (items[holder.gridItemCell.first][holder.gridItemCell.second].getCount() > 1) {

                                    showTooltip(holder.gridItemText, 1, null,
                                            InfusionSite.setSiteDate(lastSite.datetime * 1000L, "MMMM dd, yyyy", true, " ", InfusionHistoryActivity.this),
                                            null);
                                }
                                else {

                                    showTooltip(holder.gridItemText, 0, null,
                                            InfusionSite.setSiteDate(lastSite.datetime * 1000L, "MMMM dd, yyyy", true, " ", InfusionHistoryActivity.this),
                                            null);
                                }

                                selectedRow = row;
                                selectedColumn = column;
                            }

                        }, InfusionSite.TOOLTIP_DELAY);
                    }
                    // Select the selected item
                    else if (row == holder.gridItemCell.first && column == holder.gridItemCell.second && !isLastItem) {

                        // Scroll to the selected item
                        autoScrollTo(holder.gridItemText);

                        // Same as the previous branch, but uses the cell's own `gridItemDatetime`
                        // and a fixed 500 ms delay.
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {

                                if (items[holder.gridItemCell.first][holder.gridItemCell.second].getCount() > 1) {

                                    showTooltip(holder.gridItemText, 1, null,
                                            InfusionSite.setSiteDate(holder.gridItemDatetime * 1000L, "MMMM dd, yyyy", true, " ", InfusionHistoryActivity.this),
                                            null);
                                }
                                else {

                                    showTooltip(holder.gridItemText, 0, null,
                                            InfusionSite.setSiteDate(holder.gridItemDatetime * 1000L, "MMMM dd, yyyy", true, " ", InfusionHistoryActivity.this),
                                            null);
                                }


                                selectedRow = row;
                                selectedColumn = column;
                            }

                        }, 500);
                    }
                }
            }
        }
        catch (Exception e) {
            Helper.log("InfusionHistoryActivity.showGrid: " + e);
        }

    }


    @SuppressLint("InflateParams")
    protected void fillGridView(int areaId) {

        // Clears first so a null `items` leaves an empty grid rather than the previous area's
        // cells.
        gridViewContainer.removeAllViews();

        if (items == null) {
            return;
        }

        // Builds `GRID_SIDE` rows of `GRID_SIDE` cells, each with weight 1 so they share the space
        // equally; `items` must have at least that many rows and columns.
        for (int i=0; i< InfusionSite.GRID_SIDE; i++) {

            LinearLayout row = new LinearLayout(this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
            row.setLayoutParams(layoutParams);

            for (int j=0; j< InfusionSite.GRID_SIDE; j++) {

                View cell = getLayoutInflater().inflate(R.layout.view_grid_item, null);

                ViewHolder holder = new ViewHolder();

                cell.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));

                holder.gridItemImage = (ImageView) cell.findViewById(R.id.grid_item_image);
                holder.gridItemImageMultiple = (ImageView) cell.findViewById(R.id.grid_item_multiple_image);
                holder.gridItemText = (TextView) cell.findViewById(R.id.grid_item_text);

                // Records the cell's row and column for the click listener and `showGrid`.
                holder.gridItemCell = new Pair<Integer, Integer>(i, j);
                holder.gridItemCount = 0;

                // Set object
                cell.setTag(holder);

                // Set listener
                cell.setOnClickListener(cellClickListener);

                // A null cell or one with a count of zero or less keeps its inflated look; its
                // click listener returns early.
                if (items[i][j] == null ||
                        (items[i][j] != null && items[i][j].getCount() <= 0)) {
                    // Skip
                }
                else {

                    // Mark item on the grid
                    cell.setBackgroundDrawable(gridItemDrawable);
                    // An occupied cell gets the marked background, a visible label and the
                    // datetime that its tooltip shows.
                    holder.gridItemText.setVisibility(View.VISIBLE);

                    holder.gridItemDatetime = items[i][j].getDatetime();

                    // The count label is set only for cells holding more than one site.
                    if (items[i][j].getCount() > 1) {
                        holder.gridItemText.setText(InfusionSite.setCountLabel(items[i][j].getCount()));
                    }

                    holder.gridItemCount = items[i][j].getCount();

                    // Set transparency
                    cell.setAlpha((float) InfusionSite.calculateTransparency(items[i][j].getNumber()));

                    // Mark last selected item
                    if (lastSite.areaId == areaId && lastSite.row == i && lastSite.column == j) {

                        // Set different image
                        if (items[i][j].getCount() > 1) {
                            holder.gridItemImage.setVisibility(View.GONE);
                            holder.gridItemImageMultiple.setVisibility(View.VISIBLE);
                        }
                        else {
                            holder.gridItemImage.setVisibility(View.VISIBLE);
                            holder.gridItemImageMultiple.setVisibility(View.GONE);
                        }

                        // Set last saved site transparency
                        cell.setAlpha(1.0f);
                    }
                }

                row.addView(cell);
            }

            gridViewContainer.addView(row);
        }
    }

    protected View.OnClickListener cellClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Holder set by `fillGridView`; it identifies which cell of `items` was tapped.
            ViewHolder holder = (ViewHolder) v.getTag();

            // Block when there is no records
            if (items[holder.gridItemCell.first][holder.gridItemCell.second] == null
                    || (items[holder.gridItemCell.first][holder.gridItemCell.second] != null
                        && items[holder.gridItemCell.first][holder.gridItemCell.second].getCount() <= 0)) {
                return;
            }

            // Last saved site
            if (lastSite.areaId == selectedAreaId
                    && lastSite.row == holder.gridItemCell.first && lastSite.column == holder.gridItemCell.second) {

                // The second argument is 1 when the cell holds more than one site and 0 otherwise;
                // for example, a count of 3 gives 1.
                if (items[holder.gridItemCell.first][holder.gridItemCell.second].getCount() > 1) {
                    // Show tooltip
                    showTooltip(v, 1, null,
                            InfusionSite.setSiteDate(lastSite.datetime * 1000L, "MMMM dd, yyyy", true, " ", InfusionHistoryActivity.this),
                            null);
                }
                else {
                    // Show tooltip
                    showTooltip(v, 0, null,
                            InfusionSite.setSiteDate(lastSite.datetime * 1000L, "MMMM dd, yyyy", true, " ", InfusionHistoryActivity.this),
                            null);
                }

                // Both branches store the tapped cell so `onHistoryButtonClick` can look up its
                // sites.
                selectedRow = lastSite.row;
                selectedColumn = lastSite.column;
            }
            else {

                // Show tooltip
                if (items[holder.gridItemCell.first][holder.gridItemCell.second].getCount() > 1) {

                    // Other cells show the cell's own date, taken from `gridItemDatetime`.
                    showTooltip(v, 1, null,
                            InfusionSite.setSiteDate(holder.gridItemDatetime * 1000L, "MMMM dd, yyyy", true, " ", InfusionHistoryActivity.this),
                            null);
                }
                else {
                    // Show tooltip
                    showTooltip(v, 0, null,
                            InfusionSite.setSiteDate(holder.gridItemDatetime * 1000L, "MMMM dd, yyyy", true, " ", InfusionHistoryActivity.this),
                            null);

                }

                selectedRow = holder.gridItemCell.first;
                selectedColumn = holder.gridItemCell.second;
            }
        }
    };

    protected AlertDialog.Builder dialogBuilder() {

        // Returns an unshown builder; the dialog can be cancelled with back or an outside tap.
        return new AlertDialog.Builder(this)
            .setCancelable(true)
            .setMessage(R.string.mt_infusion_history_dialog_text)
            .setPositiveButton(R.string.mt_infusion_history_dialog_clear, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int id) {

                    // Clears every stored site, then closes the dialog and the activity, so the
                    // emptied history is not displayed.
                    InfusionSite.removeAllSites();

                    dialog.dismiss();
                    finish();
                }
            })
            .setNegativeButton(R.string.mt_infusion_history_dialog_keep, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
    }


    @Override
    protected void onPause() {
        // Drops pending tooltips and grid openings so they do not fire while the activity is in
        // the background.
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }


    @SuppressWarnings("deprecation")
    @Override
    protected void onDestroy() {

        try {

            // Releases the three image drawables and cancels pending callbacks; exceptions are
            // ignored so `super.onDestroy()` still runs.
            frontImage.setImageDrawable(null);
            backImage.setImageDrawable(null);
            gridImage.setImageDrawable(null);

            handler.removeCallbacksAndMessages(null);

        } catch(Exception e) {

        }
        super.onDestroy();
    }



    /**
     * Tag on each log row; `position` is the row's index in `list`.
     */
    protected static class LogViewHolder {

        int position;

        TextView date;
        TextView infusion;
        TextView location;
    }


    @Override
    public void onHistoryButtonClick() {

        try {

            // Uses the cell and area last stored by `showGrid` or a cell tap; before any selection
            // all three are -1.
            List<InfusionSite> infusionSites = InfusionSite.getByCoordinates(selectedRow, selectedColumn, selectedAreaId);
            // A null or empty result shows nothing.
            if (infusionSites == null || infusionSites.size() == 0) { return; }

            InfusionSite.dialogBuilder(this, infusionSites).create().show();
        }
        catch (Exception e) {
            Helper.log("InfusionHistoryActivity.onHistoryButtonClick: " + e);
        }
    }

    @Override
    public void onPageSelected(int position) {

        // Disables the button for the visible page, so only the other page's button can be tapped;
        // other positions leave both buttons as they are.
        switch (position) {
            case FRONT:
                frontButton.setEnabled(false);
                backButton.setEnabled(true);
                break;

            case BACK:
                frontButton.setEnabled(true);
                backButton.setEnabled(false);
                break;
        }
    }

    protected void autoScrollTo(final View view) {

        try {

            // Waits for the next layout pass so the target view has its final position before the
            // scroll is decided.
            mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                @SuppressLint("NewApi")
                public void onGlobalLayout() {

                    // Removes itself on the first call so it runs once; releases before
                    // `JELLY_BEAN` only have the older-named removal method.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        mainLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    else {
                        mainLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }

                    // Scrolls only when the target view is not already visible in `scrollView`.
                    if (!isViewVisible(scrollView, view)) {

                        scrollView.post(new Runnable() {

                            @Override
                            public void run() {
                                // Jumps to the top first, then smooth-scrolls to the y of the
                                // view's bottom edge; the scroll is posted so it runs after the
                                // current layout callback.
                                scrollView.fullScroll(View.FOCUS_UP);
                                scrollView.smoothScrollTo(0, view.getBottom());
                            }
                        });
                    }
                }
            });

        }
        catch (Exception e) {
            // Do nothing
        }
    }
}
