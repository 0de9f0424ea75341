/*
 * Calls AlertsManager.refreshAlerts when this receiver fires, so active alert rows get their
 * alarms scheduled again.
 */
package com.pririrex.diabetes.mymedtronicconnect.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver is used for re-initializing alerts
 */
public class BootUpReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AlertsManager.refreshAlerts();
    }

}
