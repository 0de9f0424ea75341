/*
 * Creates the app's SQLite schema and moves it forward through numbered migration steps that run
 * in order. A new database runs every step from 1 to DB_VERSION in onCreate. An existing one runs
 * only the steps after its stored version in onUpgrade, so both paths end on the same tables.
 * Steps use the stored Context to read seed text from resources, and some also empty the on-disk
 * video folder through Video.
 */
package com.pririrex.diabetes.mymedtronicconnect.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pririrex.diabetes.mymedtronicconnect.R;
import com.pririrex.diabetes.mymedtronicconnect.models.Video;

public class DbOpenHelper extends SQLiteOpenHelper {

	public static final String DB_NAME = "pririrex.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases; each new value
	 * needs a matching case in migrate, or that step changes nothing.
	 */
	public static final int DB_VERSION = 6;

    /**
     * Kept for migrate, which reads string resources for seed rows.
     */
    protected Context context;

	public DbOpenHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);

        this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// Steps run in ascending order because later ones drop and rebuild tables made by earlier
		// ones; step 3, for example, replaces the blogs table made in step 1.
		for (int n = 1; n <= DB_VERSION; n++) {
			migrate(db, n);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldv, int newv) {

		// The increment comes first, so the step for the stored version is not run again: going
		// from 3 to 6 runs steps 4, 5 and 6.
		while (oldv < newv) {
			oldv++;
			migrate(db, oldv);
		}
	}

	/**
	 * Applies exactly one schema step; a version with no case falls through the switch and does
	 * nothing.
	 */
	protected void migrate(SQLiteDatabase db, int dbVersion) {
		switch (dbVersion) {

			case 1:
				db.execSQL("CREATE TABLE videos (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, title TEXT NOT NULL, url TEXT NOT NULL, status INT NOT NULL)"); // Videos
				db.execSQL("CREATE TABLE alerts (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, status INT NOT NULL, name TEXT NOT NULL, datetime INT NOT NULL, mode INT NOT NULL, changemode INT NOT NULL, changename INT NOT NULL)"); // Alerts
				db.execSQL("CREATE TABLE tasks (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, status INT NOT NULL, kind TEXT NOT NULL, position INT NOT NULL)"); // Checklist tasks
				db.execSQL("CREATE TABLE blogs (_id INTEGER NOT NULL PRIMARY KEY, blog_id TEXT NOT NULL, name TEXT NOT NULL, datetime TEXT NOT NULL, body TEXT NOT NULL, topic TEXT NOT NULL, image TEXT NOT NULL, video TEXT NOT NULL)"); // Blogs

				// Seed alerts start with status 0 and a datetime stored in whole seconds since the
				// epoch, not milliseconds.
				DbHelper.exec(db, "INSERT INTO alerts (status,name,datetime,mode,changemode,changename) VALUES (?,?,?,?,?,?)", new String[]{ String.valueOf(0), "Infusion Set Reminder", String.valueOf(System.currentTimeMillis() / 1000), String.valueOf(0), String.valueOf(0), String.valueOf(0) });
				DbHelper.exec(db, "INSERT INTO alerts (status,name,datetime,mode,changemode,changename) VALUES (?,?,?,?,?,?)", new String[]{ String.valueOf(0), "BG Reminder", String.valueOf(System.currentTimeMillis() / 1000), String.valueOf(0), String.valueOf(1), String.valueOf(0) });
				DbHelper.exec(db, "INSERT INTO alerts (status,name,datetime,mode,changemode,changename) VALUES (?,?,?,?,?,?)", new String[]{ String.valueOf(0), "Sensor Reminder", String.valueOf(System.currentTimeMillis() / 1000), String.valueOf(0), String.valueOf(0), String.valueOf(0) });
				DbHelper.exec(db, "INSERT INTO alerts (status,name,datetime,mode,changemode,changename) VALUES (?,?,?,?,?,?)", new String[]{ String.valueOf(0), "Supply Order", String.valueOf(System.currentTimeMillis() / 1000), String.valueOf(0), String.valueOf(0), String.valueOf(0) });
				DbHelper.exec(db, "INSERT INTO alerts (status,name,datetime,mode,changemode,changename) VALUES (?,?,?,?,?,?)", new String[]{ String.valueOf(0), "Custom Reminder", String.valueOf(System.currentTimeMillis() / 1000), String.valueOf(0), String.valueOf(1), String.valueOf(1) });

				// Default checklist tasks come from a string-array resource. Position is 1-based,
				// so the third name gets position 3.
				String[] taskNames = context.getResources().getStringArray(R.array.default_checklist_items);

				for (int n = 0; n < taskNames.length; n++) {

					DbHelper.exec(db, "INSERT INTO tasks (name,status,kind,position) VALUES (?,0,'default',?)", new String[]{ taskNames[n], String.valueOf(n + 1) });
				}
				break;

			case 2:
                // Deletes rows only and leaves the tables in place. On a database just built by
                // step 1 these tables are still empty, so only the directory clear has any effect.
                DbHelper.exec(db, "DELETE FROM blogs", null);
				DbHelper.exec(db, "DELETE FROM videos", null);

				Video.clearVideoDirectory();

				break;

			case 3:
				// Dropping and recreating loses every stored blog row. The new table adds url and
				// comments and no longer has topic.
				DbHelper.exec(db, "DROP TABLE blogs", null);

				db.execSQL("CREATE TABLE blogs (_id INTEGER NOT NULL PRIMARY KEY, blog_id TEXT NOT NULL, name TEXT NOT NULL, datetime TEXT NOT NULL, body TEXT NOT NULL, url TEXT NOT NULL, image TEXT NOT NULL, video TEXT NOT NULL, comments TEXT NOT NULL)"); // Blogs

				break;

			case 4:
				// Renames the alert with _id 1 to a localized string; on a database built by step
				// 1, that is the first seeded alert row.
				DbHelper.exec(db, "UPDATE alerts SET name=? where _id=1", new String[]{ String.valueOf(context.getResources().getString(R.string.mt_alerts_tracker_reminder)) });

				db.execSQL("CREATE TABLE sites (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, areaId INTEGER NOT NULL, deviceId INTEGER NOT NULL, datetime INT NOT NULL, row INT NOT NULL, column INT NOT NULL)");	// Sites
				break;

			case 5:
				// Rebuilds blogs again to add pad_image, discarding existing rows.
				DbHelper.exec(db, "DROP TABLE blogs", null);

				db.execSQL("CREATE TABLE blogs (_id INTEGER NOT NULL PRIMARY KEY, blog_id TEXT NOT NULL, name TEXT NOT NULL, datetime TEXT NOT NULL, body TEXT NOT NULL, url TEXT NOT NULL, image TEXT NOT NULL, pad_image TEXT NOT NULL, video TEXT NOT NULL, comments TEXT NOT NULL)"); // Blogs
				break;

			case 6:
				// Video rows are discarded and the table gains group_id, position_id, video_id and
				// parent columns. The directory is cleared as well, so both disk and table are
				// empty after this step.
				DbHelper.exec(db, "DROP TABLE videos", null);

				db.execSQL("CREATE TABLE videos (_id INTEGER NOT NULL PRIMARY KEY, group_id INTEGER NOT NULL, position_id INTEGER NOT NULL, video_id TEXT NOT NULL, parent TEXT NOT NULL, title TEXT NOT NULL, url TEXT NOT NULL, status INT NOT NULL)"); // Videos

				Video.clearVideoDirectory();
				break;
		}
	}
}
