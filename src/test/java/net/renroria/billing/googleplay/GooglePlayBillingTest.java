/*
 * Tests the Google Play path of BillingProxy against a PlayStoreStandIn bound as the billing
 * service, which sells gems at 1.99 USD and coins at 0.99 EUR. initialize() passes the store's own
 * public key so that signed purchase data verifies; one test passes another key to make
 * verification fail. Purchases run through the proxy activity and the store's purchase screen, and
 * results are read as fields of the Unity answer.
 */
package net.renroria.billing.googleplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.android.vending.billing.PlayStoreStandIn;

import java.security.KeyPairGenerator;

import android.util.Base64;

import net.renroria.billing.BillingError;
import net.renroria.billing.BillingProxy;
import net.renroria.billing.BillingProxyFactory;
import net.renroria.billing.BillingUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import example.Device;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayBillingTest {
  private PlayStoreStandIn store;
  private BillingProxy billing;

  @Before
  public void setUp() throws Exception {
    // Cleared so that each test gets a new proxy that works with this test's store.
    ReflectionHelpers.setStaticField(BillingProxyFactory.class, "billingProxy", null);
    ReflectionHelpers.setStaticField(BillingProxy.class, "_instance", null);
    Device.startGame();
    store = Device.bindPlayStore();
    // Prices are given in micros: 1990000 is 1.99 and 990000 is 0.99.
    store.addProduct("gems", 1990000, "USD", "Gems", "100 gems");
    store.addProduct("coins", 990000, "EUR", "Coins", "500 coins");
    billing = BillingProxyFactory.getBillingProxy("Adapter");
  }

  private void initialize(String publicKey) throws InterruptedException {
    billing.initializeBilling(publicKey, " ");
    assertEquals("true", Device.awaitFields("NativeCallInitializeResult")[0]);
  }

  /** Buys on the store's purchase screen and gives the fields of Unity's answer. */
  private String[] purchase(String sku, String payload, String answer) throws InterruptedException {
    billing.startPurchase(BillingUtil.encode(sku, payload));
    Device.runPurchaseScreen(Device.openProxyActivity().get());
    return Device.awaitFields(answer);
  }

  @Test
  public void initializeFailsWithoutTheBillingService() throws Exception {
    // With the billing service unbindable, initialize reports "false" with the message, and a
    // later query answers only "false".
    shadowOf(Device.app()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
    billing.initializeBilling(store.getPublicKey(), null);
    assertArrayEquals(new String[] {"false", "Billing service unavailable on device."},
        Device.awaitFields("NativeCallInitializeResult"));
    billing.queryInventory(BillingUtil.encode("gems"));
    assertArrayEquals(new String[] {"false"}, Device.awaitFields("NativeCallQueryInventoryResult"));
  }

  @Test
  public void queryGivesProductsInTheOrderAskedWithoutUnknownSkus() throws Exception {
    initialize(store.getPublicKey());
    billing.queryInventory(BillingUtil.encode("coins", "nope", "gems"));
    // Products come back in the order asked, nope is dropped, and each keeps its own currency.
    assertArrayEquals(new String[] {"true", "p", "EUR", "coins", "0.99", "p", "USD", "gems", "1.99"},
        Device.awaitFields("NativeCallQueryInventoryResult"));
  }

  @Test
  public void approvedPurchaseIsSentWithItsPayloadAndSignedData() throws Exception {
    initialize(store.getPublicKey());
    store.approveNextPurchase();
    String[] success = purchase("gems", "level-3", "NativeCallPurchaseSuccess");
    assertEquals("gems", success[1]);
    assertEquals("level-3", success[2]);
    assertEquals("false", success[5]);
    // The developerPayload inside the signed JSON of field 3 carries field 0's transaction id,
    // while field 2 still gives the game its own payload.
    assertEquals(success[0], BillingUtil.extractTransactionIdFromPayload(
        new org.json.JSONObject(success[3]).getString("developerPayload")));
  }

  @Test
  public void cancelledPurchaseFailsAsUserCanceled() throws Exception {
    initialize(store.getPublicKey());
    String[] fail = purchase("gems", "p", "NativeCallPurchaseFail");
    // Without approval the screen answers user cancelled, which is reported with
    // BillingError.USER_CANCELED as field 0.
    assertEquals(String.valueOf(BillingError.USER_CANCELED), fail[0]);
    assertEquals("gems", fail[2]);
  }

  @Test
  public void purchaseWhoseSignatureDoesNotVerifyFails() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    // A fresh key that did not sign the store's data makes verification fail, and this is reported
    // as UNKNOWN.
    initialize(Base64.encodeToString(generator.generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP));
    store.approveNextPurchase();
    String[] fail = purchase("gems", "p", "NativeCallPurchaseFail");
    assertEquals(String.valueOf(BillingError.UNKNOWN), fail[0]);
    assertEquals("Signature verification failed for sku gems", fail[1]);
  }

  @Test
  public void retrySendsOwnedPurchasesAgainUntilConsumedThenAnEmptyPayloadBuysAgain() throws Exception {
    initialize(store.getPublicKey());
    store.approveNextPurchase();
    String[] bought = purchase("gems", "level-7", "NativeCallPurchaseSuccess");
    billing.retryPurchases();
    String[] retried = Device.awaitFields("NativeCallPurchaseSuccess");
    // Until the purchase is consumed, retry sends it again with the same fields, field 4 being its
    // signature and field 5 "true".
    assertArrayEquals(new String[] {bought[0], "gems", "level-7", bought[3], bought[4], "true"}, retried);

    // Consuming frees the sku, which the store would otherwise refuse as already owned; an empty
    // payload then comes back empty.
    billing.consumePurchase(bought[0]);
    Device.settle();
    store.approveNextPurchase();
    String[] again = purchase("gems", "", "NativeCallPurchaseSuccess");
    assertEquals("gems", again[1]);
    assertEquals("", again[2]);
  }

  @Test
  public void proxyActivityDestroyedWithoutResultReportsFailure() throws Exception {
    initialize(store.getPublicKey());
    billing.startPurchase(BillingUtil.encode("gems", "p"));
    // Destroying the proxy activity before any result gives code 0, a message with 1000, the sku
    // and "false".
    Device.openProxyActivity().destroy();
    assertArrayEquals(new String[] {"0", "onActivity result is not called.(1000)", "gems", "false"},
        Device.awaitFields("NativeCallPurchaseFail"));
  }
}
