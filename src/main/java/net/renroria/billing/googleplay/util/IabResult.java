/*
 * Pairs a billing call's response code with its message; only a code equal to IabHelper's OK
 * constant counts as success, and any result can become the app's BillingError carrying both
 * values.
 */
package net.renroria.billing.googleplay.util;

import net.renroria.billing.BillingError;

/**
 * The outcome of an in-app billing operation: the store's response code (0 is success) or one of
 * IabHelper's own negative codes, with a message.
 */
public class IabResult {
	private final int response;
	private final String message;

	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public int getResponse() {
		return response;
	}

	public String getMessage() {
		return message;
	}

	public boolean isSuccess() {
		return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	/**
	 * No success check is made here, so even an OK result converts; code and message go over as
	 * they are.
	 */
	public BillingError toBillingError() {
		return BillingError.googlePurchaseError(response, message);
	}

	@Override
	public String toString() {
		return "IabResult: " + message + " (response " + response + ")";
	}
}
