/*
 * Splash screen that starts loading a Facebook interstitial, records whether the runtime
 * permissions and the write-settings permission are granted, and after a three-second timer routes
 * to the next screen. The two interstitials are held in static fields. The AdMob interstitial is
 * created and requested only once the Facebook interstitial has been dismissed, and the static
 * showInterstitial shows whichever one has loaded. The permission flags are computed in onCreate
 * before the timer starts, so the route depends on the state at launch. Ads are requested only
 * when AdSettings reports the user is not ad-free.
 */
package com.teldavan.musiccutter.activitys;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import com.teldavan.musiccutter.R;
import com.teldavan.musiccutter.utilss.AdExtrasFactory;
import com.teldavan.musiccutter.utilss.AdSettings;
import com.teldavan.musiccutter.utilss.AppUtils;
import com.teldavan.musiccutter.utilss.NewVipActivity;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class SplashScreenActivi extends AppCompatActivity {

    /**
     * Static so that the static showInterstitial can reach it. It stays null until
     * loadAdmobInterstitial runs after the Facebook ad is dismissed.
     */
    public static InterstitialAd admobInterstitial;
    /**
     * Created and requested from onCreate. showInterstitial falls back to it when the AdMob ad is
     * null or not loaded.
     */
    public static com.facebook.ads.InterstitialAd facebookInterstitial;

    CountDownTimer splashTimer;
    int deniedPermissionCount;
    /**
     * permissionsGranted becomes true only when every entry here is granted.
     * countDeniedPermissions walks this array.
     */
    String[] requiredPermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS};
    /**
     * Both start false and only become true through the checks run in onCreate.
     */
    boolean permissionsGranted = false, writeSettingsGranted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        AppUtils.setStatusBarColor(this, R.color.colorPrimaryDark);
        loadFacebookInterstitial();
        // Sets the static flag on ContenShowtActivity before any navigation happens.
        ContenShowtActivity.isActivityRunning = true;

        // These checks must run before the timer is created so that openNextScreen reads settled
        // flags when onFinish fires.
        checkPermissions();
        checkWriteSettings();

        // The ticks do nothing. When the three seconds end, the activity routes away first and
        // then shows whatever interstitial has loaded by then.
        splashTimer = new CountDownTimer(3000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                openNextScreen();
                showInterstitial();
            }
        }.start();

    }

    /**
     * Builds a fresh AdMob interstitial each time it is called and requests it at once. Its
     * listener methods only call super or do nothing. Any exception is printed, leaving the
     * previous field value or null.
     */
    private void loadAdmobInterstitial() {
        try {
            admobInterstitial = new InterstitialAd(this);
            admobInterstitial.setAdUnitId(getString(R.string.INTER_G));
            admobInterstitial.setAdListener(new AdListener() {

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();

                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                }

                @Override
                public void onAdClosed() {

                }
            });
            requestAdmobAd();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Creates the Facebook interstitial, installs a listener whose only effect is loading AdMob on
     * dismissal, and requests an ad. Exceptions are printed and leave the field as it was.
     */
    private void loadFacebookInterstitial() {

        try {
            facebookInterstitial = new com.facebook.ads.InterstitialAd(this, getString(R.string.INTER_FB));
            facebookInterstitial.setAdListener(new InterstitialAdListener() {
                @Override
                public void onInterstitialDisplayed(Ad ad) {

                }

                @Override
                public void onInterstitialDismissed(Ad ad) {
                    // the AdMob interstitial is loaded once the Facebook one is closed
                    try {
                        loadAdmobInterstitial();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Ad ad, AdError adError) {

                }

                @Override
                public void onAdLoaded(Ad ad) {

                }

                @Override
                public void onAdClicked(Ad ad) {

                }

                @Override
                public void onLoggingImpression(Ad ad) {

                }
            });
            requestFacebookAd();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void requestFacebookAd() {
        try {
            // Ad-free users get no request, so isAdLoaded stays false and showInterstitial shows
            // nothing from Facebook.
            if (!AdSettings.isAdFree(this)) {
                facebookInterstitial.loadAd();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void requestAdmobAd() {
        try {
            // For ad-free users no request is made, so isLoaded stays false.
            if (!AdSettings.isAdFree(this)) {
                AdRequest adRequest;
                // Extras asking for non-personalized ads are attached only when consent is not
                // PERSONALIZED and the location is in the EEA or unknown. For example,
                // NON_PERSONALIZED consent inside the EEA takes this branch, while UNKNOWN consent
                // outside the EEA does not.
                if (!ConsentInformation.getInstance(this).getConsentStatus().equals(ConsentStatus.PERSONALIZED) && ConsentInformation.getInstance(this).isRequestLocationInEeaOrUnknown()) {
                    adRequest = new AdRequest.Builder()
                            .addNetworkExtrasBundle(AdMobAdapter.class, AdExtrasFactory.getNonPersonalizedExtras())
                            .build();
                } else {
                    // personalized consent given, or outside the EEA
                    adRequest = new AdRequest.Builder().build();
                }
                admobInterstitial.loadAd(adRequest);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows at most one ad. AdMob takes precedence when both have loaded, and the null checks
     * cover a field that was never assigned.
     */
    public static void showInterstitial() {
        try {
            if (admobInterstitial != null && admobInterstitial.isLoaded()) {
                admobInterstitial.show();
            } else if (facebookInterstitial != null && facebookInterstitial.isAdLoaded()) {
                facebookInterstitial.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both flags must be true to pass. Premium users then go to ContenShowtActivity and others to
     * NewVipActivity. Any missing permission sends the user to PermissionRequireActivi. Each
     * branch finishes this activity, so back never returns to the splash.
     */
    private void openNextScreen() {
        if (permissionsGranted && writeSettingsGranted) {

            if (AdSettings.isPremiumUser(getApplicationContext())) {
                finish();
                Intent intent = new Intent(this, ContenShowtActivity.class);
                startActivity(intent);
            } else {
                finish();
                Intent intent = new Intent(this, NewVipActivity.class);
                startActivity(intent);
            }
        } else {
            finish();
            Intent intent = new Intent(this, PermissionRequireActivi.class);
            startActivity(intent);
        }
    }

    @Override
    public void onBackPressed() {
        // back is ignored on the splash screen
    }

    private void checkWriteSettings() {
        // Settings.System.canWrite exists from API 23. Below that, the write-settings permission
        // is granted at install, so the flag is set directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // If writing is not allowed, the flag keeps its false default.
            if (Settings.System.canWrite(this)) {
                writeSettingsGranted = true; // Granted
            }
        } else {
            writeSettingsGranted = true;
        }
    }

    private void checkPermissions() {
        countDeniedPermissions();
    }

    /**
     * Resets the count, then adds one for each entry of requiredPermissions that is not granted.
     * For example, with only contacts denied the count is 1 and permissionsGranted is false.
     */
    private void countDeniedPermissions() {
        deniedPermissionCount = 0;
        for (int i = 0; i < requiredPermissions.length; i++) {
            if (ContextCompat.checkSelfPermission(this, requiredPermissions[i]) != PackageManager.PERMISSION_GRANTED) {
                deniedPermissionCount++;
            }
        }
        if (deniedPermissionCount == 0) {
            permissionsGranted = true;
        } else {
            permissionsGranted = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops onFinish from firing and starting another screen after this activity is
        // gone.
        if (splashTimer != null)
            splashTimer.cancel();
    }
}
