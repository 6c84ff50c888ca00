/*
 * Connects the app's billing interface to Amazon in-app purchasing. Requests go out through an
 * AmazonInterface, and Amazon answers asynchronously through the PurchasingListener callbacks on
 * this same object. initialize must run first: it creates the SQLite purchase store, registers
 * this object as listener and requests user data, whose marketplace later sets each product's
 * currency. A purchase is held in memory as onGoingPurchase and saved to the store before Amazon
 * is asked to buy. The purchase response attaches the receipt, and consumePurchase later notifies
 * fulfillment and deletes the row. retryPurchases replays pending receipts, matching each to a
 * stored purchase by receipt id and then by SKU.
 */
package net.renroria.billing.amazon;

import android.content.Context;
import android.content.Intent;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.renroria.billing.BillingError;
import net.renroria.billing.BillingUtil;
import net.renroria.billing.PeakBillingInterface;
import net.renroria.billing.amazon.util.AmazonUtils;
import net.renroria.billing.amazon.util.PurchaseDatabase;
import net.renroria.billing.amazon.util.SQLitePurchaseDatabase;
import net.renroria.billing.amazon.util.sqlite.AmazonPurchase;
import net.renroria.billing.googleplay.util.Logger;

public class AmazonBilling implements PeakBillingInterface, PurchasingListener {

    public static final String SIGNATURE = "";
    /**
     * Set only by a successful user data response; null until then, and returned as is by
     * getMarketUserId.
     */
    private String amazonUserId;
    /**
     * Marketplace from the user data response; toPeakProduct turns it into the currency code of
     * every product it builds.
     */
    private String marketPlace;
    private PurchaseDatabase purchaseDatabase;
    /**
     * Listener of the latest purchase call; it is not cleared after a response, so later purchase
     * responses also report to it.
     */
    private PurchaseListener purchaseListener;
    /**
     * Receives results of onPurchaseUpdatesResponse; while it is null, every receipt in such a
     * response is skipped.
     */
    private PurchaseListener retryPurchaseListener;
    /* @Nullable */ private QueryInventoryListener queryInventoryListener;
    private InitializeListener initializeListener;
    /**
     * Every outgoing store request goes through this object; the second constructor lets another
     * implementation be supplied in its place.
     */
    private AmazonInterface purchasingService;
    // To ensure that only one purchase operation is ongoing at a time,
    // we will store the current purchase in this variable.
    // The receipt will be filled in when the response has arrived to onPurchaseResponse().
    /* @Nullable */
    private AmazonPurchase onGoingPurchase;

    /**
     * Default wiring to the real Amazon store through AmazonPurchasingService.
     */
    public AmazonBilling() {
        purchasingService = new AmazonPurchasingService();
    }

    public AmazonBilling(final AmazonInterface purchasingService) {
        this.purchasingService = purchasingService;
    }

    /**
     * Initializes amazon store
     *
     * @param context        Context
     * @param publicKey      will be ignored. (Google Play specific)
     * @param initializeListener notified when the amazon user data request completes
     */
    @Override
    public void initialize(final Context context, final String publicKey, final /* @Nullable */ InitializeListener initializeListener) {
        Logger.d("Initializing amazon billing...");
        // purchase, consumePurchase and the response handlers all use this store, so initialize,
        // or setPurchaseDatabase, must be called before them.
        this.purchaseDatabase = new SQLitePurchaseDatabase(context);
        this.initializeListener = initializeListener;

        // The listener is registered before the user data request so that its answer reaches
        // onUserDataResponse.
        purchasingService.registerListener(context, this);
        purchasingService.getUserData();
    }

    /**
     * will be ignored. (Google Play specific)
     */
    @Override
    public void dispose() {
    }

    /**
     * will be ignored. (Google Play specific)
     */
    @Override
    public boolean onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        return false;
    }

    /**
     * This is an asynchronous call. App should implement {@link QueryInventoryListener} interface for callback.
     *
     * @param skuList               SKU list
     * @param queryInventoryListener {@link QueryInventoryListener}
     */
    @Override
    public void queryInventory(final String[] skuList, final QueryInventoryListener queryInventoryListener) {
        // A null or empty list fails at once, without a store request, and leaves any stored
        // inventory listener in place.
        if (skuList == null || skuList.length == 0) {
            queryInventoryListener.onError(BillingError.internalError(BillingError.AMAZON_SKU_EMPTY, "Sku list is empty."));
            return;
        }

        // Only one inventory listener is kept; a second query before the response replaces the
        // first, which then gets no callback.
        this.queryInventoryListener = queryInventoryListener;
        // The set drops duplicate SKUs; for example {"a", "a", "b"} becomes a request for two
        // SKUs.
        final HashSet<String> productSkus = new HashSet<String>(Arrays.asList(skuList));
        purchasingService.getProductData(productSkus);
    }

    /**
     * This is an asynchronous call. App should implement {@link PurchaseListener} interface for callback.
     *
     * @param sku               Sku.
     * @param extraData         Developer payload
     * @param purchaseListener {@link PurchaseListener}.
     */
    @Override
    public void purchase(final Context context, final String sku, final String extraData, final PurchaseListener purchaseListener) {
        // Two guards reject a new purchase: one still held in memory, and a stored row for the
        // same SKU, such as an unconsumed purchase left from an earlier run.
        if (onGoingPurchase != null) {
            purchaseListener.onError(BillingError.internalError(BillingError.AMAZON_ERROR_ANOTHER_ACTIVE_TRANSACTION, "There is an active purchase in memory " + onGoingPurchase));
            return;
        }

        final AmazonPurchase ongoingPurchaseFromDb = purchaseDatabase.getPurchaseBySku(sku);
        if (ongoingPurchaseFromDb != null) {
            purchaseListener.onError(BillingError.internalError(BillingError.AMAZON_ERROR_ANOTHER_ACTIVE_TRANSACTION, "There is an active purchase in db " + ongoingPurchaseFromDb));
            return;
        }

        // The transaction id is generated locally, and it is the key that the app later passes to
        // consumePurchase.
        final String transactionId = BillingUtil.generateTransactionId();
        this.purchaseListener = purchaseListener; // save listener for further callback use.
        this.onGoingPurchase = new AmazonPurchase(transactionId, sku, extraData);
        // The row is saved before Amazon is asked, so if the process dies before the response,
        // onPurchaseResponse or a retry can still find the purchase by SKU.
        final boolean saved = purchaseDatabase.add(onGoingPurchase);

        if (saved) {
            purchasingService.purchase(sku);
        } else {
            purchaseListener.onError(BillingError.internalError(BillingError.AMAZON_CODE_DB_FAILURE, "Failed to persist purchase data."));
        }
    }

    @Override
    public void consumePurchase(final String transactionId) {
        // The in-memory purchase wins; the store is searched only when none is held. If the held
        // purchase has a different transaction id, the mismatch check below returns and the store
        // is not searched.
        AmazonPurchase purchaseToConsume = onGoingPurchase;
        if(purchaseToConsume == null) {
            purchaseToConsume = purchaseDatabase.getPurchaseByTransactionId(transactionId);
        }

        if (purchaseToConsume == null) {
            Logger.w("Consume failed. purchase not found " + transactionId);
            return;
        }

        if(!transactionId.equals(purchaseToConsume.getTransactionId())) {
            Logger.w("Transaction id " + transactionId + " mismatch. Can not consume purchase.");
            return;
        }

        // The receipt stays null until onPurchaseResponse or a retry attaches it; without one,
        // nothing is sent to Amazon or deleted, yet the in-memory slot is still cleared.
        final Receipt receipt = purchaseToConsume.getReceipt();
        if(receipt != null) {
            consumePurchaseByReceipt(receipt);
        }

        // Freeing the slot lets purchase accept a new request.
        onGoingPurchase = null;
    }

    /**
     * Requests the pending purchase updates from Amazon.
     * Results are delivered to {@link #onPurchaseUpdatesResponse(PurchaseUpdatesResponse)}.
     */
    @Override
    public void retryPurchases(PurchaseListener purchaseListener) {
        // Only the listener is kept here; each matched receipt in the later response is reported
        // to it.
        this.retryPurchaseListener = purchaseListener;
        purchasingService.getPurchaseUpdates(false);
    }

    /**
     * Consumes the Amazon Purchase and remove from DB
     * @param receipt will be consumed
     */
    private void consumePurchaseByReceipt(final Receipt receipt) {
        // Amazon is told the receipt is fulfilled before the row is deleted by receipt id, which
        // finds the row only if its receipt was stored by an earlier update.
        if(receipt != null) {
            final String receiptId = receipt.getReceiptId();
            purchasingService.notifyFulfillment(receiptId, FulfillmentResult.FULFILLED);
            purchaseDatabase.deleteByReceiptId(receiptId);
            Logger.i("Purchase consumed " + receiptId);
        }
    }


    /** PurchasingListener Interface (Amazon Specific) **/
    /**
     * Amazon Interface
     * Called with the result of the user data request made in initialize.
     * Saves userId and marketplace information.
     * @param response Amazon UserDataResponse
     */
    @Override
    public void onUserDataResponse(final UserDataResponse response) {
        final UserDataResponse.RequestStatus status = response.getRequestStatus();
        Logger.d("onGetUserDataResponse: requestId (" + response.getRequestId()
                + ") userIdRequestStatus: " + status + ")");

        switch (status) {
            case SUCCESSFUL:
                final UserData userData = response.getUserData();
                Logger.d("onUserDataResponse: get user id (" + userData.getUserId()
                        + ", marketplace (" + userData.getMarketplace()
                        + ") ");
                // On failure these keep their previous values, which are null after a first failed
                // initialize.
                amazonUserId = userData.getUserId();
                marketPlace = userData.getMarketplace();
                // We can now make subsequent calls to Amazon public API.
                if (initializeListener != null) {
                    initializeListener.onSuccess();
                }
                break;

            case FAILED:
            case NOT_SUPPORTED:
                Logger.d("onUserDataResponse failed, status code is " + status);
                if (initializeListener != null) {
                    initializeListener.onError(BillingError.internalError(BillingError.AMAZON_ERROR_USER_DATA_FAILED, "Failed to get amazon user data."));
                }
                break;
        }
        // The listener is cleared for every status, so each initialize call produces at most one
        // callback.
        initializeListener = null;
    }

    /**
     * Amazon Interface
     * This is the asynchronous call back that provides product information after the request in {@link #queryInventory(String[], QueryInventoryListener)}.
     *
     * @param response Product data response from Amazon.
     */
    @Override
    public void onProductDataResponse(final ProductDataResponse response) {
        final ProductDataResponse.RequestStatus status = response.getRequestStatus();
        Logger.d("onProductDataResponse: RequestStatus (" + status + ")");

        switch (status) {
            case SUCCESSFUL:
                // Unavailable SKUs are only logged; they are simply absent from the returned
                // product list.
                logUnavailableSkus(response);
                final Map<String, Product> productData = response.getProductData();
                final List<net.renroria.billing.Product> products = new ArrayList<net.renroria.billing.Product>(productData.size());

                for (final Product product : productData.values()) {
                    // Currency comes from marketPlace, so products converted before user data
                    // arrives get the currency that AmazonUtils derives from a null marketplace.
                    products.add(toPeakProduct(product));
                }

                if (queryInventoryListener != null) {
                    queryInventoryListener.onSuccess(products);
                }
                break;
            case FAILED:
            case NOT_SUPPORTED:
                Logger.i("onProductDataResponse: failed. status : " + status);
                if (queryInventoryListener != null) {
                    queryInventoryListener.onError(BillingError.internalError(BillingError.AMAZON_PRODUCT_DATA_FAILED, "onProductDataResponse: failed"));
                }
                break;
        }
        // Cleared for every status, so each query gets at most one callback.
        queryInventoryListener = null;
    }

    /**
     * Amazon Interface
     *
     * @param response Amazon PurchaseResponse
     * <p>
     * This is the asynchronous call back that provides status information.
     * The fulfillment of the receipt is done in {@link #consumePurchase(String)} method.
     */
    @Override
    public void onPurchaseResponse(final PurchaseResponse response) {
        final String requestId = response.getRequestId().toString();
        final String userId = response.getUserData().getUserId();
        final PurchaseResponse.RequestStatus status = response.getRequestStatus();

        Logger.i("onPurchaseResponse: requestId (" + requestId + ") userId (" + userId + ") purchaseRequestStatus (" + status + ")");

        switch (status) {
            case SUCCESSFUL:
            case ALREADY_PURCHASED:
                final Receipt receipt = response.getReceipt();
                Logger.i("onPurchaseResponse: receipt json:" + receipt.toJSON());
                // After a restart the in-memory purchase is gone; the row stored for the receipt's
                // SKU takes its place.
                if (onGoingPurchase == null) {
                    onGoingPurchase = purchaseDatabase.getPurchaseBySku(receipt.getSku());
                }

                // With no matching purchase, the app gets an error and the receipt is fulfilled
                // and removed at once rather than reported as a success.
                if (onGoingPurchase == null) {
                    this.purchaseListener.onError(BillingError.internalError(BillingError.AMAZON_ON_GOING_PURCHASE_NOT_FOUND, "ongoing purchase not found."));
                    consumePurchaseByReceipt(receipt);
                    return;
                }

                onGoingPurchase.setReceipt(receipt);
                // Storing the receipt lets consumePurchase and later retries find the purchase by
                // receipt id.
                purchaseDatabase.update(onGoingPurchase);

                if (purchaseListener != null) {
                    // ALREADY_PURCHASED is reported the same as SUCCESSFUL: the local transaction
                    // id and payload with Amazon's receipt id. The final false sets this callback
                    // apart from retries, which pass true.
                    purchaseListener.onSuccess(onGoingPurchase.getTransactionId(), onGoingPurchase.getReceipt().getSku(),
                            onGoingPurchase.getDeveloperPayload(), receipt.getReceiptId(), "" /* sku details json */, false);
                }
                break;
            case INVALID_SKU:
            case FAILED:
            case NOT_SUPPORTED:
                Logger.w("onPurchaseResponse: failed. Notify application...");
                // INVALID_SKU, FAILED and NOT_SUPPORTED all map to the same error path, which
                // carries Amazon's status.
                handlePurchaseError(status, "Purchase failed");
                break;
            default:
                Logger.w("onPurchaseResponse : Unexpected status received. " + status);
                handlePurchaseError(status, "Unexpected status : " + status);
                break;
        }
    }

    /**
     * Removing the stored row and freeing the slot keeps both guards in purchase from rejecting a
     * later purchase of the same SKU.
     */
    private void handlePurchaseError(final PurchaseResponse.RequestStatus amazonError, final String errorDetails) {
        if (onGoingPurchase != null) {
            // Deletion is by transaction id, so it works whether or not a receipt was ever
            // attached.
            purchaseDatabase.deleteByTransactionId(onGoingPurchase.getTransactionId());
        }

        this.onGoingPurchase = null;
        if (purchaseListener != null) {
            purchaseListener.onError(BillingError.amazonPurchaseError(amazonError, errorDetails));
        }
    }

    /**
     * This call is made after {@link #retryPurchases(PurchaseListener)}.
     * Each pending receipt is matched with a stored purchase and reported to the retry listener.
     * Receipts without a stored purchase are fulfilled and removed from DB.
     *
     * @param response Amazon PurchaseUpdatesResponse
     */
    @Override
    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
        final String requestId = response.getRequestId().toString();
        final String userId = response.getUserData().getUserId();
        final PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();

        Logger.d("onPurchaseUpdatesResponse: requestId (" + requestId + ") userId (" + userId + ") purchaseRequestStatus (" + status + ")");
        switch (status) {
            case SUCCESSFUL:
                // fulfill purchase
                final List<Receipt> receipts = response.getReceipts();
                Logger.i("Number of pending transactions " + receipts.size());
                for (final Receipt receipt : receipts) {
                    if (retryPurchaseListener == null) {
                        continue;
                    }

                    // Receipt id finds purchases whose receipt was already stored; the SKU lookup
                    // finds rows saved before any receipt arrived.
                    AmazonPurchase purchase = purchaseDatabase.getPurchaseByReceiptId(receipt.getReceiptId());
                    if(purchase == null) {
                        purchase = purchaseDatabase.getPurchaseBySku(receipt.getSku());
                    }

                    if(purchase != null) {
                        purchase.setReceipt(receipt);
                        // A checksum failure reports an error and tells Amazon the receipt is
                        // fulfilled, but the stored row is neither updated nor deleted.
                        if(purchase.isChecksumError()) {
                            retryPurchaseListener.onError(BillingError.internalError(BillingError.AMAZON_CODE_CHECKSUM_FAILED, "Checksum failed"));
                            purchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                            continue;
                        }
                        // The receipt is persisted before success is reported with true, marking
                        // the callback as a retried purchase.
                        purchaseDatabase.update(purchase);
                        retryPurchaseListener.onSuccess(purchase.getTransactionId(), purchase.getReceipt().getSku(), purchase.getDeveloperPayload(), receipt.getReceiptId(), ""/*sku json*/, true);

                    } else {
                        Logger.w("onPurchaseUpdatesResponse: failed. Purchase not found for " + receipt);
                        // if everything is fine normally we should never get here just to be sure..
                        consumePurchaseByReceipt(receipt);
                    }
                }

                break;
            case FAILED:
            case NOT_SUPPORTED:
                // Failures are only logged; the retry listener gets no callback.
                Logger.w("onPurchaseUpdatesResponse: failed. Notify application...");
                break;
            default:
                Logger.w("onPurchaseUpdatesResponse : Unexpected status received. " + status);
                break;
        }
    }

    /**
     * The price string is kept as given and also converted to micros by AmazonUtils; the currency
     * comes from the stored marketplace, not from the product.
     */
    public net.renroria.billing.Product toPeakProduct(final Product amazonProduct) {
        return new net.renroria.billing.Product.Builder()
                .currency(AmazonUtils.getCurrencyCode(marketPlace))
                .priceWithCurrency(amazonProduct.getPrice())
                .priceAmountMicros(AmazonUtils.getPriceAmountMicros(amazonProduct.getPrice()))
                .title(amazonProduct.getTitle())
                .sku(amazonProduct.getSku())
                .description(amazonProduct.getDescription())
                .build();
    }

    @Override
    public String getMarketUserId() {
        return amazonUserId;
    }

    private void logUnavailableSkus(final ProductDataResponse response) {
        final Set<String> unavailableSkus = response.getUnavailableSkus();
        // A null or empty set logs nothing.
        if ((unavailableSkus != null) && !unavailableSkus.isEmpty()) {
            Logger.i("onProductDataResponse: successful. Unavailable Skus : " + unavailableSkus);
        }
    }

    /* @Nullable */
    QueryInventoryListener getQueryInventoryListener() {
        return queryInventoryListener;
    }

    /**
     * Package-level accessors let code in this package replace the store or the in-memory purchase
     * without calling initialize.
     */
    PurchaseDatabase getPurchaseDatabase() {
        return purchaseDatabase;
    }

    void setPurchaseDatabase(final PurchaseDatabase purchaseDatabase) {
        this.purchaseDatabase = purchaseDatabase;
    }

    /* @Nullable */
    AmazonPurchase getOnGoingPurchase() {
        return onGoingPurchase;
    }

    /**
     * A non-null value makes purchase reject new requests until consumePurchase or a purchase
     * error clears it.
     */
    void setOnGoingPurchase(final /* @Nullable */ AmazonPurchase onGoingPurchase) {
        this.onGoingPurchase = onGoingPurchase;
    }
}
