/*
 * Runs the app's main screen. It checks external storage, keeps the storage root in a shared
 * static, wires four image buttons and a navigation drawer, and manages ads, consent and an in-app
 * purchase that turns ads off. Ads start in onCreate with initFacebookAd, whose error callback
 * builds an AdMob interstitial instead; both reload after each dismissal unless AdSettings reports
 * ad-free, and the static showInterstitialAd shows whichever one is loaded. Billing callbacks feed
 * refreshAdFreeState, which writes the ad-free flag through AdSettings. A consent update picks
 * personalized or non-personalized mode or shows a consent form, and either mode loads native ads
 * into the drawer header and the content layout.
 */
package com.teldavan.musiccutter.activitys;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.teldavan.musiccutter.R;
import com.teldavan.musiccutter.utilss.AdExtrasFactory;
import com.teldavan.musiccutter.utilss.AdSettings;
import com.teldavan.musiccutter.utilss.AppUtils;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Acts as both the drawer's item listener and the billing processor's callback handler, so menu
 * taps and purchase events arrive as calls on this instance.
 */
public class ContenShowtActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, BillingProcessor.IBillingHandler {
    NavigationView navigationView;
    /**
     * Static so showInterstitialAd can reach it without an instance; initFacebookAd assigns it and
     * every later reload reuses the same object.
     */
    public static com.facebook.ads.InterstitialAd facebookInterstitial;
    /**
     * Stays null until the Facebook interstitial reports an error, because initAdMobAd is called
     * only from that error callback; each such error replaces it with a new instance.
     */
    public static InterstitialAd adMobInterstitial;
    private ImageView btnCutter, btnJoiner, btnFolder, btnVoiceChanger;
    /**
     * Set by a first back press and cleared one second later by a posted runnable; a second press
     * while it is true finishes the activity.
     */
    private boolean backPressedOnce = false;
    private BillingProcessor billingProcessor;
    /**
     * Gates purchaseRemoveAds and is set only in onBillingInitialized, so it stays false if
     * billing never initializes.
     */
    private boolean billingReady = false;
    /**
     * Filled in onCreate with the absolute path of the external storage root; public static, so it
     * can be read without an instance.
     */
    public static String storagePath = "";
    /**
     * True from the start of onCreate until onDestroy runs.
     */
    public static boolean isActivityRunning = false;
    public static String SAVE_FOLDER = "/ExampleSoundLab/";
    public static String ADS_FOLDER = "/ExampleSoundLab/";
    public static String TEMP_FILE_NAME = "temp" + ".mp3";
    public static String MUSIC_FOLDER = "MusicMaker" + "/";
    /**
     * Held in a field so the form's own loaded callback can reach the built form and show it.
     */
    ConsentForm consentForm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppUtils.setStatusBarColor(this, R.color.darkpurple);
        isActivityRunning = true;

        // Starts the first Facebook interstitial load before the layout is set; no AdMob
        // interstitial exists until this one fails.
        initFacebookAd();

        // These checks only show toasts and never stop onCreate. A read-only card shows two
        // toasts, because MEDIA_MOUNTED_READ_ONLY also fails the equality test against
        // MEDIA_MOUNTED; a shared card likewise shows two.
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            Toast.makeText(getApplicationContext(), getResources().getText(R.string.sdcard_readonly), Toast.LENGTH_SHORT).show();
        }

        if (status.equals(Environment.MEDIA_SHARED)) {
            Toast.makeText(getApplicationContext(), getResources().getText(R.string.sdcard_shared), Toast.LENGTH_SHORT).show();
        }

        if (!status.equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(getApplicationContext(), getResources().getText(R.string.no_sdcard), Toast.LENGTH_SHORT).show();
        }

        if (status.equals(Environment.MEDIA_MOUNTED)) {
        }
        // The root path is stored whatever the storage state turned out to be.
        storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_shows);

        // Must follow setContentView because it looks views up in that layout, and must precede
        // the listeners below, which use the buttons it assigns.
        setupViews();
        AdSettings.init(this);

        // If creating or initializing the processor throws, the trace is printed and onCreate
        // carries on with billingReady still false.
        try {
            billingProcessor = BillingProcessor.newBillingProcessor(this, getString(R.string.BASE64), this);
            billingProcessor.initialize();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Consent is requested on each creation; its callback decides which mode native ads are
        // loaded in.
        requestConsent();

        // Each of the first three buttons starts its own activity without extras.
        btnCutter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ContenShowtActivity.this, PickSongCutter.class);
                startActivity(intent);
            }
        });
        btnJoiner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ContenShowtActivity.this, Joinner.class);
                startActivity(intent);
            }
        });

        btnFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ContenShowtActivity.this, OutputActivity.class);
                startActivity(intent);
            }
        });
        btnVoiceChanger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    /**
     * Builds a new AdMob interstitial in the static field and starts loading it; closing a shown
     * ad loads the next one, while the loaded, failed and opened callbacks only defer to the base
     * listener.
     */
    private void initAdMobAd() {
        try {
            adMobInterstitial = new InterstitialAd(this);
            adMobInterstitial.setAdUnitId(getString(R.string.INTER_G));
            adMobInterstitial.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    loadAdMobAd();
                }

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
            });
            loadAdMobAd();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the Facebook interstitial in the static field and starts its first load. Dismissing
     * a shown ad loads the next one, so another is ready for a later showInterstitialAd call.
     */
    private void initFacebookAd() {
        try {
            facebookInterstitial = new com.facebook.ads.InterstitialAd(this, getString(R.string.INTER_FB));
            facebookInterstitial.setAdListener(new InterstitialAdListener() {
                @Override
                public void onInterstitialDisplayed(com.facebook.ads.Ad ad) {

                }

                @Override
                public void onInterstitialDismissed(com.facebook.ads.Ad ad) {
                    loadFacebookAd();
                }

                @Override
                public void onError(com.facebook.ads.Ad ad, AdError adError) {
                    // Fall back to AdMob when the Facebook interstitial fails
                    try {
                        initAdMobAd();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onAdLoaded(com.facebook.ads.Ad ad) {

                }

                @Override
                public void onAdClicked(com.facebook.ads.Ad ad) {
                }

                @Override
                public void onLoggingImpression(com.facebook.ads.Ad ad) {
                }
            });
            loadFacebookAd();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Skips the request while AdSettings reports ad-free, so after a purchase no further Facebook
     * interstitial is requested.
     */
    private void loadFacebookAd() {
        try {
            if (!AdSettings.isAdFree(this))
                facebookInterstitial.loadAd();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The whole request is skipped when ad-free. For example, a user in the EEA whose status is
     * NON_PERSONALIZED or UNKNOWN gets the non-personalized extras bundle, while a PERSONALIZED
     * user, or anyone outside the EEA, gets a plain request.
     */
    private void loadAdMobAd() {
        try {
            if (!AdSettings.isAdFree(this)) {
                AdRequest adRequest = null;
                // Request non-personalized ads in the EEA unless personalized consent was given
                if (!ConsentInformation.getInstance(this)
                        .getConsentStatus().equals(ConsentStatus.PERSONALIZED)
                        && ConsentInformation.getInstance(this).isRequestLocationInEeaOrUnknown()) {
                    adRequest = new AdRequest.Builder()
                            .addNetworkExtrasBundle(AdMobAdapter.class, AdExtrasFactory.getNonPersonalizedExtras())
                            .build();
                } else
                    adRequest = new AdRequest.Builder()
                            .build();
                adMobInterstitial.loadAd(adRequest);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Prefers AdMob when its ad is loaded, otherwise shows the Facebook ad if that one is loaded;
     * when neither is ready the call does nothing, and a null field is simply passed over.
     */
    public static void showInterstitialAd() {
        try {
            if (adMobInterstitial != null && adMobInterstitial.isLoaded())
                adMobInterstitial.show();
            else if (facebookInterstitial != null && facebookInterstitial.isAdLoaded())
                facebookInterstitial.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Looks up the toolbar, the four buttons and the drawer, and links a drawer toggle to the
     * toolbar so the toolbar icon opens the drawer.
     */
    private void setupViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.app_name);
        btnCutter = findViewById(R.id.btncutter);
        btnJoiner = findViewById(R.id.btnjoiner);
        btnFolder = findViewById(R.id.btnfolder);
        btnVoiceChanger = findViewById(R.id.btnvoicechanger);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        android.support.v7.app.ActionBarDrawerToggle toggle = new android.support.v7.app.ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // Sets the toggle icon to match the drawer's current open or closed state.
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        // Routes drawer menu taps to onNavigationItemSelected on this activity.
        navigationView.setNavigationItemSelectedListener(this);
    }

    @Override
    public void onBackPressed() {
        // An open drawer is closed first. Otherwise the first press sets backPressedOnce, shows a
        // hint and posts a reset after 1000 ms; a second press within that second finishes the
        // activity, and a press after the reset starts the cycle again.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if(backPressedOnce){
                finish();
                return;
            }
            this.backPressedOnce = true;
            Toast.makeText(this, getString(R.string.tap_back_two_time), Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    backPressedOnce = false;
                }
            }, 1000);
        }
    }

    /**
     * Handles the tapped item, then closes the drawer for every item, returning true so the item
     * counts as handled.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.nav_rate_us) {
            Intent i = new Intent(this, CloseApp_RateApp.class);
            i.putExtra("close_app", 2);
            startActivity(i);
        } else if (id == R.id.nav_feedback) {
            AppUtils.sendFeedback(this);
        } else if (id == R.id.nav_policy) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://privacy.example/policy")));
        } else if (id == R.id.nav_share) {
            AppUtils.shareApp(this);
        } else if (id == R.id.nav_RemoveAds) {
            // Any exception from starting the purchase is printed so the drawer is still closed
            // below.
            try {
                purchaseRemoveAds();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    private void purchaseRemoveAds() {
        // billingReady becomes true only in onBillingInitialized, after the ad-free state was refreshed. Earlier
        // requests only show a toast.
        if (billingReady)
            billingProcessor.purchase(this, getString(R.string.ID_REMOVE_ADS));
        else
            Toast.makeText(this, R.string.billing_not_initialized, Toast.LENGTH_SHORT).show();
    }

    /**
     * Stores whatever isPurchased reports for the remove-ads product, so a false answer also
     * clears an ad-free flag saved earlier.
     */
    private void refreshAdFreeState() {
        try {
            if (billingProcessor.isPurchased(getString(R.string.ID_REMOVE_ADS)))
                AdSettings.setAdFree(this, true);
            else
                AdSettings.setAdFree(this, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rather than assuming the purchase succeeded, the ad-free flag is reread from the billing
     * processor.
     */
    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        Toast.makeText(this, R.string.thank_you_purchased, Toast.LENGTH_SHORT).show();
        refreshAdFreeState();
    }

    /**
     * Every billing error shows the same toast; the error code and throwable are not inspected.
     */
    @Override
    public void onBillingError(int errorCode, Throwable error) {
        Toast.makeText(this, R.string.purchase_cancel, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPurchaseHistoryRestored() {
    }

    /**
     * Runs each time billing initializes, so the stored ad-free flag is rechecked on every start
     * of this activity.
     */
    @Override
    public void onBillingInitialized() {
        refreshAdFreeState();
        billingReady = true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result goes to super only when the billing processor's handleActivityResult returns false.
        if (!billingProcessor.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * PERSONALIZED and NON_PERSONALIZED apply that mode directly; UNKNOWN shows the form only when
     * the location is in the EEA or unknown, and otherwise treats the user as personalized. A
     * failed update does nothing, so no native ads are loaded through this path.
     */
    private void requestConsent() {
        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        String[] publisherIds = {"pub-0000000000000000"};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                switch (consentStatus) {
                    case PERSONALIZED:
                        setPersonalizedAds();
                        break;
                    case NON_PERSONALIZED:
                        setNonPersonalizedAds();
                        break;
                    case UNKNOWN:
                        if (ConsentInformation.getInstance(getBaseContext()).isRequestLocationInEeaOrUnknown())
                            showConsentForm();
                        else
                            setPersonalizedAds();
                        break;
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
            }
        });
    }

    /**
     * Builds a form offering personalized, non-personalized and ad-free choices and starts loading
     * it; the form is shown from its own loaded callback.
     */
    private void showConsentForm() {
        URL privacyUrl = null;
        try {
            privacyUrl = new URL("https://privacy.example/policy");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        consentForm = new ConsentForm.Builder(this, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        // The field is assigned when build returns, before load is called, so it
                        // is set by the time this callback runs.
                        if (consentForm != null) {
                            consentForm.show();
                        }
                    }

                    @Override
                    public void onConsentFormOpened() {
                    }

                    @Override
                    public void onConsentFormClosed(
                            ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        // Choosing ad-free starts the purchase flow instead of loading native ads;
                        // if billing is not ready yet this only shows a toast.
                        if (userPrefersAdFree) {
                            try {
                                purchaseRemoveAds();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            switch (consentStatus) {
                                case PERSONALIZED:
                                    setPersonalizedAds();
                                    break;
                                case NON_PERSONALIZED:
                                    setNonPersonalizedAds();
                                    break;
                                // A form closed without a clear choice falls back to
                                // non-personalized ads.
                                case UNKNOWN:
                                    setNonPersonalizedAds();
                                    break;
                            }
                        }
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .withAdFreeOption()
                .build();
        consentForm.load();
    }

    /**
     * Saves the status, then loads a native ad into each lnNative container: the one in the drawer
     * header with true, the one in the content layout with false. Each load has its own try, so a
     * failure in the header does not stop the content ad.
     */
    private void setPersonalizedAds() {
        ConsentInformation.getInstance(this).setConsentStatus(ConsentStatus.PERSONALIZED);
        try {
            View header = navigationView.getHeaderView(0);
            try {
                LinearLayout lnNative = header.findViewById(R.id.lnNative);
                AdExtrasFactory.loadNativeAd(lnNative, this, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                LinearLayout lnNative = findViewById(R.id.lnNative);
                AdExtrasFactory.loadNativeAd(lnNative, this, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like setPersonalizedAds apart from the saved status; the header lookup sits inside the
     * first try, so a missing header only skips that ad.
     */
    private void setNonPersonalizedAds() {
        ConsentInformation.getInstance(this).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
        try {
            LinearLayout lnNative = navigationView.getHeaderView(0).findViewById(R.id.lnNative);
            AdExtrasFactory.loadNativeAd(lnNative, this, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            LinearLayout lnNative = findViewById(R.id.lnNative);
            AdExtrasFactory.loadNativeAd(lnNative, this, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the running flag and releases the billing processor; the null check covers the case
     * where creating it failed in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            isActivityRunning = false;
            if (billingProcessor != null)
                billingProcessor.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
