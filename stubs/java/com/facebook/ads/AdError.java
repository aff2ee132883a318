/*
 * Stand-in for the Facebook Audience Network SDK's error (see Ad): why a load failed. The app
 * reads nothing from it.
 */
package com.facebook.ads;

public class AdError {
    public static final AdError NETWORK_ERROR = new AdError();
}
