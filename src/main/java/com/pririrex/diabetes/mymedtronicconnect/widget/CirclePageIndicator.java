/*
 * Draws page dots for a ViewPager from two numbers: the page the pager reports and the fraction of
 * a swipe toward the next page. setViewPager must be called before any dots appear, because the
 * count comes from the bound pager's adapter and is 0 without one. The three page callbacks keep
 * currentPage, pageOffset and scrollState in step, and onDraw places the filled dot at currentPage
 * plus pageOffset.
 */
package com.pririrex.diabetes.mymedtronicconnect.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Row of dots, one per page of the bound pager; the dot of the current page is filled. The
 * indicator listens to the pager itself and forwards every page callback to the listener given
 * with setOnPageChangeListener, which is how the screens learn about page changes.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {
    protected ViewPager viewPager;
    protected ViewPager.OnPageChangeListener listener;
    /**
     * Together with pageOffset this fixes the filled dot's slot; an offset of 0.5 puts it halfway
     * to the next dot.
     */
    protected int currentPage;
    protected float pageOffset;
    /**
     * Lets onPageSelected tell a settled selection from one that arrives in the middle of a swipe.
     */
    protected int scrollState = ViewPager.SCROLL_STATE_IDLE;

    protected final float radius;
    protected final float spacing;
    protected final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        // Sizes scale with density. At density 2 the radius is 8 px and dot centres are 24 px
        // apart.
        radius = 4 * density;
        spacing = 3 * radius;

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);
        pagePaint.setStyle(Paint.Style.FILL);
        pagePaint.setColor(0x66FFFFFF);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(density);
        strokePaint.setColor(0xFF9E9E9E);
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Binds the pager; calling it again (for the same or another pager) does not register the
     * indicator twice.
     */
    public void setViewPager(ViewPager pager) {
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = pager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(this);
            // Starts from the pager's current item, so the filled dot is right before any callback
            // arrives.
            currentPage = viewPager.getCurrentItem();
        }
        pageOffset = 0;
        scrollState = ViewPager.SCROLL_STATE_IDLE;
        // The page count can differ for the new pager, and the measured width depends on it.
        requestLayout();
        invalidate();
    }

    public void setCurrentItem(int item) {
        if (viewPager != null) {
            viewPager.setCurrentItem(item);
        }
        // Updated even without a pager, so the dot moves at once instead of waiting for a
        // callback.
        currentPage = item;
        pageOffset = 0;
        invalidate();
    }

    protected int getPageCount() {
        if (viewPager == null) {
            return 0;
        }
        PagerAdapter adapter = viewPager.getAdapter();
        return adapter != null ? adapter.getCount() : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        // Three pages at radius 8 and spacing 24 give 16 + 48 + 2 = 66 px plus padding. No pages
        // leaves only padding plus 2.
        int width = (int) Math.ceil(getPaddingLeft() + getPaddingRight()
                + (count > 0 ? 2 * radius + (count - 1) * spacing : 0) + 2);
        int height = (int) Math.ceil(getPaddingTop() + getPaddingBottom() + 2 * radius + 2);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int count = getPageCount();
        if (count == 0) {
            return;
        }
        // Clamps the page when the adapter has shrunk since the last callback, so the filled dot
        // stays on a drawn dot.
        if (currentPage >= count) {
            currentPage = count - 1;
        }

        float contentWidth = 2 * radius + (count - 1) * spacing;
        // The dot row is centred between the paddings, and left is the centre of the first dot.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - contentWidth) / 2f + radius;
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;

        for (int i = 0; i < count; i++) {
            float x = left + i * spacing;
            canvas.drawCircle(x, centerY, radius, pagePaint);
            canvas.drawCircle(x, centerY, radius, strokePaint);
        }
        // Drawn after the outlines so it covers them. Page 1 with offset 0.5 and spacing 24 lands
        // at left + 36.
        canvas.drawCircle(left + (currentPage + pageOffset) * spacing, centerY, radius, fillPaint);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // The pager reports the page on the left of a swipe, so the offset always moves the dot
        // toward position + 1.
        currentPage = position;
        pageOffset = positionOffset;
        invalidate();

        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // While a scroll runs, onPageScrolled moves the filled dot.
        if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
            currentPage = position;
            pageOffset = 0;
        }
        invalidate();

        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        scrollState = state;
        if (state == ViewPager.SCROLL_STATE_IDLE && viewPager != null) {
            // When a swipe settles, it takes the pager's final item and drops any leftover offset.
            currentPage = viewPager.getCurrentItem();
            pageOffset = 0;
            invalidate();
        }

        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
