// Stand-in for outside code no package registry serves: the push service SDK's PushManager class.
// Written from the app's call sites only; it records the intent receiver class and nothing else.
package com.urbanairship.push;

import android.content.BroadcastReceiver;

public class PushManager {
    private static final PushManager instance = new PushManager();

    private Class<? extends BroadcastReceiver> intentReceiver;

    private PushManager() {}

    public static void enablePush() {}

    public static PushManager shared() {
        return instance;
    }

    public void setIntentReceiver(Class<? extends BroadcastReceiver> intentReceiver) {
        this.intentReceiver = intentReceiver;
    }

    public Class<? extends BroadcastReceiver> getIntentReceiver() {
        return intentReceiver;
    }
}
