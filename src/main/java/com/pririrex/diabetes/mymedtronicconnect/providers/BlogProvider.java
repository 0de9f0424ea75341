/*
 * Keeps a local copy of the blog feed in the "blogs" table and refreshes it from the network.
 * restoreBlogStories reads the stored rows back in _id order. loadBlogStories runs a background
 * task that fetches the feed through Api.sendRequest, rewrites rows by feed position, stores the
 * list in App.self.cachedBlogStories and gives the cached list to a listener on the UI thread.
 * submitComment posts comment parameters in the background and reports the outcome through a local
 * broadcast with EXTRA_RESULT and EXTRA_MESSAGE.
 */
package com.pririrex.diabetes.mymedtronicconnect.providers;

import android.annotation.TargetApi;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;

import com.pririrex.diabetes.mymedtronicconnect.App;
import com.pririrex.diabetes.mymedtronicconnect.R;
import com.pririrex.diabetes.mymedtronicconnect.database.DbHelper;
import com.pririrex.diabetes.mymedtronicconnect.models.BlogStory;
import com.pririrex.diabetes.mymedtronicconnect.utils.Helper;

import java.util.ArrayList;

public class BlogProvider {
	
	public static final String LOCAL_BROADCAST_ACTION_COMMENT = "local:submitComment";
	public static final String EXTRA_RESULT = "EXTRA_RESULT";
	public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
	
	// ============================================================================
	// LOCAL
	// ============================================================================
	
	public static ArrayList<BlogStory> restoreBlogStories()
	{
		ArrayList<BlogStory> blogStories = new ArrayList<BlogStory>();
		// The column order must match the cursor indices 1 to 9 read below. _id at index 0 is not
		// read, but it orders the rows, and it equals each story's position in the last feed.
		Cursor cursor = App.self.db.rawQuery("SELECT _id,blog_id,name,datetime,body,url,image,pad_image,video,comments FROM blogs ORDER BY _id" , null);
		if( cursor != null )
		{
			if(cursor.moveToFirst())
			{
				do {
					String blog_id = cursor.getString(1);
					String name = cursor.getString(2);
					String datetime = cursor.getString(3);
					String body = cursor.getString(4);
					String url = cursor.getString(5);
					String image = cursor.getString(6);
					String pad_image = cursor.getString(7);
					String video = cursor.getString(8);
					String comments = cursor.getString(9);
					blogStories.add(new BlogStory(blog_id, name, datetime, body, url, image, pad_image, video, comments));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return blogStories;
	}

	// ============================================================================
	// ONLINE
	// ============================================================================
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void loadBlogStories(OnBlogStoriesLoadedListener callback) {
		// On Honeycomb and later, plain execute runs AsyncTasks one at a time, so the thread-pool
		// executor is used to let this load run alongside other tasks.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
			new LoadBlogStoriesTask().executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR , callback );
		else
			new LoadBlogStoriesTask().execute( callback );
	}
	
	protected static class LoadBlogStoriesTask extends
			AsyncTask<OnBlogStoriesLoadedListener, Void, ArrayList<BlogStory>> {
		
		protected OnBlogStoriesLoadedListener callback;
		
		@Override
		protected ArrayList<BlogStory> doInBackground(
				OnBlogStoriesLoadedListener... args) {
			
			// The listener is kept in a field so onPostExecute, which runs on the UI thread, can
			// call it. Only the first argument is used.
			callback = args[0];
			
			Api.Response responseBlogs = Api.sendRequest(Api.BLOGS_URL, null, false);
			if (responseBlogs.getError() == null) {
				ArrayList<BlogStory> stories = new ArrayList<BlogStory>();
				int position = 0;
				// Each feed item becomes both a BlogStory and a table row whose _id is its
				// position, so REPLACE overwrites the row at that position. Blank or
				// whitespace-only comments are stored as "[]".
				for(Object node: Helper.asList(responseBlogs.getResult())) {
					stories.add(new BlogStory(
							Helper.asString(node, "id"),
							Helper.asString(node, "title"),
							Helper.asString(node, "date"),
							Helper.asString(node, "content"),
							Helper.asString(node, "direct-url"),
							Helper.asString(node, "image"),
							Helper.asString(node, "pad_image"),
							Helper.asString(node, "video"),
							Helper.asString(node, "comments").trim().length() == 0 ? "[]" : Helper.asString(node, "comments")
							));
					DbHelper.exec(
							App.self.db, 
							"REPLACE INTO blogs (_id,blog_id,name,datetime,body,url,image,pad_image,video,comments) VALUES (?,?,?,?,?,?,?,?,?,?)",
							new String[]{
									String.valueOf(position),
									Helper.asString(node, "id"),
									Helper.asString(node, "title"),
									Helper.asString(node, "date"),
									Helper.asString(node, "content"),
									Helper.asString(node, "direct-url"),
									Helper.asString(node, "image"),
									Helper.asString(node, "pad_image"),
									Helper.asString(node, "video"),
									Helper.asString(node, "comments").trim().length() == 0 ? "[]" : Helper.asString(node, "comments")
							}
							);
					position++;
				}
				// With an empty feed or a failed request, both the cached list and the stored rows
				// stay as they were. If the feed shrinks from 12 items to 10, position ends at 10
				// and rows 10 and 11 are deleted.
				if (!stories.isEmpty()) {
					App.self.cachedBlogStories = stories;
					// Rows of stories that the shorter feed no longer has are dropped.
					DbHelper.exec(App.self.db, "DELETE FROM blogs WHERE _id>=?", new String[]{String.valueOf(position)});
				}
			}
			// The toast shows only when there is no network, whatever the fetch result was. The
			// cached list is returned either way, so after a failure the listener gets whatever
			// list was cached before.
			if( !App.self.isNetworkConnected() ) Helper.showToast( R.string.mt_common_cant_load_blog );
			return App.self.cachedBlogStories;
		}
		
		@Override
		protected void onPostExecute(ArrayList<BlogStory> stories) {
			callback.onBlogStoriesLoaded(stories);
		}
		
	}
	
	/**
	 * Called on the UI thread from onPostExecute with App.self.cachedBlogStories.
	 */
	public static interface OnBlogStoriesLoadedListener {
		
		public void onBlogStoriesLoaded(
				ArrayList<BlogStory> stories);
		
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void submitComment(String paramsString) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			new SubmitCommentTask(paramsString).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			new SubmitCommentTask(paramsString).execute();
	}
	
	protected static class SubmitCommentTask extends
			AsyncTask<Void, Void, Api.Response> {
		
		protected String paramsString; 
		
		public SubmitCommentTask(String paramsString) {
			this.paramsString = paramsString;
		}
		
		@Override
		protected Api.Response doInBackground(Void... args) {
			// The URL is SUBMIT_COMMENT_URL followed by paramsString, sent as a POST with
			// sendRequest's retries.
			return Api.sendRequest(Api.SUBMIT_COMMENT_URL, paramsString, true);
		}
		
		@Override
		protected void onPostExecute(Api.Response result) {
			// EXTRA_MESSAGE holds an int string-resource id on success but the error-code String
			// on failure, so receivers must read the type that matches EXTRA_RESULT.
			Intent intent = new Intent(LOCAL_BROADCAST_ACTION_COMMENT);
			if (result.getError() == null) {
				intent.putExtra(EXTRA_RESULT, true);
				intent.putExtra(EXTRA_MESSAGE, R.string.mt_comments_send);
			}
			else {
				intent.putExtra(EXTRA_RESULT, false);
				intent.putExtra(EXTRA_MESSAGE, result.getError());
			}
			App.self.getLocalBroadcastManager().sendBroadcast(intent);
		}
		
	}

}
