/*
 * Checks the first-launch path. MainActivity finishes in onCreate and starts TermsActivity.
 * Accepting the terms stores acceptTerms and starts InitialSetupActivity. A second launch skips
 * the terms. Each started intent is launched through its lifecycle by follow.
 */
package com.pririrex.diabetes.mymedtronicconnect;

import android.app.Activity;

import com.pririrex.diabetes.mymedtronicconnect.activities.InitialSetupActivity;
import com.pririrex.diabetes.mymedtronicconnect.activities.MainActivity;
import com.pririrex.diabetes.mymedtronicconnect.activities.TermsActivity;
import com.pririrex.diabetes.mymedtronicconnect.utils.Preferences;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AppStartTest extends AppTestBase {

    @Test
    public void firstLaunchShowsTermsAndAcceptOpensSetupOnce() throws Exception {
        Activity main = launch(MainActivity.class);
        // launch only creates an activity that finishes in onCreate, so this shows MainActivity
        // routed away before showing anything.
        assertTrue(main.isFinishing());

        Activity terms = follow(main);
        assertEquals(TermsActivity.class, terms.getClass());
        assertTrue(screen(terms).contains("agree"));

        terms.findViewById(R.id.button_accept).performClick();
        assertTrue(terms.isFinishing());
        // The flag is read back from the same preferences the app writes to.
        assertTrue(Preferences.getPreferences(terms).getBoolean("acceptTerms", false));
        assertEquals(InitialSetupActivity.class, follow(terms).getClass());

        // A later launch goes straight to the setup.
        Activity again = launch(MainActivity.class);
        assertEquals(InitialSetupActivity.class, follow(again).getClass());
    }
}
