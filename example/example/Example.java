/*
 * Runs, in a single Robolectric test, what a Unity game does with the plug-in: Google Play
 * billing, then Amazon billing on the same BillingProxy, then a push token request, a local
 * notification and push notifications. Each billing step waits, through Device.await, for the
 * Unity message it triggers before it takes the next step. This matters because results are
 * produced on worker threads and are delivered only while the main looper runs. The transaction id
 * from each purchase is kept so that the same purchase can be consumed afterwards.
 */
package example;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;

import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.standin.AppstoreStandIn;
import com.android.vending.billing.PlayStoreStandIn;
import com.meldelix.messaging.notifications.AndroidPushNotifications;
import com.meldelix.messaging.notifications.GameCallback;
import com.meldelix.messaging.notifications.NotificationData;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.renroria.billing.BillingProxy;
import net.renroria.billing.BillingProxyFactory;
import net.renroria.billing.BillingUtil;
import net.renroria.notification.NotificationProxyFactory;
import net.renroria.notification.Notifications;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The start: does what a Unity game does with the plug-in, on the stand-ins, and prints every
 * message that Unity receives. Run it with: mvn test -Pexample
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

  @Test
  public void run() throws Exception {
    Activity activity = Device.startGame();
    Device.setGameMetaData();
    Device.installPlayServices();

    System.out.println("== Google Play billing");
    // The store is bound before initializeBilling, so the billing setup's bind reaches it.
    PlayStoreStandIn playStore = Device.bindPlayStore();
    // 1990000 micros is a price of 1.99.
    playStore.addProduct("gem_pack", 1990000, "USD", "Gem pack", "100 gems");
    BillingProxy billing = BillingProxyFactory.getBillingProxy("BillingAdapter");
    // The store's own public key, so that IabHelper's signature check accepts the purchases this
    // store signs.
    billing.initializeBilling(playStore.getPublicKey(), "");
    print("NativeCallInitializeResult");
    // One known and one unknown sku, so the printed inventory shows how each is answered.
    billing.queryInventory(BillingUtil.encode("gem_pack", "unknown_sku"));
    print("NativeCallQueryInventoryResult");
    // The approval is armed before the purchase starts, so the purchase screen returns success.
    playStore.approveNextPurchase();
    billing.startPurchase(BillingUtil.encode("gem_pack", "level-3"));
    // Google Play needs both hops: the proxy activity starts the buy intent, and the screen's
    // answer is handed back to it.
    Device.runPurchaseScreen(Device.openProxyActivity().get());
    // Field 0 of a purchase success is the transaction id, which consumePurchase takes later.
    String transactionId = print("NativeCallPurchaseSuccess")[0];
    // The purchase is not consumed yet, so retryPurchases reports it again; await removed the
    // first message, so this call waits for the new one.
    billing.retryPurchases();
    print("NativeCallPurchaseSuccess");
    billing.consumePurchase(transactionId);
    // Consuming sends no message to Unity here, so settle gives its background work time to
    // finish.
    Device.settle();
    System.out.println("market user id: " + billing.getMarketUserId());

    System.out.println("== Amazon billing");
    // Marketplace "DE" makes AmazonUtils.getCurrencyCode give "EUR", and "1,99 €" parses to
    // 1990000 micros.
    AppstoreStandIn appstore = new AppstoreStandIn("amzn1.account.EXAMPLE", "DE");
    appstore.addProduct("gem_pack", ProductType.CONSUMABLE, "1,99 €", "Gem pack", "100 gems");
    // The same proxy now uses Amazon, and the initialize result is sent to Unity again.
    Device.useAmazon(billing, appstore);
    print("NativeCallInitializeResult");
    billing.queryInventory(BillingUtil.encode("gem_pack"));
    print("NativeCallQueryInventoryResult");
    appstore.approveNextPurchase();
    billing.startPurchase(BillingUtil.encode("gem_pack", ""));
    // Amazon has no purchase screen here: creating the proxy activity is enough for the purchase
    // success to arrive.
    Device.openProxyActivity();
    transactionId = print("NativeCallPurchaseSuccess")[0];
    billing.retryPurchases();
    print("NativeCallPurchaseSuccess");
    billing.consumePurchase(transactionId);
    Device.settle();
    System.out.println("market user id: " + billing.getMarketUserId());

    System.out.println("== Push token (net.renroria.notification)");
    NotificationProxyFactory.getNotificationProxy("NotificationAdapter").requestGcmRegistrationId("sender-1", 30);
    System.out.println("token: " + Device.await("NativeCallPushTokenReceivedSuccessCallback"));

    System.out.println("== Local notification");
    Notifications.showLocalNotification(activity, "Energy full", "Come back and play");
    NotificationManager notificationManager =
        (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    // Index 0 is the notification just posted, and its channel is looked up to show what was
    // created.
    String channelId = Shadows.shadowOf(notificationManager).getNotification(0).getChannelId();
    System.out.println("posted on channel: " + notificationManager.getNotificationChannel(channelId));

    System.out.println("== Push notifications (com.meldelix.messaging.notifications)");
    // The permission is granted beforehand, so posting notifications is allowed on this SDK level.
    Shadows.shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    AndroidPushNotifications.initialize(new PrintingCallback(), true);
    AndroidPushNotifications.fetchPushToken();
    Device.settle();
    Map<String, String> push = new HashMap<String, String>();
    // The title carries HTML, which RichTextUtils turns into bold text.
    push.put(NotificationData.KEY_TITLE, "<b>Daily bonus</b>");
    push.put(NotificationData.KEY_TEXT, "Your reward is waiting");
    // One button, "Claim", whose tap opens the game.
    push.put(NotificationData.KEY_CTA_BUTTONS, "[{\"Name\":\"Claim\",\"ClickAction\":\"OPEN_APP\"}]");
    AndroidPushNotifications.processPushNotification(activity, push);
  }

  /**
   * Waits for the method's message, decodes it, prints it indented and returns its fields.
   */
  private static String[] print(String method) throws InterruptedException {
    String[] fields = Device.awaitFields(method);
    System.out.println("  " + method + " " + Arrays.toString(fields));
    return fields;
  }

  /** The game's callback: prints what it receives. */
  static class PrintingCallback implements GameCallback {
    @Override
    public void PushTokenReceived(String tokenType, String token) {
      System.out.println("GameCallback.PushTokenReceived(" + tokenType + ", " + token + ")");
    }

    @Override
    public void PushRegistrationFailed(String error) {
      System.out.println("GameCallback.PushRegistrationFailed(" + error + ")");
    }

    @Override
    public void PushOpened(NotificationData data, int ctaId) {
      System.out.println("GameCallback.PushOpened(" + data + ", " + ctaId + ")");
    }

    @Override
    public void PushNotificationReceived(NotificationData[] data) {
      System.out.println("GameCallback.PushNotificationReceived(" + Arrays.toString(data) + ")");
    }

    @Override
    public void PushConsentStatus(boolean status, String source) {
      System.out.println("GameCallback.PushConsentStatus(" + status + ", " + source + ")");
    }
  }
}
