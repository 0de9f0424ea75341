/*
 * Provides comparators that order videos by group id or by position id, plus helpers to wrap a
 * comparator or chain several. getComparator tries each option in the order given and returns the
 * first non-zero result, which gives a multi-key sort.
 */
package com.pririrex.diabetes.mymedtronicconnect.models;

import com.pririrex.diabetes.mymedtronicconnect.utils.Helper;

import java.util.Comparator;

public enum VideoComparator implements Comparator<Video> {
	// group id comparator
	GROUP_SORT {
		public int compare(Video left, Video right) {
			return Helper.asInteger(left.getGroupId()).compareTo(Integer.valueOf(right.getGroupId()));
		}
	},
	// position id comparator
	POSITION_SORT {
		public int compare(Video left, Video right) {
			return Helper.asInteger(left.getPositionId()).compareTo(Integer.valueOf(right.getPositionId()));
		}
	};

	/**
	 * Returns a new comparator that passes every call straight to the given comparator.
	 */
	public static Comparator<Video> compare(final Comparator<Video> other) {
		return new Comparator<Video>() {
			public int compare(Video left, Video right) {
				return other.compare(left, right);
			}
		};
	}

	/**
	 * Example: with GROUP_SORT then POSITION_SORT, group 1 position 3 against group 1 position 2
	 * gives 0 for groups, so the position result decides. With no options, every pair compares as
	 * equal.
	 */
	public static Comparator<Video> getComparator(final VideoComparator... multipleOptions) {
		return new Comparator<Video>() {
			public int compare(Video left, Video right) {
				for (VideoComparator option : multipleOptions) {
					int result = option.compare(left, right);
					if (result != 0) return result;
				}
				return 0;
			}
		};
	}
}
