/*
 * Gets everything from its intent. ACTION is the ordinal of a NotificationAction and PN_ID is the
 * notification's id. The intent's action carries "CTA_ID_" plus the index of a tapped button, and
 * PAYLOAD holds the stored JSON of the NotificationData. The tap is passed to
 * AndroidPushNotifications before the notification is dismissed or the game is launched. The
 * activity finishes in every case, so it never stays on screen.
 */
package com.meldelix.messaging.notifications;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;

/**
 * Opened by a tap on a notification or on one of its buttons: tells AndroidPushNotifications,
 * closes the notification for a button, opens the game where the action says so, and finishes.
 */
public class NotificationTrampolineActivity extends Activity {
    private static final String LOG_TAG = "ZdkNotificationsLog";
    private static final String CTA_ACTION_PREFIX = "CTA_ID_";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A missing ACTION reads as 0, which is OPEN_APP.
        NotificationAction action = NotificationAction.fromOrdinal(intent.getIntExtra("ACTION", 0));
        int notificationId = intent.getIntExtra("PN_ID", -1);
        String intentAction = intent.getAction();
        int clickedButtonIndex = -1;
        // An action such as "CTA_ID_2" gives button index 2; a tap on the body carries no such
        // action and keeps -1.
        if (intentAction != null && intentAction.startsWith(CTA_ACTION_PREFIX)) {
            clickedButtonIndex = Integer.parseInt(intentAction.substring(CTA_ACTION_PREFIX.length()));
        }
        try {
            NotificationData data = new NotificationData(intent.getStringExtra("PAYLOAD"), false);
            AndroidPushNotifications.handleNotificationOpened(getApplicationContext(), action, data, clickedButtonIndex);
        } catch (JSONException | NullPointerException e) {
            Log.e(LOG_TAG, "Opened notification has no valid payload " + e);
        }
        // A button tap does not auto-cancel the notification.
        if (notificationId != -1) {
            AndroidPushNotifications.dismissNotification(this, notificationId);
        }
        // DISMISS only reports the tap and does not launch the game.
        if (action == NotificationAction.OPEN_APP) {
            Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (launch != null) {
                // NEW_TASK together with SINGLE_TOP reuses the game's activity when it is already
                // on top instead of stacking another one.
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(launch);
            }
        }
        finish();
    }
}
