/*
 * Reads a store details JSON into fields, then maps them through Product's builder, carrying the
 * display price string and the numeric amount in micros side by side.
 */
package net.renroria.billing.googleplay.util;

import org.json.JSONException;
import org.json.JSONObject;

import net.renroria.billing.Product;

/**
 * A catalogue entry, read from the store's details JSON.
 */
public class SkuDetails {
	private final String sku;
	private final String price;
	private final long priceAmountMicros;
	private final String currencyCode;
	private final String title;
	private final String description;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		JSONObject o = new JSONObject(jsonSkuDetails);
		sku = o.optString("productId");
		price = o.optString("price");
		// optLong gives 0 when the key is missing or not a number; a price of 0.99 arrives as
		// 990000, one million micros per currency unit.
		priceAmountMicros = o.optLong("price_amount_micros");
		currencyCode = o.optString("price_currency_code");
		title = o.optString("title");
		description = o.optString("description");
	}

	public String getSku() {
		return sku;
	}

	public Product toProduct() {
		return new Product.Builder()
				.currency(currencyCode)
				.sku(sku)
				.priceWithCurrency(price)
				.priceAmountMicros(priceAmountMicros)
				.title(title)
				.description(description)
				.build();
	}
}
