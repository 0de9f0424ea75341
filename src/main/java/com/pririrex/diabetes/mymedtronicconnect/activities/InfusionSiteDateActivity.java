/*
 * Lets the user pick one of four infusion set kinds and the date it was placed, and keeps the
 * choice in App.self.infusionSite. onCreate wires the buttons and builds a starting state from
 * four sources in turn: now, the last stored site, the in-memory site, and saved instance state.
 * Each later source overrides the earlier ones. onResume then calls selectInfusionSet, which
 * drives every control's enabled and visible state. The calendar dialog edits only
 * tempSelectedDate, and its save button alone commits that value to selectedSiteDate.
 */
package com.pririrex.diabetes.mymedtronicconnect.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.pririrex.diabetes.mymedtronicconnect.App;
import com.pririrex.diabetes.mymedtronicconnect.R;
import com.pririrex.diabetes.mymedtronicconnect.models.InfusionSite;
import com.pririrex.diabetes.mymedtronicconnect.utils.AnalyticsHelper;
import com.pririrex.diabetes.mymedtronicconnect.utils.Helper;
import com.squareup.timessquare.CalendarPickerView;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class InfusionSiteDateActivity extends BaseGridActivity {

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate, so a recreated
	 * activity keeps the chosen set and date.
	 */
	protected static final String SELECTED_INFUSION_SET				= "SELECTED_INFUSION_SET";
	protected static final String SELECTED_SITE_DATE				= "SELECTED_SITE_DATE";
	
	protected Button quickButton, sureButton, mioButton, silhouetteButton, learnButton, calendarButton, saveButton;
	protected TextView learnTextView, dateTextView;
	protected ViewGroup learnWrap, dateWrap;
	
	/**
	 * -1 means no set chosen; selectInfusionSet turns any id other than the four known sets into
	 * -1, which keeps saving disabled.
	 */
	protected int selectedInfusionSet = -1;
	/**
	 * Committed date in epoch milliseconds; zero or less keeps the save button and date row
	 * disabled and hidden.
	 */
	protected long selectedSiteDate = 0;
	/**
	 * Date picked in the open calendar dialog but not yet committed; cancel copies
	 * selectedSiteDate back into it.
	 */
	protected long tempSelectedDate = 0;
	/**
	 * Used only in onCreate, to preselect the device of the most recent stored site.
	 */
	protected InfusionSite lastInfusionSite = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// ActionBar
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Layout
		setContentView(R.layout.activity_infusion_site_date);
		
		// References to controls
		quickButton = (Button) findViewById(R.id.infusion_site_date_quick);
		sureButton = (Button) findViewById(R.id.infusion_site_date_sure);
		mioButton = (Button) findViewById(R.id.infusion_site_date_mio);
		silhouetteButton = (Button) findViewById(R.id.infusion_site_date_silhouette);
		learnButton = (Button) findViewById(R.id.infusion_site_date_learn_button);
		calendarButton = (Button) findViewById(R.id.infusion_site_date_select_button);
		saveButton = (Button) findViewById(R.id.infusion_site_date_save_button);
		learnTextView = (TextView) findViewById(R.id.infusion_site_date_learn_text);
		dateTextView = (TextView) findViewById(R.id.infusion_site_date_set_date_view);
		learnWrap = (ViewGroup) findViewById(R.id.infusion_site_date_learn_wrap);
		dateWrap = (ViewGroup) findViewById(R.id.infusion_site_date_set_date_wrap);
		
		// onClickListeners.
		quickButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				selectInfusionSet(InfusionSite.QUICK);
			}
		});
		sureButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				selectInfusionSet(InfusionSite.SURE);
			}
		});
		mioButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				selectInfusionSet(InfusionSite.MIO);
			}
		});
		silhouetteButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				selectInfusionSet(InfusionSite.SILHOUETTE);
			}
		});
		
		calendarButton.setOnClickListener(new Button.OnClickListener() {
			@SuppressLint("InflateParams")
			public void onClick(View v) {
				try {
					if(calendarView != null) {
						calendarView = null;
					}
					// A fresh picker is inflated on every tap, so each dialog starts from the
					// current tempSelectedDate rather than an earlier dialog's state.
					calendarView = (CalendarPickerView) getLayoutInflater().inflate(R.layout.dialog_calendar, null, false);
					Calendar minDate = Calendar.getInstance();
					// The earliest selectable day is 30 days before today.
					minDate.add(Calendar.DATE, -30);
					Calendar maxDate = Calendar.getInstance();
					// The upper bound is one day past now, so today lies inside the selectable
					// range.
					maxDate.add(Calendar.DATE, +1);
					// If withSelectedDate throws, for instance for a restored date outside the
					// 30-day range, the picker is initialised with no selection instead of
					// failing.
					try {
						calendarView.init(minDate.getTime(), maxDate.getTime(), Locale.US)
							.withSelectedDate(new Date(tempSelectedDate));
					} catch (Exception e) {
						calendarView.init(minDate.getTime(), maxDate.getTime(), Locale.US);		
					}
	
					if(calendarDialog != null) {
						calendarDialog = null;
					}
					// The builder gets empty button listeners, and the real ones are attached in
					// onShow through getButton. AlertDialog dismisses itself after a builder
					// listener runs, whereas these View listeners let Today leave the dialog open.
					// Being non-cancelable, the dialog closes only through save or cancel.
					calendarDialog = new AlertDialog.Builder(InfusionSiteDateActivity.this)
						.setTitle(R.string.mt_infusion_site_date_calendar_title)
						.setView(calendarView)
						.setCancelable(false)
						.setNegativeButton(R.string.mt_infusion_site_date_calendar_cancel_button, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						})
						.setNeutralButton(R.string.mt_infusion_site_date_calendar_today_button, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						})
						.setPositiveButton(R.string.mt_infusion_site_date_calendar_save_button, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						})
						.create();
					calendarDialog.setOnShowListener(new DialogInterface.OnShowListener() {
						public void onShow(final DialogInterface dialog) {
							calendarView.fixDialogDimens();
							Button save = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
							Button cancel = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
							Button today = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEUTRAL);
		
							save.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									// Commits the pick and updates the label directly; the save
									// button state is not recomputed here.
									dateTextView.setText(InfusionSite.setSiteDate(tempSelectedDate, "MMM dd", true, "\n", InfusionSiteDateActivity.this));
									selectedSiteDate = tempSelectedDate;
									dialog.dismiss();
								}
							});
							cancel.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									dialog.dismiss();
									// Cancel discards any uncommitted pick by restoring the
									// committed date.
									tempSelectedDate = selectedSiteDate;
								}
							});
							today.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									calendarView.selectDate(new Date());
									// Today keeps the current hour and minute and zeroes seconds
									// and milliseconds, matching how onDateSelected builds its
									// value.
									Calendar todayCal = Calendar.getInstance();
									todayCal.setTime(new Date());
									todayCal.set(Calendar.SECOND, todayCal.getMinimum(Calendar.SECOND));
									todayCal.set(Calendar.MILLISECOND, todayCal.getMinimum(Calendar.MILLISECOND));
									tempSelectedDate = todayCal.getTimeInMillis();
								}
							});
						}
					});  
					calendarView.setOnDateSelectedListener(new CalendarPickerView.OnDateSelectedListener() {
						public void onDateSelected(Date date) {
							// The picker supplies only a day, so the current hour and minute are
							// grafted onto it. A day picked while it is 14:25:47 becomes that day
							// at 14:25:00.000.
							Calendar timeNowCal = Calendar.getInstance();
							timeNowCal.setTime(new Date());
							
							Calendar selectedCal = Calendar.getInstance();
							selectedCal.setTime(date);
							selectedCal.set(Calendar.HOUR_OF_DAY, timeNowCal.get(Calendar.HOUR_OF_DAY));
							selectedCal.set(Calendar.MINUTE, timeNowCal.get(Calendar.MINUTE));
							selectedCal.set(Calendar.SECOND, selectedCal.getMinimum(Calendar.SECOND));
							selectedCal.set(Calendar.MILLISECOND, selectedCal.getMinimum(Calendar.MILLISECOND));
							tempSelectedDate = selectedCal.getTimeInMillis();
						}
	
						public void onDateUnselected(Date date) {
							// Do nothing.
						}
					});
					// Taps outside the allowed range leave tempSelectedDate unchanged.
					calendarView.setOnInvalidDateSelectedListener(new CalendarPickerView.OnInvalidDateSelectedListener() {
						public void onInvalidDateSelected(Date date) {
							// Do nothing.
						}
					});
					calendarDialog.show();
				} catch (Exception e) {
					Helper.log("InfusionSiteDateActivity.onClick: " + e);
				}
			}
		});
		
		learnButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// Learn more does nothing until a set is chosen; otherwise it opens the details
				// screen with the set id as the INFUSION_SET extra.
				if(selectedInfusionSet != -1) {
					startActivity(new Intent(InfusionSiteDateActivity.this, InfusionAboutDetailsActivity.class).putExtra("INFUSION_SET", selectedInfusionSet));
					FlurryAgent.logEvent("Infusion Site", AnalyticsHelper.params("Learn More", InfusionSite.getDeviceName(selectedInfusionSet)));
				}
			}
		});
		saveButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// Both a chosen set and a positive date are required, mirroring the save button's
				// enabled rule in selectInfusionSet.
				if(selectedInfusionSet != -1 && selectedSiteDate > 0) {
					// Save to memory.
					App.self.infusionSite.deviceId = selectedInfusionSet;
					// Stored as whole seconds, so milliseconds are dropped: 1,700,000,000,123 ms
					// becomes 1,700,000,000.
					App.self.infusionSite.datetime = (int) (selectedSiteDate / 1000);
					InfusionSiteDateActivity.this.finish();
				}
			}
		});

		// Default values.
		Calendar dateCal = Calendar.getInstance();
		// The first default is now, with seconds and milliseconds zeroed.
		dateCal.setTime(new Date());
		dateCal.set(Calendar.SECOND, dateCal.getMinimum(Calendar.SECOND));
		dateCal.set(Calendar.MILLISECOND, dateCal.getMinimum(Calendar.MILLISECOND));
		selectedSiteDate = dateCal.getTimeInMillis();
		lastInfusionSite = InfusionSite.getLastInfusionSite();
		if(lastInfusionSite != null) {
			selectedInfusionSet = lastInfusionSite.deviceId;
		}
		if(App.self.infusionSite != null) {
			// -1 marks an unset field in the in-memory site, so only real values override the
			// defaults.
			if(App.self.infusionSite.deviceId != -1) {
				selectedInfusionSet = App.self.infusionSite.deviceId;
			}
			if(App.self.infusionSite.datetime != -1) {
				// The cast to long comes before the multiply; 1,700,000,000 × 1000 computed in int
				// would overflow.
				selectedSiteDate = (long) (App.self.infusionSite.datetime) * 1000;
			}
		}
		// Overwritten with instance.
		if(savedInstanceState != null) {
			// Saved state wins over every other source; a recreated activity restores exactly what
			// the user had.
			selectedInfusionSet = savedInstanceState.getInt(SELECTED_INFUSION_SET);
			selectedSiteDate = savedInstanceState.getLong(SELECTED_SITE_DATE);
		}
		// The dialog starts from the committed date.
		tempSelectedDate = selectedSiteDate;
		
		// Flurry
		FlurryAgent.logEvent("Infusion Site", AnalyticsHelper.params("View/Edit", "Select Date"));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Select currently resumed infusion set.
		selectInfusionSet(selectedInfusionSet);
	}
	
	/**
	 * Applies a set id to the UI and to selectedInfusionSet, then recomputes the date label and
	 * the save button state from both fields.
	 */
	protected void selectInfusionSet(int infusionSet) {
		switch(infusionSet) {
			case InfusionSite.QUICK: {
				quickButton.setEnabled(false);
				sureButton.setEnabled(true);
				mioButton.setEnabled(true);
				silhouetteButton.setEnabled(true);
				learnTextView.setText(quickReplacementString);
				learnWrap.setVisibility(View.VISIBLE);
				selectedInfusionSet = InfusionSite.QUICK;
				break;
			}
			case InfusionSite.SURE: {
				quickButton.setEnabled(true);
				sureButton.setEnabled(false);
				mioButton.setEnabled(true);
				silhouetteButton.setEnabled(true);
				learnTextView.setText(sureReplacementString);
				learnWrap.setVisibility(View.VISIBLE);
				selectedInfusionSet = InfusionSite.SURE;
				break;
			}
			case InfusionSite.MIO: {
				quickButton.setEnabled(true);
				sureButton.setEnabled(true);
				mioButton.setEnabled(false);
				silhouetteButton.setEnabled(true);
				learnTextView.setText(mioReplacementString);
				learnWrap.setVisibility(View.VISIBLE);
				selectedInfusionSet = InfusionSite.MIO;
				break;
			}
			case InfusionSite.SILHOUETTE: {
				quickButton.setEnabled(true);
				sureButton.setEnabled(true);
				mioButton.setEnabled(true);
				silhouetteButton.setEnabled(false);
				learnTextView.setText(silhouetteReplacementString);
				learnWrap.setVisibility(View.VISIBLE);
				selectedInfusionSet = InfusionSite.SILHOUETTE;
				break;
			}
			// Any unknown id, including -1, clears the selection and hides the learn section.
			default: {
				quickButton.setEnabled(true);
				sureButton.setEnabled(true);
				mioButton.setEnabled(true);
				silhouetteButton.setEnabled(true);
				learnWrap.setVisibility(View.GONE);
				selectedInfusionSet = -1;
				break;
			}
		}
		
		// Update date.
		dateTextView.setText(InfusionSite.setSiteDate(selectedSiteDate, "MMM dd", true, "\n", InfusionSiteDateActivity.this));
		// The save button and date row appear only when both a set and a positive date exist.
		if(selectedInfusionSet == -1 || selectedSiteDate <= 0) {
			saveButton.setEnabled(false);
			dateWrap.setVisibility(View.GONE);
		} else {
			saveButton.setEnabled(true);
			dateWrap.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Only committed values are saved; onCreate rebuilds tempSelectedDate from
		// selectedSiteDate, so an open dialog's uncommitted pick is lost on recreation.
		savedInstanceState.putInt(SELECTED_INFUSION_SET, selectedInfusionSet);
		savedInstanceState.putLong(SELECTED_SITE_DATE, selectedSiteDate);
	}
}
