/*
 * Binds a list of VideoItemGroup objects, each holding its own list of VideoItemChild entries, to
 * an ExpandableListView as two-level rows with a title, a checkbox and a progress bar. The list
 * asks for counts and items by position, then calls getGroupView and getChildView. Those methods
 * reuse recycled rows through a holder kept in each row's tag and draw them from the item's
 * status. A tap on a row's checkbox is passed, with the bound item, to the one
 * OnVideoClickListener given through setOnVideoClickListener, if any.
 */
package com.pririrex.diabetes.mymedtronicconnect.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pririrex.diabetes.mymedtronicconnect.R;
import com.pririrex.diabetes.mymedtronicconnect.models.Video;
import com.pririrex.diabetes.mymedtronicconnect.models.VideoItemChild;
import com.pririrex.diabetes.mymedtronicconnect.models.VideoItemGroup;

import java.util.List;

public class VideoAdapter extends BaseExpandableListAdapter {

	/**
	 * Held by reference as passed in, not copied; every count and lookup below indexes straight
	 * into it by position.
	 */
	protected List<VideoItemGroup> items;

	protected LayoutInflater inflater = null;
	/**
	 * Shown only on groups that have children: expandDrawable while the group is collapsed,
	 * collapseDrawable while it is expanded.
	 */
	protected Drawable expandDrawable;
	protected Drawable collapseDrawable;

    /**
     * Callbacks for checkbox taps, one for group rows and one for child rows.
     */
    public interface OnVideoClickListener {

        void onGroupChecked(boolean checked, VideoItemGroup item);

        void onChildChecked(boolean checked, VideoItemChild item);
    }

    /**
     * May stay null; both click handlers check it before calling.
     */
    protected OnVideoClickListener onVideoClickListener;

	/**
	 * Caches a group row's views so findViewById runs once per inflated row rather than on every
	 * bind.
	 */
	protected static class GroupHolder {

        public ImageView indicator;
		public TextView title;
		public ProgressBar downloading;
		public CheckBox status;

		public GroupHolder(ViewGroup view) {
			super();

            indicator = (ImageView) view.findViewById(R.id.video_group_item_indicator);
			title = (TextView) view.findViewById(R.id.video_group_item_name);
			downloading = (ProgressBar) view.findViewById(R.id.video_group_item_progress);
			status = (CheckBox) view.findViewById(R.id.video_group_item_status);
		}
	}

	/**
	 * Same caching for child rows, which have no expand indicator.
	 */
	protected static class ChildHolder {

		public TextView title;
		public ProgressBar downloading;
		public CheckBox status;

		public ChildHolder(ViewGroup view) {
			super();

			title = (TextView) view.findViewById(R.id.video_child_item_name);
			downloading = (ProgressBar) view.findViewById(R.id.video_child_item_progress);
			status = (CheckBox) view.findViewById(R.id.video_child_item_status);
		}
	}

	public VideoAdapter(Context context, List<VideoItemGroup> items) {
		super();

		this.items = items;

		// Both drawables are loaded once here and shared by every group row.
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		expandDrawable = context.getResources().getDrawable(R.drawable.mt_arrow_right);
		collapseDrawable = context.getResources().getDrawable(R.drawable.mt_arrow_down);
	}

    public void setOnVideoClickListener(OnVideoClickListener listener) {
        onVideoClickListener = listener;
    }

	@Override
	public int getGroupCount() {
		return items.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Children come from the group's own list, so a group with an empty list shows no child
		// rows.
		return items.get(groupPosition).getChilds().size();
	}

	@Override
	public VideoItemGroup getGroup(int groupPosition) {
		return items.get(groupPosition);
	}

	@Override
	public VideoItemChild getChild(int groupPosition, int childPosition) {
		return items.get(groupPosition).getChilds().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain positions; hasStableIds returns false, so the list does not treat them as
		// identities that last across data changes.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		final VideoItemGroup item = getGroup(groupPosition);

		GroupHolder holder;

		// A null convertView means no recycled row is available, so a new row is inflated and its
		// holder stored in the tag. Otherwise the tag already holds the GroupHolder made when that
		// row was first inflated.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_video_group, parent, false);
			holder = new GroupHolder((ViewGroup) convertView);
			convertView.setTag(holder);
		} else {
			holder = (GroupHolder) convertView.getTag();
		}

		// Every bound view is set on each branch, because a recycled row may still show the
		// previous group's indicator, check state or spinner.
		if (item.hasChilds()) {
			holder.indicator.setVisibility(View.VISIBLE);
			if (isExpanded) {
				holder.indicator.setImageDrawable(collapseDrawable);
			} else {
				holder.indicator.setImageDrawable(expandDrawable);
			}
		} else {
			holder.indicator.setVisibility(View.GONE);
		}

		// 0: unchecked, 1: checked, 2: checked and downloading
		switch (item.getStatus()) {
			case Video.STATUS_ONLINE:
				holder.status.setChecked(false);
				holder.downloading.setVisibility(View.GONE);
				break;
			case Video.STATUS_OFFLINE:
				holder.status.setChecked(true);
				holder.downloading.setVisibility(View.GONE);
				break;
			case Video.STATUS_DOWNLOADING:
				holder.status.setChecked(true);
				holder.downloading.setVisibility(View.VISIBLE);
				break;
			// Any status other than the three named ones draws the row like STATUS_ONLINE:
			// unchecked, with no spinner.
			default:
				holder.status.setChecked(false);
				holder.downloading.setVisibility(View.GONE);
				break;
		}

		holder.title.setText(item.getTitle());

        // The click handler is replaced on every bind so that a recycled checkbox reports the item
        // bound now, not the one it showed before. The final copy lets the anonymous class reach
        // the holder.
        final GroupHolder clickedHolder = holder;
		holder.status.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

                if (onVideoClickListener != null) {

                    // A CheckBox toggles itself before onClick runs, so isChecked() here is the
                    // new state the user just chose, not the state drawn from the item.
                    onVideoClickListener.onGroupChecked(clickedHolder.status.isChecked(), item);
                }
			}
		});

		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		final VideoItemChild item = getChild(groupPosition, childPosition);

		ChildHolder holder;

		// Recycled the same way as groups; the tag is the ChildHolder set when the row was
		// inflated from the child layout.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_video_child, parent, false);
			holder = new ChildHolder((ViewGroup) convertView);
			convertView.setTag(holder);
		} else {
			holder = (ChildHolder) convertView.getTag();
		}

		// 0: unchecked, 1: checked, 2: checked and downloading
		switch (item.getStatus()) {
			case Video.STATUS_ONLINE:
				holder.status.setChecked(false);
				holder.downloading.setVisibility(View.GONE);
				break;
			case Video.STATUS_OFFLINE:
				holder.status.setChecked(true);
				holder.downloading.setVisibility(View.GONE);
				break;
			case Video.STATUS_DOWNLOADING:
				holder.status.setChecked(true);
				holder.downloading.setVisibility(View.VISIBLE);
				break;
			// Unknown statuses fall back to unchecked with no spinner, the same as for group rows.
			default:
				holder.status.setChecked(false);
				holder.downloading.setVisibility(View.GONE);
				break;
		}

		holder.title.setText(item.getTitle());

        final ChildHolder clickedHolder = holder;
		holder.status.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

                if (onVideoClickListener != null) {

                    // Reports the child item with the box's new state through the child callback,
                    // kept apart from group taps.
                    onVideoClickListener.onChildChecked(clickedHolder.status.isChecked(), item);
                }
			}
		});

		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Every child reports itself as selectable, so child rows can receive clicks.
		return true;
	}
}
