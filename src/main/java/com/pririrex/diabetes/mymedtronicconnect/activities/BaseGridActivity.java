/*
 * Base for grid-style screens, built on BaseActivity. onCreate loads a shared item background
 * drawable and four replacement strings, and inflates two body layouts into frontView and backView
 * without a parent, leaving their attachment to subclasses. showTooltip and dismissTooltip keep at
 * most one CustomPopupWindow open, and this class listens to that popup's buttons. The page-change
 * and popup-button callbacks are empty no-ops here.
 */
package com.pririrex.diabetes.mymedtronicconnect.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pririrex.diabetes.mymedtronicconnect.R;
import com.pririrex.diabetes.mymedtronicconnect.utils.Helper;
import com.pririrex.diabetes.mymedtronicconnect.widget.popupwindow.CustomPopupWindow;
import com.squareup.timessquare.CalendarPickerView;

import java.util.ArrayList;

public class BaseGridActivity extends BaseActivity implements CustomPopupWindow.OnButtonClickListener, ViewPager.OnPageChangeListener {
    /**
     * Per-cell view and data holder with no behaviour of its own; the grid code that uses it fills
     * its fields.
     */
    protected static class ViewHolder {
        ImageView gridItemImage;
        ImageView gridItemImageMultiple;
        Pair<Integer, Integer> gridItemCell;
        int gridItemDatetime;
        int gridItemCount;
        TextView gridItemText;
    }

    protected Drawable gridItemDrawable;
    protected String mioReplacementString;
    protected String sureReplacementString;
    protected String quickReplacementString;
    protected String silhouetteReplacementString;

    protected ViewPager viewPager;
    protected static final int FRONT = 0;
    protected static final int BACK = 1;
    protected ViewGroup frontView;
    protected ViewGroup backView;
    protected LayoutInflater inflater;

    /**
     * The one open tooltip, or null; showTooltip always dismisses the previous one before
     * replacing it.
     */
    protected CustomPopupWindow popupWindow = null;
    protected CalendarPickerView calendarView = null;
    protected AlertDialog calendarDialog = null;

    /**
     * Holds the page views for viewPager; this class declares it but never fills it.
     */
    protected final ArrayList<View> viewPagerPages = new ArrayList<View>();

    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        gridItemDrawable = getResources().getDrawable(R.drawable.mt_tracker_site_background);
        quickReplacementString = this.getResources().getString(R.string.mt_infusion_site_date_replacement_quick);
        sureReplacementString = this.getResources().getString(R.string.mt_infusion_site_date_replacement_sure);
        mioReplacementString = this.getResources().getString(R.string.mt_infusion_site_date_replacement_mio);
        silhouetteReplacementString = this.getResources().getString(R.string.mt_infusion_site_date_replacement_silhouette);

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflating with a null parent returns the layout's root view unattached, so its parent
        // layout params are not applied until it is added to a container.
        frontView = (ViewGroup) inflater.inflate(R.layout.view_tracker_body_front, null);
        backView = (ViewGroup) inflater.inflate(R.layout.view_tracker_body_back, null);
    }

    /**
     * Empty implementations satisfying ViewPager.OnPageChangeListener; page changes have no effect
     * in this class.
     */
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
    public void onPageSelected(int position) {}
    public void onPageScrollStateChanged(int state) {}

    /**
     * Failures from dismiss are swallowed. If dismiss throws, the field keeps its old reference.
     */
    protected void dismissTooltip() {
        try {
            if (popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
            }
        } catch (Exception e) {}
    }

    /**
     * Does nothing once the activity is finishing. For tooltip type 5, text2 and text3 become the
     * infusion set and date and text1 is ignored. Every other type uses text1 as the title and
     * text2 as the body, ignoring text3. Any exception is logged, not thrown.
     */
    protected void showTooltip(View anchor, int tooltipType, String text1, String text2, String text3) {
        try {
            if (!isFinishing()) {
                dismissTooltip();

                popupWindow = new CustomPopupWindow(BaseGridActivity.this, tooltipType);
                popupWindow.setOnButtonClickListener(this);

                switch (tooltipType) {
                default:
                    popupWindow.setTitle(text1);
                    popupWindow.setText(text2);
                    break;

                case 5:
                    popupWindow.setInfusionSet(text2);
                    popupWindow.setInfusionDate(text3);
                    break;
                }

                popupWindow.show(anchor);
            }
        }
        catch (Exception e) {
            Helper.log("showTooltip: " + e);
        }
    }

    /**
     * Button callbacks from CustomPopupWindow, registered in showTooltip; both are no-ops in this
     * class.
     */
    public void onRemoveButtonClick() {}
    public void onHistoryButtonClick() {}
}
