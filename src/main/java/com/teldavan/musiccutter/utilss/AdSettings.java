package com.teldavan.musiccutter.utilss;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The ad-free and premium (VIP) flags, kept in the app's preferences.
 */
public class AdSettings {
    private static final String PREFERENCES = "ad_settings";
    private static final String AD_FREE = "ad_free";
    private static final String VIP = "vip";

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** Each call reads the stored flags itself, so there is nothing to prepare. */
    public static void init(Context context) {
    }

    public static boolean isAdFree(Context context) {
        return preferences(context).getBoolean(AD_FREE, false);
    }

    public static void setAdFree(Context context, boolean adFree) {
        preferences(context).edit().putBoolean(AD_FREE, adFree).apply();
    }

    public static boolean isPremiumUser(Context context) {
        return preferences(context).getBoolean(VIP, false);
    }

    public static void setVip(Context context, boolean vip) {
        preferences(context).edit().putBoolean(VIP, vip).apply();
    }
}
