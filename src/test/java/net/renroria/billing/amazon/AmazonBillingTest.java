package net.renroria.billing.amazon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.standin.AppstoreStandIn;

import java.util.ArrayList;
import java.util.List;

import net.renroria.billing.BillingError;
import net.renroria.billing.BillingProxy;
import net.renroria.billing.BillingProxyFactory;
import net.renroria.billing.BillingUtil;
import net.renroria.billing.PeakBillingInterface;
import net.renroria.billing.Product;
import net.renroria.billing.amazon.util.AmazonUtils;
import net.renroria.billing.amazon.util.SQLitePurchaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import example.Device;

@RunWith(RobolectricTestRunner.class)
public class AmazonBillingTest {
  private AppstoreStandIn appstore;
  private BillingProxy billing;

  @Before
  public void setUp() {
    // Cleared so that getBillingProxy builds a new proxy instead of reusing one tied to an earlier
    // test's store.
    ReflectionHelpers.setStaticField(BillingProxyFactory.class, "billingProxy", null);
    ReflectionHelpers.setStaticField(BillingProxy.class, "_instance", null);
    Device.startGame();
    billing = BillingProxyFactory.getBillingProxy("Adapter");
    appstore = new AppstoreStandIn("amzn-user", "DE");
    appstore.addProduct("gems", ProductType.CONSUMABLE, "1,99 €", "Gems", "100 gems");
  }

  private void initialize() throws InterruptedException {
    Device.useAmazon(billing, appstore);
    assertEquals("true", Device.awaitFields("NativeCallInitializeResult")[0]);
  }

  private String[] purchase(String sku, String payload) throws InterruptedException {
    appstore.approveNextPurchase();
    return purchase(sku, payload, "NativeCallPurchaseSuccess");
  }

  /** Starts a purchase as the game does and gives the fields of Unity's answer. */
  private String[] purchase(String sku, String payload, String answer) throws InterruptedException {
    billing.startPurchase(BillingUtil.encode(sku, payload));
    Device.openProxyActivity();
    return Device.awaitFields(answer);
  }

  /** The store behind BillingProxy, for what BillingProxy does not pass on to Unity. */
  private PeakBillingInterface amazon() {
    return ReflectionHelpers.getField(billing, "billingInterface");
  }

  /** Error codes that BillingProxy does not pass on, read from AmazonBilling itself. */
  private static class Errors implements PeakBillingInterface.QueryInventoryListener, PeakBillingInterface.PurchaseListener {
    /**
     * Entries are kept in arrival order: "success <sku>" for a purchase, or the error message,
     * which ends in its code, as in "Checksum failed(303)".
     */
    final List<String> codes = new ArrayList<String>();

    @Override
    public void onSuccess(List<Product> products) {
    }

    @Override
    public void onSuccess(String transactionId, String productId, String originalPayload, String originalJson, String signature, boolean isRetry) {
      codes.add("success " + productId);
    }

    @Override
    public void onError(BillingError billingError) {
      codes.add(billingError.getMessage());
    }
  }

  @Test
  public void storeNameContainingAmazonPicksAmazon() {
    // Case and the words around "amazon" don't matter; each of these names must give
    // AmazonBilling.
    for (String name : new String[] {"AmazonAppStore", "AMAZON", "amazon underground"}) {
      assertTrue(ReflectionHelpers.callInstanceMethod(billing, "createBillingInterface",
          ClassParameter.from(String.class, name)) instanceof AmazonBilling);
    }
  }

  @Test
  public void initializeReadsTheUserOrFails() throws Exception {
    initialize();
    assertEquals("amzn-user", billing.getMarketUserId());

    appstore = new AppstoreStandIn(null, "US");
    Device.useAmazon(billing, appstore);
    assertArrayEquals(new String[] {"false", "Failed to get amazon user data.(304)"},
        Device.awaitFields("NativeCallInitializeResult"));
  }

  @Test
  public void queryTakesCurrencyFromMarketplaceAndMicrosFromPrice() throws Exception {
    initialize();
    // unknown is not in the catalogue, so only gems comes back. Its currency, EUR, is taken from
    // the DE marketplace rather than the price text, and 1.99 is read from "1,99 €".
    billing.queryInventory(BillingUtil.encode("gems", "unknown"));
    assertArrayEquals(new String[] {"true", "p", "EUR", "gems", "1.99"},
        Device.awaitFields("NativeCallQueryInventoryResult"));

    Errors errors = new Errors();
    // An empty sku array is refused through the listener with code 305.
    amazon().queryInventory(new String[0], errors);
    assertEquals("Sku list is empty.(305)", errors.codes.get(0));
  }

  @Test
  public void amazonUtilsReadMarketplacesAndPrices() {
    assertEquals("USD", AmazonUtils.getCurrencyCode("US"));
    assertEquals("EUR", AmazonUtils.getCurrencyCode("DE"));
    assertEquals("GBP", AmazonUtils.getCurrencyCode("GB"));
    assertEquals("JPY", AmazonUtils.getCurrencyCode("JP"));
    // Micros are the price times 1,000,000, so 1.99 gives 1990000. "1,99 €" must give the same,
    // with the comma as the decimal sign.
    assertEquals(1990000, AmazonUtils.getPriceAmountMicros("$1.99"));
    assertEquals(1990000, AmazonUtils.getPriceAmountMicros("1,99 €"));
    assertEquals(120000000, AmazonUtils.getPriceAmountMicros("¥120"));
    // "1.234,50 €" is 1234.50, with the dot grouping thousands, giving 1234500000; in "$1,234" the
    // comma groups instead, giving 1234000000.
    assertEquals(1234500000, AmazonUtils.getPriceAmountMicros("1.234,50 €"));
    assertEquals(1234000000, AmazonUtils.getPriceAmountMicros("$1,234"));
  }

  @Test
  public void unpaidPurchaseFailsAndFreesTheSku() throws Exception {
    initialize();
    // No approval was given, so this purchase fails; field 2 of the failure is the sku.
    assertEquals("gems", purchase("gems", "p", "NativeCallPurchaseFail")[2]);
    assertTrue(new SQLitePurchaseDatabase(Device.app()).fetchAll().isEmpty());
    // A later paid purchase of the same sku must succeed, field 2 being its payload.
    assertEquals("p2", purchase("gems", "p2")[2]);
  }

  @Test
  public void secondPurchaseWhileOneIsOngoingFails() throws Exception {
    initialize();
    String[] success = purchase("gems", "first");
    // Success fields 1, 2 and 5 are sku, payload and the retry flag.
    assertArrayEquals(new String[] {"gems", "first", "false"},
        new String[] {success[1], success[2], success[5]});
    // The first purchase was never consumed, so a second one must fail with code 301.
    assertTrue(purchase("gems", "second", "NativeCallPurchaseFail")[1].endsWith("(301)"));
  }

  @Test
  public void consumeFulfillsAndDeletesTheRow() throws Exception {
    initialize();
    // Field 0 of a success is the transaction id that consumePurchase takes.
    String transactionId = purchase("gems", "p")[0];
    billing.consumePurchase(transactionId);
    Device.settle();
    assertTrue(new SQLitePurchaseDatabase(Device.app()).fetchAll().isEmpty());
    Errors retried = new Errors();
    amazon().retryPurchases(retried);
    Device.settle();
    assertTrue(retried.codes.isEmpty());
  }

  @Test
  public void retryMatchesReceiptsByReceiptIdOrSku() throws Exception {
    initialize();
    String[] bought = purchase("gems", "level-2");
    // An unconsumed purchase is sent again with the same transaction id, sku, payload and receipt
    // id (field 3), with field 4 empty and the retry flag "true".
    billing.retryPurchases();
    assertArrayEquals(new String[] {bought[0], "gems", "level-2", bought[3], "", "true"},
        Device.awaitFields("NativeCallPurchaseSuccess"));

    // A row stored before its receipt arrived is found by sku.
    SQLitePurchaseDatabase database = new SQLitePurchaseDatabase(Device.app());
    // With receipt_id cleared, the receipt-id match fails, so only the sku match can find the
    // stored row.
    database.getDbHelper().getWritableDatabase().execSQL(
        "UPDATE amazon_purchases SET receipt_id = NULL WHERE receipt_id = ?", new Object[] {bought[3]});
    billing.retryPurchases();
    assertEquals("level-2", Device.awaitFields("NativeCallPurchaseSuccess")[2]);
  }

  @Test
  public void payloadChangedInTheDatabaseFailsTheChecksum() throws Exception {
    initialize();
    String receiptId = purchase("gems", "level-2")[3];
    // Only the stored payload changes, which breaks the row's checksum, so the retry reports 303
    // and no success.
    new SQLitePurchaseDatabase(Device.app()).getDbHelper().modifyPayloadForTest(receiptId, "level-99");
    Errors retried = new Errors();
    amazon().retryPurchases(retried);
    Device.settle();
    assertEquals("[Checksum failed(303)]", retried.codes.toString());
  }
}
