/*
 * Exercises the main screen's three buttons, the double back press that leaves the app, and the
 * drawer's feedback, policy, share and remove-ads items. Started screens are never run: each test
 * reads the intent the activity handed to its shadow and checks its action, data or target class.
 * The remove-ads purchase state is kept by BillingProcessor and outlasts a single test.
 */
package com.teldavan.musiccutter.activitys;

import static com.teldavan.musiccutter.TestSupport.app;
import static com.teldavan.musiccutter.TestSupport.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.teldavan.musiccutter.R;
import com.teldavan.musiccutter.utilss.AdSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ContenShowtActivityTest {

    /**
     * Runs after every test, so a product marked bought in one test cannot make another test start
     * ad-free.
     */
    @After
    public void unmarkPurchases() {
        BillingProcessor.setPurchased(app().getString(R.string.ID_REMOVE_ADS), false);
    }

    private static Activity open() throws ClassNotFoundException {
        return launch(new Intent(app(), ContenShowtActivity.class));
    }

    private static Intent clickDrawerItem(Activity main, int id) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        // This is whatever the shadow recorded next, or null if the item started nothing; callers
        // that only check toasts ignore it.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void buttonsOpenTheirScreensAndBackTwiceWithinASecondLeaves() throws Exception {
        Activity main = open();
        // The two arrays are parallel: the button at index i must start the screen at index i.
        int[] buttons = {R.id.btncutter, R.id.btnjoiner, R.id.btnfolder};
        Class<?>[] screens = {PickSongCutter.class, Joinner.class, OutputActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }

        main.onBackPressed();
        assertEquals(main.getString(R.string.tap_back_two_time), ShadowToast.getTextOfLatestToast());
        // Idling 1100 ms moves the clock past the one-second window, so the next press counts as a
        // first press again and leaves the screen open. The press right after it falls inside the
        // window and finishes the screen.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void drawerOpensFeedbackPolicyAndShare() throws Exception {
        Activity main = open();
        // Feedback and share come wrapped in a chooser, so the real intent is read from its
        // EXTRA_INTENT extra.
        Intent feedback = clickDrawerItem(main, R.id.nav_feedback).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
        assertEquals("mailto:" + main.getString(R.string.feedback_mail), feedback.getDataString());

        assertEquals(Intent.ACTION_VIEW, clickDrawerItem(main, R.id.nav_policy).getAction());

        Intent share = clickDrawerItem(main, R.id.nav_share).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.teldavan.musiccutter"));
    }

    @Test
    public void removeAdsAnswersUnpaidAndABoughtProductMakesTheAppAdFree() throws Exception {
        Activity main = open();
        clickDrawerItem(main, R.id.nav_RemoveAds);
        // With nothing bought, the billing flow answers as cancelled and the ad-free flag stays
        // off. Once the product is marked bought, the same item thanks the user and turns the flag
        // on.
        assertEquals(main.getString(R.string.purchase_cancel), ShadowToast.getTextOfLatestToast());
        assertFalse(AdSettings.isAdFree(app()));

        BillingProcessor.setPurchased(main.getString(R.string.ID_REMOVE_ADS), true);
        clickDrawerItem(main, R.id.nav_RemoveAds);
        assertEquals(main.getString(R.string.thank_you_purchased), ShadowToast.getTextOfLatestToast());
        assertTrue(AdSettings.isAdFree(app()));
    }
}
