package com.pririrex.diabetes.mymedtronicconnect;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubserver.ReplacementServer;

/**
 * The app's start (README): brings up the replacement server, then launches the launcher activity
 * of the manifest as Android would, follows the screens it hands on to, and prints the one shown.
 * Run with: mvn -q test -Dtest=Start
 */
public class Start extends AppTestBase {

    @Test
    public void start() throws Exception {
        ReplacementServer.startShared();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> cls = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = launch(launcher, cls);
        while (activity.isFinishing()) {
            activity = follow(activity);
        }
        System.out.println("\n=== Screen ===\n" + screen(activity));
    }
}
