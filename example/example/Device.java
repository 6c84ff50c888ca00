/*
 * Sets up the Robolectric device and the game side that Example drives. startGame creates and
 * resumes the game's activity, records it in UnityPlayer.currentActivity and clears
 * UnityPlayer.messages. setGameMetaData and installPlayServices edit the shadow package manager,
 * and bindPlayStore routes the billing bind intent to a PlayStoreStandIn. openProxyActivity and
 * runPurchaseScreen replay the activity hops of a purchase by hand. await and settle run the main
 * looper while worker threads post their results to it. startGame must come first, because
 * useAmazon reads currentActivity and await looks only at messages that arrive after it.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.PlayStoreStandIn;
import com.unity3d.player.UnityPlayer;

import com.amazon.device.iap.standin.AppstoreStandIn;

import net.renroria.billing.BillingError;
import net.renroria.billing.BillingProxy;
import net.renroria.billing.BillingUtil;
import net.renroria.billing.PeakBillingInterface;
import net.renroria.billing.amazon.AmazonBilling;
import net.renroria.billing.unity.UnityProxyActivity;
import net.renroria.notification.NotificationMetaData;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's and the game's part under Robolectric: the game's activity and manifest meta-data,
 * installed Play services, the Play Store stand-in bound as the device binds it, its purchase
 * screen, and waiting for the messages that Unity receives.
 */
public final class Device {
  /**
   * Controller of the activity from the latest startGame; each call replaces it.
   */
  public static ActivityController<Activity> game;

  private Device() {}

  public static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  /** Creates the game's activity, which Unity keeps in currentActivity, and resumes it. */
  public static Activity startGame() {
    // setup() takes the activity through create, start and resume, so the game counts as in the
    // foreground from here on.
    game = Robolectric.buildActivity(Activity.class).setup();
    UnityPlayer.currentActivity = game.get();
    // Clearing here means await only ever sees messages sent after this start.
    UnityPlayer.messages.clear();
    return game.get();
  }

  /** What the game's manifest gives: the notification meta-data. */
  public static void setGameMetaData() {
    Bundle metaData = new Bundle();
    metaData.putInt(NotificationMetaData.PEAK_GAME_ICON, android.R.drawable.ic_dialog_info);
    metaData.putInt(NotificationMetaData.PEAK_GAME_NOTIFICATION_SOUND, 1);
    metaData.putString(NotificationMetaData.PEAK_GAME_ACTIVITY_CLASS, Activity.class.getName());
    metaData.putInt("com.meldelix.messaging.notifications.default_notification_icon",
        android.R.drawable.ic_dialog_info);
    // The bundle is set on the installed package's own ApplicationInfo, so anything that reads
    // manifest meta-data through the package manager gets exactly these keys.
    shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName())
        .applicationInfo.metaData = metaData;
  }

  /**
   * Registers a package under Play services' package name, so package manager lookups by that name
   * find it installed.
   */
  public static void installPlayServices() {
    PackageInfo gms = new PackageInfo();
    gms.packageName = "com.google.android.gms";
    shadowOf(app().getPackageManager()).installPackage(gms);
  }

  /** The Play Store's billing service, bound as the device binds it. */
  public static PlayStoreStandIn bindPlayStore() throws Exception {
    PlayStoreStandIn store = new PlayStoreStandIn(app());
    // Same action and package that IabHelper.startSetup binds with, so its bindService connects to
    // this store.
    Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND")
        .setPackage("com.android.vending");
    shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind,
        new ComponentName("com.android.vending", PlayStoreStandIn.class.getName()), store);
    return store;
  }

  /** Shows the purchase screen that the proxy activity started and hands its answer back. */
  public static void runPurchaseScreen(Activity proxyActivity) {
    // The request code of the last startIntentSenderForResult, so the answer reaches the code that
    // IabHelper.handleActivityResult is waiting for.
    int requestCode = shadowOf(proxyActivity).getLastIntentSenderRequest().requestCode;
    Intent screenIntent = shadowOf(app()).getNextStartedActivity();
    // The screen is only created, and its result code and result intent are then fed to the proxy
    // activity's onActivityResult.
    Activity screen = Robolectric.buildActivity(PlayStoreStandIn.PurchaseScreen.class, screenIntent)
        .create().get();
    shadowOf(proxyActivity).callOnActivityResult(requestCode,
        shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
  }

  /**
   * Runs the main looper until Unity has received a message for the method, takes it and gives
   * its text. Work on other threads gets up to ten seconds.
   */
  public static String await(String method) throws InterruptedException {
    // A message that contains ".method(" yields its text between that prefix and its last
    // character, e.g. "Obj.NativeCallInitializeResult(1)" yields "1".
    String prefix = "." + method + "(";
    // 1000 rounds with a 10 ms sleep give other threads about ten seconds.
    for (int i = 0; i < 1000; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      // The lock is held while scanning and removing, so the index stays valid.
      synchronized (UnityPlayer.messages) {
        for (int m = 0; m < UnityPlayer.messages.size(); m++) {
          String message = UnityPlayer.messages.get(m);
          int start = message.indexOf(prefix);
          if (start >= 0) {
            // The message is removed so that a second await for the same method waits for a new
            // one, as Example does after retryPurchases.
            UnityPlayer.messages.remove(m);
            return message.substring(start + prefix.length(), message.length() - 1);
          }
        }
      }
      Thread.sleep(10);
    }
    throw new AssertionError("Unity received no " + method);
  }

  /** The fields of a billing message, as the game's adapter decodes them. */
  public static String[] awaitFields(String method) throws InterruptedException {
    // Splits the text with BillingUtil.decode, as the game's adapter does.
    return BillingUtil.decode(await(method));
  }

  /** The proxy activity that BillingProxy.startPurchase started, created. */
  public static ActivityController<UnityProxyActivity> openProxyActivity() {
    // Takes the next activity intent started on the application, which is the one startPurchase
    // started, and creates the proxy activity from it.
    return Robolectric.buildActivity(UnityProxyActivity.class,
        shadowOf(app()).getNextStartedActivity()).create();
  }

  /**
   * Amazon through the Appstore stand-in: BillingProxy's own store is the device's SDK, which
   * does not answer here, so the stand-in's AmazonBilling takes its place, initialized with the
   * listener that initializeBilling passes.
   */
  public static void useAmazon(final BillingProxy proxy, AppstoreStandIn appstore) {
    AmazonBilling amazon = new AmazonBilling(appstore);
    // Swaps the proxy's private billingInterface field by reflection, so every later proxy call
    // goes to this AmazonBilling.
    ReflectionHelpers.setField(proxy, "billingInterface", amazon);
    amazon.initialize(UnityPlayer.currentActivity, "", new PeakBillingInterface.InitializeListener() {
      @Override
      public void onSuccess() {
        // Both outcomes are forwarded through callInitializeResult, so Unity gets the same
        // initialize message it gets after initializeBilling.
        proxy.callInitializeResult(true, null);
      }

      @Override
      public void onError(BillingError billingError) {
        proxy.callInitializeResult(false, billingError.getMessage());
      }
    });
  }

  /** Runs the main looper while work on other threads may still post to it. */
  public static void settle() throws InterruptedException {
    // No condition to wait for: 20 rounds of about 10 ms give background work roughly 200 ms to
    // post to the main looper.
    for (int i = 0; i < 20; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
  }
}
