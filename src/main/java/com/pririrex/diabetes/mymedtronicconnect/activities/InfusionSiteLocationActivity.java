/*
 * Lets the user pick an infusion site as a body area and then a cell in that area's grid, and
 * hands the choice back through the shared App.self.infusionSite object when they save. Two pages
 * (front and back body images) each carry area labels; tapping a label runs showGrid, which loads
 * stored cell history into realItems and draws it through fillGridView. A cell tap records row,
 * column and previousAreaId, refreshes the per-area counts in tempCount, redraws the grid with the
 * pending pick added and snapshots that grid into lastItems for saving. updateLocationsCount must
 * run before fillGridView because the grid reads tempCount. The selection fields are kept across
 * recreation through the saved-instance Bundle.
 */
package com.pririrex.diabetes.mymedtronicconnect.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.pririrex.diabetes.mymedtronicconnect.App;
import com.pririrex.diabetes.mymedtronicconnect.R;
import com.pririrex.diabetes.mymedtronicconnect.adapters.ViewPagerAdapter;
import com.pririrex.diabetes.mymedtronicconnect.models.GridItem;
import com.pririrex.diabetes.mymedtronicconnect.models.InfusionSite;
import com.pririrex.diabetes.mymedtronicconnect.utils.AnalyticsHelper;
import com.pririrex.diabetes.mymedtronicconnect.utils.Helper;
import com.pririrex.diabetes.mymedtronicconnect.widget.CustomWebView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Date;
import java.util.List;

public class InfusionSiteLocationActivity extends BaseGridActivity {

    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate to restore the page and
     * the pending selection.
     */
    public static final String BODY_SIDE = "BODY_SIDE";
    public static final String AREA_ID = "AREA_ID";
    public static final String TEMP_AREA_ID = "TEMP_AREA_ID";
    public static final String ROW = "ROW";
    public static final String COLUMN = "COLUMN";
    protected int selectedSide = FRONT;

    protected ImageView frontImage;
    protected ImageView backImage;
    protected ImageView gridImage;
    protected TextView gridTitleView;

    protected Button frontButton;
    protected Button backButton;
    protected Button tipsButton;
    protected Button saveButton;
    protected ImageButton gridZoomButton;

    protected Drawable siteDrawable;
    protected String siteTitle;
    protected String siteNew;
    protected String siteRecent;
    protected String siteWarning;

    /**
     * Grids indexed [row][column], GRID_SIDE on each side: realItems holds the stored history of
     * the shown area, tempItems that history plus the pending pick, and lastItems the copy handed
     * over on save.
     */
    protected GridItem[][] tempItems = null;
    protected GridItem[][] realItems = null;
    protected GridItem[][] lastItems = null;


    protected TextView stomachView;
    protected TextView leftThighView;
    protected TextView rightThighView;
    protected TextView leftArmView;
    protected TextView rightArmView;
    protected TextView hipsView;

    protected ViewGroup gridView;
    protected ViewGroup gridViewContainer;
    protected ViewGroup gridViewBackground;

    /**
     * Per-area use totals indexed by the InfusionSite area constants; realCount comes from storage
     * once in onCreate, and tempCount is realCount plus the pending pick.
     */
    protected int[] realCount = null;
    protected int[] tempCount = null;

    /**
     * areaId is the area whose grid was last opened, previousAreaId the area in which the current
     * row and column were picked; the pick only counts and draws while the two are equal. -1 means
     * nothing chosen.
     */
    protected int areaId = -1;
    protected int previousAreaId = -1;
    protected int row = -1;
    protected int column = -1;
    /**
     * Set by any cell tap and cleared by remove; Save is enabled only while this is true and a
     * full selection exists.
     */
    protected boolean siteAccepted = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_infusion_site_location);

        siteDrawable = getResources().getDrawable(R.drawable.mt_tracker_site_background);

        siteTitle = getResources().getString(R.string.mt_infusion_site_location_site_title);
        siteNew = getResources().getString(R.string.mt_infusion_site_location_site_new);
        siteRecent = getResources().getString(R.string.mt_infusion_site_location_site_recent);
        siteWarning = getResources().getString(R.string.mt_infusion_site_location_site_warning);

        viewPager = (ViewPager) findViewById(R.id.view_pager);

        // The page list comes from the base class, so it is cleared before adding the two pages to
        // keep a recreated activity from holding duplicate pages.
        viewPagerPages.clear();

        viewPager.setOnPageChangeListener(this);

        // Page order sets the pager positions: front first, then back, which is how the FRONT and
        // BACK values passed to setCurrentItem are matched.
        viewPagerPages.add(frontView);
        viewPagerPages.add(backView);

        viewPager.setAdapter(new ViewPagerAdapter(viewPagerPages));

        frontImage = (ImageView) frontView.findViewById(R.id.location_site_front_image);
        backImage = (ImageView) backView.findViewById(R.id.location_site_back_image);

        stomachView = (TextView) frontView.findViewById(R.id.location_site_stomach);
        leftThighView = (TextView) frontView.findViewById(R.id.location_site_left_thigh);
        rightThighView = (TextView) frontView.findViewById(R.id.location_site_right_thigh);

        leftArmView = (TextView) backView.findViewById(R.id.location_site_left_arm);
        rightArmView = (TextView) backView.findViewById(R.id.location_site_right_arm);
        hipsView = (TextView) backView.findViewById(R.id.location_site_hips);

        gridView = (ViewGroup) findViewById(R.id.location_site_gridview);
        gridViewContainer = (ViewGroup) findViewById(R.id.container);
        gridViewBackground = (ViewGroup) findViewById(R.id.location_site_background);

        frontButton = (Button) findViewById(R.id.location_site_front_button);
        backButton = (Button) findViewById(R.id.location_site_back_button);
        tipsButton = (Button) findViewById(R.id.location_site_tips_button);
        saveButton = (Button) findViewById(R.id.location_site_save_button);

        gridTitleView = (TextView) findViewById(R.id.location_site_gridview_title);
        gridZoomButton = (ImageButton) findViewById(R.id.location_site_gridview_zoom);
        gridImage = (ImageView) findViewById(R.id.location_site_gridview_image);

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

        tipsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogBuilder(getString(R.string.mt_infusion_tips_rotation), getString(R.string.mt_tips_rotation))
                        .create().show();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving needs a complete selection; with any of the three still -1 the click does
                // nothing and the screen stays open.
                if (areaId >= 0 && row >= 0 && column >= 0) {

                    // The stored area is previousAreaId, the area where the cell was tapped, not
                    // areaId, which only tracks the grid opened last.
                    App.self.infusionSite.areaId = previousAreaId;
                    App.self.infusionSite.row = row;
                    App.self.infusionSite.column = column;

                    if (App.self.infusionSite.lastItems != null) {
                        App.self.infusionSite.lastItems = null;
                    }
                    // Each non-null cell is copied into a fresh GridItem, so the shared object
                    // gets its own cells rather than the ones this screen keeps reusing.
                    App.self.infusionSite.lastItems = new GridItem[InfusionSite.GRID_SIDE][InfusionSite.GRID_SIDE];

                    for (int i = 0; i < InfusionSite.GRID_SIDE; i++) {
                        for (int j = 0; j < InfusionSite.GRID_SIDE; j++) {
                            if (lastItems[i][j] != null) {
                                App.self.infusionSite.lastItems[i][j] = new GridItem(lastItems[i][j].getCount(), lastItems[i][j].getNumber(), lastItems[i][j].getDatetime());
                            }
                        }
                    }

                    // Disabling the button before finish keeps a second tap from running the copy
                    // again while the activity closes.
                    saveButton.setEnabled(false);
                    finish();
                }
            }
        });

        stomachView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGrid(InfusionSite.STOMACH);
            }
        });

        leftThighView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGrid(InfusionSite.LEFT_THIGH);
            }
        });

        rightThighView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGrid(InfusionSite.RIGHT_THIGH);
            }
        });

        leftArmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGrid(InfusionSite.LEFT_ARM);
            }
        });

        rightArmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGrid(InfusionSite.RIGHT_ARM);
            }
        });

        hipsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGrid(InfusionSite.HIPS);
            }
        });

        gridZoomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the grid overlay and drops its image; the selection fields are left as
                // they are, so the pending pick stays counted on the area labels.
                gridView.setVisibility(View.GONE);
                gridViewBackground.setVisibility(View.GONE);

                try {
                    gridImage.setImageDrawable(null);
                } catch (Exception ignored) {
                }
            }
        });

        // An empty listener still makes the overlay clickable, so taps on it are consumed instead
        // of reaching the area labels on the pages below.
        gridViewBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // The starting selection is the one already held in the shared object; when that has an
        // area, it is treated as picked in that area so the grid and counts show it.
        areaId = App.self.infusionSite.areaId;
        row = App.self.infusionSite.row;
        column = App.self.infusionSite.column;

        if (areaId != -1) {
            previousAreaId = areaId;
        }

        // A saved Bundle wins over the shared object, so a pick made before recreation replaces
        // whatever the shared object holds.
        if (savedInstanceState != null) {
            //restore last states
            selectedSide = savedInstanceState.getInt(BODY_SIDE);

            areaId = savedInstanceState.getInt(AREA_ID);
            previousAreaId = savedInstanceState.getInt(TEMP_AREA_ID);
            row = savedInstanceState.getInt(ROW);
            column = savedInstanceState.getInt(COLUMN);
        }

        try {
            ImageLoader.getInstance().clearMemoryCache();
            ImageLoader.getInstance().displayImage("drawable://" + (App.self.female ? R.drawable.mt_female_front : R.drawable.mt_male_front), frontImage, App.self.defaultDisplayImageOptions);
            ImageLoader.getInstance().displayImage("drawable://" + (App.self.female ? R.drawable.mt_female_back : R.drawable.mt_male_back), backImage, App.self.defaultDisplayImageOptions);
        } catch (Exception ignored) {
        }

        // Stored totals are read once; later changes show only through tempCount, which
        // updateLocationsCount rebuilds from this array.
        realCount = InfusionSite.getLocationsCount();

        FlurryAgent.logEvent("Infusion Site", AnalyticsHelper.params("View/Edit", "Select Location"));

    }

    @Override
    protected void onResume() {
        super.onResume();

        // updateViews runs before updateLocationsCount here because it only touches buttons;
        // neither draws the grid.
        updateViews();
        updateLocationsCount();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        //save states
        outState.putInt(BODY_SIDE, selectedSide);

        outState.putInt(AREA_ID, areaId);
        outState.putInt(TEMP_AREA_ID, previousAreaId);
        outState.putInt(ROW, row);
        outState.putInt(COLUMN, column);
    }

    @Override
    protected void onDestroy() {
        try {
            frontImage.setImageDrawable(null);
            backImage.setImageDrawable(null);

            gridImage.setImageDrawable(null);
        } catch (Exception ignored) {

        }
        super.onDestroy();
    }

    /**
     * Sets the page buttons so the button for the side already shown is disabled, and enables Save
     * only for a full selection that a cell tap has accepted. A selection restored from the shared
     * object or a Bundle leaves Save disabled until the user taps a cell again, since siteAccepted
     * is not saved.
     */
    protected void updateViews() {
        switch (selectedSide) {
            case FRONT:
                frontButton.setEnabled(false);
                backButton.setEnabled(true);
                break;
            case BACK:
                frontButton.setEnabled(true);
                backButton.setEnabled(false);
                break;
        }

        if (areaId >= 0 && row >= 0 && column >= 0 && siteAccepted) {
            saveButton.setEnabled(true);
        } else {
            saveButton.setEnabled(false);
        }
    }

    /**
     * Switches the open area: loads up to SITE_LIMIT stored entries for it into realItems,
     * redraws, and sets the title. Any exception is logged and the grid is left in whatever state
     * it reached.
     */
    protected void showGrid(int areaId) {
        try {
            ImageLoader.getInstance().clearMemoryCache();
            ImageLoader.getInstance().displayImage("drawable://" + InfusionSite.setGridImage(areaId), gridImage, App.self.defaultDisplayImageOptions);

            // Only areaId changes; previousAreaId still points at the area of the current pick, so
            // opening another area's grid shows that area without the pick.
            this.areaId = areaId;

            if (realItems != null) {
                realItems = null;
            }

            realItems = InfusionSite.getSiteLocationsByAreaId(this.areaId, InfusionSite.SITE_LIMIT);

            fillGridView();

            gridTitleView.setText(InfusionSite.getLocationName(this.areaId, true));
        } catch (Exception e) {
            Helper.log("InfusionSiteLocationActivity.showGrid: " + e);
        }
    }

    /**
     * Rebuilds the whole grid from realItems plus the pending pick and opens the overlay if
     * hidden. It needs tempCount from updateLocationsCount; if tempCount is null the lookup throws
     * and the exception is logged with the grid half built.
     */
    @SuppressLint("InflateParams")
    protected void fillGridView() {
        try {
            gridViewContainer.removeAllViews();

            if (areaId != -1) {

                if (tempItems != null) {
                    tempItems = null;
                }

                // Cells are copied so that adding the pending pick below never changes realItems,
                // which findNeighbors and the tap listener still read as stored history.
                tempItems = new GridItem[InfusionSite.GRID_SIDE][InfusionSite.GRID_SIDE];

                for (int i = 0; i < InfusionSite.GRID_SIDE; i++) {
                    for (int j = 0; j < InfusionSite.GRID_SIDE; j++) {
                        if (realItems[i][j] != null)
                            tempItems[i][j] = new GridItem(realItems[i][j].getCount(), realItems[i][j].getNumber(), realItems[i][j].getDatetime());
                    }
                }

                if (row >= 0 && column >= 0 && areaId == previousAreaId) {
                    // When the area's total is already at SITE_LIMIT, the history is reloaded with
                    // one entry fewer so the pending pick takes the place of the dropped entry;
                    // for example with a limit of 5, four stored entries plus the pick are drawn.
                    if (tempCount[areaId] == InfusionSite.SITE_LIMIT) {
                        tempItems = null;
                        tempItems = InfusionSite.getSiteLocationsByAreaId(areaId, InfusionSite.SITE_LIMIT - 1);
                        try {
                            Thread.sleep(100);
                        } catch (Exception ignored) {
                        }
                    }

                    if (tempItems[row][column] == null) {
                        // A new cell starts at count 1 with the time in whole seconds since the
                        // epoch, cast to int, the same unit calculateDate multiplies by 1000 to
                        // turn back into milliseconds.
                        tempItems[row][column] = new GridItem(1, 0, (int) (System.currentTimeMillis() / 1000L));
                    } else {
                        tempItems[row][column].setCount(tempItems[row][column].getCount() + 1);
                        tempItems[row][column].setDatetime((int) (System.currentTimeMillis() / 1000L));
                    }
                }

                for (int i = 0; i < InfusionSite.GRID_SIDE; i++) {
                    LinearLayout cellsLayout = new LinearLayout(this);

                    // Weight 1 on each row and each cell splits the container evenly into a
                    // GRID_SIDE by GRID_SIDE layout.
                    cellsLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));

                    for (int j = 0; j < InfusionSite.GRID_SIDE; j++) {
                        View view = getLayoutInflater().inflate(R.layout.view_grid_item, null);

                        ViewHolder holder = new BaseGridActivity.ViewHolder();

                        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));

                        holder.gridItemImage = (ImageView) view.findViewById(R.id.grid_item_image);
                        holder.gridItemImageMultiple = (ImageView) view.findViewById(R.id.grid_item_multiple_image);
                        holder.gridItemText = (TextView) view.findViewById(R.id.grid_item_text);
                        // The cell's own row and column travel in the tag so the shared click
                        // listener knows which cell was tapped.
                        holder.gridItemCell = new Pair<>(i, j);
                        holder.gridItemCount = 0;

                        view.setTag(holder);
                        view.setOnClickListener(cellClickListener);

                        // Only used cells get the background and text; the label shows a count
                        // only above 1, and transparency comes from the entry's number through
                        // calculateTransparency.
                        if (tempItems[i][j] != null && tempItems[i][j].getCount() > 0) {

                            view.setBackgroundDrawable(gridItemDrawable);
                            holder.gridItemText.setVisibility(View.VISIBLE);

                            holder.gridItemDatetime = tempItems[i][j].getDatetime();

                            if (tempItems[i][j].getCount() > 1) {
                                holder.gridItemText.setText(InfusionSite.setCountLabel(tempItems[i][j].getCount()));
                            }

                            holder.gridItemCount = tempItems[i][j].getCount();
                            view.setAlpha((float) InfusionSite.calculateTransparency(tempItems[i][j].getNumber()));

                            // The picked cell is drawn fully opaque with the single or multiple
                            // image, depending on whether its count after the pick is 1 or more.
                            if (row == i && column == j && areaId == previousAreaId) {
                                if (tempItems[i][j].getCount() > 1) {
                                    holder.gridItemImage.setVisibility(View.GONE);
                                    holder.gridItemImageMultiple.setVisibility(View.VISIBLE);
                                } else {
                                    holder.gridItemImage.setVisibility(View.VISIBLE);
                                    holder.gridItemImageMultiple.setVisibility(View.GONE);
                                }

                                view.setAlpha(1f);
                            }
                        }

                        cellsLayout.addView(view);
                    }
                    gridViewContainer.addView(cellsLayout);
                }

                // Both views are shown only when both are hidden, so a redraw while the overlay is
                // open leaves it as is.
                if (gridView.getVisibility() != View.VISIBLE && gridViewBackground.getVisibility() != View.VISIBLE) {
                    gridView.setVisibility(View.VISIBLE);
                    gridViewBackground.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            Helper.log("InfusionSiteLocationActivity.fillGridView: " + e);
        }
    }

    protected View.OnClickListener cellClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The branch uses realItems, the stored history, so a cell counts as new when it had
            // no stored use even if it was picked before.
            ViewHolder holder = (ViewHolder) v.getTag();

            if (realItems[holder.gridItemCell.first][holder.gridItemCell.second] == null || realItems[holder.gridItemCell.first][holder.gridItemCell.second].getCount() <= 0) {
                // new location
                if ((findNeighbors(holder.gridItemCell.first, holder.gridItemCell.second) == 0)) {
                    showTooltip(v, 3, siteTitle, siteNew, null);
                    siteAccepted = true;
                } else {
                    // close to recently used site
                    showTooltip(v, 3, siteTitle, siteWarning, null);
                    siteAccepted = true;
                }
            } else {
                // re-use site
                showTooltip(v, 4, siteTitle, siteRecent, null);
                siteAccepted = true;
            }

            row = holder.gridItemCell.first;
            column = holder.gridItemCell.second;

            // Marks the open area as the area of the pick, which is what lets updateLocationsCount
            // and fillGridView include it.
            previousAreaId = areaId;

            // Counts must be rebuilt before fillGridView, which reads tempCount[areaId] to decide
            // whether to reload the history one entry short.
            updateLocationsCount();

            fillGridView();
            updateViews();

            if (lastItems != null) {
                lastItems = null;
            }

            // Snapshot of the grid just drawn, including the pick, kept for the save button to
            // copy into the shared object.
            lastItems = new GridItem[InfusionSite.GRID_SIDE][InfusionSite.GRID_SIDE];

            for (int i = 0; i < InfusionSite.GRID_SIDE; i++) {
                for (int j = 0; j < InfusionSite.GRID_SIDE; j++) {
                    if (tempItems[i][j] != null) {
                        lastItems[i][j] = new GridItem(tempItems[i][j].getCount(), tempItems[i][j].getNumber(), tempItems[i][j].getDatetime());
                    }
                }
            }
        }
    };

    /**
     * Sums the stored use counts of the eight cells around (i, j); cells off the grid count 0
     * through itemAt. For the corner (0, 0) only (0, 1), (1, 0) and (1, 1) can add, so counts 2, 0
     * and 1 give 3.
     */
    protected int findNeighbors(int i, int j) {
        return itemAt(i - 1, j - 1)
                + itemAt(i - 1, j)
                + itemAt(i - 1, j + 1)
                + itemAt(i, j - 1)
                + itemAt(i, j + 1)
                + itemAt(i + 1, j - 1)
                + itemAt(i + 1, j)
                + itemAt(i + 1, j + 1);
    }

    /**
     * Turns a cell's stored seconds into a date string with the month spelled out; realItems[i][j]
     * must be non-null.
     */
    protected String calculateDate(int i, int j) {
        Date date = new Date(realItems[i][j].getDatetime() * 1000L);

        return Helper.formatDate(date, "MMMM dd, yyyy");
    }

    /**
     * Bounds-checked read of a stored count: any index outside 0 to GRID_SIDE - 1 or an empty cell
     * gives 0, so callers need not check edges.
     */
    protected int itemAt(int i, int j) {
        if (i >= 0 && i < InfusionSite.GRID_SIDE && j >= 0 && j < InfusionSite.GRID_SIDE && realItems[i][j] != null) {
            return realItems[i][j].getCount();
        } else {
            return 0;
        }
    }

    /**
     * Rebuilds tempCount as realCount plus one for the pending pick in its area, capped at
     * SITE_LIMIT, and writes the totals on the six area labels, leaving a label blank at 0. For
     * example a stored total of 2 below the limit shows 3 once a cell there is picked.
     */
    protected void updateLocationsCount() {
        if (tempCount != null) {
            tempCount = null;
        }

        // Sized for the six area constants; realCount must not be longer than six or the copy
        // throws.
        tempCount = new int[6];

        System.arraycopy(realCount, 0, tempCount, 0, realCount.length);

        if (row >= 0 && column >= 0 && areaId == previousAreaId) {
            if (tempCount[areaId] < InfusionSite.SITE_LIMIT) {
                tempCount[areaId]++;
            } else {
                tempCount[areaId] = InfusionSite.SITE_LIMIT;
            }
        }

        stomachView.setText((tempCount[InfusionSite.STOMACH] == 0) ? "" : (String.valueOf(tempCount[InfusionSite.STOMACH])));
        leftThighView.setText((tempCount[InfusionSite.LEFT_THIGH] == 0) ? "" : (String.valueOf(tempCount[InfusionSite.LEFT_THIGH])));
        rightThighView.setText((tempCount[InfusionSite.RIGHT_THIGH] == 0) ? "" : (String.valueOf(tempCount[InfusionSite.RIGHT_THIGH])));
        leftArmView.setText((tempCount[InfusionSite.LEFT_ARM] == 0) ? "" : (String.valueOf(tempCount[InfusionSite.LEFT_ARM])));
        rightArmView.setText((tempCount[InfusionSite.RIGHT_ARM] == 0) ? "" : (String.valueOf(tempCount[InfusionSite.RIGHT_ARM])));
        hipsView.setText((tempCount[InfusionSite.HIPS] == 0) ? "" : (String.valueOf(tempCount[InfusionSite.HIPS])));
    }

    /**
     * Builds, without showing, a dialog whose body is a web view filled with the given content and
     * whose single button closes it.
     */
    @SuppressLint("InflateParams")
    protected AlertDialog.Builder dialogBuilder(String title, String content) {

        ViewGroup body = (ViewGroup) getLayoutInflater().inflate(R.layout.dialog_tips, null);

        CustomWebView customWebView = (CustomWebView) body.findViewById(R.id.webView);
        setWebViewContent(customWebView, content, false, null, null);

        return new AlertDialog.Builder(this)
                .setTitle(title)
                .setCancelable(true)
                .setView(body)
                .setPositiveButton(R.string.mt_infusion_tips_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Clears the pick: counts and grid are rebuilt without it and Save is disabled. previousAreaId
     * is kept, so a later tap in another area replaces it anyway.
     */
    @Override
    public void onRemoveButtonClick() {

        row = -1;
        column = -1;

        siteAccepted = false;

        dismissTooltip();

        updateLocationsCount();
        fillGridView();

        updateViews();

    }

    /**
     * Shows the stored history of the picked cell in the open area; with no entries nothing
     * appears, and errors are only logged.
     */
    @Override
    public void onHistoryButtonClick() {
        try {
            List<InfusionSite> infusionSiteList = InfusionSite.getByCoordinates(row, column, areaId);

            if (infusionSiteList != null && infusionSiteList.size() != 0) {
                InfusionSite.dialogBuilder(this, infusionSiteList).create().show();
            }
        } catch (Exception e) {
            Helper.log("InfusionSiteLocationActivity.onHistoryButtonClick: " + e);
        }
    }

    /**
     * The page position becomes the selected side, which updateViews compares with FRONT and BACK
     * to toggle the page buttons.
     */
    @Override
    public void onPageSelected(int position) {
        selectedSide = position;

        updateViews();
    }
}
