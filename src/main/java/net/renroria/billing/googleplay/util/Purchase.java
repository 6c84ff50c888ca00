/*
 * Parses a purchase JSON string once in the constructor, keeping the product id, developer payload
 * and purchase token, and stores the exact JSON string unchanged next to the signature it came
 * with.
 */
package net.renroria.billing.googleplay.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An owned in-app item, read from the store's purchase JSON and kept with its signature.
 */
public class Purchase {
	private final String sku;
	private final String developerPayload;
	private final String token;
	private final String originalJson;
	private final String signature;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		// optString yields an empty string rather than null for a missing key, so only malformed
		// JSON makes the constructor throw.
		this.sku = o.optString("productId");
		this.developerPayload = o.optString("developerPayload");
		this.token = o.optString("purchaseToken");
		this.originalJson = jsonPurchaseInfo;
		this.signature = signature;
	}

	public String getSku() {
		return sku;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	public String getToken() {
		return token;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}

	@Override
	public String toString() {
		return "PurchaseInfo:" + originalJson;
	}
}
