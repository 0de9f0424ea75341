package com.pririrex.diabetes.mymedtronicconnect.adapters;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter over pre-inflated pages. The list is copied, because callers refill their own
 * list before setting a new adapter while the old adapter still has to remove the old pages.
 */
public class ViewPagerAdapter extends PagerAdapter {
    protected final ArrayList<View> pages;

    public ViewPagerAdapter(List<View> pages) {
        this.pages = new ArrayList<View>(pages);
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = pages.get(position);
        if (page.getParent() != container) {
            if (page.getParent() instanceof ViewGroup) {
                ((ViewGroup) page.getParent()).removeView(page);
            }
            container.addView(page);
        }
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
