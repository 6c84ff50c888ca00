/*
 * Turns a store failure into one of a few generic codes plus a message, so callers such as
 * BillingProxy can report failures without store-specific types. Instances are made only through
 * the static factories, each of which maps a store-specific status or response code to a code
 * here. Those factories produce only UNKNOWN, USER_CANCELED or BILLING_NOT_AVAILABLE.
 */
package net.renroria.billing;

import com.amazon.device.iap.model.PurchaseResponse;

import net.renroria.billing.googleplay.util.IabHelper;

/**
 * Error wrapper that will be returned by {@link net.renroria.billing.PeakBillingInterface.PurchaseListener}.
 */
public class BillingError {

  public static final int UNKNOWN = 0;
  public static final int USER_CANCELED = 1;
  public static final int BILLING_NOT_AVAILABLE = 2;
  public static final int AMAZON_ERROR_ANOTHER_ACTIVE_TRANSACTION = 301;
  public static final int AMAZON_CODE_DB_FAILURE = 302;
  public static final int AMAZON_CODE_CHECKSUM_FAILED = 303;
  public static final int AMAZON_ERROR_USER_DATA_FAILED = 304;
  public static final int AMAZON_SKU_EMPTY = 305;
  public static final int AMAZON_ON_GOING_PURCHASE_NOT_FOUND = 306;
  public static final int AMAZON_PRODUCT_DATA_FAILED = 307;
  public static final int ON_ACTIVITY_RESULT_NOT_CALLED = 1000;

  private final int errorCode;
  private final String errorMessage;

  private BillingError(int errorCode, String errorMessage) {
    this.errorCode = errorCode;
    this.errorMessage = errorMessage;
  }

  /**
   * The result is always UNKNOWN, and the numeric code survives only inside the message, so msg
   * "Timeout" with code 5 becomes "Timeout(5)".
   */
  public static BillingError internalError(int serverMessageCode, String msg) {
    return new BillingError(UNKNOWN, msg + "(" + serverMessageCode + ")");
  }

  /**
   * Only NOT_SUPPORTED gets its own code, and it keeps msg unchanged; any other status becomes
   * UNKNOWN with the status name appended in parentheses.
   */
  public static BillingError amazonPurchaseError(PurchaseResponse.RequestStatus status, String msg) {
    switch (status) {
      case NOT_SUPPORTED:
        return new BillingError(BILLING_NOT_AVAILABLE, msg);
      default:
        return new BillingError(UNKNOWN, msg + "(" + status + ")");
    }
  }

  /**
   * The helper's user-cancel code maps to USER_CANCELED and the billing-unavailable response maps
   * to BILLING_NOT_AVAILABLE. Every other response code becomes UNKNOWN, and the response code is
   * not added to the message.
   */
  public static BillingError googlePurchaseError(final int responseCode, final String message) {
    switch (responseCode) {
      case IabHelper.IABHELPER_USER_CANCELLED:
        return new BillingError(BillingError.USER_CANCELED, message);
      case IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
        return new BillingError(BillingError.BILLING_NOT_AVAILABLE, message);
      default:
        return new BillingError(BillingError.UNKNOWN, message);
    }
  }

  public int getErrorCode() {
    return errorCode;
  }

  public String getMessage() {
    return errorMessage;
  }

  @Override
  public String toString() {
    return "BillingError{" +
        "errorCode=" + errorCode +
        ", errorMessage='" + errorMessage + '\'' +
        '}';
  }
}
