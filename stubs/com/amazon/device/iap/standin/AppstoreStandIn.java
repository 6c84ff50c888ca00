/*
 * Builds every answer at once and posts it to the main looper without showing any store screen.
 * The Amazon Appstore shows its own purchase dialog, whereas here payment depends only on
 * approveNextPurchase.
 */
package com.amazon.device.iap.standin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.internal.model.ProductBuilder;
import com.amazon.device.iap.internal.model.ProductDataResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseUpdatesResponseBuilder;
import com.amazon.device.iap.internal.model.ReceiptBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.internal.model.UserDataResponseBuilder;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.renroria.billing.amazon.AmazonInterface;

/**
 * Stand-in for the Amazon Appstore (not to be had here), for AmazonBilling(AmazonInterface). It
 * has a user (none signed in when the user id is null), a marketplace and a catalogue that its
 * caller fills. Each call is answered through the registered PurchasingListener on the main
 * thread, built with the SDK's own model builders. A purchase is unpaid (FAILED) unless a test's
 * own call to approveNextPurchase() came first; its receipt is kept until it is fulfilled.
 */
public class AppstoreStandIn implements AmazonInterface {
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private final UserData user;
  private final Map<String, Product> catalogue = new HashMap<String, Product>();
  private final Map<String, Receipt> unfulfilled = new LinkedHashMap<String, Receipt>();
  private PurchasingListener listener;
  private boolean approveNext;

  public AppstoreStandIn(String userId, String marketplace) {
    user = new UserDataBuilder().setUserId(userId).setMarketplace(marketplace).build();
  }

  public void addProduct(String sku, ProductType type, String price, String title, String description) {
    catalogue.put(sku, new ProductBuilder().setSku(sku).setProductType(type).setPrice(price)
        .setTitle(title).setDescription(description).setSmallIconUrl("").build());
  }

  public void approveNextPurchase() {
    approveNext = true;
  }

  @Override
  public void registerListener(Context applicationContext, PurchasingListener listener) {
    this.listener = listener;
  }

  @Override
  public RequestId getUserData() {
    final RequestId requestId = new RequestId();
    final UserDataResponse response = new UserDataResponseBuilder().setRequestId(requestId)
        .setRequestStatus(user.getUserId() == null
            ? UserDataResponse.RequestStatus.FAILED : UserDataResponse.RequestStatus.SUCCESSFUL)
        .setUserData(user.getUserId() == null ? null : user).build();
    answer(new Runnable() {
      @Override
      public void run() {
        listener.onUserDataResponse(response);
      }
    });
    return requestId;
  }

  @Override
  public RequestId getProductData(Set<String> skus) {
    final RequestId requestId = new RequestId();
    Map<String, Product> found = new HashMap<String, Product>();
    Set<String> unavailable = new HashSet<String>();
    for (String sku : skus) {
      if (catalogue.containsKey(sku)) {
        found.put(sku, catalogue.get(sku));
      } else {
        unavailable.add(sku);
      }
    }
    final ProductDataResponse response = new ProductDataResponseBuilder().setRequestId(requestId)
        .setRequestStatus(ProductDataResponse.RequestStatus.SUCCESSFUL)
        .setProductData(found).setUnavailableSkus(unavailable).build();
    answer(new Runnable() {
      @Override
      public void run() {
        listener.onProductDataResponse(response);
      }
    });
    return requestId;
  }

  @Override
  public RequestId purchase(String sku) {
    final RequestId requestId = new RequestId();
    PurchaseResponseBuilder builder = new PurchaseResponseBuilder().setRequestId(requestId).setUserData(user);
    Product product = catalogue.get(sku);
    if (product == null) {
      builder.setRequestStatus(PurchaseResponse.RequestStatus.INVALID_SKU);
    } else if (!approveNext) {
      builder.setRequestStatus(PurchaseResponse.RequestStatus.FAILED);
    } else {
      approveNext = false;
      Receipt receipt = new ReceiptBuilder().setReceiptId(UUID.randomUUID().toString()).setSku(sku)
          .setProductType(product.getProductType()).setPurchaseDate(new Date()).build();
      unfulfilled.put(receipt.getReceiptId(), receipt);
      builder.setRequestStatus(PurchaseResponse.RequestStatus.SUCCESSFUL).setReceipt(receipt);
    }
    final PurchaseResponse response = builder.build();
    answer(new Runnable() {
      @Override
      public void run() {
        listener.onPurchaseResponse(response);
      }
    });
    return requestId;
  }

  @Override
  public RequestId getPurchaseUpdates(boolean reset) {
    final RequestId requestId = new RequestId();
    final PurchaseUpdatesResponse response = new PurchaseUpdatesResponseBuilder().setRequestId(requestId)
        .setRequestStatus(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL).setUserData(user)
        .setReceipts(new ArrayList<Receipt>(unfulfilled.values())).setHasMore(false).build();
    answer(new Runnable() {
      @Override
      public void run() {
        listener.onPurchaseUpdatesResponse(response);
      }
    });
    return requestId;
  }

  @Override
  public void notifyFulfillment(String receiptId, FulfillmentResult result) {
    if (result == FulfillmentResult.FULFILLED) {
      unfulfilled.remove(receiptId);
    }
  }

  private void answer(Runnable call) {
    mainHandler.post(call);
  }
}
