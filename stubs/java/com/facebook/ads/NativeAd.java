/*
 * Stand-in for the Facebook Audience Network native ad: there is no ad network here, so a load
 * reports NETWORK_ERROR to the listener and nothing ever fills.
 */
package com.facebook.ads;

import android.content.Context;

public class NativeAd implements Ad {
    private AdListener listener;

    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        if (listener != null) {
            listener.onError(this, AdError.NETWORK_ERROR);
        }
    }
}
