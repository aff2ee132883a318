/*
 * Stand-in for AdMob's own mediation adapter (see com.google.android.gms.ads.InterstitialAd): the
 * app only names its class as the key of the network extras.
 */
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
