/*
 * Drives the main screen's drawer into the rating screen. It then checks that the rate button
 * starts a store view for this app's package and that the close button ends the rating screen.
 */
package com.teldavan.musiccutter.activitys;

import static com.teldavan.musiccutter.TestSupport.app;
import static com.teldavan.musiccutter.TestSupport.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;

import com.teldavan.musiccutter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloseApp_RateAppTest {

    @Test
    public void rateUsOpensTheStorePageAndCloseFinishes() throws Exception {
        Activity main = launch(new Intent(app(), ContenShowtActivity.class));
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_rate_us, 0);
        // The rating screen is not reached by real navigation: the intent the main screen asked to
        // start is taken from its shadow and launched by hand.
        Activity rate = launch(shadowOf(main).getNextStartedActivity());
        rate.findViewById(R.id.rate_now).performClick();
        Intent store = shadowOf(rate).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.teldavan.musiccutter", store.getDataString());
        rate.findViewById(R.id.close).performClick();
        // isFinishing turns true once finish has been called, so it shows that close ended the
        // screen.
        assertTrue(rate.isFinishing());
    }
}
