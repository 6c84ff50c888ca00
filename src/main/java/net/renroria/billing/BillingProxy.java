/*
 * Passes Unity script calls to a store billing backend chosen at start-up and reports the outcomes
 * back to Unity as messages. A single instance holds the target game object name and the backend.
 * initializeBilling must run first, because it creates the backend that the later calls use. Most
 * requests are posted to the UI thread of UnityPlayer.currentActivity. Their listeners call the
 * callX methods, which send NativeCall messages to the adapter object with arguments packed by
 * BillingUtil.encode. A purchase begins in startPurchase, which opens UnityProxyActivity with the
 * product id and payload, and startPurchaseFlow runs the store purchase from a given activity.
 */
package net.renroria.billing;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.renroria.billing.amazon.AmazonBilling;
import net.renroria.billing.googleplay.GooglePlayBilling;
import net.renroria.billing.unity.UnityProxyActivity;

public class BillingProxy {

    /**
     * One instance serves the whole process, and the adapter name given when it is first created
     * stays for its lifetime.
     */
    private static BillingProxy _instance;
    private final String adapterName;

    private PeakBillingInterface billingInterface;

    /**
     * Creates the instance only on the first call; a later call with another adapter name still
     * returns the first instance and its name.
     */
    public static BillingProxy getInstance(String adapterName) {
        if(_instance == null) {
            _instance = new BillingProxy(adapterName);
        }
        return _instance;
    }

    /**
     * Returns null until the overload that takes an adapter name has run once.
     */
    public static BillingProxy getInstance() {
        return _instance;
    }

    private BillingProxy(String adapterName) {
        this.adapterName = adapterName;
    }

    public void initializeBilling(final String publicKey, String storeName) {

        // Assigned on the caller's thread before initialization is posted to the UI thread, so
        // later calls find a backend even while its initialize is still pending.
        billingInterface = createBillingInterface(storeName);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                billingInterface.initialize(UnityPlayer.currentActivity, publicKey, new PeakBillingInterface.InitializeListener() {
                    @Override
                    public void onSuccess() {
                        callInitializeResult(true, null);
                    }

                    @Override
                    public void onError(BillingError billingError) {
                        // Only the message goes to Unity; the error code is dropped here.
                        callInitializeResult(false, billingError.getMessage());
                    }
                });
            }
        });
    }

    /**
     * Needs initializeBilling to have run first, because billingInterface is null before that.
     */
    public String getMarketUserId() {
        return billingInterface.getMarketUserId();
    }

    private PeakBillingInterface createBillingInterface(String storeName) {

        // A null or blank store name defaults to Google Play.
        if(storeName == null || "".equals(storeName.trim())) {
            return new GooglePlayBilling();
        }

        PeakBillingInterface billingInterface;
        // The match ignores case, and Locale.US keeps the lowercasing independent of the device
        // language. For example, "AmazonAppStore" picks Amazon, while any other name, such as
        // "GooglePlay", falls back to Google Play.
        if(storeName.toLowerCase(Locale.US).contains("amazon")) {
            billingInterface = new AmazonBilling();
        } else {
            billingInterface = new GooglePlayBilling();
        }
        return billingInterface;
    }

    public void queryInventory(final String encodedProductIds) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Unity sends the ids as one encoded string, and it is decoded on the UI thread
                // together with the query.
                String[] productIds = BillingUtil.decode(encodedProductIds);
                billingInterface.queryInventory(productIds, new PeakBillingInterface.QueryInventoryListener() {
                    @Override
                    public void onError(BillingError billingError) {
                        // On failure Unity receives only the false flag and no products; the error
                        // itself is not forwarded.
                        callQueryInventoryResult(false, Collections.<Product>emptyList());
                    }

                    @Override
                    public void onSuccess(List<Product> products) {
                        callQueryInventoryResult(true, products);
                    }
                });
            }
        });
    }

    /**
     * Expects at least two encoded fields: product id, then developer payload, which may be empty.
     * Fewer throws ArrayIndexOutOfBoundsException, and a blank string decodes to no fields at all.
     */
    public void startPurchase(String encodedString) {
        String[] strings = BillingUtil.decode(encodedString);
        String productId = strings[0];
        String extraParam = strings[1];

        // Opens UnityProxyActivity with sku and developerPayload extras. Unlike the other entry
        // points, this runs on the caller's thread and does not call the backend itself.
        Intent proxyActivityIntent = new Intent(UnityPlayer.currentActivity, UnityProxyActivity.class);
        proxyActivityIntent.putExtra("sku", productId);
        proxyActivityIntent.putExtra("developerPayload", extraParam);

        UnityPlayer.currentActivity.startActivity(proxyActivityIntent);
    }

    public void startPurchaseFlow(Activity proxyActivity, String productId, String extraParam) {
        billingInterface.purchase(proxyActivity, productId, extraParam, new PeakBillingInterface.PurchaseListener() {
            @Override
            public void onSuccess(String transactionId, String productId, String originalPayload, String originalJson, String signature, boolean isAutoRenewing) {
                // The broadcast is sent before Unity is told, on success and on error alike, so
                // any receiver for ACTION_FINISH learns the flow has ended either way.
                UnityPlayer.currentActivity.sendBroadcast(new Intent("net.renroria.billing.ACTION_FINISH"));
                callPurchaseSuccess(transactionId, productId, originalPayload, originalJson, signature, isAutoRenewing);
            }

            @Override
            public void onError(BillingError billingError) {
                UnityPlayer.currentActivity.sendBroadcast(new Intent("net.renroria.billing.ACTION_FINISH"));
                // Uses the productId argument of startPurchaseFlow, because the success callback's
                // own productId parameter is not in scope here. isPreparation is passed as false.
                callPurchaseFail(billingError.getErrorCode(), billingError.getMessage(), productId, false);
            }
        });
    }

    public void consumePurchase(final String transactionId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                billingInterface.consumePurchase(transactionId);
            }
        });
    }

    public void retryPurchases() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A retry can be requested before initializeBilling has run; in that case it only
                // sends a purchase log to Unity and returns.
                if (billingInterface == null) {
                    callPurchaseLog("Failed to retry purchases, billing is not initialized.");
                    return;
                }

                billingInterface.retryPurchases(new PeakBillingInterface.PurchaseListener() {
                    @Override
                    public void onSuccess(String transactionId, String productId, String originalPayload, String originalJson, String signature, boolean isAutoRenewing) {
                        // Retried purchases are reported through the same success message as new
                        // purchases.
                        callPurchaseSuccess(transactionId, productId, originalPayload, originalJson, signature, isAutoRenewing);
                    }

                    @Override
                    public void onError(BillingError e) {
                    }
                });
            }
        });
    }

    public void callInitializeResult(boolean success, String message) {
        // Sends two encoded fields: "true" or "false", then the message. On success the message is
        // null and travels as the NULL sentinel.
        UnityPlayer.UnitySendMessage(adapterName, "NativeCallInitializeResult", BillingUtil.encode(Boolean.toString(success), message));
    }

    public void callPurchaseFail(int code, String message, String productId, boolean isPreparation) {
        // The fields go in this order: the code as decimal text, the message, the product id, then
        // the isPreparation flag.
        UnityPlayer.UnitySendMessage(adapterName, "NativeCallPurchaseFail", BillingUtil.encode(String.valueOf(code), message, productId, Boolean.toString(isPreparation)));
    }

    public void callPurchaseSuccess(String transactionId, String productId, String originalPayload, String originalJson, String signature, boolean isRetry) {
        UnityPlayer.UnitySendMessage(adapterName, "NativeCallPurchaseSuccess", BillingUtil.encode(transactionId, productId, originalPayload, originalJson, signature, Boolean.toString(isRetry)));
    }

    public void callQueryInventoryResult(boolean result, List<Product> products) {
        // The capacity is exact: one flag plus four strings per product.
        List<String> arguments = new ArrayList<String>(products.size() * 4 + 1);
        arguments.add(Boolean.toString(result));

        for (Product product : products) {
            // Each product becomes a group that starts with the marker "p", followed by currency,
            // sku and price in units. For example, one product gives "true", "p", "USD", "gem",
            // "0.99" before encoding.
            arguments.add("p");
            arguments.add(product.getCurrency());
            arguments.add(product.getSku());
            arguments.add(product.getPriceString());
        }
        String[] args = arguments.toArray(new String[arguments.size()]);
        UnityPlayer.UnitySendMessage(adapterName, "NativeCallQueryInventoryResult", BillingUtil.encode(args));
    }

    public void callLog(String logMessage) {
        logInternal(logMessage, false);
    }

    public void callPurchaseLog(String logMessage) {
        logInternal(logMessage, true);
    }

    /**
     * Both kinds of log go to NativeCallLog and differ only in the second encoded field.
     */
    private void logInternal(String log, boolean isPurchaseLog) {
        UnityPlayer.UnitySendMessage(adapterName, "NativeCallLog", BillingUtil.encode(log, Boolean.toString(isPurchaseLog)));
    }

    private void runOnUiThread(Runnable runnable) {
        // Posts to the UI thread of the Unity activity; if the call is already on that thread,
        // Activity.runOnUiThread runs the task at once.
        UnityPlayer.currentActivity.runOnUiThread(runnable);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards the activity result to the backend and returns its answer; needs
        // initializeBilling to have run first.
        return billingInterface.onActivityResult(requestCode, resultCode, data);
    }

    public boolean isGooglePlayBilling() {
        // Returns false before initialization, because instanceof on null is false, and also
        // returns false for the Amazon backend.
        return billingInterface instanceof GooglePlayBilling;
    }
}
