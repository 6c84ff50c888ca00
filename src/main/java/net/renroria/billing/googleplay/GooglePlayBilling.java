/*
 * Adapts the in-app billing helper to the PeakBillingInterface, and initialize must run first
 * because queryInventory, purchase, consumePurchase and retryPurchases use iabHelper without a
 * null check. purchase adds a generated transaction id to each developer payload and stores the
 * finished Purchase under that id. retryPurchases reloads unfinished purchases from the store into
 * pendingPurchases and reports each one again. consumePurchase looks the id up in both
 * collections, so it can consume a purchase from this session's flow or from a retry. Results
 * arrive asynchronously through the listeners passed in.
 */
package net.renroria.billing.googleplay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.renroria.billing.BillingUtil;
import net.renroria.billing.PeakBillingInterface;
import net.renroria.billing.Product;
import net.renroria.billing.googleplay.util.IabHelper;
import net.renroria.billing.googleplay.util.IabResult;
import net.renroria.billing.googleplay.util.Inventory;
import net.renroria.billing.googleplay.util.Logger;
import net.renroria.billing.googleplay.util.Purchase;
import net.renroria.billing.googleplay.util.SkuDetails;

public class GooglePlayBilling implements PeakBillingInterface {

	/**
	 * Request code given to launchPurchaseFlow; the purchase callback depends on the hosting
	 * activity passing its results to onActivityResult here.
	 */
	public static final int PURCHASE_REQUEST_CODE = 1082011;
	/**
	 * Error code used to build a BillingError when the helper is missing once the inventory query
	 * finishes.
	 */
	public static final int IAB_DEFAULT_ERROR_CODE = -101;

	private IabHelper iabHelper;
	/**
	 * Filled only by retryPurchases and read by consumePurchase as a fallback; it stays null until
	 * a retry query succeeds.
	 */
	private List<Purchase> pendingPurchases;
	/**
	 * Keyed by the transaction id generated in purchase; entries are added on success and never
	 * removed in this class.
	 */
	private Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	@Override
	public void initialize(Context context, String publicKey, final InitializeListener initializeListener) {
		iabHelper = new IabHelper(context, publicKey);
		iabHelper.enableDebugLogging(true);
		iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {

				// Reported as an error even if setup itself succeeded, since there is no helper
				// left to use.
				if (iabHelper == null) {
					initializeListener.onError(result.toBillingError());
					return;
				}

				if (result.isSuccess()) {
					initializeListener.onSuccess();
				} else {
					initializeListener.onError(result.toBillingError());
				}
			}
		});
		Logger.d("Setup started.");
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.purchaseLog("onActivityResult " + requestCode + " " + resultCode + " " + data);
		// Returning false tells the caller the result was not handled, so UnityProxyActivity falls
		// back to the default Activity handling.
		if (iabHelper == null) {
			Logger.purchaseLog("onActivityResult iabHelper is null.");
			return false;
		}

		return iabHelper.handleActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void dispose() {
		Logger.d("Disposing GooglePlayBilling.");
		if (iabHelper != null) {
			iabHelper.dispose();
		}
	}

	@Override
	public void queryInventory(final String[] skus, final QueryInventoryListener queryInventoryListener) {
		iabHelper.queryInventoryAsync(
				true,
				Arrays.asList(skus),
				new IabHelper.QueryInventoryFinishedListener() {
					@Override
					public void onQueryInventoryFinished(IabResult result, Inventory inv) {
						if(iabHelper == null){
							queryInventoryListener.onError(new IabResult(IAB_DEFAULT_ERROR_CODE, "IabHelper is NULL.").toBillingError());
						}
						else if (result.isFailure()) {
							queryInventoryListener.onError(result.toBillingError());
						} else {
							// Products follow the order of the requested skus, and a sku with no
							// details in the inventory is skipped, so three requested skus with
							// one unknown give a list of two.
							List<Product> list = new ArrayList<Product>(skus.length);
							for (String sku : skus) {
								SkuDetails skuDetails = inv.getSkuDetails(sku);
								if (skuDetails != null) {
									list.add(skuDetails.toProduct());
								}
							}
							queryInventoryListener.onSuccess(list);
						}
					}
				});
	}

	@Override
	public void purchase(Context context, final String sku, final String developerPayload, final PurchaseListener purchaseListener) {
		// The id travels inside the payload so that a later inventory query can recover it for
		// retried purchases.
		final String transactionId = BillingUtil.generateTransactionId();
		String payload = BillingUtil.appendTransactionIdToPayload(developerPayload, transactionId);
		// context must be an Activity, or the cast throws ClassCastException.
		iabHelper.launchPurchaseFlow((Activity) context, sku, PURCHASE_REQUEST_CODE, new IabHelper.OnIabPurchaseFinishedListener() {
			@Override
			public void onIabPurchaseFinished(IabResult result, Purchase info) {
				if (result.isSuccess()) {
					purchases.put(transactionId, info);
					// The listener gets the caller's own payload with the transaction id removed;
					// the final false marks a fresh purchase rather than a retried one.
					String payload = BillingUtil.extractOriginalPayload(info.getDeveloperPayload());
					purchaseListener.onSuccess(transactionId, sku, payload, info.getOriginalJson(), info.getSignature(), false);
				} else {
					purchaseListener.onError(result.toBillingError());
				}
			}
		}, payload);
	}

	@Override
	public void consumePurchase(final String transactionId) {

		Purchase purchase = purchases.get(transactionId);

        // Falls back to purchases loaded by retryPurchases; the loop does not stop at a match, so
        // if two share the id the last one wins.
        if(purchase == null && pendingPurchases != null){
            for(Purchase p : pendingPurchases){
                String tid = BillingUtil.extractTransactionIdFromPayload(p.getDeveloperPayload());
                if(transactionId.equals(tid)){
                    purchase = p;
                }
            }
        }

        // An unknown id is only logged and no listener is called.
        if(purchase == null){
            Logger.w("Consume failed. Can not find purchase for transaction id " + transactionId);
            return;
        }

		iabHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
			@Override
			public void onConsumeFinished(Purchase purchase, IabResult result) {
				// Only success is logged; a failed consume produces no output and no callback.
				if (result != null && result.isSuccess()) {
					Logger.purchaseLog("Consumed purchase[" + purchase + "] transactionId[" + transactionId + "]");
				}
			}
		});
	}

	@Override
	public void retryPurchases(final PurchaseListener listener) {
		iabHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inv) {
				if(result.isFailure()){
					Logger.w("Retry purchases failed. " + result);
					listener.onError(result.toBillingError());
					return;
				}
				// Replaces any earlier list, so consumePurchase sees only the most recent
				// inventory.
				pendingPurchases = inv.getAllPurchases();

				// With nothing pending the listener receives no call at all, neither success nor
				// error.
				if (pendingPurchases == null || pendingPurchases.isEmpty()) {
					Logger.d("There is not any unfinished transaction.");
					return;
				}

				for (Purchase pendingPurchase : pendingPurchases) {
                    String payload = pendingPurchase.getDeveloperPayload();
					String originalPayload = BillingUtil.extractOriginalPayload(payload);
					String transactionId = BillingUtil.extractTransactionIdFromPayload(payload);
                    Logger.d("pending transaction id " + transactionId);
					// true marks this as a retried purchase, and its transaction id is recovered
					// from the stored payload.
					listener.onSuccess(transactionId, pendingPurchase.getSku(), originalPayload, pendingPurchase.getOriginalJson(), pendingPurchase.getSignature(), true);
				}
			}
		});
	}

	@Override
	public String getMarketUserId() {
		return null;
	}
}
