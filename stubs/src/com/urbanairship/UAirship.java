// Stand-in for outside code no package registry serves: the push service SDK's UAirship class.
// Written from the app's call sites only; takeOff keeps the application so shared() can hand out
// its context.
package com.urbanairship;

import android.app.Application;
import android.content.Context;

public class UAirship {
    private static UAirship instance;

    private final Application application;

    private UAirship(Application application) {
        this.application = application;
    }

    public static synchronized void takeOff(Application application) {
        instance = new UAirship(application);
    }

    public static synchronized UAirship shared() {
        return instance;
    }

    public Context getApplicationContext() {
        return application.getApplicationContext();
    }
}
