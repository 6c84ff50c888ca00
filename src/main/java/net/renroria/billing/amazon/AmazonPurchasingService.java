/*
 * Forwards each AmazonInterface call unchanged to the static methods of Amazon's PurchasingService
 * and returns its request ids, so AmazonBilling reaches the real store through an interface that
 * another implementation can replace.
 */
package net.renroria.billing.amazon;

import android.content.Context;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.RequestId;

import java.util.Set;

public class AmazonPurchasingService implements AmazonInterface {
    public AmazonPurchasingService() {
    }

    @Override
    public void registerListener(final Context applicationContext, final PurchasingListener listener) {
        PurchasingService.registerListener(applicationContext, listener);
    }

    @Override
    public RequestId getUserData() {
        return PurchasingService.getUserData();
    }

    @Override
    public RequestId getProductData(final Set<String> products) {
        return PurchasingService.getProductData(products);
    }

    @Override
    public RequestId purchase(final String sku) {
        return PurchasingService.purchase(sku);
    }

    /**
     * The reset flag is passed through as given; AmazonBilling always passes false.
     */
    @Override
    public RequestId getPurchaseUpdates(final boolean reset) {
        return PurchasingService.getPurchaseUpdates(reset);
    }

    @Override
    public void notifyFulfillment(String receiptId, FulfillmentResult result) {
        PurchasingService.notifyFulfillment(receiptId, result);
    }
}
