/*
 * Shows a checklist of tasks held by ChecklistAdapter in a DragSortListView and lets the user
 * check off, add, edit and delete tasks. A tap toggles a task's status. A long press does three
 * things: it loads the task's name, kind and id into fields, highlights the row, and opens a
 * contextual action mode. That action mode's callback reads those fields to offer edit and delete,
 * which are enabled only for user tasks. Opening and closing the action mode sets the
 * "checkListEditMode" preference to true or false, and each change is followed by initCursor so
 * the adapter reloads. The add and edit dialogs come from one builder, which chooses the adapter
 * call from an action code.
 */
package com.pririrex.diabetes.mymedtronicconnect.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.flurry.android.FlurryAgent;
import com.pririrex.diabetes.mymedtronicconnect.R;
import com.pririrex.diabetes.mymedtronicconnect.adapters.ChecklistAdapter;
import com.pririrex.diabetes.mymedtronicconnect.utils.AnalyticsHelper;
import com.pririrex.diabetes.mymedtronicconnect.utils.Helper;
import com.pririrex.diabetes.mymedtronicconnect.utils.Preferences;
import com.mobeta.android.dslv.DragSortListView;

@SuppressWarnings({"FieldCanBeLocal"})
public class ChecklistActivity extends BaseActivity {

    // Action codes passed to dialogBuilder; the positive button switches on them to call either
    // createNewTask or editTaskName.
    protected static final int ADD_ACTION = 1;
    protected static final int EDIT_ACTION = 0;

    protected DragSortListView checkListView;
    protected ChecklistAdapter checklistAdapter;
    protected ActionMode actionMode;
    // Status of the last tapped task, read from column 1 of its row and then flipped by the switch
    // below.
    protected int taskStatus;
    // Set on long press, then read by the action mode callback and the edit dialog; taskKind
    // decides whether edit and delete are enabled.
    protected String taskName;
    protected String taskKind;
    protected long taskId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_checklist);

        checklistAdapter = new ChecklistAdapter(this);
        checkListView = (DragSortListView) findViewById(R.id.mt_checklist_view);

        // Single choice mode means setItemChecked in the long-press handler highlights only the
        // pressed row.
        checkListView.setChoiceMode(DragSortListView.CHOICE_MODE_SINGLE);
        checkListView.setAdapter(checklistAdapter);
        checkListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // While the action mode is open, a tap only closes it and clears the highlight
                // instead of toggling a task.
                if (actionMode == null) {

                    Cursor cursor = checklistAdapter.getTaskById(id);
                    if (cursor != null) {
                        cursor.moveToFirst();
                        taskStatus = cursor.getInt(1);
                        cursor.close();
                    }

                    // Toggle the task between not completed (0) and completed (1).
                    switch (taskStatus) {
                        case ChecklistAdapter.TASK_STATUS_UNCHECKED: {
                            checklistAdapter.editTaskStatus(id, ChecklistAdapter.TASK_STATUS_CHECKED);
                            break;
                        }
                        case ChecklistAdapter.TASK_STATUS_CHECKED: {
                            checklistAdapter.editTaskStatus(id, ChecklistAdapter.TASK_STATUS_UNCHECKED);
                            break;
                        }
                        // Status values other than the two known ones leave the task unchanged.
                        default:
                            break;
                    }
                } else {
                    actionMode.finish();
                    checkListView.clearChoices();
                }
            }
        });

        checkListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // Any open action mode is closed first, because a long press on another row
                // replaces the selection.
                if (actionMode != null) {
                    actionMode.finish();
                }

                // Column 0 of the row is the task name, shown as the action mode title, and column
                // 2 is its kind.
                Cursor cursor = checklistAdapter.getTaskById(id);
                if (cursor != null) {
                    cursor.moveToFirst();
                    taskName = cursor.getString(0);
                    taskKind = cursor.getString(2);
                    cursor.close();
                }
                // The adapter row id, used later by edit and delete.
                taskId = id;

                checkListView.clearChoices();
                checkListView.setItemChecked(position, true);

                if (actionMode == null) {
                    actionMode = startSupportActionMode(actionModeCallback);
                    actionMode.setTitle(taskName);
                }

                // The flag is set before initCursor reloads the adapter, and onDestroyActionMode
                // resets it to false the same way.
                SharedPreferences.Editor editor = Preferences.getPreferences(ChecklistActivity.this).edit();
                editor.putBoolean("checkListEditMode", true);
                editor.apply();

                checklistAdapter.initCursor();

                return true;
            }
        });
        FlurryAgent.logEvent("Checklist");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_checklist_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {

            // New tasks need no id, so 0L is passed; the ADD_ACTION branch never reads it.
            case R.id.mt_checklist_add_menu_item: {

                AlertDialog addNewTaskDialog = dialogBuilder(getResources().getString(R.string.mt_checklist_dialog_title_add), ADD_ACTION, 0L).create();
                addNewTaskDialog.show();

                result = true;
                break;
            }
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    // Drives the long-press menu, with edit and delete acting on the task stored in taskId.
    protected final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            mode.getMenuInflater().inflate(R.menu.context_action_menu_checklist, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

            // Only tasks created by the user can be edited or deleted.
            boolean isUserTask = taskKind.equals("user");
            // setEnabled returns the item, so it can be passed straight to updateMenuIcon, which
            // greys out a disabled icon.
            updateMenuIcon(menu.findItem(R.id.mt_checklist_task_edit).setEnabled(isUserTask));
            updateMenuIcon(menu.findItem(R.id.mt_checklist_task_delete).setEnabled(isUserTask));

            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.mt_checklist_task_edit: {

                    // The dialog is shown before its EditText is looked up, because the layout is
                    // only installed on show; the field is then prefilled with the current name.
                    // taskId is copied into the dialog's listener, so later long presses do not
                    // change which task gets renamed.
                    AlertDialog editTaskDialog = dialogBuilder(getResources().getString(R.string.mt_checklist_dialog_title_edit), EDIT_ACTION, taskId).create();
                    editTaskDialog.show();
                    EditText taskNameEditText = (EditText) editTaskDialog.findViewById(R.id.mt_checklist_new_task);
                    taskNameEditText.setText(taskName);
                    // The action mode closes while the edit dialog stays open.
                    mode.finish();

                    return true;
                }
                case R.id.mt_checklist_task_delete: {
                    // Reachable only for user tasks, since onPrepareActionMode disables the item
                    // otherwise.
                    checklistAdapter.deleteTask(taskId);
                    mode.finish();
                    return true;
                }
            }
            // Menu items not handled here return false so the system can process them.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {

            // Clearing actionMode makes taps toggle tasks again.
            actionMode = null;
            SharedPreferences.Editor editor = Preferences.getPreferences(ChecklistActivity.this).edit();
            editor.putBoolean("checkListEditMode", false);
            editor.apply();

            checklistAdapter.initCursor();
        }
    };

    // Tints a menu icon light grey when the item is disabled and removes the tint when it is
    // enabled.
    protected void updateMenuIcon(MenuItem item) {

        // mutate() makes the color filter affect only this icon, not other drawables that share
        // the same resource state.
        Drawable icon = item.getIcon().mutate();
        if (item.isEnabled()) {
            icon.setColorFilter(null);
        } else {
            // SRC_IN paints every opaque pixel of the icon light grey and keeps its shape.
            icon.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN);
        }
        item.setIcon(icon);
    }

    @SuppressLint("InflateParams")
    protected AlertDialog.Builder dialogBuilder(String title, final int taskAction, final long taskId) {

        LayoutInflater inflater = getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The view is inflated with a null parent because the dialog supplies its own container,
        // which is why the lint warning is suppressed.
        builder.setView(inflater.inflate(R.layout.dialog_checklist, null))
                .setTitle(title)
                .setCancelable(true)
                .setPositiveButton(R.string.mt_checklist_dialog_positive_button,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                EditText taskNameEditText = (EditText) ((AlertDialog) dialog).findViewById(R.id.mt_checklist_new_task);
                                // Rejects empty or whitespace-only input: for example, "   " trims
                                // to length 0, only a toast appears, and nothing is saved.
                                if (taskNameEditText.getText().length() == 0 || String.valueOf(taskNameEditText.getText()).trim().length() <= 0) {
                                    Helper.showToast(R.string.mt_checklist_dialog_empty_name_error);
                                } else {
                                    switch (taskAction) {
                                        case EDIT_ACTION:
                                            // The name is stored as typed; trim is used only to
                                            // test for emptiness.
                                            checklistAdapter.editTaskName(taskId, String.valueOf(taskNameEditText.getText()));
                                            break;
                                        case ADD_ACTION:
                                            checklistAdapter.createNewTask(String.valueOf(taskNameEditText.getText()));
                                            break;
                                        default:
                                            break;
                                    }
                                    // Logged once for each successful add or edit, never for
                                    // rejected input.
                                    FlurryAgent.logEvent("Checklist", AnalyticsHelper.params("Checklist used", "Checklist used"));
                                    dialog.dismiss();
                                }
                            }
                        })
                .setNegativeButton(R.string.mt_checklist_dialog_negative_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
        return builder;
    }
}
