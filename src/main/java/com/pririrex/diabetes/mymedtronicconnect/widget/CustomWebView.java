/*
 * WebView that keeps pinch zoom but hides the on-screen zoom buttons, and reports when the user
 * scrolls to the end of the content. Every constructor calls disableControls. On API 11 and later
 * the buttons are turned off through settings; on older APIs the zoom button controller is fetched
 * by reflection and hidden on each touch. onScrollChanged compares scroll offset plus view height
 * against scaled content height and calls the registered listener.
 */
package com.pririrex.diabetes.mymedtronicconnect.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ZoomButtonsController;

import com.pririrex.diabetes.mymedtronicconnect.utils.Helper;

import java.lang.reflect.Method;

public class CustomWebView extends WebView {
    protected ZoomButtonsController zoom_controll = null;
    protected OnBottomReachedListener onBottomReachedListener = null;

    public CustomWebView(Context context) {
        super(context);
        disableControls();
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        disableControls();
    }

    public CustomWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        disableControls();
    }

    public interface OnBottomReachedListener {
        void onBottomReached();
    }

    public void setOnBottomReachedListener(OnBottomReachedListener onBottomReachedListener) {
        this.onBottomReachedListener = onBottomReachedListener;
    }

    @SuppressLint("NewApi")
    protected void disableControls() {
        // Built-in zoom has to stay on for pinch zoom to work; only the button display is
        // suppressed below.
        this.getSettings().setBuiltInZoomControls(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Use the API 11+ calls to disable the controls
            this.getSettings().setDisplayZoomControls(false);
        } else {
            // Use the reflection magic to make it work on earlier APIs
            getControlls();
        }
    }

    protected void getControlls() {
        try {
            Class<?> webview = Class.forName("android.webkit.WebView");
            Method method = webview.getMethod("getZoomButtonsController");
            // If the lookup or call throws, the exception is logged and zoom_controll stays null,
            // so onTouchEvent skips hiding.
            zoom_controll = (ZoomButtonsController) method.invoke(this);
        } catch (Exception e) {
            Helper.log(e);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        super.onTouchEvent(ev);
        if (zoom_controll != null) {
            zoom_controll.setVisible(false);
        }
        // Reports every touch as consumed, whatever the superclass returned.
        return true;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Content height is unscaled, so it is multiplied by the current scale to compare with
        // screen pixels; for example, 1000 at scale 1.5 gives 1500.
        int contentHeight = (int) Math.floor(this.getContentHeight() * this.getScale());
        int currentHeight = this.getMeasuredHeight();

        if (onBottomReachedListener != null) {
            // Fires on each scroll event while at or past the end, so the listener can be called
            // many times in a row.
            if ((this.getScrollY() + currentHeight) >= contentHeight) {
                // Callback
                onBottomReachedListener.onBottomReached();
            }
        }

        super.onScrollChanged(l, t, oldl, oldt);
    }
}
