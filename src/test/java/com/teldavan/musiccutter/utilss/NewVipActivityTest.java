/*
 * Robolectric tests for the VIP screen that a start shows to a non-VIP user with every runtime
 * permission granted. BillingProcessor answers purchases from a static set shared by every
 * processor, which a test fills with setPurchased. The set is cleared after each test so a bought
 * subscription does not carry into the next one. The tests check the toast, the premium and
 * ad-free flags, the close icon's delayed appearance and the move to the main screen.
 */
package com.teldavan.musiccutter.utilss;

import static com.teldavan.musiccutter.TestSupport.app;
import static com.teldavan.musiccutter.TestSupport.grantRuntimePermissions;
import static com.teldavan.musiccutter.TestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.teldavan.musiccutter.R;
import com.teldavan.musiccutter.activitys.ContenShowtActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NewVipActivityTest {

    @Before
    public void grantEverything() {
        grantRuntimePermissions();
    }

    @After
    public void unmarkPurchases() {
        BillingProcessor.setPurchased(app().getString(R.string.SUBSCRIPTION_ID), false);
    }

    /**
     * The VIP screen must both start the main screen and finish itself.
     */
    private static void assertOpensMainScreen(Activity vip) {
        assertEquals(ContenShowtActivity.class.getName(), shadowOf(vip).getNextStartedActivity().getComponent().getClassName());
        assertTrue(vip.isFinishing());
    }

    @Test
    public void unpaidVipAnswersUnpaidAndItsCloseIconOpensTheMainScreenAfterThreeSeconds() throws Exception {
        Activity vip = startApp();
        assertTrue(vip instanceof NewVipActivity);
        // The subscription is not marked bought, so the purchase reports a billing error. The
        // screen shows the error toast and the user stays non-premium.
        vip.findViewById(R.id.btn_getvip).performClick();
        assertEquals("Unable to process billing", ShadowToast.getTextOfLatestToast());
        assertFalse(AdSettings.isPremiumUser(app()));

        View close = vip.findViewById(R.id.close);
        // The close icon starts invisible and is shown only after three seconds on the main
        // looper.
        assertEquals(View.INVISIBLE, close.getVisibility());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertOpensMainScreen(vip);
    }

    @Test
    public void backOpensTheMainScreen() throws Exception {
        Activity vip = startApp();
        vip.onBackPressed();
        assertOpensMainScreen(vip);
    }

    @Test
    public void boughtSubscriptionMakesTheUserVipAndTheNextStartOpensTheMainScreen() throws Exception {
        // Marked before launch, so the purchase succeeds and onProductPurchased reaches the
        // screen.
        BillingProcessor.setPurchased(app().getString(R.string.SUBSCRIPTION_ID), true);
        Activity vip = startApp();
        vip.findViewById(R.id.btn_getvip).performClick();
        assertTrue(AdSettings.isPremiumUser(app()));
        assertTrue(AdSettings.isAdFree(app()));
        assertTrue(vip.isFinishing());

        // The VIP flag set by the purchase persists, so a new start skips the VIP screen.
        assertTrue(startApp() instanceof ContenShowtActivity);
    }
}
