package com.pririrex.diabetes.mymedtronicconnect.widget.popupwindow;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pririrex.diabetes.mymedtronicconnect.R;

/**
 * Tooltip shown next to a body marker or grid cell. It is not modal: it takes no focus and
 * touches outside it go on to the screen below, so other cells stay tappable while it is shown.
 *
 * Tooltip types: 0 a cell with one entry (or a prompt with a title), 1 a cell with several
 * entries, 3 a new site picked, 4 a reused site picked, 5 the infusion set card. Remove is offered
 * for a picked site (3, 4), History for cells with recorded entries (0, 1, 4).
 */
public class CustomPopupWindow extends PopupWindow {

    public interface OnButtonClickListener {
        void onRemoveButtonClick();
        void onHistoryButtonClick();
    }

    protected final Context context;
    protected final int tooltipType;
    protected final View contentView;
    protected final TextView titleView;
    protected final TextView textView;
    protected final View infusionView;
    protected final TextView infusionSetView;
    protected final TextView infusionDateView;
    protected final View buttonsView;
    protected final View removeButton;
    protected final View historyButton;

    protected OnButtonClickListener onButtonClickListener;

    @SuppressLint("InflateParams")
    public CustomPopupWindow(Context context, int tooltipType) {
        super(context);
        this.context = context;
        this.tooltipType = tooltipType;

        contentView = LayoutInflater.from(context).inflate(R.layout.popup_custom_window, null);
        titleView = (TextView) contentView.findViewById(R.id.popup_title);
        textView = (TextView) contentView.findViewById(R.id.popup_text);
        infusionView = contentView.findViewById(R.id.popup_infusion);
        infusionSetView = (TextView) contentView.findViewById(R.id.popup_infusion_set);
        infusionDateView = (TextView) contentView.findViewById(R.id.popup_infusion_date);
        buttonsView = contentView.findViewById(R.id.popup_buttons);
        removeButton = contentView.findViewById(R.id.popup_remove_button);
        historyButton = contentView.findViewById(R.id.popup_history_button);

        boolean showRemove = tooltipType == 3 || tooltipType == 4;
        boolean showHistory = tooltipType == 0 || tooltipType == 1 || tooltipType == 4;
        removeButton.setVisibility(showRemove ? View.VISIBLE : View.GONE);
        historyButton.setVisibility(showHistory ? View.VISIBLE : View.GONE);
        buttonsView.setVisibility(showRemove || showHistory ? View.VISIBLE : View.GONE);
        infusionView.setVisibility(tooltipType == 5 ? View.VISIBLE : View.GONE);
        titleView.setVisibility(View.GONE);
        textView.setVisibility(View.GONE);

        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onButtonClickListener != null)
                    onButtonClickListener.onRemoveButtonClick();
            }
        });

        historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onButtonClickListener != null)
                    onButtonClickListener.onHistoryButtonClick();
            }
        });

        // A tap on the tooltip itself closes it.
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Not focusable and not outside touchable: the window below keeps receiving touches.
        setFocusable(false);
        setOutsideTouchable(false);
        setTouchable(true);
    }

    public void setOnButtonClickListener(OnButtonClickListener onButtonClickListener) {
        this.onButtonClickListener = onButtonClickListener;
    }

    public void setTitle(String title) {
        setText(titleView, title);
    }

    public void setText(String text) {
        setText(textView, text);
    }

    public void setInfusionSet(String infusionSet) {
        infusionSetView.setText(infusionSet != null ? infusionSet : "");
    }

    public void setInfusionDate(String infusionDate) {
        infusionDateView.setText(infusionDate != null ? infusionDate : "");
    }

    protected void setText(TextView view, String text) {
        view.setText(text != null ? text : "");
        view.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Shows the tooltip below the anchor (above it when there is no room), centred on it. An
     * anchor that is not attached to a window is ignored.
     */
    public void show(View anchor) {
        if (anchor == null || anchor.getWindowToken() == null) {
            return;
        }

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int maxWidth = Math.min(metrics.widthPixels - (int) (16 * metrics.density), (int) (280 * metrics.density));
        contentView.measure(View.MeasureSpec.makeMeasureSpec(Math.max(maxWidth, 0), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int width = contentView.getMeasuredWidth();
        setWidth(width);

        showAsDropDown(anchor, (anchor.getWidth() - width) / 2, 0);
    }
}
