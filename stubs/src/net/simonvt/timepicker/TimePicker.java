// Stand-in for outside code no package registry serves: the back-ported time picker widget
// net.simonvt.timepicker.TimePicker. Written from the app's call sites only; it is the platform
// TimePicker with the library's own listener type, which it never fires on its own.
package net.simonvt.timepicker;

import android.content.Context;
import android.util.AttributeSet;

public class TimePicker extends android.widget.TimePicker {

    /** Hides the platform interface: the reported view is this widget type. */
    public interface OnTimeChangedListener {
        void onTimeChanged(TimePicker view, int hourOfDay, int minute);
    }

    public TimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
