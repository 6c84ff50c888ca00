/*
 * Runs in the test process as its own binder. Unlike the Play Store, it ignores the item type in
 * getSkuDetails and getPurchases.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Play Store's billing service (the store itself can't be had here). It keeps a
 * catalogue that its caller fills, the items owned, and its own RSA key pair: the game passes
 * getPublicKey() to initializeBilling. Its purchase screen answers unpaid (user cancelled) unless
 * a test's own call to approveNextPurchase() came first.
 */
public class PlayStoreStandIn extends IInAppBillingService.Stub {
  static final int BILLING_OK = 0;
  static final int BILLING_USER_CANCELED = 1;
  static final int BILLING_UNAVAILABLE = 3;
  static final int BILLING_ITEM_UNAVAILABLE = 4;
  static final int BILLING_ITEM_ALREADY_OWNED = 7;
  static final int BILLING_ITEM_NOT_OWNED = 8;

  private static PlayStoreStandIn current;
  private final Context context;
  private final KeyPair keyPair;
  private final Map<String, JSONObject> catalogue = new LinkedHashMap<String, JSONObject>();
  /** sku to { purchase JSON, signature, purchase token } */
  private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
  private boolean approveNext;

  public PlayStoreStandIn(Context context) throws Exception {
    this.context = context.getApplicationContext();
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    keyPair = generator.generateKeyPair();
    current = this;
  }

  public String getPublicKey() {
    return Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP);
  }

  public synchronized void addProduct(String sku, long priceMicros, String currencyCode, String title,
      String description) throws JSONException {
    NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
    format.setCurrency(Currency.getInstance(currencyCode));
    catalogue.put(sku, new JSONObject()
        .put("productId", sku)
        .put("type", "inapp")
        .put("price", format.format(priceMicros / 1e6))
        .put("price_amount_micros", priceMicros)
        .put("price_currency_code", currencyCode)
        .put("title", title)
        .put("description", description));
  }

  /** The next purchase on the purchase screen is paid. */
  public synchronized void approveNextPurchase() {
    approveNext = true;
  }

  @Override
  public int isBillingSupported(int apiVersion, String packageName, String type) {
    return apiVersion >= 3 && "inapp".equals(type) ? BILLING_OK : BILLING_UNAVAILABLE;
  }

  @Override
  public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type,
      Bundle skusBundle) {
    ArrayList<String> details = new ArrayList<String>();
    for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
      if (catalogue.containsKey(sku)) {
        details.add(catalogue.get(sku).toString());
      }
    }
    Bundle bundle = response(BILLING_OK);
    bundle.putStringArrayList("DETAILS_LIST", details);
    return bundle;
  }

  @Override
  public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku,
      String type, String developerPayload) {
    if (!catalogue.containsKey(sku)) {
      return response(BILLING_ITEM_UNAVAILABLE);
    }
    if (owned.containsKey(sku)) {
      return response(BILLING_ITEM_ALREADY_OWNED);
    }
    Intent screen = new Intent(context, PurchaseScreen.class)
        .putExtra("packageName", packageName)
        .putExtra("sku", sku)
        .putExtra("developerPayload", developerPayload);
    Bundle bundle = response(BILLING_OK);
    bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
    return bundle;
  }

  @Override
  public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
      String continuationToken) {
    // continuationToken is ignored and none is returned, so all owned items come back in one
    // answer, whereas the Play Store pages long lists.
    ArrayList<String> skus = new ArrayList<String>(owned.keySet());
    ArrayList<String> data = new ArrayList<String>();
    ArrayList<String> signatures = new ArrayList<String>();
    for (String[] purchase : owned.values()) {
      data.add(purchase[0]);
      signatures.add(purchase[1]);
    }
    Bundle bundle = response(BILLING_OK);
    bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
    bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
    bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
    return bundle;
  }

  @Override
  public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
    for (Map.Entry<String, String[]> entry : owned.entrySet()) {
      if (entry.getValue()[2].equals(purchaseToken)) {
        owned.remove(entry.getKey());
        return BILLING_OK;
      }
    }
    return BILLING_ITEM_NOT_OWNED;
  }

  /** What the purchase screen answers: paid, with signed purchase data, only when approved. */
  synchronized Intent buy(String packageName, String sku, String payload) throws Exception {
    if (!approveNext) {
      return new Intent().putExtra("RESPONSE_CODE", BILLING_USER_CANCELED);
    }
    approveNext = false;
    String token = UUID.randomUUID().toString();
    String json = new JSONObject()
        .put("orderId", "GPA." + UUID.randomUUID())
        .put("packageName", packageName)
        .put("productId", sku)
        .put("purchaseTime", System.currentTimeMillis())
        .put("purchaseState", 0)
        .put("developerPayload", payload)
        .put("purchaseToken", token)
        .toString();
    Signature signer = Signature.getInstance("SHA1withRSA");
    signer.initSign(keyPair.getPrivate());
    signer.update(json.getBytes("UTF-8"));
    String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    owned.put(sku, new String[] {json, signature, token});
    return new Intent()
        .putExtra("RESPONSE_CODE", BILLING_OK)
        .putExtra("INAPP_PURCHASE_DATA", json)
        .putExtra("INAPP_DATA_SIGNATURE", signature);
  }

  private static Bundle response(int code) {
    Bundle bundle = new Bundle();
    bundle.putInt("RESPONSE_CODE", code);
    return bundle;
  }

  /** The store's purchase screen: it answers at once and closes. */
  public static class PurchaseScreen extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Intent request = getIntent();
      try {
        Intent answer = current.buy(request.getStringExtra("packageName"),
            request.getStringExtra("sku"), request.getStringExtra("developerPayload"));
        setResult(answer.getIntExtra("RESPONSE_CODE", BILLING_USER_CANCELED) == BILLING_OK
            ? Activity.RESULT_OK : Activity.RESULT_CANCELED, answer);
      } catch (Exception e) {
        setResult(Activity.RESULT_CANCELED);
      }
      finish();
    }
  }
}
