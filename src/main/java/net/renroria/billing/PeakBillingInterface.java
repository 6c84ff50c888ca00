/*
 * Puts every store behind one set of calls. initialize comes first, as in Example and
 * Device.useAmazon; queries and purchases answer through the listener passed with each call. A
 * purchase's transactionId from PurchaseListener.onSuccess is what consumePurchase later takes.
 * Failures arrive as BillingError, whose message BillingProxy passes on to the game.
 */
package net.renroria.billing;

import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * One store's billing, as BillingProxy drives it. Results come back through the listeners.
 */
public interface PeakBillingInterface {

    void initialize(Context context, String publicKey, InitializeListener initializeListener);

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    void dispose();

    void queryInventory(String[] skus, QueryInventoryListener queryInventoryListener);

    void purchase(Context context, String sku, String developerPayload, PurchaseListener purchaseListener);

    void consumePurchase(String transactionId);

    void retryPurchases(PurchaseListener purchaseListener);

    String getMarketUserId();

    interface InitializeListener {
        void onSuccess();

        void onError(BillingError billingError);
    }

    interface QueryInventoryListener {
        void onSuccess(List<Product> products);

        void onError(BillingError billingError);
    }

    interface PurchaseListener {
        /**
         * isRetry is true for a purchase sent again by retryPurchases.
         */
        void onSuccess(String transactionId, String productId, String originalPayload, String originalJson, String signature, boolean isRetry);

        void onError(BillingError billingError);
    }
}
