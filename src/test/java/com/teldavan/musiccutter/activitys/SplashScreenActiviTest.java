/*
 * Robolectric tests for where the app goes from its splash screen. startApp returns the activity
 * that the start ends on, which is checked against the permission screen or the main screen for
 * different grant and VIP states. A separate test drives the splash itself on the main looper.
 */
package com.teldavan.musiccutter.activitys;

import static com.teldavan.musiccutter.TestSupport.app;
import static com.teldavan.musiccutter.TestSupport.grantRuntimePermissions;
import static com.teldavan.musiccutter.TestSupport.launch;
import static com.teldavan.musiccutter.TestSupport.setWriteSettings;
import static com.teldavan.musiccutter.TestSupport.startApp;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.teldavan.musiccutter.utilss.AdSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActiviTest {

    @Test
    public void startOpensThePermissionScreenWhileSomethingIsMissing() throws Exception {
        assertTrue(startApp() instanceof PermissionRequireActivi);

        // Granting the runtime permissions is not enough: with write settings missing, the start
        // still ends on the permission screen.
        grantRuntimePermissions();
        setWriteSettings(false);
        assertTrue(startApp() instanceof PermissionRequireActivi);
    }

    @Test
    public void startOpensTheMainScreenForAPremiumUserWithEverythingGranted() throws Exception {
        grantRuntimePermissions();
        // Marks the user as VIP so the start goes straight to the main screen.
        AdSettings.setVip(app(), true);
        assertTrue(startApp() instanceof ContenShowtActivity);
    }

    @Test
    public void splashOpensNothingBeforeItsThreeSecondsAndIgnoresBack() throws Exception {
        Activity splash = launch(new Intent(app(), SplashScreenActivi.class));
        // Back is pressed before the delay runs out, and two seconds of idling are still under
        // three.
        splash.onBackPressed();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // Nothing has been started yet, and back did not finish the splash.
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());
    }
}
