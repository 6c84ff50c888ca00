/*
 * Posts a simple notification that reopens the given activity when tapped. It always uses
 * notification id 0 with no tag, so each call replaces the one posted before. The icon is the
 * drawable chosen by getNotificationIconId.
 */
package net.renroria.notification;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class Notifications {
  public static void showLocalNotification(Activity activity,
                                           String title,
                                           String message) {
    try {
      Intent activityIntent = new Intent(activity, activity.getClass());
      activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      // Request code 0 and an equal intent on each call let the system hand back the same
      // PendingIntent.
      PendingIntent contentIntent = PendingIntent.getActivity(activity, 0, activityIntent,
          PendingIntent.FLAG_IMMUTABLE);
      int appIconId = getNotificationIconId(activity);
      Notification notification;
      // On API 16 and up, DEFAULT_ALL turns on the default sound, vibration and lights; the older
      // path sets none of them.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        Notification.Builder builder = new Notification.Builder(activity)
            .setSmallIcon(appIconId)
            .setContentTitle(title)
            .setContentText(message)
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .setDefaults(Notification.DEFAULT_ALL);
        // From API 26 on, a notification shows only on a channel that exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          builder.setChannelId(NotificationDisplayHelper.createNotificationChannel(
              (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)));
        }
        notification = builder.build();
      } else {
        // Reached only below API 16, where no channel is needed.
        notification = new NotificationCompat.Builder(activity)
            .setSmallIcon(appIconId)
            .setContentTitle(title)
            .setContentText(message)
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .getNotification();
      }

      ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
          .notify(0, notification);
    } catch (Exception e) {
      // Any failure is only logged, and no notification is shown.
      Log.e("PeakAnalytics", "Failed to display notification", e);
    }
  }

  /**
   * Prefers the app's drawable with the name given below, and falls back to the app icon when that
   * lookup gives 0.
   */
  private static int getNotificationIconId(Activity unityContext) {
    int oneSignalDefaultNotificationIconId = getDrawableId(unityContext, "ic_stat_onesignal_default");

    if (oneSignalDefaultNotificationIconId != 0) return oneSignalDefaultNotificationIconId;

    return unityContext.getApplicationInfo().icon;
  }

  private static int getDrawableId(Activity unityContext, String name) {
    // getIdentifier gives 0 when the app package has no drawable of that name.
    return unityContext.getResources().getIdentifier(name, "drawable", unityContext.getPackageName());
  }
}
