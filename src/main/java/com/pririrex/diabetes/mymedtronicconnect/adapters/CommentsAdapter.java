/*
 * Shows a list of ResultComment objects held in a LinkedList, one row per comment with a depth
 * marker, author, formatted date, HTML content and a reply link. getView reuses recycled rows
 * through a ViewHolder kept in the view tag. Content is parsed as HTML, with inline images loaded
 * by URLImageParser and links made clickable through LinkMovementCheck. Taps on reply are passed
 * to an optional OnCommentReplyListener with the comment's id.
 */
package com.pririrex.diabetes.mymedtronicconnect.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pririrex.diabetes.mymedtronicconnect.R;
import com.pririrex.diabetes.mymedtronicconnect.activities.CommentsActivity.ResultComment;
import com.pririrex.diabetes.mymedtronicconnect.utils.Helper;
import com.pririrex.diabetes.mymedtronicconnect.utils.URLImageParser;

import java.util.LinkedList;

public class CommentsAdapter extends BaseAdapter {
	protected OnCommentReplyListener onCommentReplyListener;
	
	public interface OnCommentReplyListener {
		public void onCommentReply(int commentID);
	}
	
	public static class ViewHolder {
		public TextView commentDepthTextView;
		public TextView commentNameTextView;
		public TextView commentDateTextView;
		public TextView commentContentTextView;
		public TextView commentReplyTextView;
		
		public ViewHolder(ViewGroup viewGroup) {
			commentDepthTextView = (TextView)viewGroup.findViewById(R.id.comment_depth);
			commentNameTextView = (TextView)viewGroup.findViewById(R.id.comment_name);
			commentDateTextView = (TextView)viewGroup.findViewById(R.id.comment_date);
			commentContentTextView = (TextView)viewGroup.findViewById(R.id.comment_content);
			commentReplyTextView = (TextView)viewGroup.findViewById(R.id.comment_reply);
		}
	}
	
	/**
	 * Wraps link handling so that an exception thrown while following a tapped link shows a toast
	 * and the touch still counts as handled.
	 */
	protected class LinkMovementCheck extends LinkMovementMethod {
		@Override
		public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
			boolean handled = true;
			
			try {
				handled = super.onTouchEvent(widget, buffer, event);
			} catch (Exception e) {
				Helper.showToast(R.string.mt_comments_load_link_error);
			}
			
			return handled;
		}
	}
	
	protected LayoutInflater inflater = null;
	protected final Context context;
	/**
	 * The caller's list is used directly, so getCount and getView always see its current contents;
	 * changes appear once the list view is told to refresh.
	 */
	protected final LinkedList<ResultComment> comments;
	
	public CommentsAdapter(Context context, LinkedList<ResultComment> comments) {
		this.context = context;
		this.comments = comments;
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public void setOnCommentReplyListener(OnCommentReplyListener onCommentReplyListener) {
		this.onCommentReplyListener = onCommentReplyListener;
	}
	
	@Override
	public int getCount() {
		return comments.size();
	}

	@Override
	public Object getItem(int position) {
		return comments.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are just list positions, so they are not stable if comments are added or
		// removed.
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder viewHolder = null;
		
		// A new row is inflated only when there is no recycled view; otherwise the holder stored
		// in its tag is reused.
		if (view == null) {
			view = inflater.inflate(R.layout.list_item_blog_comment, null);
			viewHolder = new ViewHolder((ViewGroup)view);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)view.getTag();
		}
		
		final ResultComment comment = comments.get(position);
		
		viewHolder.commentDepthTextView.setText(setCommentDepth(comment.depth));
		viewHolder.commentNameTextView.setText(comment.name);
		viewHolder.commentDateTextView.setText(Helper.formatDate(comment.datetime, "MMMM dd, yyyy"));
		// URLImageParser is passed as the image getter for img tags; no custom tag handler is
		// used.
		viewHolder.commentContentTextView.setText(Html.fromHtml(comment.content, new URLImageParser(viewHolder.commentContentTextView, context), null));
		viewHolder.commentContentTextView.setMovementMethod(new LinkMovementCheck());
		
		// Set on every bind so the listener captures the comment now shown in this recycled row.
		viewHolder.commentReplyTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onCommentReplyListener != null)
					onCommentReplyListener.onCommentReply(comment.id);
			}
		});

		return view;
	}
	
	/**
	 * The loop includes depth itself, so depth 0 gives one bullet and depth 2 gives three.
	 */
	protected String setCommentDepth(int depth) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i <= depth; i++)
			sb.append('\u2022');
		
		return sb.toString();
	}
}
