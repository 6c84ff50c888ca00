/*
 * Holds one Amazon purchase as the database helper stores it. The transaction id, sku and
 * developer payload are fixed at construction, together with a creation timestamp. The receipt and
 * the checksum flag are set afterwards. The column-name constants are shared with the helper's
 * table definition, queries and cursor reads, so they must stay in step with the existing table.
 */
package net.renroria.billing.amazon.util.sqlite;

import com.amazon.device.iap.model.Receipt;

import java.util.Date;

/**
 * Key value object for Amazon purchases stored in the database.
 * SKUs, transaction ids and receipt ids are stored on this object.
 */
public class AmazonPurchase {

    public static final String KEY_TRANSACTION_ID = "transaction_id";
    public static final String KEY_PAYLOAD = "payload";
    public static final String KEY_RECEIPT_ID = "receipt_id";
    public static final String KEY_SKU = "sku";
    public static final String KEY_PURCHASE_DATE = "purchase_date";
    public static final String KEY_CANCEL_DATE = "cancel_date";

    public static final String KEY_CREATE_DATE = "create_date";
    public static final String KEY_CHECKSUM = "checksum";
    public static final String KEY_PRODUCT_TYPE = "product_type";

    private final String transactionId;

    /**
     * Sku is the product id to purchase.
     */
    private final String sku;

    private final String developerPayload;

    /**
     * Milliseconds from System.currentTimeMillis() at construction. The helper stores this as
     * create_date, which the newest-first sku lookup sorts on.
     */
    private final long createDate;
    /**
     * Set by the helper after comparing a stored checksum with the payload. It stays false for
     * purchases not read from the database.
     */
    private boolean checksumError = false;
    private Receipt receipt;

    public AmazonPurchase(String transactionId, String sku, String developerPayload) {
        this.transactionId = transactionId;
        this.sku = sku;
        this.developerPayload = developerPayload;
        this.createDate = System.currentTimeMillis();
    }

    public String getSku() {
        return sku;
    }

    public void setReceipt(Receipt receipt) {
        this.receipt = receipt;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public Receipt getReceipt() {
        return receipt;
    }

    /**
     * Both date getters need a receipt to be set first. A missing date becomes 0, which is the
     * value update then writes into the table.
     */
    public long getPurchaseDate() {
        return getSafeDate(receipt.getPurchaseDate());
    }

    public long getCancelDate() {
        return getSafeDate(receipt.getCancelDate());
    }

    private long getSafeDate(Date date) {
        return date == null ? 0 : date.getTime();
    }

    public boolean isChecksumError() {
        return checksumError;
    }

    public void setChecksumError(boolean checksumError) {
        this.checksumError = checksumError;
    }

    public long getCreateDate() {
        return createDate;
    }

    @Override
    public boolean equals(Object o) {
        // Compares sku, transaction id, payload and receipt, and ignores createDate and
        // checksumError. All four compared fields must be non-null on this object, because equals
        // is called on each of them.
        if (this == o) return true;
        if (!(o instanceof AmazonPurchase)) return false;

        AmazonPurchase that = (AmazonPurchase) o;

        if (!sku.equals(that.sku)) return false;
        if (!transactionId.equals(that.transactionId)) return false;
        if (!developerPayload.equals(that.developerPayload)) return false;
        return receipt.equals(that.receipt);
    }

    @Override
    public int hashCode() {
        // Mixes the same four fields that equals compares, so equal purchases always get equal
        // hashes.
        int result = transactionId.hashCode();
        result = 31 * result + sku.hashCode();
        result = 31 * result + developerPayload.hashCode();
        result = 31 * result + receipt.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "AmazonPurchase{" +
                "transactionId='" + transactionId + '\'' +
                ", developerPayload='" + developerPayload + '\'' +
                ", sku='" + sku + '\'' +
                ", receipt=" + receipt +
                ", checksumError=" + checksumError +
                '}';
    }
}
