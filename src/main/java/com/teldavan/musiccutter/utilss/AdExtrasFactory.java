package com.teldavan.musiccutter.utilss;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.teldavan.musiccutter.R;

/**
 * The ad requests' extras and the native ads of the lnNative containers.
 */
public class AdExtrasFactory {

    /** Extras that ask AdMob for non-personalized ads. */
    public static Bundle getNonPersonalizedExtras() {
        Bundle extras = new Bundle();
        extras.putString("npa", "1");
        return extras;
    }

    /**
     * Loads a native ad into the container, which shows only once an ad has loaded. Nothing is
     * requested for an ad-free user. small is true for the narrow slots (lists, the drawer's
     * header); the ad views themselves come with the ad.
     */
    public static void loadNativeAd(final LinearLayout container, Context context, boolean small) {
        container.setVisibility(View.GONE);
        if (AdSettings.isAdFree(context)) {
            return;
        }
        NativeAd nativeAd = new NativeAd(context, context.getString(R.string.NATIVE_FB));
        nativeAd.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
            }

            @Override
            public void onAdLoaded(Ad ad) {
                container.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });
        nativeAd.loadAd();
    }
}
