/*
 * Exposes a method to JavaScript running in a WebView; when page script calls showComments,
 * CommentsActivity is started from the stored context.
 */
package com.pririrex.diabetes.mymedtronicconnect.utils;

import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.pririrex.diabetes.mymedtronicconnect.activities.CommentsActivity;

public class WebAppInterface {
    protected Context context;

    public WebAppInterface(Context context) {
        this.context = context;
    }

    @JavascriptInterface
    public void showComments() {
        context.startActivity(new Intent(context, CommentsActivity.class));
    }
}
