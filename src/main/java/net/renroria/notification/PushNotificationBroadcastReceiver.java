/*
 * Receives push broadcasts and either leaves them to other receivers or shows them through
 * NotificationDisplayHelper. A broadcast counts as custom when its custom extra is JSON whose
 * nested a object has the key in ONE_SIGNAL_KEY; the result code is then RESULT_OK. Otherwise the
 * extras become a NotificationDisplayInfo plus a string map for the helper, and the result code is
 * set to RESULT_CANCELED.
 */
package net.renroria.notification;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class PushNotificationBroadcastReceiver extends BroadcastReceiver {
  public static final String TAG = "PeakPushNotif";
  public static final String ONE_SIGNAL_KEY = "onesignal";
  /**
   * Key of the nested object inside the custom JSON that isNotificationCustom looks into.
   */
  public static final String ONE_SIGNAL_ADDITIONAL_DATA_KEY = "a";
  public static final String CUSTOM_KEY = "custom";
  /**
   * The sound and vibrate extras count as on only for the exact string "1"; any other value, or a
   * missing key, turns them off.
   */
  public static final String NOTIF_SOUND = "sound";
  public static final String NOTIF_VIBRATE = "vibrate";
  public static final String NOTIF_TITLE = "title";
  public static final String NOTIF_SUBTITLE = "subtitle";
  public static final String NOTIF_MESSAGE = "message";
  public static final String NOTIF_TICKER_TEXT = "tickerText";

  @Override
  public void onReceive(Context context, Intent intent) {
    Bundle bundle = intent.getExtras();
    // A broadcast without extras is ignored, and its result code is left untouched.
    if (bundle == null) return;
    logBundle(bundle);
    boolean isNotificationCustom = isNotificationCustom(bundle);
    if (isNotificationCustom) {
      // Leave the broadcast to the other receivers.
      Log.d(TAG, "Bundle contains custom data. Not executing default logic.");
      setResultCode(Activity.RESULT_OK);
    } else {
      displayNotification(context, intent);
      // Cancel broadcast.
      Log.d(TAG, "Bundle does not contain custom data. Execute default logic and cancel broadcast.");
      // The result code reaches later receivers only when the broadcast is ordered.
      setResultCode(Activity.RESULT_CANCELED);
    }
  }

  private void logBundle(Bundle bundle) {
    for (String key : bundle.keySet()) {
      Object value = bundle.get(key);
      Log.d(TAG, String.format("notification bundle : %s %s (%s)", key, value.toString(), value
          .getClass().getName()));
    }
  }

  /**
   * True only when all three levels are present: the custom extra, its a object, and the
   * ONE_SIGNAL_KEY key inside that object. Malformed JSON is logged and gives false.
   */
  private boolean isNotificationCustom(Bundle bundle) {
    if (bundle.containsKey(CUSTOM_KEY)) {
      try {
        JSONObject customData = new JSONObject(bundle.getString(CUSTOM_KEY));
        if (customData.has(ONE_SIGNAL_ADDITIONAL_DATA_KEY)) {
          JSONObject additionalData = customData.getJSONObject(ONE_SIGNAL_ADDITIONAL_DATA_KEY);
          if (additionalData.has(ONE_SIGNAL_KEY)) {
            return true;
          }
        }
      } catch (Exception e) {
        Log.e(TAG, "Failed to parse notification bundle", e);
      }
    }
    return false;
  }

  private void displayNotification(Context context, Intent intent) {
    NotificationDisplayInfo notificationInfo = createNotificationInfoFromIntent(intent);
    if (notificationInfo == null) {
      // If info could not be created, notification should not be displayed.
      Log.e(TAG, "Could not create notification info from intent.");
      return;
    }
    Bundle extras = intent.getExtras();
    // All extras go along as additional data, so title, message and the other display keys also
    // become extras of the activity a tap opens.
    Map<String, String> additionalData = getHashMapFromBundle(extras);
    NotificationDisplayHelper.displayNotification(context, notificationInfo, additionalData);
  }

  /**
   * Returns null only if reading the extras throws; missing keys just leave fields null.
   */
  private NotificationDisplayInfo createNotificationInfoFromIntent(Intent intent) {
    try {
      NotificationDisplayInfo notificationDisplayInfo = new NotificationDisplayInfo();
      Bundle extras = intent.getExtras();
      notificationDisplayInfo.setTitle(extras.getString(NOTIF_TITLE));
      notificationDisplayInfo.setSubTitle(extras.getString(NOTIF_SUBTITLE));
      notificationDisplayInfo.setMessage(extras.getString(NOTIF_MESSAGE));
      notificationDisplayInfo.setTickerText(extras.getString(NOTIF_TICKER_TEXT));
      notificationDisplayInfo.setVibrate("1".equals(extras.getString(NOTIF_VIBRATE)));
      notificationDisplayInfo.setSound("1".equals(extras.getString(NOTIF_SOUND)));
      Log.d(TAG, notificationDisplayInfo.toString());
      return notificationDisplayInfo;
    } catch (Exception e) {
      return null;
    }
  }

  private Map<String, String> getHashMapFromBundle(Bundle bundle) {
    if (bundle == null) {
      return null;
    }
    Map<String, String> map = new HashMap<String, String>();
    Set<String> keys = bundle.keySet();
    for (String key : keys) {
      // Each value is stored in its toString form, so numbers and other non-string extras arrive
      // as text.
      map.put(key, bundle.get(key).toString());
    }
    return map;
  }

}
