/*
 * Lays out children in fractions of the layout's own size: each axis is split into weight-sum
 * units, and padding, child sizes, positions and TextView font size can be given in those units.
 * onMeasure turns the parent size and padding weights into pixels stored in the measured fields,
 * which weightedMeasureChild and onLayout then read, so layout relies on a prior measure pass.
 * Children are sized by weightedGetChildMeasureSpec and placed by calcChildPosition from fixed
 * offsets or start, centre or end weights. LayoutParams carries these per-child values, read from
 * XML attributes.
 */
package com.pririrex.diabetes.mymedtronicconnect.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.pririrex.diabetes.mymedtronicconnect.R;

@RemoteViews.RemoteView
public class WeightedLayout extends ViewGroup {
    /**
     * Number of units each axis is divided into; every weight below is a count of these units.
     */
    protected float widthWeightSum;
    protected float heightWeightSum;
    protected float paddingLeftWeight;
    protected float paddingTopWeight;
    protected float paddingRightWeight;
    protected float paddingBottomWeight;

    /**
     * Pixel values computed in onMeasure and reused by child measuring and onLayout.
     */
    protected int measuredWidth;
    protected int measuredHeight;
    protected int measuredPaddingLeft;
    protected int measuredPaddingTop;
    protected int measuredPaddingRight;
    protected int measuredPaddingBottom;

    public WeightedLayout(Context context) {
        super(context);
        // Padding weights stay 0 here, so the view's ordinary padding is used.
        this.widthWeightSum = this.heightWeightSum = 1.0f;
    }

    public WeightedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        weightedInitFromAttributes(context, attrs);
    }

    public WeightedLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        weightedInitFromAttributes(context, attrs);
    }

    protected void weightedInitFromAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WeightedLayout);

        // Precedence: a single padding weight for all sides wins; otherwise a horizontal or
        // vertical pair applies per axis; otherwise each side is read on its own. Absent values
        // read as -1, which fails every > 0 test, so onMeasure falls back to the normal view
        // padding.
        this.widthWeightSum = a.getFloat(0, 1.0f);
        this.heightWeightSum = a.getFloat(1, 1.0f);
        float paddingWeight = a.getFloat(2, -1.0f);
        if (paddingWeight > 0) {
            this.paddingLeftWeight =
                    this.paddingTopWeight =
                            this.paddingRightWeight =
                                    this.paddingBottomWeight = paddingWeight;
        } else {
            float paddingHorizontalWeight = a.getFloat(3, -1.0f);
            float paddingVerticalWeight = a.getFloat(4, -1.0f);
            if (paddingHorizontalWeight > 0) {
                this.paddingLeftWeight = this.paddingRightWeight = paddingHorizontalWeight;
            } else {
                this.paddingLeftWeight = a.getFloat(5, -1.0f);
                this.paddingRightWeight = a.getFloat(6, -1.0f);
            }
            if (paddingVerticalWeight > 0) {
                this.paddingTopWeight = this.paddingBottomWeight = paddingVerticalWeight;
            } else {
                this.paddingTopWeight = a.getFloat(7, -1.0f);
                this.paddingBottomWeight = a.getFloat(8, -1.0f);
            }
        }

        a.recycle();
    }

    public float getWidthWeightSum() {
        return widthWeightSum;
    }

    /**
     * Setters only store the value; the new weights apply at the next measure pass.
     */
    public void setWidthWeightSum(float widthWeightSum) {
        this.widthWeightSum = widthWeightSum;
    }

    public float getHeightWeightSum() {
        return heightWeightSum;
    }

    public void setHeightWeightSum(float heightWeightSum) {
        this.heightWeightSum = heightWeightSum;
    }

    public float getPaddingLeftWeight() {
        return paddingLeftWeight;
    }

    public void setPaddingLeftWeight(float paddingLeftWeight) {
        this.paddingLeftWeight = paddingLeftWeight;
    }

    public float getPaddingTopWeight() {
        return paddingTopWeight;
    }

    public void setPaddingTopWeight(float paddingTopWeight) {
        this.paddingTopWeight = paddingTopWeight;
    }

    public float getPaddingRightWeight() {
        return paddingRightWeight;
    }

    public void setPaddingRightWeight(float paddingRightWeight) {
        this.paddingRightWeight = paddingRightWeight;
    }

    public float getPaddingBottomWeight() {
        return paddingBottomWeight;
    }

    public void setPaddingBottomWeight(float paddingBottomWeight) {
        this.paddingBottomWeight = paddingBottomWeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // An UNSPECIFIED spec gives no usable size and is recorded as -1.
        this.measuredWidth = widthMode != MeasureSpec.UNSPECIFIED ? widthSize : -1;
        this.measuredHeight = heightMode != MeasureSpec.UNSPECIFIED ? heightSize : -1;
        // A weighted pad is its share of the full size, truncated to int; for example, width 300,
        // sum 10 and weight 1 give 30 px.
        this.measuredPaddingLeft = (int) (this.paddingLeftWeight > 0 ? (this.measuredWidth / this.widthWeightSum) * this.paddingLeftWeight : this.getPaddingLeft());
        this.measuredPaddingTop = (int) (this.paddingTopWeight > 0 ? (this.measuredHeight / this.heightWeightSum) * this.paddingTopWeight : this.getPaddingTop());
        this.measuredPaddingRight = (int) (this.paddingRightWeight > 0 ? (this.measuredWidth / this.widthWeightSum) * this.paddingRightWeight : this.getPaddingRight());
        this.measuredPaddingBottom = (int) (this.paddingBottomWeight > 0 ? (this.measuredHeight / this.heightWeightSum) * this.paddingBottomWeight : this.getPaddingBottom());

        // Since the stored size equals the spec size in EXACTLY and AT_MOST modes, resolveSize
        // returns that same size.
        this.setMeasuredDimension(resolveSize(this.measuredWidth, widthMeasureSpec), resolveSize(this.measuredHeight, heightMeasureSpec));

        int count = this.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = this.getChildAt(i);
            // GONE children take no space and are skipped here and in onLayout.
            if (child.getVisibility() != View.GONE) {
                // This cast holds because checkLayoutParams rejects other types and the framework
                // converts them through generateLayoutParams.
                WeightedLayout.LayoutParams weightedLp = (LayoutParams) child.getLayoutParams();
                this.weightedMeasureChild(child, weightedLp);
            }
        }
    }

    protected void weightedMeasureChild(View child, LayoutParams lp) {
        // Text is set to 16 px to measure the ratio of size to line height, scaled by 0.9, then
        // sized so a line fills the weighted share of the height. Example: height 400, sum 10,
        // weight 1 gives a 40 px band; a 19 px line at 16 px gives aspect about 0.758, so about
        // 30.3 px.
        if (lp.fontHeightWeight > 0) {
            if (child instanceof TextView) {
                final TextView tv = (TextView) child;
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16f);
                float aspect = tv.getTextSize() / tv.getLineHeight() * 0.9f;
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (this.measuredHeight / this.heightWeightSum) * lp.fontHeightWeight * aspect);
            }
            // The weight is cleared, so font sizing runs once per LayoutParams; later height
            // changes leave the font size as is. Non-TextView children lose the weight too.
            lp.fontHeightWeight = 0;
        }

        final int childWidthSpec = weightedGetChildMeasureSpec(
                this.measuredWidth, this.widthWeightSum,
                this.measuredPaddingLeft + this.measuredPaddingRight,
                lp.width, lp.widthWeight);

        final int childHeightSpec = weightedGetChildMeasureSpec(
                this.measuredHeight, this.heightWeightSum,
                this.measuredPaddingTop + this.measuredPaddingBottom,
                lp.height, lp.heightWeight);

        child.measure(childWidthSpec, childHeightSpec);
    }

    /**
     * A weight applies only when the dimension is 0, MATCH_PARENT or WRAP_CONTENT; then an
     * explicit size; then MATCH_PARENT as exact and WRAP_CONTENT as at-most. Every result is
     * capped at the space inside the padding. Example: parent 300, padding 20, sum 10, weight 3
     * gives 84 px exactly. Any other negative dimension falls through to size 0 with UNSPECIFIED
     * mode.
     */
    public static int weightedGetChildMeasureSpec(int parentSize,
                                                  float weightSum, int padding, int childDimension, float weight) {
        int measureSize = 0;
        int measureMode = 0;

        // A parent size of -1 from an unspecified measure clamps to 0 here.
        int size = Math.max(0, parentSize - padding);

        if (weight > 0 && childDimension <= 0) {
            measureSize = Math.min(size, (int) ((size / weightSum) * weight));
            measureMode = MeasureSpec.EXACTLY;
        } else if (childDimension >= 0) {
            measureSize = Math.min(size, childDimension);
            measureMode = MeasureSpec.EXACTLY;
        } else if (childDimension == LayoutParams.MATCH_PARENT) {
            measureSize = size;
            measureMode = MeasureSpec.EXACTLY;
        } else if (childDimension == LayoutParams.WRAP_CONTENT) {
            measureSize = size;
            measureMode = MeasureSpec.AT_MOST;
        }
        return MeasureSpec.makeMeasureSpec(measureSize, measureMode);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = this.getChildCount();
        int childWidth;
        int childHeight;
        int childLeft;
        int childTop;
        for (int i = 0; i < count; i++) {
            View child = this.getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                WeightedLayout.LayoutParams lp = (LayoutParams) child.getLayoutParams();
                childWidth = child.getMeasuredWidth();
                childHeight = child.getMeasuredHeight();

                // Positions are offset by left and top padding; right and bottom padding only
                // shrink the space the weights divide.
                childLeft =
                        this.measuredPaddingLeft +
                                this.calcChildPosition(this.measuredWidth, this.widthWeightSum,
                                        this.measuredPaddingLeft + this.measuredPaddingRight,
                                        lp.x, lp.xWeight, lp.cxWeight, lp.rxWeight,
                                        childWidth);

                childTop = this.measuredPaddingTop +
                        this.calcChildPosition(this.measuredHeight, this.heightWeightSum,
                                this.measuredPaddingTop + this.measuredPaddingBottom,
                                lp.y, lp.yWeight, lp.cyWeight, lp.byWeight,
                                childHeight);

                child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
            }
        }
    }

    /**
     * A positive fixed offset wins. Otherwise the start weight places the leading edge, the centre
     * weight the middle, and the end weight the trailing edge. Example: inner size 280, sum 10,
     * child 60: centre weight 5 gives 140 - 30 = 110, and end weight 10 gives 220. With all
     * weights 0 the offset is returned unchanged.
     */
    protected int calcChildPosition(int measuredSize, float weightSum, int measuredPadding,
                                    int childPosition,
                                    float startPosWeight, float centerPosWeight, float endPosWeight,
                                    int childSize) {
        int size = Math.max(0, measuredSize - measuredPadding);
        if (childPosition <= 0) {
            if (startPosWeight > 0) {
                childPosition = (int) ((size / weightSum) * startPosWeight);
            } else if (centerPosWeight > 0) {
                childPosition = (int) (((size / weightSum) * centerPosWeight) - (childSize / 2f));
            } else if (endPosWeight > 0) {
                childPosition = (int) (((size / weightSum) * endPosWeight) - (childSize));
            }
        }
        return childPosition;
    }

    @Override
    protected WeightedLayout.LayoutParams generateDefaultLayoutParams() {
        // Children added without params wrap their content at offset 0,0.
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0);
    }

    @Override
    public WeightedLayout.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(this.getContext(), attrs);
    }

    @Override
    protected WeightedLayout.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p != null && p instanceof WeightedLayout.LayoutParams;
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public int x;
        public int y;
        public float xWeight;
        public float yWeight;
        public float cxWeight;
        public float cyWeight;
        public float rxWeight;
        public float byWeight;
        public float widthWeight;
        public float heightWeight;
        public float fontHeightWeight;

        /**
         * Only width and height carry over from plain params; offsets and weights stay 0, which
         * disables them.
         */
        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(WeightedLayout.LayoutParams source) {
            super(source);
            this.x = source.x;
            this.y = source.y;
            this.xWeight = source.xWeight;
            this.yWeight = source.yWeight;
            this.cxWeight = source.cxWeight;
            this.cyWeight = source.cyWeight;
            this.rxWeight = source.rxWeight;
            this.byWeight = source.byWeight;
            this.widthWeight = source.widthWeight;
            this.heightWeight = source.heightWeight;
            this.fontHeightWeight = source.fontHeightWeight;
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(int width, int height, int x, int y) {
            super(width, height);
            this.x = x;
            this.y = y;
        }

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);

            // Entries are read by their position in the styleable array. Offsets are dimension
            // pixels and weights floats, each defaulting to 0, which means unused.
            TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.WeightedLayout_Layout);
            this.x = a.getDimensionPixelOffset(2, 0);
            this.y = a.getDimensionPixelOffset(3, 0);

            this.xWeight = a.getFloat(4, 0);
            this.yWeight = a.getFloat(5, 0);
            this.cxWeight = a.getFloat(6, 0);
            this.cyWeight = a.getFloat(7, 0);
            this.rxWeight = a.getFloat(8, 0);
            this.byWeight = a.getFloat(9, 0);

            this.widthWeight = a.getFloat(0, 0);
            this.heightWeight = a.getFloat(1, 0);

            this.fontHeightWeight = a.getFloat(10, 0);
            a.recycle();
        }
    }
}
