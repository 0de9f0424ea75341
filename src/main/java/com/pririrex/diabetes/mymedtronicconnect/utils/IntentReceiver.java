/*
 * Opens MainActivity when a push notification is tapped; received pushes are ignored.
 */
package com.pririrex.diabetes.mymedtronicconnect.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pririrex.diabetes.mymedtronicconnect.activities.MainActivity;
import com.urbanairship.UAirship;

/**
 * Receivers for push messages
 */
public class IntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("com.urbanairship.push.NOTIFICATION_OPENED")) {
            // Call to start MainActivity
            Intent mainActivityIntent = new Intent(Intent.ACTION_MAIN);
            // Starting from an application context, not an activity, is why FLAG_ACTIVITY_NEW_TASK
            // is needed; CLEAR_TOP with SINGLE_TOP brings an open MainActivity forward instead of
            // starting another.
            mainActivityIntent.setClass(UAirship.shared().getApplicationContext(), MainActivity.class);
            mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            UAirship.shared().getApplicationContext().startActivity(mainActivityIntent);
        } else if (action.equals("com.urbanairship.push.PUSH_RECEIVED")) { }
    }
}
