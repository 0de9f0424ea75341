// Stand-in for outside code no package registry serves: the analytics SDK's FlurryAgent class.
// Written from the app's call sites only; it logs each event with android.util.Log and keeps
// nothing else.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {}

    public static void onStartSession(Context context, String apiKey) {
        Log.d(TAG, "onStartSession");
    }

    public static void onEndSession(Context context) {
        Log.d(TAG, "onEndSession");
    }

    public static void logEvent(String eventId) {
        Log.d(TAG, "logEvent: " + eventId);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.d(TAG, "logEvent: " + eventId + " " + parameters);
    }
}
