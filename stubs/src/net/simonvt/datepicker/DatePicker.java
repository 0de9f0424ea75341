// Stand-in for outside code no package registry serves: the back-ported date picker widget
// net.simonvt.datepicker.DatePicker. Written from the app's call sites only; it is the platform
// DatePicker with the library's own listener type.
package net.simonvt.datepicker;

import android.content.Context;
import android.util.AttributeSet;

public class DatePicker extends android.widget.DatePicker {

    /** Hides the platform interface: the reported view is this widget type. */
    public interface OnDateChangedListener {
        void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth);
    }

    public DatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the date (month 0-based) and the listener, which is told about later changes with
     * this widget as the view.
     */
    public void init(int year, int monthOfYear, int dayOfMonth, final OnDateChangedListener onDateChangedListener) {
        super.init(year, monthOfYear, dayOfMonth, onDateChangedListener == null ? null
                : new android.widget.DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(android.widget.DatePicker view, int y, int m, int d) {
                        onDateChangedListener.onDateChanged(DatePicker.this, y, m, d);
                    }
                });
    }
}
