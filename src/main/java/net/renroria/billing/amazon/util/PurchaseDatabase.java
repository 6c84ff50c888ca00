/*
 * Stores AmazonBilling's purchases so they can be found again by receipt id, sku or transaction id
 * until they are fulfilled and deleted.
 */
package net.renroria.billing.amazon.util;

import java.util.List;

import net.renroria.billing.amazon.util.sqlite.AmazonPurchase;

/**
 * Where AmazonBilling keeps its purchases between the request and the fulfillment.
 */
public interface PurchaseDatabase {
    boolean add(AmazonPurchase amazonPurchase);

    boolean update(AmazonPurchase amazonPurchase);

    void deleteByReceiptId(String receiptId);

    void deleteByTransactionId(String transactionId);

    AmazonPurchase getPurchaseByReceiptId(String receiptId);

    AmazonPurchase getPurchaseBySku(String sku);

    AmazonPurchase getPurchaseByTransactionId(String transactionId);

    void deleteAll();

    List<AmazonPurchase> fetchAll();
}
