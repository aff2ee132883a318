/*
 * Robolectric tests for the permission screen. Each test sets the grant state through TestSupport
 * and Robolectric shadows, launches the activity, then reads its badges, clicks its buttons or
 * feeds it a permission result. The checks are made against what the shadows recorded: started
 * activities and their request codes, permission requests, dialogs and toasts. The screen is read
 * right after launch, so a test that changes the grant state opens a new instance before it checks
 * again.
 */
package com.teldavan.musiccutter.activitys;

import static com.teldavan.musiccutter.TestSupport.app;
import static com.teldavan.musiccutter.TestSupport.grantRuntimePermissions;
import static com.teldavan.musiccutter.TestSupport.launch;
import static com.teldavan.musiccutter.TestSupport.setWriteSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import com.teldavan.musiccutter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequireActiviTest {

    /**
     * Every call launches a new instance with an explicit intent, so the grant state at that
     * moment is the state the screen sees.
     */
    private Activity open() throws ClassNotFoundException {
        return launch(new Intent(app(), PermissionRequireActivi.class));
    }

    /**
     * Folds visibility and text into one string, so a single assertEquals checks both the count
     * and whether the badge shows at all. The view must be a Button, or the assignment fails with
     * a ClassCastException.
     */
    private static String badge(Activity activity, int id) {
        Button badge = activity.findViewById(id);
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "hidden";
    }

    @Test
    public void badgesCountWhatIsMissing() throws Exception {
        // Write settings counts as missing here, and no runtime permission is granted yet.
        setWriteSettings(false);
        Activity activity = open();
        assertEquals("3", badge(activity, R.id.btNumbeasfasfonNormal));
        assertEquals("2", badge(activity, R.id.btNumbeasfasfonSwipe));

        // Granting RECORD_AUDIO and overlay together lowers each badge by exactly one: 3 to 2 and
        // 2 to 1.
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowSettings.setCanDrawOverlays(true);
        activity = open();
        assertEquals("2", badge(activity, R.id.btNumbeasfasfonNormal));
        assertEquals("1", badge(activity, R.id.btNumbeasfasfonSwipe));
    }

    @Test
    public void startWithSomethingMissingShowsTheDialog() throws Exception {
        // Nothing is granted, so Start must stop at the dialog instead of moving on.
        Activity activity = open();
        activity.findViewById(R.id.btStartRequirePermission).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // A null next activity shows that the click launched nothing besides the dialog.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void startWithEverythingGrantedOpensTheMainScreen() throws Exception {
        // Write settings is left at its default here, and with that the Normal badge is hidden.
        grantRuntimePermissions();
        Activity activity = open();
        assertEquals("hidden", badge(activity, R.id.btNumbeasfasfonNormal));
        activity.findViewById(R.id.btStartRequirePermission).performClick();
        // Start goes to ContenShowtActivity and finishes this screen, so it is no longer under the
        // main screen.
        assertEquals(ContenShowtActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void stepsAskForTheRuntimePermissionsThenWriteSettingsThenOverlay() throws Exception {
        setWriteSettings(false);
        Activity activity = open();
        // Step 1 asks for all three runtime permissions in a single request with code 777. The
        // denial test feeds its result back with the same code.
        activity.findViewById(R.id.btSet1RequirePermission).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(777, request.requestCode);
        assertEquals(3, request.requestedPermissions.length);

        // While write settings is missing, step 2 opens the write-settings screen for result with
        // code 666.
        activity.findViewById(R.id.btSet2RequirePermission).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(666, settings.requestCode);

        // Once write settings is granted, the same step 2 button on a new instance opens the
        // overlay screen with code 888 instead, so write settings is checked first.
        setWriteSettings(true);
        activity = open();
        activity.findViewById(R.id.btSet2RequirePermission).performClick();
        ShadowActivity.IntentForResult overlay = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
        assertEquals(888, overlay.requestCode);
    }

    @Test
    public void denialShowsTheSettingsDialogOrAToast() throws Exception {
        Activity activity = open();
        // The third permission is denied and the other two are granted.
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS};
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED};
        // Calls the callback directly, the way the framework would answer the code-777 request.
        activity.onRequestPermissionsResult(777, permissions, granted);
        // No rationale is flagged yet, so the denial shows an AlertDialog. Its positive button
        // leads to the app's details settings with code 444.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main looper before the started activity is
        // checked.
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult details = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.intent.getAction());
        assertEquals(444, details.requestCode);

        // Once the rationale flag is set for the denied permission, the same result shows the
        // permisstion toast instead, and the activity stays open.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true);
        activity.onRequestPermissionsResult(777, permissions, granted);
        assertEquals(app().getString(R.string.permisstion), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
