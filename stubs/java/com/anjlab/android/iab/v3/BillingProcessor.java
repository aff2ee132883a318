/*
 * Stand-in for the in-app billing client (com.anjlab.android.iab.v3), which needs the store's
 * billing service. It answers unpaid: nothing is bought unless a test's own call to setPurchased
 * marks a product. Only the members the app calls are here.
 */
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

public class BillingProcessor {

    public interface IBillingHandler {
        void onProductPurchased(String productId, TransactionDetails details);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
    }

    /** The store's code for a cancelled or failed purchase. */
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    private static final Set<String> purchased = new HashSet<>();

    private final IBillingHandler handler;

    private BillingProcessor(IBillingHandler handler) {
        this.handler = handler;
    }

    public static BillingProcessor newBillingProcessor(Context context, String licenseKey, IBillingHandler handler) {
        return new BillingProcessor(handler);
    }

    /** For tests only: marks a product as bought (or not) for every processor. */
    public static synchronized void setPurchased(String productId, boolean bought) {
        if (bought) {
            purchased.add(productId);
        } else {
            purchased.remove(productId);
        }
    }

    public void initialize() {
        handler.onBillingInitialized();
    }

    public boolean isPurchased(String productId) {
        synchronized (BillingProcessor.class) {
            return purchased.contains(productId);
        }
    }

    public boolean purchase(Activity activity, String productId) {
        if (isPurchased(productId)) {
            handler.onProductPurchased(productId, new TransactionDetails());
            return true;
        }
        handler.onBillingError(BILLING_RESPONSE_RESULT_ERROR, null);
        return false;
    }

    public boolean subscribe(Activity activity, String productId) {
        return purchase(activity, productId);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void release() {
    }
}
