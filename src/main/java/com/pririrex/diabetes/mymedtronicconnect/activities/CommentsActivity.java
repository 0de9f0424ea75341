/*
 * Shows the comments of the blog story at App.self.currentBlogStoryIndex as a threaded list and
 * lets the user post a new comment or a reply. onCreate parses the story's JSON comments into
 * BlogComment objects. It links them into a tree of ParsedComment nodes and flattens the tree
 * depth-first into ResultComment rows with a nesting depth for CommentsAdapter. New comments and
 * replies share one dialog instance and the currentParentId field. Submission goes through
 * BlogProvider.submitComment. The outcome comes back as a "local:submitComment" local broadcast,
 * which is heard only between onResume and onPause; on success it closes the progress indicator
 * and the dialog. The name and email entered are kept in preferences and prefilled next time.
 */
package com.pririrex.diabetes.mymedtronicconnect.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.pririrex.diabetes.mymedtronicconnect.App;
import com.pririrex.diabetes.mymedtronicconnect.R;
import com.pririrex.diabetes.mymedtronicconnect.adapters.CommentsAdapter;
import com.pririrex.diabetes.mymedtronicconnect.models.BlogComment;
import com.pririrex.diabetes.mymedtronicconnect.providers.Api;
import com.pririrex.diabetes.mymedtronicconnect.providers.BlogProvider;
import com.pririrex.diabetes.mymedtronicconnect.utils.AnalyticsHelper;
import com.pririrex.diabetes.mymedtronicconnect.utils.Helper;
import com.pririrex.diabetes.mymedtronicconnect.utils.Preferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import net.minidev.json.JSONValue;

@SuppressWarnings({"FieldCanBeLocal"})
public class CommentsActivity extends BaseActivity implements CommentsAdapter.OnCommentReplyListener {

    // Flat list of parsed comments, cleared at the start of onCreate before the story's JSON is
    // read into it.
    protected ArrayList<BlogComment> comments = new ArrayList<>();

    protected CommentsAdapter commentsAdapter;
    protected ListView commentsList;
    protected TextView emptyComments;
    // One shared editor is used for the name and email writes, each followed by apply().
    protected SharedPreferences.Editor editor;
    // Loaded from preferences, with "" when nothing is stored, and rewritten only when the
    // submitted value differs.
    protected String name;
    protected String email;
    protected String comment;
    protected InputMethodManager imm;

    // The single comment dialog. It is null when no dialog is open, and showDialog does nothing
    // while it is non-null.
    protected AlertDialog commentDialog = null;
    // 0 posts a top-level comment; any other value is the id of the comment being replied to. It
    // is reset to 0 after a successful submit or a cancel.
    protected int currentParentId = 0;

    @SuppressLint("UseSparseArrays")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_comments);
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        editor = Preferences.getPreferences(this).edit();
        name = Preferences.getPreferences(this).getString("commentsName", "");
        email = Preferences.getPreferences(this).getString("commentsEmail", "");

        commentsList = (ListView) findViewById(R.id.comments_list);
        emptyComments = (TextView) findViewById(R.id.comments_empty);
        comments.clear();
        try {
            // Strict parsing throws on malformed JSON. Any failure here jumps to the catch, which
            // logs it and leaves the list without an adapter.
            for (Object node : Helper.asList(JSONValue.parseStrict(App.self.cachedBlogStories.get(App.self.currentBlogStoryIndex).getComments()))) {
                comments.add(new BlogComment(Helper.asInt(node, "id"), Helper.asString(node, "name"), Helper.asString(node, "date"), Helper.asString(node, "content"), Helper.asInt(node, "parent")));
            }

            // Build the comment tree; replies whose parent has not been seen yet are dropped.
            LinkedList<ParsedComment> rootComments = new LinkedList<>();
            HashMap<Integer, ParsedComment> commentsMap = new HashMap<>();
            // Order matters. With [A id 5 parent 0, B id 7 parent 5], B is nested under A. If B
            // came first, the map lookup would return null and B would be lost.
            for (BlogComment node : comments) {
                ParsedComment parsedComment = new ParsedComment();
                parsedComment.id = node.getId();
                parsedComment.name = node.getName();
                parsedComment.datetime = node.getDatetime();
                parsedComment.content = node.getContent();
                // Each comment is registered before the parent check, so later replies in the list
                // can find it.
                commentsMap.put(node.getId(), parsedComment);
                if (node.getParent() == 0)
                    rootComments.add(parsedComment);
                else {
                    ParsedComment parentComment = commentsMap.get(node.getParent());
                    if (parentComment != null)
                        parentComment.children.add(parsedComment);
                }
            }

            LinkedList<ResultComment> result = new LinkedList<>();
            // Roots start at depth 0, and each level of replies adds 1.
            fillResult(result, rootComments, 0);
            commentsAdapter = new CommentsAdapter(this, result);
            commentsAdapter.setOnCommentReplyListener(this);

            commentsList.setAdapter(commentsAdapter);

            setVisibility();
        } catch (Exception e) {
            Helper.log("CommentsActivity.onCreate: " + e);
        }

        FlurryAgent.logEvent("Blog", AnalyticsHelper.params("Read comments", App.self.cachedBlogStories.get(App.self.currentBlogStoryIndex).getName()));
    }

    // Flattens the comment tree depth-first, recording each comment's nesting depth.
    protected void fillResult(LinkedList<ResultComment> result, List<ParsedComment> parsedComments, int depth) {
        // Each node is added before its children, so replies directly follow their parent. For
        // example, A with reply B, and B with reply C, yields A (0), B (1), C (2), then A's next
        // sibling at depth 0.
        for (ParsedComment node : parsedComments) {
            ResultComment resultComment = new ResultComment();
            resultComment.id = node.id;
            resultComment.name = node.name;
            resultComment.datetime = node.datetime;
            resultComment.content = node.content;
            resultComment.depth = depth;
            result.add(resultComment);
            fillResult(result, node.children, depth + 1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered in onResume and removed in onPause, so results are handled only while this
        // screen is in front.
        App.self.getLocalBroadcastManager().registerReceiver(commentReceiver, new IntentFilter("local:submitComment"));
    }

    @Override
    protected void onPause() {
        App.self.getLocalBroadcastManager().unregisterReceiver(commentReceiver);
        super.onPause();
    }

    protected final BroadcastReceiver commentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // EXTRA_RESULT tells success from failure. On success EXTRA_MESSAGE is read as an int
            // string resource, and on failure as a text string.
            boolean commentSubmitted = intent.getExtras().getBoolean("EXTRA_RESULT");
            // The progress indicator started by the submit button is closed in both cases.
            dismissProgress();
            if (commentSubmitted) {
                Helper.showToast(intent.getExtras().getInt("EXTRA_MESSAGE"));
                // On failure the dialog stays open with its text, so the user can retry.
                if (commentDialog != null) {
                    commentDialog.dismiss();
                    commentDialog = null;
                }
                currentParentId = 0;
            } else {
                Api.showErrorToast(intent.getExtras().getString("EXTRA_MESSAGE"));
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_comments_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {

            case R.id.comment_add_new: {
                // The options menu always starts a top-level comment, whatever reply was last
                // targeted.
                currentParentId = 0;
                showDialog();
                result = true;
                break;
            }
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    protected void setVisibility() {

        // With no rows, the empty-state text replaces the list.
        if (commentsAdapter.getCount() == 0) {
            emptyComments.setVisibility(View.VISIBLE);
            commentsList.setVisibility(View.GONE);
        } else {
            emptyComments.setVisibility(View.GONE);
            commentsList.setVisibility(View.VISIBLE);
        }
    }

    @SuppressLint("InflateParams")
    protected AlertDialog.Builder dialogBuilder(final Context context) {

        LayoutInflater inflater = getLayoutInflater();
        return new AlertDialog.Builder(context)
                .setView(inflater.inflate(R.layout.dialog_comments, null))
                .setTitle(R.string.mt_comments_dialog_title)
                .setCancelable(false)
                .setPositiveButton(R.string.mt_comments_dialog_submit_button,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Replaced by the button listener set in showDialog().
                            }
                        })
                .setNegativeButton(R.string.mt_comments_dialog_cancel_button,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Replaced by the button listener set in showDialog().
                            }
                        });
    }

    protected void showDialog() {

        // Checks the network before creating the dialog, and the submit button checks again before
        // sending.
        if (!App.self.isNetworkConnected()) {
            Helper.showToast(R.string.mt_common_no_network_connection);
        } else if (commentDialog == null) {
            commentDialog = dialogBuilder(this).create();
            // The buttons are wired in onShow because getButton returns them only once the dialog
            // is shown. A View listener on the button does not dismiss the dialog by itself, so it
            // stays open after validation errors and while a submission is pending.
            commentDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(final DialogInterface dialog) {
                    Button doneButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                    Button cancelButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);

                    doneButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {

                            EditText nameEditText = (EditText) ((AlertDialog) dialog).findViewById(R.id.dialog_comments_name);
                            EditText emailEditText = (EditText) ((AlertDialog) dialog).findViewById(R.id.dialog_comments_email);
                            EditText commentEditText = (EditText) ((AlertDialog) dialog).findViewById(R.id.dialog_comments_text);

                            if (!App.self.isNetworkConnected()) {
                                Helper.showToast(R.string.mt_common_no_network_connection);
                            } else if (String.valueOf(nameEditText.getText()).trim().length() == 0
                                    && String.valueOf(emailEditText.getText()).trim().length() == 0
                                    && String.valueOf(commentEditText.getText()).trim().length() == 0) {
                                Helper.showToast(R.string.mt_comments_dialog_empty_error);
                            } else if (!Helper.isEmailValid(emailEditText.getText().toString().trim())) {
                                Helper.showToast(R.string.mt_comments_dialog_email_error);
                            } else if (nameEditText.getText().toString().trim().length() == 0) {
                                Helper.showToast(R.string.mt_comments_dialog_name_error);
                            } else if (commentEditText.getText().toString().trim().length() == 0) {
                                Helper.showToast(R.string.mt_comments_dialog_text_error);
                            } else {

                                // Only a changed, trimmed value is written back, so the next
                                // dialog is prefilled with it.
                                if (!name.equals(nameEditText.getText().toString().trim())) {
                                    name = nameEditText.getText().toString().trim();
                                    editor.putString("commentsName", name);
                                    editor.apply();
                                }

                                if (!email.equals(emailEditText.getText().toString().trim())) {
                                    email = emailEditText.getText().toString().trim();
                                    editor.putString("commentsEmail", email);
                                    editor.apply();
                                }
                                // The argument starts with the story id and then appends query
                                // parameters; the user values are URL-encoded. For example, a
                                // reply to comment 12 contains "&parent=12&name=…".
                                BlogProvider.submitComment(
                                        App.self.cachedBlogStories.get(App.self.currentBlogStoryIndex).getId() + "&parent=" + currentParentId + "&name=" + Helper.urlEncode(name) + "&email=" + Helper.urlEncode(email) + "&content=" + Helper.urlEncode(String.valueOf(commentEditText.getText()).trim()));
                                // A parent id of 0 is logged as a blog comment and a positive one
                                // as a reply.
                                if (currentParentId == 0) {
                                    FlurryAgent.logEvent("Blog", AnalyticsHelper.params("Comment to blog", App.self.cachedBlogStories.get(App.self.currentBlogStoryIndex).getName()));
                                } else if (currentParentId >= 0) {
                                    FlurryAgent.logEvent("Blog", AnalyticsHelper.params("Reply to comment", App.self.cachedBlogStories.get(App.self.currentBlogStoryIndex).getName()));
                                }
                                // The progress indicator stays up until commentReceiver gets the
                                // result broadcast.
                                showProgress(R.string.mt_comments_progress);
                            }
                        }
                    });

                    cancelButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            // The dialog is dismissed and its state reset, so the next open starts
                            // as a top-level comment in a new dialog.
                            dialog.dismiss();
                            currentParentId = 0;
                            commentDialog = null;
                        }
                    });
                }
            });
            commentDialog.show();

            // The saved name and email are filled in after show(), once the dialog's layout
            // exists.
            EditText nameEditText = (EditText) commentDialog.findViewById(R.id.dialog_comments_name);
            EditText emailEditText = (EditText) commentDialog.findViewById(R.id.dialog_comments_email);
            nameEditText.setText(name);
            emailEditText.setText(email);
        }
    }

    @Override
    public void onCommentReply(int parentId) {
        // Called by the adapter when a row's reply action is used; parentId becomes the parent
        // sent with the submission.
        currentParentId = parentId;
        showDialog();
    }

    // One flattened row for the adapter; depth is 0 for top-level comments and grows by 1 per
    // reply level.
    public class ResultComment {
        public int id;
        public String name;
        public Date datetime;
        public String content;
        public int depth;
    }

    // Tree node used only while building the thread; children keep the list order in which replies
    // appeared.
    public class ParsedComment {
        public int id;
        public String name;
        public Date datetime;
        public String content;
        public List<ParsedComment> children = new LinkedList<>();
    }
}
