/*
 * Implements PurchaseDatabase by handing each interface call to one AmazonDbHelper built from the
 * given Context, so all purchases live in that helper's SQLite table. Lookups only build a bound
 * "column = ?" filter and take the helper's first matching row, or null when nothing matches.
 * Deletes pass a column name and value to the helper's generic delete.
 */
package net.renroria.billing.amazon.util;

import android.content.Context;

import java.util.List;

import net.renroria.billing.amazon.util.sqlite.AmazonDbHelper;
import net.renroria.billing.amazon.util.sqlite.AmazonPurchase;
import net.renroria.billing.googleplay.util.Logger;

public class SQLitePurchaseDatabase implements PurchaseDatabase {
    private AmazonDbHelper dbHelper;

    public SQLitePurchaseDatabase(Context context) {
        this.dbHelper = new AmazonDbHelper(context);
    }

    @Override
    public boolean add(AmazonPurchase amazonPurchase) {
        return dbHelper.add(amazonPurchase);
    }

    @Override
    public boolean update(AmazonPurchase amazonPurchase) {
        return dbHelper.update(amazonPurchase);
    }

    @Override
    public void deleteByReceiptId(String receiptId) {
        dbHelper.delete(AmazonPurchase.KEY_RECEIPT_ID, receiptId);
    }

    @Override
    public void deleteByTransactionId(String transactionId) {
        dbHelper.delete(AmazonPurchase.KEY_TRANSACTION_ID, transactionId);
    }

    @Override
    public AmazonPurchase getPurchaseByReceiptId(String receiptId) {
        Logger.i("getPurchaseByReceiptId " + receiptId);
        // The id is bound as an argument, so its characters are matched literally. No sort order
        // is given, so if several rows share the id, the one returned is whichever SQLite yields
        // first.
        String selection = AmazonPurchase.KEY_RECEIPT_ID + "= ?";
        String[] selectionArgs = new String[]{receiptId};
        return dbHelper.fetch(selection, selectionArgs, null);
    }

    @Override
    public AmazonPurchase getPurchaseBySku(String sku) {
        // Search for the newest record. There may be more than one records with the same sku.
        Logger.i("getPurchaseBySku " + sku);

        String selection = AmazonPurchase.KEY_SKU + "= ?";
        String[] selectionArgs = new String[]{sku};
        // create_date is the millisecond time the purchase object was built, so DESC puts, say,
        // 1700 ahead of 1500, and fetch keeps only that newest row.
        String orderBy = AmazonPurchase.KEY_CREATE_DATE + " DESC";
        return dbHelper.fetch(selection, selectionArgs, orderBy);
    }

    @Override
    public AmazonPurchase getPurchaseByTransactionId(String transactionId) {
        Logger.i("getPurchaseByTransactionId " + transactionId);
        String selection = AmazonPurchase.KEY_TRANSACTION_ID + "= ?";
        String[] selectionArgs = new String[]{transactionId};
        return dbHelper.fetch(selection, selectionArgs, null);
    }

    @Override
    public void deleteAll() {
        dbHelper.deleteAll();
    }

    @Override
    public List<AmazonPurchase> fetchAll() {
        return dbHelper.fetchAll();
    }

    /**
     * Exposes the shared helper so callers can reach its extra operations, such as
     * modifyPayloadForTest, directly.
     */
    public AmazonDbHelper getDbHelper() {
        return dbHelper;
    }
}
