/*
 * Stores and reads infusion-site history in the sites table of App.self.db, where each row holds a
 * body area, a device, a time in seconds and a row/column cell in a GRID_SIDE×GRID_SIDE grid over
 * that area. saveEntry inserts a row and then trims the area back to SITE_LIMIT by deleting its
 * oldest row; the query methods read the same table newest first, either as InfusionSite objects
 * or as a GridItem grid. The reminder methods keep one alerts row and the matching AlertsManager
 * alarm in step. The remaining static helpers turn area, device and count values into localized
 * strings, drawable ids and a transparency value.
 */
package com.pririrex.diabetes.mymedtronicconnect.models;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pririrex.diabetes.mymedtronicconnect.App;
import com.pririrex.diabetes.mymedtronicconnect.R;
import com.pririrex.diabetes.mymedtronicconnect.database.DbHelper;
import com.pririrex.diabetes.mymedtronicconnect.utils.AlertsManager;
import com.pririrex.diabetes.mymedtronicconnect.utils.Helper;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class InfusionSite {

    /**
     * Most rows saveEntry keeps per area, and the cap on rows read by getLocationsCount and
     * getByCoordinates.
     */
    public static final int SITE_LIMIT =                10;
    /**
     * Rows and columns per area grid; stored row and column values must fall in 0 to 5 for
     * getSiteLocationsByAreaId to index them.
     */
    public static final int GRID_SIDE =                 6;
    public static final int TOOLTIP_DELAY =             500;
    /**
     * Serves both as the alerts row _id and as the id handed to AlertsManager, so the stored
     * reminder and the scheduled alarm refer to the same entry.
     */
    protected static final int ALERT_POSITION =         1;  // id from database

    /**
     * Area ids 0 to 5; getLocationsCount loops over exactly this range, and the name and image
     * lookups switch on these values.
     */
    public static final int STOMACH =                   0;
    public static final int LEFT_THIGH =                1;
    public static final int RIGHT_THIGH =               2;
    public static final int LEFT_ARM =                  3;
    public static final int RIGHT_ARM =                 4;
    public static final int HIPS =                      5;

    /**
     * Device ids stored in deviceId and turned into names by getDeviceName.
     */
    public static final int QUICK =                     0;
    public static final int SURE =                      1;
    public static final int MIO =                       2;
    public static final int SILHOUETTE =                3;

    /**
     * -1 marks a field as unset; saveEntry checks the fields of App.self.infusionSite against it.
     */
    public int areaId = -1;
    public int deviceId = -1;
    /**
     * Seconds, not milliseconds; dialogBuilder multiplies by 1000L before building a Date.
     */
    public int datetime = -1;
    public int row = -1;
    public int column = -1;
    public GridItem[][] lastItems = null;

    public InfusionSite() { }

    public InfusionSite(int deviceId, int datetime) {
        this.deviceId = deviceId;
        this.datetime = datetime;
    }

    public InfusionSite(int areaId, int deviceId, int datetime, int row, int column) {
        this.areaId = areaId;
        this.deviceId = deviceId;
        this.datetime = datetime;
        this.row = row;
        this.column = column;
    }

    /**
     * The guard reads the shared App.self.infusionSite, not the parameters: if any of its five
     * fields is still -1 nothing is written, while the inserted values come from the arguments.
     */
    public static void saveEntry(int areaId, int deviceId, int datetime, int row, int column) {
        if (App.self.infusionSite.areaId == -1 ||
                App.self.infusionSite.deviceId == -1 ||
                    App.self.infusionSite.datetime == -1 ||
                        App.self.infusionSite.row == -1 ||
                            App.self.infusionSite.column == -1) {
            // data is empty, exit
            return;
        }
        DbHelper.exec(App.self.db, "INSERT INTO sites (areaId,deviceId,datetime,row,column) VALUES (?,?,?,?,?)",
                new String[]{String.valueOf(areaId), String.valueOf(deviceId), String.valueOf(datetime),
                        String.valueOf(row), String.valueOf(column)});
        // check if limit is exceeded and remove the earliest entry if necessary
        int entriesByArea = 0;
        int idForRemove = 0;
        // SELECT * is used only to count the area's rows by stepping through the cursor.
        Cursor cursor = App.self.db.rawQuery("SELECT * FROM sites WHERE areaId=?", new String[]{String.valueOf(areaId)});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    entriesByArea++;
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        // Only one row is removed per call, so the area holds at SITE_LIMIT when entries arrive
        // one at a time: an insert that makes 11 rows deletes the one with the smallest datetime,
        // leaving 10.
        if (entriesByArea > SITE_LIMIT) {
            Cursor oldestSiteCursor = App.self.db.rawQuery("SELECT _id FROM sites WHERE areaId=? ORDER BY datetime LIMIT 1",
                    new String[]{String.valueOf(areaId)});
            if (oldestSiteCursor != null) {
                if (oldestSiteCursor.moveToFirst()) {
                    idForRemove = oldestSiteCursor.getInt(0);
                    Helper.log("idForRemove: " + idForRemove);
                }
                oldestSiteCursor.close();
            }
            // idForRemove stays 0 when the oldest-row query returns nothing, which skips the
            // delete.
            if (idForRemove > 0) {
                DbHelper.exec(App.self.db, "DELETE FROM sites WHERE _id=?", new String[]{String.valueOf(idForRemove)});
            }
        }
    }

    /**
     * Rows arrive newest first, so the first hit on a cell creates its GridItem with count 1, the
     * current rank and that newest datetime, and later hits only raise count; cells with no entry
     * among the newest limit rows stay null. Example: rows (2,3) at 300, (1,1) at 200, (2,3) at
     * 100 give [2][3] count 2, number 0, datetime 300 and [1][1] count 1, number 1.
     */
    public static GridItem[][] getSiteLocationsByAreaId(int areaId, int limit) {
        int[] dimensions = {GRID_SIDE, GRID_SIDE};
        // Array.newInstance with two dimensions builds the full 6×6 array with every element null.
        GridItem[][] data = (GridItem[][]) Array.newInstance(GridItem.class, dimensions);
        int number = 0;
        Cursor cursor = App.self.db.rawQuery("SELECT row,column,datetime FROM sites WHERE areaId=? ORDER BY datetime DESC LIMIT ?",
                new String[]{String.valueOf(areaId), String.valueOf(limit)});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // A stored row or column outside 0 to GRID_SIDE-1 throws
                    // ArrayIndexOutOfBoundsException here.
                    if (data[cursor.getInt(0)][cursor.getInt(1)] == null) {
                        data[cursor.getInt(0)][cursor.getInt(1)] = new GridItem(1, number, cursor.getInt(2));
                    } else {
                        data[cursor.getInt(0)][cursor.getInt(1)].setCount(data[cursor.getInt(0)][cursor.getInt(1)].getCount() + 1);
                    }
                    // number rises for every row read, not just for new cells, so it is the row's
                    // rank in recency order.
                    number++;
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return data;
    }

    /**
     * Returns the single newest row across all areas, or null when the table is empty or the
     * cursor is null.
     */
    public static InfusionSite getLastInfusionSite() {
        InfusionSite item = null;
        Cursor cursor = App.self.db.rawQuery("SELECT areaId,deviceId,datetime,row,column FROM sites ORDER BY datetime DESC LIMIT 1", null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                item = new InfusionSite(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4));
            }
            cursor.close();
        }
        return item;
    }

    /**
     * Returns six counts indexed by area id, each capped at SITE_LIMIT by the query's LIMIT; an
     * area with no rows, or whose query gives a null cursor, stays 0.
     */
    public static int[] getLocationsCount() {
        int[] locations = new int[6];
        for (int i = 0; i < 6; i++) {
            int cnt = 0;
            Cursor cursor = App.self.db.rawQuery("SELECT * FROM sites WHERE areaId=? ORDER BY datetime DESC LIMIT " + SITE_LIMIT,
                    new String[]{String.valueOf(i)});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        cnt++;
                    } while (cursor.moveToNext());
                }
                locations[i] = cnt;
                cursor.close();
            }
        }
        return locations;
    }

    /**
     * Up to SITE_LIMIT newest entries for one cell; only deviceId and datetime are filled, so
     * areaId, row and column of each result remain -1.
     */
    public static List<InfusionSite> getByCoordinates(int row, int column, int areaId) {
        List<InfusionSite> items = new ArrayList<>();
        Cursor cursor = App.self.db.rawQuery("SELECT deviceId,datetime FROM sites WHERE row=? AND column=? AND areaId=? ORDER BY datetime DESC LIMIT " + SITE_LIMIT,
                new String[]{String.valueOf(row), String.valueOf(column), String.valueOf(areaId)});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    items.add(new InfusionSite(cursor.getInt(0), cursor.getInt(1)));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return items;
    }

    /**
     * Every row of the table, newest first, with all five fields filled.
     */
    public static List<InfusionSite> getSiteLocations() {
        List<InfusionSite> items = new ArrayList<>();
        Cursor cursor = App.self.db.rawQuery("SELECT areaId,deviceId,datetime,row,column FROM sites ORDER BY datetime DESC", null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    items.add(new InfusionSite(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4)));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return items;
    }

    /**
     * Expects the alerts row with _id ALERT_POSITION to be present, since its values are read
     * straight after moveToFirst.
     */
    public static Reminder getInfusionSetReminder() {
        Reminder reminder = null;
        Cursor cursor = App.self.db.rawQuery("SELECT status,datetime FROM alerts WHERE _id=" + ALERT_POSITION, null);
        if (cursor != null) {
            cursor.moveToFirst();
            reminder = new Reminder(cursor.getInt(0), cursor.getInt(1));
            cursor.close();
        }
        return reminder;
    }

    /**
     * Status 0 stores off and cancels the alarm, leaving the stored datetime as it was; status 1
     * stores the time and schedules the alarm; any other status changes nothing.
     */
    public static void setInfusionSetReminder(int status, int timeInSec) {
        switch (status) {
            case 0:
                DbHelper.exec(App.self.db, "UPDATE alerts SET status=? WHERE _id=?",
                        new String[]{String.valueOf(status), String.valueOf(ALERT_POSITION)});
                AlertsManager.cancelAlert(ALERT_POSITION);
                break;
            case 1:
                DbHelper.exec(App.self.db, "UPDATE alerts SET status=?,datetime=? WHERE _id=?",
                        new String[]{String.valueOf(status), String.valueOf(timeInSec), String.valueOf(ALERT_POSITION)});
                // timeInSec is widened to long before scaling to milliseconds; an int product
                // would overflow for any time past 2,147,483 seconds.
                AlertsManager.setAlert(App.self.getString(R.string.mt_alerts_tracker_reminder),
                        ALERT_POSITION, timeInSec * 1000L);
                break;
        }
    }

    public static void removeAllSites() {
        DbHelper.exec(App.self.db, "DELETE FROM sites", null);
    }

    /**
     * Ids other than QUICK to SILHOUETTE yield an empty string.
     */
    public static String getDeviceName(int id) {
        String name = "";
        switch (id) {
            case QUICK:
                name = App.self.getApplicationContext().getString(R.string.mt_infusion_site_date_quick);
                break;
            case SURE:
                name = App.self.getApplicationContext().getString(R.string.mt_infusion_site_date_sure);
                break;
            case MIO:
                name = App.self.getApplicationContext().getString(R.string.mt_infusion_site_date_mio);
                break;
            case SILHOUETTE:
                name = App.self.getApplicationContext().getString(R.string.mt_infusion_site_date_silhouette);
                break;
        }
        return name;
    }

    /**
     * caps picks the _up string for the area; an id outside STOMACH to HIPS yields an empty
     * string.
     */
    public static String getLocationName(int id, boolean caps) {
        String name = "";
        switch (id) {
            case STOMACH:
                if (caps) {
                    name = App.self.getResources().getString(R.string.mt_infusion_site_location_stomach_up);
                } else {
                    name = App.self.getResources().getString(R.string.mt_infusion_site_location_stomach);
                }
                break;
            case LEFT_THIGH:
                if (caps) {
                    name = App.self.getResources().getString(R.string.mt_infusion_site_location_left_thigh_up);
                } else {
                    name = App.self.getResources().getString(R.string.mt_infusion_site_location_left_thigh);
                }
                break;
            case RIGHT_THIGH:
                if (caps) {
                    name = App.self.getResources().getString(R.string.mt_infusion_site_location_right_thigh_up);
                } else {
                    name = App.self.getResources().getString(R.string.mt_infusion_site_location_right_thigh);
                }
                break;
            case LEFT_ARM:
                if (caps) {
                    name = App.self.getResources().getString(R.string.mt_infusion_site_location_left_arm_up);
                } else {
                    name = App.self.getResources().getString(R.string.mt_infusion_site_location_left_arm);
                }
                break;
            case RIGHT_ARM:
                if (caps) {
                    name = App.self.getResources().getString(R.string.mt_infusion_site_location_right_arm_up);
                } else {
                    name = App.self.getResources().getString(R.string.mt_infusion_site_location_right_arm);
                }
                break;
            case HIPS:
                if (caps) {
                    name = App.self.getResources().getString(R.string.mt_infusion_site_location_hips_up);
                } else {
                    name = App.self.getResources().getString(R.string.mt_infusion_site_location_hips);
                }
                break;
        }
        return name;
    }

    /**
     * Picks the female or male drawable for the area from App.self.female; a page outside 0 to 5
     * returns 0.
     */
    public static int setGridImage(int page) {
        int id = 0;
        switch (page) {
            case STOMACH:
                if (App.self.female) {
                    id = R.drawable.mt_female_stomach;
                } else {
                    id = R.drawable.mt_male_stomach;
                }
                break;
            case LEFT_THIGH:
                if (App.self.female) {
                    id = R.drawable.mt_female_left_thigh;
                } else {
                    id = R.drawable.mt_male_left_thigh;
                }
                break;
            case RIGHT_THIGH:
                if (App.self.female) {
                    id = R.drawable.mt_female_right_thigh;
                } else {
                    id = R.drawable.mt_male_right_thigh;
                }
                break;
            case LEFT_ARM:
                if (App.self.female) {
                    id = R.drawable.mt_female_left_arm;
                } else {
                    id = R.drawable.mt_male_left_arm;
                }
                break;
            case RIGHT_ARM:
                if (App.self.female) {
                    id = R.drawable.mt_female_right_arm;
                } else {
                    id = R.drawable.mt_male_right_arm;
                }
                break;
            case HIPS:
                if (App.self.female) {
                    id = R.drawable.mt_female_hips;
                } else {
                    id = R.drawable.mt_male_hips;
                }
                break;
        }
        return id;
    }

    /**
     * The count comes first with the localized suffix appended directly after it.
     */
    public static String setCountLabel(int count) {
        return count + App.self.getResources().getString(R.string.mt_infusion_site_location_site_suffix);
    }

    /**
     * The value falls by 0.2 for each pair of counts: 0 or 1 give 1, 4 or 5 give 0.6, 8 or 9 give
     * 0.2. Counts of 10 or more, or negative ones, match no case and give 0, so an area at
     * SITE_LIMIT in getLocationsCount gets 0.
     */
    public static double calculateTransparency(int cnt) {
        double transp = 0;

        switch (cnt) {
            case 0:
            case 1:
                transp = 1;
                break;
            case 2:
            case 3:
                transp = 0.8;
                break;
            case 4:
            case 5:
                transp = 0.6;
                break;
            case 6:
            case 7:
                transp = 0.4;
                break;
            case 8:
            case 9:
                transp = 0.2;
                break;
        }
        return transp;
    }

    /**
     * Adds one history row per item in list order, showing its date from datetime seconds and its
     * device name; the builder is returned unshown, so the caller must create or show the dialog.
     */
    @SuppressLint("InflateParams")
    public static AlertDialog.Builder dialogBuilder(Context context, List<InfusionSite> items) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.dialog_location_history, null);
        ViewGroup container = (ViewGroup) view.findViewById(R.id.dialog_locations_container);
        for (InfusionSite item : items) {
            View row = layoutInflater.inflate(R.layout.dialog_location_history_row, null);
            TextView dateText = (TextView) row.findViewById(R.id.dialog_locations_date);
            TextView infuText = (TextView) row.findViewById(R.id.dialog_locations_infusion);
            dateText.setText(Helper.formatDate(new Date(item.datetime * 1000L),"MMM dd, yyyy"));
            infuText.setText(getDeviceName(item.deviceId));
            container.addView(row);
        }
        return new AlertDialog.Builder(context)
                .setView(view)
                .setTitle(R.string.mt_infusion_site_location_site_history_dialog_title)
                .setCancelable(true)
                .setNegativeButton(R.string.mt_infusion_site_location_site_history_dialog_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
    }

    /**
     * Unlike the datetime fields, date here is already in milliseconds and goes straight into
     * Date; with addGap the gap string and a parenthesised time-ago text follow the formatted
     * date.
     */
    public static String setSiteDate(long date, String template, boolean addGap, String gap, Context context) {
        StringBuilder tip = new StringBuilder();
        tip.append(Helper.formatDate(new Date(date), template));
        if (addGap) {
            tip.append(gap);
            tip.append("(" + Helper.getTimeAgo(date, context) + ")");
        }
        return tip.toString();
    }

    /**
     * Plain pair of values read from the alerts row by getInfusionSetReminder.
     */
    public static class Reminder {
        public int status = 0;      // status: 0 - off, 1 - on
        public int datetime = 0;    // datetime in seconds

        public Reminder(int status, int datetime) {
            this.status = status;
            this.datetime = datetime;
        }
    }
}
