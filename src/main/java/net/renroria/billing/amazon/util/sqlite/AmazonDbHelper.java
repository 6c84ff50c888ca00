/*
 * Stores Amazon in-app purchases in one SQLite table with no key or uniqueness constraint, so an
 * sku or transaction id may appear in several rows. A purchase is written in two steps. add
 * inserts the transaction id, sku, payload, creation time and a payload checksum. update later
 * fills in receipt id, product type and dates on the rows matching the receipt's sku. fetch and
 * fetchAll both rebuild objects through createPurchaseFromDbCursor, which attaches a rebuilt
 * Receipt and flags rows whose stored checksum no longer matches the payload.
 */
package net.renroria.billing.amazon.util.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.amazon.device.iap.internal.model.ReceiptBuilder;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.Receipt;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.renroria.billing.BillingUtil;
import net.renroria.billing.googleplay.util.Logger;

/**
 * DB helper class to maintain the SQLite operations for inserting, fetching and manipulating Amazon Iap purchases.
 */
public class AmazonDbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "AmazonPurchase.db";
    private static final String TABLE_NAME = "amazon_purchases";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases. onUpgrade here
     * only logs, so the table would keep its current columns.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String SQL_CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME + " (" +
                    AmazonPurchase.KEY_RECEIPT_ID + " TEXT," +
                    AmazonPurchase.KEY_TRANSACTION_ID + " TEXT," +
                    AmazonPurchase.KEY_SKU + " TEXT," +
                    AmazonPurchase.KEY_PAYLOAD + " TEXT," +
                    AmazonPurchase.KEY_PRODUCT_TYPE + " TEXT," +
                    AmazonPurchase.KEY_PURCHASE_DATE + " INTEGER, " +
                    AmazonPurchase.KEY_CANCEL_DATE + " INTEGER, " +
                    AmazonPurchase.KEY_CREATE_DATE + " INTEGER, " +
                    AmazonPurchase.KEY_CHECKSUM + " TEXT)";

    public AmazonDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Logger.i("Creating database " + DATABASE_NAME);
        // Runs only when the database file does not exist yet.
        db.execSQL(SQL_CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        Logger.i("Upgrading database " + oldVersion + " -> " + newVersion);
    }

    /**
     * Columns read back by fetch and fetchAll. createPurchaseFromDbCursor looks each one up by
     * name, so their order here does not matter, but every column it reads must be listed.
     */
    String[] SELECT_PROJECTION = {
            AmazonPurchase.KEY_RECEIPT_ID,
            AmazonPurchase.KEY_TRANSACTION_ID,
            AmazonPurchase.KEY_SKU,
            AmazonPurchase.KEY_PAYLOAD,
            AmazonPurchase.KEY_PRODUCT_TYPE,
            AmazonPurchase.KEY_PURCHASE_DATE,
            AmazonPurchase.KEY_CANCEL_DATE,
            AmazonPurchase.KEY_CREATE_DATE,
            AmazonPurchase.KEY_CHECKSUM
    };

    public boolean add(AmazonPurchase amazonPurchase) {
        SQLiteDatabase db = getWritableDatabase();

        // Only creation-time fields are written. receipt_id, product_type and both dates stay NULL
        // until update runs, which is why reading such a row falls back to CONSUMABLE. The
        // checksum lets a later read detect a payload that no longer matches it.
        ContentValues values = new ContentValues();
        values.put(AmazonPurchase.KEY_TRANSACTION_ID, amazonPurchase.getTransactionId());
        values.put(AmazonPurchase.KEY_SKU, amazonPurchase.getSku());
        values.put(AmazonPurchase.KEY_PAYLOAD, amazonPurchase.getDeveloperPayload());
        values.put(AmazonPurchase.KEY_CREATE_DATE, amazonPurchase.getCreateDate());
        values.put(AmazonPurchase.KEY_CHECKSUM, BillingUtil.calculateChecksum(amazonPurchase.getDeveloperPayload()));
        long result = db.insert(TABLE_NAME, null, values);
        Logger.i("DB insert result " + result + " values : " + values);
        // insert returns the new row id, or -1 on failure, so true means a row was written.
        return result != -1;
    }

    public boolean update(AmazonPurchase amazonPurchase) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        // Requires the receipt to be set. The receipt's sku, not the purchase's own sku, selects
        // the rows, and every row with that sku is updated, so rows > 0 may cover several rows.
        Receipt receipt = amazonPurchase.getReceipt();
        values.put(AmazonPurchase.KEY_RECEIPT_ID, receipt.getReceiptId());
        values.put(AmazonPurchase.KEY_PRODUCT_TYPE, receipt.getProductType().toString());
        values.put(AmazonPurchase.KEY_PURCHASE_DATE, amazonPurchase.getPurchaseDate());
        values.put(AmazonPurchase.KEY_CANCEL_DATE, amazonPurchase.getCancelDate());
        int rows = db.update(TABLE_NAME, values, AmazonPurchase.KEY_SKU + "=?", new String[]{receipt.getSku()});
        Logger.i("DB update rows(" + rows + ") " + amazonPurchase);
        return rows > 0;
    }

    public void delete(String key, String value) {
        String whereClause = key + "=?";
        String[] whereArgs = {value};

        SQLiteDatabase db = getWritableDatabase();
        int rows = db.delete(TABLE_NAME, whereClause, whereArgs);
        String infoLine = "DB delete key : " + key + " value : " + value + " result : " + rows;
        Logger.i(infoLine);
        // One deleted row is the expected outcome. Zero or several rows are logged again as a
        // warning, and nothing is thrown.
        if (rows != 1) {
            Logger.w(infoLine);
        }
    }

    public AmazonPurchase fetch(String selection, String[] selectionArgs, String orderBy) {
        AmazonPurchase fetchedPurchase = null;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.query(
                TABLE_NAME,         // table
                SELECT_PROJECTION,  // columns to be returned
                selection,          // selection filter
                selectionArgs,      // arguments for the selection
                null,               // group by columns
                null,               // having columns
                orderBy             // sort order
        );

        // moveToFirst is false when no row matches, so null is returned. Rows after the first are
        // ignored.
        if (c.moveToFirst()) {
            fetchedPurchase = createPurchaseFromDbCursor(c);
        }
        c.close();
        return fetchedPurchase;
    }

    public void deleteAll() {
        SQLiteDatabase db = getWritableDatabase();
        int rows = db.delete(TABLE_NAME, null, null);
        Logger.i("deleteAll deleted " + rows + " rows");
    }

    public List<AmazonPurchase> fetchAll() {
        SQLiteDatabase db = getReadableDatabase();

        Cursor c = db.query(
                TABLE_NAME,         // table
                SELECT_PROJECTION,  // columns to be returned
                null,               // selection filter
                null,               // arguments for the selection
                null,               // group by columns
                null,               // having columns
                null                // sort order
        );

        List<AmazonPurchase> amazonPurchaseList = new ArrayList<AmazonPurchase>();
        // An empty table gives an empty list rather than null. Otherwise each row is rebuilt in
        // the order SQLite returns, since no sort is given.
        if (c.moveToFirst()) {
            do {
                amazonPurchaseList.add(createPurchaseFromDbCursor(c));
            } while (c.moveToNext());
        }
        c.close();
        return amazonPurchaseList;
    }

    // private and test methods.

    public void modifyPayloadForTest(String receiptId, String newPayload) {
        // Rewrites the payload of the rows with this receipt id but leaves their stored checksum
        // as it was. A later fetch of those rows therefore reports a checksum error unless the new
        // payload yields the same checksum.
        String whereClause = AmazonPurchase.KEY_RECEIPT_ID + "=?";
        String[] whereArgs = {receiptId};
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(AmazonPurchase.KEY_RECEIPT_ID, receiptId);
        values.put(AmazonPurchase.KEY_PAYLOAD, newPayload);
        int result = db.update(TABLE_NAME, values, whereClause, whereArgs);
        Logger.d("DB modifyPayloadForTest result " + result);
    }

    /**
     * Recreates an {@link net.renroria.billing.amazon.util.sqlite.AmazonPurchase} from the stored row data
     * and marks it when the stored checksum does not match its payload.
     *
     * @param c valid cursor which points to the right row in the table.
     * @return AmazonPurchase object recreated from database data.
     */
    private AmazonPurchase createPurchaseFromDbCursor(Cursor c) {
        String receiptId = c.getString(c.getColumnIndex(AmazonPurchase.KEY_RECEIPT_ID));
        String transactionId = c.getString(c.getColumnIndex(AmazonPurchase.KEY_TRANSACTION_ID));
        String developerPayload = c.getString(c.getColumnIndex(AmazonPurchase.KEY_PAYLOAD));
        String sku = c.getString(c.getColumnIndex(AmazonPurchase.KEY_SKU));
        String productType = c.getString(c.getColumnIndex(AmazonPurchase.KEY_PRODUCT_TYPE));
        long purchaseDate = c.getLong(c.getColumnIndex(AmazonPurchase.KEY_PURCHASE_DATE));
        long cancelDate = c.getLong(c.getColumnIndex(AmazonPurchase.KEY_CANCEL_DATE));

        // The constructor stamps createDate with the current time, so the stored create_date is
        // not carried over to the rebuilt object.
        AmazonPurchase amazonPurchase = new AmazonPurchase(transactionId, sku, developerPayload);
        String checkSum = c.getString(c.getColumnIndex(AmazonPurchase.KEY_CHECKSUM));

        ReceiptBuilder builder = new ReceiptBuilder()
                .setReceiptId(receiptId)
                .setSku(sku)
                .setCancelDate(new Date(cancelDate))
                .setPurchaseDate(new Date(purchaseDate));

        // Rows not yet updated have no product type and default to CONSUMABLE. Otherwise valueOf
        // needs the stored text to equal a ProductType constant name, and it throws
        // IllegalArgumentException if it does not.
        if (productType != null) {
            builder.setProductType(ProductType.valueOf(productType));
        } else {
            builder.setProductType(ProductType.CONSUMABLE);
        }

        amazonPurchase.setReceipt(builder.build());
        Logger.i("Purchase fetched from db. transaction id : " + transactionId);
        // Recomputes the checksum from the stored payload and compares it with the stored value. A
        // mismatch, including a NULL checksum column, sets checksumError, but the purchase is
        // still returned.
        amazonPurchase.setChecksumError(!BillingUtil.calculateChecksum(developerPayload).equals(checkSum));
        return amazonPurchase;
    }
}
