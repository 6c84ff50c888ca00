/*
 * Activity that hosts a single purchase. onCreate starts the flow through BillingProxy with the
 * sku and developerPayload extras, and onActivityResult hands the result to the proxy and closes.
 * onDestroy reports a failure to the proxy if no result ever arrived. An ACTION_FINISH broadcast
 * closes it from outside.
 */
package net.renroria.billing.unity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import net.renroria.billing.BillingError;
import net.renroria.billing.BillingProxy;
import net.renroria.billing.googleplay.util.Logger;

public class UnityProxyActivity extends Activity {

	public static final String ACTION_FINISH = "net.renroria.billing.ACTION_FINISH";

	private BroadcastReceiver broadcastReceiver;
	private String sku;
	/**
	 * Set once a result arrives; onDestroy uses it to tell a normal close from one where the flow
	 * never returned.
	 */
	private boolean onActivityResultCalled;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		onActivityResultCalled = false;
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Skips finish when the activity is already closing.
				if (!isFinishing()) {
					finish();
				}
			}
		};
		registerReceiver(broadcastReceiver, new IntentFilter(ACTION_FINISH));

		Intent intent = getIntent();
		sku = intent.getStringExtra("sku");
		String developerPayload = intent.getStringExtra("developerPayload");
		BillingProxy billingProxy = BillingProxy.getInstance();
		// With no proxy there is nothing to report to, and onDestroy also sends no failure because
		// it checks for the proxy as well.
		if (billingProxy == null) {
			Logger.purchaseLog("Finishing UnityProxyActivity because billing proxy is null.");
			finish();
		} else {
			billingProxy.startPurchaseFlow(this, sku, developerPayload);
			Logger.purchaseLog("UnityProxyActivity created.");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		onActivityResultCalled = true;
		Logger.purchaseLog("UnityProxyActivity onActivityResult");
		if (!BillingProxy.getInstance().onActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
		Logger.d("Finishing UnityProxyActivity...");
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistered here to match the registration in onCreate.
		unregisterReceiver(broadcastReceiver);
		if(!onActivityResultCalled){
			BillingProxy billingProxy = BillingProxy.getInstance();
			// The failure is sent only for Google Play billing and carries the sku of the purchase
			// that never returned.
			if(billingProxy != null && billingProxy.isGooglePlayBilling()){
				BillingError error = BillingError.internalError(BillingError.ON_ACTIVITY_RESULT_NOT_CALLED, "onActivity result is not called.");
				billingProxy.callPurchaseFail(error.getErrorCode(), error.getMessage(), sku, false);
			}
		}
		Logger.purchaseLog("UnityProxyActivity destroyed.");
	}
}
