/*
 * Records where and when an infusion set was placed, working on a draft held in
 * App.self.infusionSite, where -1 in any field means that value is not chosen yet. A fully empty
 * draft first opens the location picker for a result, and if the draft is still empty on return
 * the screen closes. Each resume redraws the form; once an area and cell are set, it shows the
 * area image, rebuilds the grid of earlier sites from lastItems, and schedules a tooltip on the
 * selected cell. Tapping a cell with history shows a tooltip and stores its coordinates for
 * onHistoryButtonClick. Saving stores the entry, may schedule a change reminder, clears the draft
 * and returns RESULT_OK.
 */
package com.pririrex.diabetes.mymedtronicconnect.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.pririrex.diabetes.mymedtronicconnect.App;
import com.pririrex.diabetes.mymedtronicconnect.R;
import com.pririrex.diabetes.mymedtronicconnect.models.InfusionSite;
import com.pririrex.diabetes.mymedtronicconnect.utils.AnalyticsHelper;
import com.pririrex.diabetes.mymedtronicconnect.utils.Helper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Builds on BaseGridActivity and overrides its onHistoryButtonClick hook to list past entries for
 * the last tapped cell.
 */
public class InfusionSiteActivity extends BaseGridActivity {

	/**
	 * onActivityResult never checks this code; it only looks at whether the draft is still empty.
	 */
	protected final static int LOCATION_REQUEST_CODE = 2;
	/**
	 * Runs the delayed tooltips on the main thread; pending callbacks are removed in onPause and
	 * onDestroy, so none fire on a hidden or destroyed screen.
	 */
	protected final Handler handler = new Handler();
	
	protected String siteTitle;
	protected String siteNext;
	protected String siteRecent;
	protected Drawable uncheckedDrawable;
	protected Drawable checkedDrawable;
	protected ViewGroup gridViewContainer;
	protected ViewGroup gridViewWrap;
	protected ImageView gridImage;

	protected LinearLayout locationView;
	protected LinearLayout dateView;
	protected ImageView locationViewStatus;
	protected ImageView dateViewStatus;

	protected Button saveButton;
	
	/**
	 * Coordinates of the last tapped history cell other than the current selection, or -1 when the
	 * selected cell was tapped last.
	 */
	protected int tempRow = -1;
	protected int tempColumn = -1;
	
	/**
	 * Only cells whose lastItems entry has a count above zero react. The selected cell shows a
	 * prompt until device and date are chosen, then the device name and date, and resets the
	 * stored coordinates. Any other cell shows its date, in style 1 when it has several entries
	 * and style 0 otherwise, and stores its coordinates.
	 */
	protected View.OnClickListener cellClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final ViewHolder viewHolder = (ViewHolder) v.getTag();
			if (App.self.infusionSite.lastItems[viewHolder.gridItemCell.first][viewHolder.gridItemCell.second] != null && App.self.infusionSite.lastItems[viewHolder.gridItemCell.first][viewHolder.gridItemCell.second].getCount() > 0) {
				if (App.self.infusionSite.row == viewHolder.gridItemCell.first && App.self.infusionSite.column == viewHolder.gridItemCell.second) {
					if (App.self.infusionSite.deviceId == -1 || App.self.infusionSite.datetime == -1) {
						showTooltip(v, 0, siteTitle, siteNext, null);
					} else {
						// Dates are kept in seconds; multiplying by 1000L converts to milliseconds
						// in long arithmetic, e.g. 1,000,000 s becomes 1,000,000,000 ms.
						showTooltip(v, 5, "", InfusionSite.getDeviceName(App.self.infusionSite.deviceId), InfusionSite.setSiteDate(App.self.infusionSite.datetime * 1000L, "MMM dd, yyyy", true, "\n", InfusionSiteActivity.this));
					}
					tempRow = -1;
					tempColumn = -1;
				} else {
					if (App.self.infusionSite.lastItems[viewHolder.gridItemCell.first][viewHolder.gridItemCell.second].getCount() > 1) {
						showTooltip(v, 1, null, InfusionSite.setSiteDate(viewHolder.gridItemDatetime * 1000L, "MMMM dd, yyyy", true, " ", InfusionSiteActivity.this), null);
					} else {
						showTooltip(v, 0, null, InfusionSite.setSiteDate(viewHolder.gridItemDatetime * 1000L, "MMMM dd, yyyy", true, " ", InfusionSiteActivity.this), null);
					}
					tempRow = viewHolder.gridItemCell.first;
					tempColumn = viewHolder.gridItemCell.second;
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// All five fields at -1 marks a fresh draft, so location is asked first; the layout below
		// is still set, so the views exist when the result comes back.
		if (App.self.infusionSite.areaId == -1 && App.self.infusionSite.deviceId == -1 && App.self.infusionSite.datetime == -1 && App.self.infusionSite.row == -1 && App.self.infusionSite.column == -1) {
			startActivityForResult(new Intent(this, InfusionSiteLocationActivity.class), LOCATION_REQUEST_CODE);
		}

		setContentView(R.layout.activity_infusion_site);

		siteTitle = getResources().getString(R.string.mt_infusion_site_location_site_title);
		siteNext = getResources().getString(R.string.mt_infusion_site_location_site_next);
		siteRecent = getResources().getString(R.string.mt_infusion_site_location_site_title_recent);
		
		checkedDrawable = getResources().getDrawable(R.drawable.mt_tracker_checked);
		uncheckedDrawable = getResources().getDrawable(R.drawable.mt_tracker_unchecked);

		gridViewContainer = (ViewGroup) findViewById(R.id.container);
		gridViewWrap = (ViewGroup) findViewById(R.id.infusion_site_last_wrap);
		
		gridImage = (ImageView) findViewById(R.id.location_site_gridview_image);
		
		locationView = (LinearLayout) findViewById(R.id.infusion_site_location);
		dateView = (LinearLayout) findViewById(R.id.infusion_site_date);
		
		locationViewStatus = (ImageView) findViewById(R.id.infusion_site_location_status);
		dateViewStatus = (ImageView) findViewById(R.id.infusion_site_date_status);
		
		saveButton = (Button) findViewById(R.id.infusion_site_save);
		
		locationView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivityForResult(new Intent(InfusionSiteActivity.this, InfusionSiteLocationActivity.class), LOCATION_REQUEST_CODE);
			}
		});

		dateView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(InfusionSiteActivity.this, InfusionSiteDateActivity.class));
			}
		});
		
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Saving is ignored unless every field is set; updateViews also keeps the button
				// disabled until device and date are chosen.
				if (App.self.infusionSite.areaId != -1 && App.self.infusionSite.deviceId != -1 && App.self.infusionSite.datetime != -1 && App.self.infusionSite.row != -1 && App.self.infusionSite.column != -1) {
					// The last stored entry is read before saveEntry runs, so a reminder is set
					// only when no entry exists yet or the new insertion time is later than the
					// newest stored one.
					final InfusionSite lastInfusionSite = InfusionSite.getLastInfusionSite();
					if (lastInfusionSite != null) {
						if (App.self.infusionSite.datetime > lastInfusionSite.datetime) {
							setReminder();
						}
					} else {
						setReminder();
					}
					FlurryAgent.logEvent("Infusion Site", AnalyticsHelper.params("Save", InfusionSite.getDeviceName(App.self.infusionSite.deviceId)));
					InfusionSite.saveEntry(App.self.infusionSite.areaId, App.self.infusionSite.deviceId, App.self.infusionSite.datetime, App.self.infusionSite.row, App.self.infusionSite.column);
					// Clears the shared draft after saveEntry has been given its values.
					App.self.infusionSite = null;
					setResult(RESULT_OK, null);
					finish();
				}
			}
		});
		
		FlurryAgent.logEvent("Infusion Site");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// If the picker returned without a choice, the draft is still empty and the screen closes
		// instead of showing an empty form.
		if (App.self.infusionSite.areaId == -1 && App.self.infusionSite.deviceId == -1 && App.self.infusionSite.datetime == -1 && App.self.infusionSite.row == -1 && App.self.infusionSite.column == -1) {
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redraws on every return, so choices the location and date screens wrote into the draft
		// appear here.
		updateViews();
	}

	@Override
	protected void onPause() {
		handler.removeCallbacksAndMessages(null);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Any exception during cleanup is swallowed so super.onDestroy still runs.
		try {
			gridImage.setImageDrawable(null);
			handler.removeCallbacksAndMessages(null);
		} catch (Exception e) {
		}
		super.onDestroy();
	}
	
	protected void updateViews() {
		try {
			// Location counts as chosen when area, row and column are set; device and date only
			// affect the save button and date status.
			if (App.self.infusionSite.areaId != -1 && App.self.infusionSite.row != -1 && App.self.infusionSite.column != -1) {
				dateView.setEnabled(true);
				locationViewStatus.setImageDrawable(checkedDrawable);
				
				// Clearing the memory cache makes the loader decode the area image again instead
				// of reusing a cached bitmap.
				ImageLoader.getInstance().clearMemoryCache();
				ImageLoader.getInstance().displayImage("drawable://" + InfusionSite.setGridImage(App.self.infusionSite.areaId), gridImage, App.self.defaultDisplayImageOptions);
				
				fillGridView();
				gridViewWrap.setVisibility(View.VISIBLE);
				// Scans the rebuilt rows and cells for the selected one and posts its tooltip
				// after TOOLTIP_DELAY; the runnable reads the draft when it runs, not when it is
				// posted.
				for (int r = 0; r < gridViewContainer.getChildCount(); r++) {
					final ViewGroup rowView = (ViewGroup) gridViewContainer.getChildAt(r);
					for (int c = 0; c < rowView.getChildCount(); c++) {
						final ViewHolder holder = (ViewHolder) rowView.getChildAt(c).getTag();
						if (App.self.infusionSite.row == holder.gridItemCell.first && App.self.infusionSite.column == holder.gridItemCell.second) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (App.self.infusionSite.deviceId == -1 || App.self.infusionSite.datetime == -1) {
										showTooltip(holder.gridItemText, 0, null, siteNext, null);
									} else {
										showTooltip(holder.gridItemText, 5, "", InfusionSite.getDeviceName(App.self.infusionSite.deviceId), InfusionSite.setSiteDate(App.self.infusionSite.datetime * 1000L, "MMM dd, yyyy", true, "\n", InfusionSiteActivity.this));
									}
								}
							}, InfusionSite.TOOLTIP_DELAY);
						
						}
					}
				}
				
				if (App.self.infusionSite.deviceId != -1 && App.self.infusionSite.datetime != -1) {
					saveButton.setEnabled(true);
					dateViewStatus.setImageDrawable(checkedDrawable);
				} else {
					saveButton.setEnabled(false);
					dateViewStatus.setImageDrawable(uncheckedDrawable);
				}
			} else {
				// Without a location the grid is hidden and the date step is disabled.
				gridViewWrap.setVisibility(View.GONE);
				locationViewStatus.setImageDrawable(uncheckedDrawable);
				dateView.setEnabled(false);
			}
		
		} catch (Exception e) {
			// Any failure is only logged, so views may be left partly updated.
			Helper.log("InfusionSiteActivity.updateViews: " + e);
		}
	}
	
	@SuppressLint("InflateParams")
	protected void fillGridView() {
		// Rows are always removed first, so repeated resumes do not stack grids; the grid stays
		// empty when no area is set or lastItems is null.
		gridViewContainer.removeAllViews();
		if (App.self.infusionSite.areaId != -1 && App.self.infusionSite.lastItems != null) {
			// 6 x 6 grid of site cells
			for (int r = 0; r < InfusionSite.GRID_SIDE; r++) {
				final LinearLayout rowView = new LinearLayout(this);
				// A weight of 1 on each row and cell makes the GRID_SIDE rows and cells share the
				// space equally.
				rowView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
				for (int c = 0; c < InfusionSite.GRID_SIDE; c++) {
					final View itemView = getLayoutInflater().inflate(R.layout.view_grid_item, null);
					final ViewHolder holder = new ViewHolder();
					itemView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
					holder.gridItemImage = (ImageView) itemView.findViewById(R.id.grid_item_image);
					holder.gridItemImageMultiple = (ImageView) itemView.findViewById(R.id.grid_item_multiple_image);
					holder.gridItemText = (TextView) itemView.findViewById(R.id.grid_item_text);
					holder.gridItemCell = new Pair<Integer, Integer>(r, c);
					holder.gridItemCount = 0;
					itemView.setTag(holder);
					itemView.setOnClickListener(cellClickListener);

					// Only cells with history get the background, the date, a count label when
					// there are several entries, and an alpha from calculateTransparency of
					// getNumber. Other cells keep count 0 and no date, and the click listener
					// ignores them. The selected cell is made fully opaque and shows the single or
					// multiple marker.
					if (App.self.infusionSite.lastItems[r][c] != null && App.self.infusionSite.lastItems[r][c].getCount() > 0) {
						itemView.setBackgroundDrawable(gridItemDrawable);
						holder.gridItemText.setVisibility(View.VISIBLE);
						holder.gridItemDatetime = App.self.infusionSite.lastItems[r][c].getDatetime();
						if (App.self.infusionSite.lastItems[r][c].getCount() > 1) {
							holder.gridItemText.setText(InfusionSite.setCountLabel(App.self.infusionSite.lastItems[r][c].getCount()));
						}
						holder.gridItemCount = App.self.infusionSite.lastItems[r][c].getCount();
						itemView.setAlpha((float) InfusionSite.calculateTransparency(App.self.infusionSite.lastItems[r][c].getNumber()));
						if (App.self.infusionSite.row == r && App.self.infusionSite.column == c) {
							if (App.self.infusionSite.lastItems[r][c].getCount() > 1) {
								holder.gridItemImage.setVisibility(View.GONE);
								holder.gridItemImageMultiple.setVisibility(View.VISIBLE);
							} else {
								holder.gridItemImage.setVisibility(View.VISIBLE);
								holder.gridItemImageMultiple.setVisibility(View.GONE);
							}
							itemView.setAlpha(1f);
						}
					}
					rowView.addView(itemView);
				}
				gridViewContainer.addView(rowView);
			}
		}
	}
	
	@Override
	public void onHistoryButtonClick() {
		
		// With no history cell stored, -1 coordinates are passed; a null or empty result shows
		// nothing.
		final List<InfusionSite> sites = InfusionSite.getByCoordinates(tempRow, tempColumn, App.self.infusionSite.areaId);
		if (sites != null && sites.size() != 0) {
			InfusionSite.dialogBuilder(this, sites).create().show();
		}	
	}
	
	
	
	// Schedules the set change reminder 72 hours (48 hours for device 1) after the insertion time
	protected void setReminder() {
		// For each listed device, the reminder is set only if the insertion is less than the wear
		// window old, and it fires at insertion plus the window, in seconds. Example: QUICK with
		// datetime 1,000,000 s and a 259,200,000 ms (72 h) window gives 1,259,200 s, cast to int.
		// Any other deviceId schedules nothing.
		switch (App.self.infusionSite.deviceId) {
			case InfusionSite.QUICK:
				if (System.currentTimeMillis() - App.self.infusionSite.datetime * 1000L < 259200000L) {
					InfusionSite.setInfusionSetReminder(1, (int) ((App.self.infusionSite.datetime * 1000L + 259200000L) / 1000L));
				}
				break;
			case InfusionSite.SURE:
				// SURE uses a 172,800,000 ms (48 h) window; the other listed devices use 72 hours.
				if (System.currentTimeMillis() - App.self.infusionSite.datetime * 1000L < 172800000L) {
					InfusionSite.setInfusionSetReminder(1, (int) ((App.self.infusionSite.datetime * 1000L + 172800000L) / 1000L));
				}
				break;	
			case InfusionSite.MIO:
				if (System.currentTimeMillis() - App.self.infusionSite.datetime * 1000L < 259200000L) {
					InfusionSite.setInfusionSetReminder(1, (int) ((App.self.infusionSite.datetime * 1000L + 259200000L) / 1000L));
				}
				break;	
			case InfusionSite.SILHOUETTE:
				if (System.currentTimeMillis() - App.self.infusionSite.datetime * 1000L < 259200000L) {
					InfusionSite.setInfusionSetReminder(1, (int) ((App.self.infusionSite.datetime * 1000L + 259200000L) / 1000L));
				}
				break;
			
		}
	}

}
