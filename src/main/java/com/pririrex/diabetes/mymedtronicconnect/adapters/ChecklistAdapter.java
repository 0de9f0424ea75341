/*
 * Drives a drag-sortable checklist backed by the tasks table, whose rows are ordered by their
 * position column. Each mutating method writes through DbHelper.exec and then calls initCursor, so
 * the list re-reads the table afterwards. drop turns a drag between list slots into position
 * updates: the rows in between are shifted by one and the moved row takes the target position, all
 * in one transaction. A stored edit-mode preference switches every row between a check box and a
 * drag handle, and check box taps save the new status straight away.
 */
package com.pririrex.diabetes.mymedtronicconnect.adapters;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.pririrex.diabetes.mymedtronicconnect.App;
import com.pririrex.diabetes.mymedtronicconnect.R;
import com.pririrex.diabetes.mymedtronicconnect.database.DbHelper;
import com.pririrex.diabetes.mymedtronicconnect.utils.AnalyticsHelper;
import com.pririrex.diabetes.mymedtronicconnect.utils.Preferences;
import com.mobeta.android.dslv.DragSortCursorAdapter;

public class ChecklistAdapter extends DragSortCursorAdapter {
	protected Activity activity;
	protected LayoutInflater layoutInflater;

	/**
	 * Values stored in tasks.status; bindView treats any other value as unchecked.
	 */
	public static final int TASK_STATUS_UNCHECKED = 0;
	public static final int TASK_STATUS_CHECKED = 1;
	
	/**
	 * Values for tasks.kind; createNewTask always writes USER_TASK.
	 */
	public static final String USER_TASK = "user";
	public static final String DEFAULT_TASK = "default";

	public static class ViewHolder {
		public TextView taskNameTextView;
		public CheckBox taskStatusCheckBox;
		public ImageView taskDragger;
		
		public ViewHolder(ViewGroup viewGroup) {
			taskNameTextView = (TextView)viewGroup.findViewById(R.id.mt_checklist_item_name);
			taskStatusCheckBox = (CheckBox)viewGroup.findViewById(R.id.mt_checklist_item_status);
			taskDragger = (ImageView)viewGroup.findViewById(R.id.drag_handle);
		}
	}
	
	public ChecklistAdapter(Context context) {
		super(context, null);
		this.activity = (Activity)context;
		layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		initCursor();
	}
	
	/**
	 * Column order 0 _id, 1 name, 2 status, 3 kind, 4 position is read by index in drop and
	 * bindView. Ordering by position makes list slots match cursor rows.
	 */
	public void initCursor() {
		changeCursor(App.self.db.rawQuery(
				"SELECT _id,name,status,kind,position FROM tasks ORDER BY position", null));
	}
	
	@Override
	public void drop(int from, int to) {
		Cursor cursor = getCursor();
		if (cursor == null || from == to)
			return;
		
		if (cursor.moveToPosition(from)) {
			int id = cursor.getInt(0);
			int position = cursor.getInt(4);
			if (cursor.moveToPosition(to)) {
				int newPosition = cursor.getInt(4);
				// Example moving down: with from at position 2 and to at position 5, rows at 3..5
				// become 2..4 and the moved row gets 5. Moving up from 5 to 2, rows at 2..4 become
				// 3..5 and the moved row gets 2.
				String sql = from < to ?
						"UPDATE tasks SET position=position-1 WHERE position>? AND position<=?" :
						"UPDATE tasks SET position=position+1 WHERE position<? AND position>=?";
				
				// The shift and the final assignment belong together; without the transaction, a
				// failure between them could leave two rows sharing a position.
				App.self.db.beginTransaction();
				
				DbHelper.exec(App.self.db, sql, new String[] { String.valueOf(position), String.valueOf(newPosition) });
				DbHelper.exec(App.self.db, "UPDATE tasks SET position=? WHERE _id=?",
						new String[] { String.valueOf(newPosition), String.valueOf(id) });

				App.self.db.setTransactionSuccessful();
				App.self.db.endTransaction();
				
				initCursor();
			}
		}	
	}
		
	public void createNewTask (String name) {
		// A new task goes after the current largest position; on an empty table MAX returns NULL,
		// so it starts at 1.
		int newPosition = 1;
		Cursor posCursor = App.self.db.rawQuery("SELECT MAX(position) FROM tasks", null);
		
		if (posCursor != null) {
			if (posCursor.moveToFirst()) {
				if (posCursor.isNull(0))
					newPosition = 1;
				else
					newPosition = posCursor.getInt(0) + 1;
			}
			
			posCursor.close();
		}
		
		DbHelper.exec(App.self.db, "INSERT INTO tasks (name,status,kind,position) " +
				"VALUES (?,?,?,?)", new String [] { String.valueOf(name),
				 		  String.valueOf(TASK_STATUS_UNCHECKED), USER_TASK, String.valueOf(newPosition) });
		initCursor();
	}
	
	public void editTaskName (long id, String name) {
		DbHelper.exec(App.self.db, "UPDATE tasks SET name=? WHERE _id=?",
				new String[] { String.valueOf(name), String.valueOf(id) });
		initCursor();
	}

	public void editTaskStatus (long id, int status) {
		DbHelper.exec(App.self.db, "UPDATE tasks SET status=? WHERE _id=?",
				new String[] { String.valueOf(status), String.valueOf(id) });
		
		// Logs an analytics event on every status change, including taps from the list.
		FlurryAgent.logEvent("Checklist", AnalyticsHelper.params("Checklist used", String.valueOf(true)));
		
		initCursor();
	}
	
	/**
	 * Returns a new cursor that the caller must close.
	 */
	public Cursor getTaskById(long id) {
		return App.self.db.rawQuery("SELECT name,status,kind FROM tasks WHERE _id=?",
				new String [] { String.valueOf(id) });
	}
	
	public void deleteTask(long id) {
		DbHelper.exec(App.self.db, "DELETE FROM tasks WHERE _id=?",
				new String [] { String.valueOf(id) });
		initCursor();
	}
	
	public void clearAllTasks() {
	    // Unchecks every task but keeps names, kinds and order.
	    DbHelper.exec(App.self.db, "UPDATE tasks SET status=0", null);
		initCursor();
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final ViewGroup viewGroup = (ViewGroup)view;
		final ViewHolder holder = (ViewHolder)viewGroup.getTag();
		final int id = cursor.getInt(0);
		final String name = cursor.getString(1);
		final int status = cursor.getInt(2);
		
		switch (status) {
		case TASK_STATUS_UNCHECKED: holder.taskStatusCheckBox.setChecked(false);
									break;
		case TASK_STATUS_CHECKED: holder.taskStatusCheckBox.setChecked(true);
								  break;
		default: holder.taskStatusCheckBox.setChecked(false);
				 break;
		}
		
		// The edit mode is read on each bind, so changing the preference shows only once rows are
		// bound again.
		if (Preferences.getPreferences(activity).getBoolean("checkListEditMode", false)) {
			holder.taskStatusCheckBox.setVisibility(View.GONE);
			holder.taskDragger.setVisibility(View.VISIBLE);
		} else {
			holder.taskStatusCheckBox.setVisibility(View.VISIBLE);
			holder.taskDragger.setVisibility(View.GONE);
		}
		
		holder.taskNameTextView.setText(name);

		holder.taskStatusCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The check box has already toggled when onClick runs, so isChecked gives the new
				// state to store.
				if (holder.taskStatusCheckBox.isChecked()) {
					editTaskStatus (id, TASK_STATUS_CHECKED);
				} else {
					editTaskStatus (id, TASK_STATUS_UNCHECKED);
				}
			}
		});
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Inflating with the parent but without attaching keeps the row's layout parameters; the
		// list attaches it.
		ViewGroup viewGroup = (ViewGroup)layoutInflater.
				inflate(R.layout.list_item_checklist, parent, false);
		viewGroup.setTag(new ViewHolder(viewGroup));
		return viewGroup;
	}	
}
