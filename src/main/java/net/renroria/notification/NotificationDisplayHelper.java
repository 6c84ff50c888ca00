/*
 * Builds and posts a system notification from a NotificationDisplayInfo plus a map of string
 * extras, and reads those extras back from the intent that opens the app. displayNotification
 * takes the icon, the sound and the target activity class from the app's manifest meta-data. It
 * packs the extras into an intent wrapped in a PendingIntent, picks a builder by API level, and
 * posts under the TAG tag with an id from a shared counter. readNotificationPayload recognises
 * such intents by the PEAK_NOTIFICATION_PAYLOAD marker, and cancelNotification removes a
 * notification by its returned id.
 */
package net.renroria.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class NotificationDisplayHelper {
  /**
   * Process-wide counter started at a random value from 666 to 1073742488; the first id is one
   * above the start, since incrementAndGet adds before returning.
   */
  private static final AtomicInteger notificationIdGenerator =
      new AtomicInteger(new Random().nextInt(Integer.MAX_VALUE / 2) + 666);
  private static final String TAG = "PeakPushNotif";
  /**
   * Pattern in milliseconds: wait 0, vibrate 100, pause 200, vibrate 300.
   */
  private static final long[] VIBRATION = new long[]{0, 100, 200, 300};
  private static final int NO_SOUND = 0;
  private static final String CUSTOM_SOUND_KEY = "customSound";
  /**
   * Used as both extra key and value to mark an intent built here; readNotificationPayload checks
   * only for the key.
   */
  public static final String PEAK_NOTIFICATION_PAYLOAD = "PEAK_NOTIFICATION_PAYLOAD";
  /**
   * Channel id used by the API 26+ builder and by Notifications; it must match the channel
   * createNotificationChannel registers.
   */
  private static final String CHANNEL_ID = "meldelix_notifications_channel";
  private static final String CHANNEL_NAME = "Notification";


  /**
   * Returns the posted notification's id, which cancelNotification needs. It returns -1 when the
   * context or info is null or any step throws, such as missing meta-data or an unknown activity
   * class.
   */
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  public static int displayNotification(
      Context context,
      NotificationDisplayInfo notificationInfo,
      Map<String, String> additionalData
  ) {
    if (context == null || notificationInfo == null) {
      // Notification should not be displayed without context and info.
      Log.w(TAG, "Context and notification info cannot be null. Aborting notification...");
      return -1;
    }
    try {
      // The id is also the PendingIntent request code, so each notification gets its own
      // PendingIntent rather than matching an earlier one whose extras differ.
      final int notificationId = notificationIdGenerator.incrementAndGet();
      String packageName = context.getPackageName();
      PackageManager packageManager = context.getPackageManager();
      ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName,
          PackageManager.GET_META_DATA);
      NotificationMetaData notificationMetaData = createNotificationMetaDataFromBundle(
          applicationInfo.metaData
      );
      // If the meta-data has no class name, getString gives null and Class.forName throws, which
      // ends in the -1 return.
      Class notificationActivityClass = Class.forName(
          notificationMetaData.getActivityClassName());
      Intent activityIntent = new Intent(context, notificationActivityClass);
      if (additionalData != null) {
        for (Map.Entry<String, String> entry : additionalData.entrySet()) {
          activityIntent.putExtra(entry.getKey(), entry.getValue());
        }
        // The marker is added only when extras exist, so an intent built without them is not
        // treated as a payload by readNotificationPayload.
        activityIntent.putExtra(PEAK_NOTIFICATION_PAYLOAD, PEAK_NOTIFICATION_PAYLOAD);
      }
      // CLEAR_TOP with SINGLE_TOP brings an existing instance of the activity forward and passes
      // it this intent instead of stacking a new copy.
      activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      PendingIntent contentIntent = PendingIntent
          .getActivity(context, notificationId, activityIntent, PendingIntent.FLAG_IMMUTABLE);
      Notification notification;

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        Notification.Builder notificationBuilder;
        // On API 26 and up the builder is bound to CHANNEL_ID; apart from that, both branches set
        // the same fields.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
          notificationBuilder = new Notification.Builder(context,CHANNEL_ID)
              .setSmallIcon(notificationMetaData.getIconResourceId())
              .setContentTitle(notificationInfo.getTitle())
              .setContentText(notificationInfo.getMessage())
              .setContentIntent(contentIntent)
              .setAutoCancel(true)
              .setDefaults(Notification.DEFAULT_LIGHTS)
              .setTicker(notificationInfo.getTickerText())
              .setStyle(new Notification.BigTextStyle()
                  .bigText(notificationInfo.getMessage()));
        }else{
          notificationBuilder = new Notification.Builder(context)
              .setSmallIcon(notificationMetaData.getIconResourceId())
              .setContentTitle(notificationInfo.getTitle())
              .setContentText(notificationInfo.getMessage())
              .setContentIntent(contentIntent)
              .setAutoCancel(true)
              .setDefaults(Notification.DEFAULT_LIGHTS)
              .setTicker(notificationInfo.getTickerText())
              .setStyle(new Notification.BigTextStyle()
                  .bigText(notificationInfo.getMessage()));
        }
        // prepareNotificationSoundUri picks a raw resource named in the extras, falling back to
        // the meta-data sound.
        if (notificationInfo.isSound()) {
          Uri soundUri = prepareNotificationSoundUri(context, additionalData, packageName,
              notificationMetaData);
          notificationBuilder.setSound(soundUri);
        }
        if (notificationInfo.isVibrate()) {
          notificationBuilder.setVibrate(VIBRATION);
        }
        if (notificationInfo.getSubTitle() != null) {
          // API 16 compatible.
          notificationBuilder.setSubText(notificationInfo.getSubTitle());
        }
        notification = notificationBuilder.build();
      } else {
        // Reached only below API 16; on this path lights are set only together with sound, and
        // there is no subtitle.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(notificationMetaData.getIconResourceId())
            .setContentTitle(notificationInfo.getTitle())
            .setContentText(notificationInfo.getMessage())
            .setContentIntent(contentIntent)
            .setTicker(notificationInfo.getTickerText())
            .setAutoCancel(true);
        if (notificationInfo.isSound()) {
          Uri soundUri = prepareNotificationSoundUri(context, additionalData, packageName,
              notificationMetaData);
          notificationBuilder.setSound(soundUri);
          notificationBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
        }
        if (notificationInfo.isVibrate()) {
          notificationBuilder.setVibrate(VIBRATION);
        }
        notification = notificationBuilder
            .getNotification();
      }

      NotificationManager systemService = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

      // Runs on every post; registering an existing channel id again does not add a second
      // channel.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
        createNotificationChannel(systemService);
      }
      // Posting with the TAG tag means cancelNotification must pass that same tag along with the
      // id.
      systemService.notify(TAG, notificationId, notification);
      return notificationId;
    } catch (Exception e) {
      Log.e(TAG, e.getMessage(), e);
      return -1;
    }
  }

  /**
   * Makes the channel that notifications post on from API 26 on, and gives its id.
   */
  @TargetApi(Build.VERSION_CODES.O)
  static String createNotificationChannel(NotificationManager systemService) {
    NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID,CHANNEL_NAME,NotificationManager.IMPORTANCE_DEFAULT);
    systemService.createNotificationChannel(notificationChannel);
    return CHANNEL_ID;
  }

  private static Uri prepareNotificationSoundUri(Context context,
      Map<String, String> additionalData, String packageName,
      NotificationMetaData notificationMetaData) {

    Uri soundUri;
    soundUri = getNotificationSoundUri(packageName, notificationMetaData);

    // A customSound extra naming a raw resource overrides the meta-data sound; if no raw resource
    // has that name, getIdentifier gives 0 and the default URI stays.
    if (additionalData != null && additionalData.containsKey(CUSTOM_SOUND_KEY)) {
      Resources resources = context.getResources();
      String soundName = additionalData.get(CUSTOM_SOUND_KEY);
      int soundId = resources.getIdentifier(soundName, "raw", packageName);

      if (soundId != 0) {
        soundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + packageName + "/" +
            soundId);
      }
    }

    return soundUri;
  }

  private static Uri getNotificationSoundUri(String packageName,
      NotificationMetaData notificationMetaData) {
    // The URI has the android.resource scheme, the package as host and the numeric resource id as
    // path.
    return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
        packageName + "/" +
        notificationMetaData.getSoundResourceId());
  }

  /**
   * The bundle is the manifest meta-data: missing int keys read as 0, and a null bundle throws
   * here, so displayNotification returns -1.
   */
  private static NotificationMetaData createNotificationMetaDataFromBundle(Bundle bundle) {
    NotificationMetaData notificationMetaData = new NotificationMetaData();
    notificationMetaData.setIconResourceId(bundle.getInt(NotificationMetaData.PEAK_GAME_ICON));
    notificationMetaData.setSoundResourceId
        (bundle.getInt(NotificationMetaData.PEAK_GAME_NOTIFICATION_SOUND));
    notificationMetaData.setActivityClassName
        (bundle.getString(NotificationMetaData.PEAK_GAME_ACTIVITY_CLASS));
    Log.d(TAG, notificationMetaData.toString());
    return notificationMetaData;
  }

  /**
   * Copies every extra, the marker included, when the marker key is present, and gives null
   * otherwise; getStringExtra gives null for extras that are not strings.
   */
  public static Map<String, String> readNotificationPayload(Intent intent) {
    if (intent == null || intent.getExtras() == null ||
        !intent.getExtras().containsKey(PEAK_NOTIFICATION_PAYLOAD)) {
      return null;
    }

    Map<String, String> payload = new HashMap<String, String>();
    Set<String> keySet = intent.getExtras().keySet();
    for (String key : keySet) {
      payload.put(key, intent.getStringExtra(key));
    }
    return payload;
  }

  /**
   * Uses the same TAG tag as displayNotification; any exception, such as a null context, is logged
   * and swallowed.
   */
  public static void cancelNotification(Context context, int notificationId) {
    try {
      NotificationManager notificationManager = (NotificationManager)
          context.getSystemService(Context.NOTIFICATION_SERVICE);
      notificationManager.cancel(TAG, notificationId);
    } catch (Exception ignored) {
      Log.w(TAG, "Failed to cancel notification " + notificationId);
    }
  }
}
