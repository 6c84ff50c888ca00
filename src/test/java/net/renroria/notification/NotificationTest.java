/*
 * Tests push token requests through NotificationProxy, covering how the token is saved and reused,
 * timeouts, and devices without Play Services. It also covers local notifications and how
 * PushNotificationBroadcastReceiver shows a push and hands its payload back. Each test clears the
 * proxy singletons, starts the game and sets its meta data, then reads the game's answers back as
 * Unity messages. Tests that need a token install Play Services first; the dialog test relies on
 * none being installed.
 */
package net.renroria.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import com.google.firebase.iid.FirebaseInstanceId;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import example.Device;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
  /**
   * This action is used both to send pushes and in the receiver's filter.
   */
  private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
  private Activity activity;

  @Before
  public void setUp() {
    // Cleared so that a proxy from an earlier test is not reused.
    ReflectionHelpers.setStaticField(NotificationProxyFactory.class, "notificationProxy", null);
    ReflectionHelpers.setStaticField(NotificationProxy.class, "instance", null);
    activity = Device.startGame();
    Device.setGameMetaData();
  }

  private NotificationManager notificationManager() {
    return (NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE);
  }

  private String requestToken() throws InterruptedException {
    // The second argument is the timeout in seconds; 30 leaves ample time.
    NotificationProxyFactory.getNotificationProxy("Notifications").requestGcmRegistrationId("sender", 30);
    return Device.await("NativeCallPushTokenReceivedSuccessCallback");
  }

  @Test
  public void tokenIsSavedAndReusedUntilTheAppVersionChanges() throws Exception {
    Device.installPlayServices();
    String token = requestToken();
    assertTrue(token.length() > 0);
    // Deleting the instance id would give a new token, so getting the old one back proves the
    // saved token is reused.
    com.google.firebase.iid.FirebaseInstanceId.getInstance().deleteInstanceId();
    assertEquals(token, requestToken());

    PackageInfo app = shadowOf(Device.app().getPackageManager())
        .getInternalMutablePackageInfo(Device.app().getPackageName());
    // A higher versionCode must make the saved token stale and fetch a new one.
    app.versionCode = app.versionCode + 1;
    assertNotEquals(token, requestToken());
  }

  @Test
  public void aTokenThatComesAfterTheTimeoutIsDropped() throws Exception {
    Device.installPlayServices();
    NotificationProxy proxy = NotificationProxyFactory.getNotificationProxy("Notifications");
    // Holding this lock blocks the token fetch. The 1500 ms sleep outlasts the 1 s timeout, so the
    // error comes first, and the token that arrives after the lock is released must not be sent.
    synchronized (FirebaseInstanceId.getInstance()) {
      // The token fetch waits here until the one-second timeout has cancelled it.
      proxy.requestGcmRegistrationId("sender", 1);
      Thread.sleep(1500);
    }
    assertEquals("Timeout", Device.await("NativeCallPushTokenReceivedErrorCallback"));
    Device.settle();
    assertFalse(UnityPlayer.messages.toString().contains("NativeCallPushTokenReceivedSuccessCallback"));
  }

  @Test
  public void withoutPlayServicesTheErrorIsSentAndTheDialogOfferedOnce() throws Exception {
    NotificationProxy proxy = NotificationProxyFactory.getNotificationProxy("Notifications");
    proxy.requestGcmRegistrationId("sender", 30);
    // Without Play Services the error is sent and a dialog is shown; the second request sends the
    // error again but shows no dialog.
    assertEquals("Google play services not available.", Device.await("NativeCallPushTokenReceivedErrorCallback"));
    assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    ShadowAlertDialog.reset();
    proxy.requestGcmRegistrationId("sender", 30);
    Device.await("NativeCallPushTokenReceivedErrorCallback");
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
  }

  @Test
  public void localNotificationIsPosted() {
    Notifications.showLocalNotification(activity, "Title", "Text");
    // The local notification has id 0, and its channel must exist, since Android 8 and later post
    // notifications only on a channel.
    Notification notification = shadowOf(notificationManager()).getNotification(0);
    assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Text", notification.extras.getString(Notification.EXTRA_TEXT));
    assertNotNull(notificationManager().getNotificationChannel(notification.getChannelId()));
  }

  /** Delivers a push as the system does, ordered, and gives the receiver's result code. */
  private int receivePush(Intent push) throws InterruptedException {
    Device.app().registerReceiver(new PushNotificationBroadcastReceiver(), new IntentFilter(RECEIVE));
    // MIN_VALUE shows that the final receiver never ran, since it differs from both RESULT_OK (-1)
    // and RESULT_CANCELED (0).
    final int[] result = {Integer.MIN_VALUE};
    // The final receiver runs after PushNotificationBroadcastReceiver and reads the code it left.
    // The initial code of 0 is RESULT_CANCELED.
    Device.app().sendOrderedBroadcast(push, null, new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        result[0] = getResultCode();
      }
    }, null, 0, null, null);
    Device.settle();
    return result[0];
  }

  @Test
  public void pushIsShownWithItsExtrasAndReadBackWhenOpened() throws Exception {
    Intent push = new Intent(RECEIVE).putExtra("title", "Hi").putExtra("message", "A gift")
        .putExtra("sound", "1").putExtra("vibrate", "1").putExtra("gift", "gems");
    // A push that is shown leaves RESULT_CANCELED.
    assertEquals(Activity.RESULT_CANCELED, receivePush(push));

    Notification notification = shadowOf(notificationManager()).getAllNotifications().get(0);
    assertEquals("Hi", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("A gift", notification.extras.getString(Notification.EXTRA_TEXT));
    assertNotNull(notification.sound);
    assertNotNull(notification.vibrate);
    // The content intent carries the push extras. readNotificationPayload gives them back with the
    // PEAK_NOTIFICATION_PAYLOAD key mapped to itself, and gives null for an intent without that
    // marker.
    Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
    Map<String, String> payload = NotificationDisplayHelper.readNotificationPayload(opened);
    assertEquals("gems", payload.get("gift"));
    assertEquals(NotificationDisplayHelper.PEAK_NOTIFICATION_PAYLOAD,
        payload.get(NotificationDisplayHelper.PEAK_NOTIFICATION_PAYLOAD));
    assertNull(NotificationDisplayHelper.readNotificationPayload(new Intent().putExtra("gift", "gems")));

    // Cancelling by the posted id leaves no notification.
    int id = shadowOf(notificationManager()).getActiveNotifications()[0].getId();
    NotificationDisplayHelper.cancelNotification(Device.app(), id);
    assertEquals(0, shadowOf(notificationManager()).size());
  }

  @Test
  public void onlyTheSoundAndVibrationAskedForAreUsed() throws Exception {
    receivePush(new Intent(RECEIVE).putExtra("title", "Quiet").putExtra("message", "m"));
    Notification quiet = shadowOf(notificationManager()).getAllNotifications().get(0);
    // A push without sound or vibrate extras sets neither default bit.
    assertEquals(0, quiet.defaults & (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE));

    NotificationDisplayInfo info = new NotificationDisplayInfo();
    info.setTitle("Sound");
    info.setSound(true);
    // displayNotification posts under PushNotificationBroadcastReceiver.TAG and returns the id, so
    // both are needed to find the notification; only the sound asked for is set.
    int id = NotificationDisplayHelper.displayNotification(Device.app(), info, null);
    Notification sound = shadowOf(notificationManager()).getNotification(PushNotificationBroadcastReceiver.TAG, id);
    assertNotNull(sound.sound);
    assertEquals(0, sound.defaults & Notification.DEFAULT_VIBRATE);
  }

  @Test
  public void customOneSignalPushIsPassedOn() throws Exception {
    Intent push = new Intent(RECEIVE).putExtra("title", "Hi")
        .putExtra("custom", "{\"a\":{\"onesignal\":true}}");
    // A custom payload with a.onesignal set to true is left for other receivers: the result is
    // RESULT_OK and nothing is posted.
    assertEquals(Activity.RESULT_OK, receivePush(push));
    assertEquals(0, shadowOf(notificationManager()).size());
  }
}
