/*
 * Caches the NotificationProxy and, on the first request only, initializes it with Unity's current
 * activity.
 */
package net.renroria.notification;

import com.unity3d.player.UnityPlayer;

public class NotificationProxyFactory {

  private static NotificationProxy notificationProxy;

  public static NotificationProxy getNotificationProxy(String proxyName) {
    if (notificationProxy == null) {
      notificationProxy = NotificationProxy.getInstance(proxyName);
      notificationProxy.initialize(UnityPlayer.currentActivity);
    }

    return notificationProxy;
  }
}
