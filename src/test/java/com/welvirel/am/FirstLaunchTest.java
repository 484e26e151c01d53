/*
 * Walks a first run: the splash starts the licence screen, agreeing starts MainActivity and
 * finishes the licence, and the main screen shows its five tiles. A second splash then goes
 * straight to MainActivity, so the agreement is kept between starts.
 */
package com.welvirel.am;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FirstLaunchTest {

    @Before
    public void freshApp() throws Exception {
        // Reset before each test so the splash treats this start as a first run, as the first
        // assertion requires.
        Screens.freshApp();
    }

    @Test
    public void licenceOnFirstLaunchThenStraightToTheMainScreen() {
        SplashActivity splash = Screens.start(SplashActivity.class, null);
        Intent next = Screens.nextStarted(splash);
        assertEquals(LicenceAgreementActivity.class.getName(), next.getComponent().getClassName());

        LicenceAgreementActivity licence = Screens.start(LicenceAgreementActivity.class, next);
        Screens.tap(licence, R.id.agree_and_continue);
        Intent main = Screens.nextStarted(licence);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(licence.isFinishing());

        MainActivity activity = Screens.start(MainActivity.class, main);
        for (int tile : new int[]{R.id.my_speakers, R.id.my_headphones, R.id.add_speaker, R.id.support, R.id.altec}) {
            assertTrue(activity.findViewById(tile).isShown());
        }

        // Recorded starts are cleared so nextStarted reports what the second splash starts, not
        // intents already recorded on the shared application.
        shadowOf(activity.getApplication()).clearNextStartedActivities();
        SplashActivity again = Screens.start(SplashActivity.class, null);
        assertEquals(MainActivity.class.getName(), Screens.nextStarted(again).getComponent().getClassName());
    }
}
