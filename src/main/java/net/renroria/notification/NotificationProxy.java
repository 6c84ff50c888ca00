/*
 * Connects Unity code to GcmHelper: it asks for a token and sends the result to the Unity object
 * named proxyName through UnitySendMessage. One instance is kept per process, and initialize must
 * run before requestGcmRegistrationId.
 */
package net.renroria.notification;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

public class NotificationProxy {

  private static NotificationProxy instance;
  private Activity activity;
  private GcmHelper gcmHelper;
  private String proxyName;

  private NotificationProxy(String proxyName) {
    gcmHelper = new GcmHelper();
    this.proxyName = proxyName;
  }

  /**
   * Only the first call's proxyName is kept; later calls get the same instance whatever name they
   * pass.
   */
  public static NotificationProxy getInstance(String proxyName) {
    if (instance == null) {
      instance = new NotificationProxy(proxyName);
    }

    return instance;
  }

  public void initialize(final Activity activity) {
    this.activity = activity;
    gcmHelper.initialize(activity);
  }

  /**
   * Always asks to reuse the saved token. Callbacks can arrive on the background task's thread, so
   * each one posts to the UI thread and sends an empty string in place of null.
   */
  public void requestGcmRegistrationId(String senderId, int timeoutSeconds) {
    gcmHelper.requestGcmRegistrationId(senderId, new GcmRegistrationListener() {
      @Override
      public void onSuccess(final String registrationId) {
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            UnityPlayer.UnitySendMessage(proxyName,
                "NativeCallPushTokenReceivedSuccessCallback",
                registrationId == null ? "" : registrationId);
          }
        });
      }

      @Override
      public void onFailed(final Throwable throwable) {
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            String message = throwable == null ? "" : throwable.getMessage();
            UnityPlayer.UnitySendMessage(proxyName,
                "NativeCallPushTokenReceivedErrorCallback",
                message == null ? "" : message);
          }
        });

      }
    }, true, timeoutSeconds);
  }
}
