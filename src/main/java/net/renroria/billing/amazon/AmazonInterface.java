/*
 * Wraps the Amazon Appstore purchasing calls that AmazonBilling makes. Each request returns a
 * RequestId, and the answer arrives later through the listener registered by registerListener,
 * which must therefore be called first.
 */
package net.renroria.billing.amazon;

import android.content.Context;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.RequestId;

import java.util.Set;

/**
 * The Amazon Appstore calls that AmazonBilling makes. Answers arrive through the registered
 * PurchasingListener.
 */
public interface AmazonInterface {
    void registerListener(Context applicationContext, PurchasingListener listener);

    RequestId getUserData();

    RequestId getProductData(Set<String> products);

    RequestId purchase(String sku);

    RequestId getPurchaseUpdates(boolean reset);

    void notifyFulfillment(String receiptId, FulfillmentResult result);
}
