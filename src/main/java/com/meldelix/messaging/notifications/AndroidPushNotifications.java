/*
 * Connects Android push messaging to a Unity game. It registers with Amazon Device Messaging when
 * that is available and with Firebase Cloud Messaging otherwise, and reports tokens, failures and
 * consent status through a static GameCallback. Incoming payloads become system notifications and
 * then either go to the game at once or are appended to a queue in NotificationsStore while the
 * app is inactive or no callback is set. Taps come back through handleNotificationOpened, which
 * delivers or stores the clicked notification the same way. fetchUpdates, run from initialize,
 * later drains both stored kinds to the game. All state is static and shared: the callback, the
 * foreground flag, display preferences loaded lazily from manifest meta-data, and the lifecycle
 * listener that decides whether the app counts as active.
 */
package com.meldelix.messaging.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.text.SpannableString;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.amazon.device.messaging.ADM;
import com.google.firebase.messaging.FirebaseMessaging;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidPushNotifications {
    private static final String LOG_TAG = "ZdkNotificationsLog";
    /**
     * Set by initialize and cleared by deInitialize; the delivery paths that check it fall back to
     * storing or dropping events while it is null.
     */
    private static GameCallback callbackInstance;
    /**
     * Loaded from manifest meta-data on the first notification shown; a smallIconResId of 0 marks
     * it as not yet loaded.
     */
    private static final DisplayPrefs userDisplayPrefs = new DisplayPrefs();
    /**
     * When false, payloads that arrive while the app is active are not posted to the tray, but
     * they still reach the game.
     */
    private static boolean displayNotificationInForeground = true;
    private static final String NOTIFICATION_SMALL_ICON_META_DATA_KEY = "com.meldelix.messaging.notifications.default_notification_icon";
    private static final String NOTIFICATION_LARGE_ICON_META_DATA_KEY = "com.meldelix.messaging.notifications.default_large_notification_icon";
    private static final String NOTIFICATION_SOUND_META_DATA_KEY = "com.meldelix.messaging.notifications.default_notification_sound";
    /**
     * Persists the last clicked notification, the queue of received payloads and the running
     * notification id.
     */
    private static final NotificationsStore notifStore = new NotificationsStore();
    /**
     * Its isAppActive result chooses between direct delivery to the game and storage for later.
     */
    private static final ActivityLifeCycleListener lifeCycleListener = new ActivityLifeCycleListener();

    /**
     * The callback is assigned before fetchUpdates runs because fetchUpdates delivers stored
     * notifications through it straight away; fetchUpdates also reads the current Unity activity,
     * so one must exist at this point.
     */
    public static void initialize(GameCallback callback, boolean displayNotificationInForeground) {
        Log.i(LOG_TAG, "AndroidNativePlugin initialize " + callback);
        callbackInstance = callback;
        AndroidPushNotifications.displayNotificationInForeground = displayNotificationInForeground;
        fetchUpdates();
        if (UnityPlayer.currentActivity != null && UnityPlayer.currentActivity.getApplication() != null) {
            UnityPlayer.currentActivity.getApplication().registerActivityLifecycleCallbacks(lifeCycleListener);
        }else
            Log.e(LOG_TAG, "ActivityLifeCycle callback not registered");
    }

    /**
     * Once the callback is cleared, opened and received notifications take the storage path and
     * wait for the next initialize.
     */
    public static void deInitialize() {
        callbackInstance = null;
        if (UnityPlayer.currentActivity != null && UnityPlayer.currentActivity.getApplication() != null && lifeCycleListener != null) {
            UnityPlayer.currentActivity.getApplication().unregisterActivityLifecycleCallbacks(lifeCycleListener);
        }
    }

    /**
     * Returns false only when there is no application context; it returns true even when neither
     * ADM nor Play Services is present and nothing changed. With ADM, registering or unregistering
     * is only started here and finishes later; with FCM, enabling reports the token asynchronously
     * through fetchFCMToken.
     */
    public static boolean setPushNotifications(boolean enable) {
        Context ctx = null;
        if (UnityPlayer.currentActivity != null) {
            ctx = UnityPlayer.currentActivity.getApplicationContext();
        }
        if (ctx == null) {
            Log.e(LOG_TAG, "No valid context available in setPushNotifications");
            return false;
        }
        if (ADMHelper.IS_ADM_AVAILABLE) {
            ADM adm = new ADM(ctx);
            if (enable) {
                Log.i(LOG_TAG, "enabling ADM push notifications");
                adm.startRegister();
            } else {
                Log.i(LOG_TAG, "disabling ADM push notifications");
                adm.startUnregister();
            }
        } else if (FirebaseHelper.checkPlayServices(ctx)) {
            FirebaseMessaging.getInstance().setAutoInitEnabled(enable);
            if (enable) {
                Log.i(LOG_TAG, "enabling FCM push notifications");
                fetchFCMToken();
            } else {
                Log.i(LOG_TAG, "disabling FCM push notifications");
                FirebaseMessaging.getInstance().deleteToken();
            }
        }
        return true;
    }

    // check for push services and fetch the push token
    public static void fetchPushToken() {
        if (ADMHelper.IS_ADM_AVAILABLE) {
            if (UnityPlayer.currentActivity != null) {
                Log.d(LOG_TAG, "Initializing ADM");
                ADM adm = new ADM(UnityPlayer.currentActivity.getApplicationContext());
                // A null registration id means the device is not registered yet, so registration
                // is started and no token is reported from here; otherwise the existing id is
                // reported at once with the type "ADM".
                final String registrationId = adm.getRegistrationId();
                if (registrationId == null) {
                    Log.d(LOG_TAG, "ADM registration started");
                    adm.startRegister();
                }else {
                    callbackInstance.PushTokenReceived("ADM", registrationId);
                }
            }else {
                Log.e(LOG_TAG, "UnityPlayer not active in ADM registration");
                callbackInstance.PushRegistrationFailed("UnityPlayer not active in ADM registration");
            }

        }else {

            Context ctx = UnityPlayer.currentActivity != null ? UnityPlayer.currentActivity.getApplicationContext() : null;
            if (ctx == null){
                Log.e(LOG_TAG, "UnityPlayer activity is not available");
                callbackInstance.PushRegistrationFailed("UnityPlayer activity is not available/live");
                return;
            }

            if (!FirebaseHelper.checkPlayServices(ctx)) {
                Log.e(LOG_TAG, "PlayServices not available on this device, so no push notifications");
                callbackInstance.PushRegistrationFailed("No push notifications support on this device");
                return;
            }

            // On Android 13 and later, posting notifications needs a runtime permission; without
            // it this opens NotificationPermissionActivity and returns without fetching a token or
            // reporting a failure.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Log.i(LOG_TAG, "Checking Notifications permission on Andriod13+");
                if (ContextCompat.checkSelfPermission(ctx, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                    Log.i(LOG_TAG, "Notifications permission on Andriod13+ is NOT granted");
                    Intent permissionIntent = new Intent(ctx, NotificationPermissionActivity.class);
                    UnityPlayer.currentActivity.startActivity(permissionIntent);
                    return;
                }
            }
            Log.i(LOG_TAG, "fetchPushToken invoked");
            // Auto-init is turned back on because setPushNotifications(false) may have turned it
            // off.
            FirebaseMessaging.getInstance().setAutoInitEnabled(true);
            fetchFCMToken();
        }
    }

    public static void processPushToken(final String tokenType, final String token) {
        // With no callback the token is dropped, not stored.
        if (callbackInstance != null)
            callbackInstance.PushTokenReceived(tokenType, token);
    }

    public static void processPushRegistrationFailed(final String error) {
        // As with tokens, a failure that arrives with no callback is only dropped.
        if (callbackInstance != null)
            callbackInstance.PushRegistrationFailed(error);
    }

    // delivers the clicked PN and the received PNs kept in the store
    public static void fetchUpdates() {
        Log.d(LOG_TAG, "fetchUpdates invoked");
        Context ctx = UnityPlayer.currentActivity.getApplicationContext();
        String clickedStoredPn = notifStore.getClickedPN(ctx);
        // An empty string means there is no stored click. The button index is read from the same
        // JSON under "ctaId" and defaults to -1 when that key is absent.
        if (!clickedStoredPn.isEmpty()) {
            try {
                NotificationData data = new NotificationData(clickedStoredPn, false);
                JSONObject jsonObject = new JSONObject(clickedStoredPn);
                int ctaId = jsonObject.optInt("ctaId", -1);
                callbackInstance.PushOpened(data, ctaId);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Fetching clicked pn failed");
            }
        }
        // The stored queue is read here with the flag true, while the append path in
        // processPushNotificationInternal reads it with false.
        String receivedStoredPns = notifStore.getReceivedPN(ctx, true);
        if (!receivedStoredPns.isEmpty()) {
            Log.d(LOG_TAG, "Received PN from store " + receivedStoredPns);
            try {
                // The queue holds JSON entries joined by "|", so "{a}|{b}" splits into two
                // entries, oldest first. If any entry fails to parse, the whole batch is skipped
                // and nothing is delivered.
                String[] pnStrings = receivedStoredPns.split("\\|");
                NotificationData[] pnData = new NotificationData[pnStrings.length];
                for (int i = 0; i < pnStrings.length; ++i) {
                    Log.d(LOG_TAG, "Processing received pn " + pnStrings[i]);
                    pnData[i] = new NotificationData(pnStrings[i], false);
                }
                callbackInstance.PushNotificationReceived(pnData);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "JSONException in received pn's data");
            } catch (Exception e) {
                Log.e(LOG_TAG, "Fetching received pn's failed");
            }
        }
    }

    // passes an opened notification to the game, or stores it while the app is not active
    public static void handleNotificationOpened(Context context, NotificationAction action, NotificationData payloadData, int clickedButtonIndex) {
        Log.i(LOG_TAG, "processNotificationAction " + action.toString() + " " + callbackInstance);
        // Direct delivery needs both an active app and a callback; otherwise the click and its
        // button index are kept for fetchUpdates to deliver after the next initialize.
        if (lifeCycleListener.isAppActive() && callbackInstance != null) {
            callbackInstance.PushOpened(payloadData, clickedButtonIndex);
        } else {
            notifStore.setClickedPN(context, payloadData, clickedButtonIndex);
        }
    }

    public static void processPushNotification(Context context, Map<String, String> dataPayload) {
        // Null or empty maps are rejected before any parsing.
        if (dataPayload == null || dataPayload.size() == 0) {
            Log.e(LOG_TAG, "Invalid pn payload");
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // When the user has turned notifications off on Android 13 or later, the payload is
            // dropped entirely: it is not shown, not delivered and not queued.
            if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                Log.i(LOG_TAG, "Notifications are not allowed. Skipping.");
                return;
            }
        }

        try {
            processPushNotificationInternal(context, new NotificationData(dataPayload));
        } catch (JSONException e) {
            Log.e(LOG_TAG, "PN parsing exception " + e.toString());
        }
    }

    /**
     * String counterpart of the map overload above; it parses with the second NotificationData
     * argument set to true, unlike the stored entries read by fetchUpdates.
     */
    public static void processPushNotification(Context context, String dataPayload) {
        if(dataPayload == null) {
            return ;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                Log.i(LOG_TAG, "Notifications are not allowed. Skipping.");
                return;
            }
        }

        try {
            processPushNotificationInternal(context, new NotificationData(dataPayload, true));
        } catch (JSONException e) {
            Log.e(LOG_TAG, "PN parsing exception " + e.toString());
        }

    }
    private static void processPushNotificationInternal(Context context,final NotificationData notifData) {
        // The tray notification is attempted first, whichever delivery path follows, so a queued
        // payload is still visible to the user.
        showSimpleNotification(context, notifData);
        if (lifeCycleListener.isAppActive() && callbackInstance != null) {
            callbackInstance.PushNotificationReceived(new NotificationData[] {notifData});
        } else {
            Log.d(LOG_TAG, "Setting received PN to sharedPrefs");
            // A "|" can stand only inside a JSON string, so writing it as \u007c there leaves the
            // separator below the only "|" in the queue and reads back the same.
            String payloadData = notifData.toJsonString().replace("|", "\\u007c");
            // New entries go at the end, so fetchUpdates delivers them oldest first. For example,
            // a queue "{a}" plus a new "{b}" becomes "{a}|{b}", while an empty queue becomes just
            // "{b}", with no leading separator that would split into an empty entry.
            String oldNotifs = notifStore.getReceivedPN(context, false);
            if (!oldNotifs.isEmpty()) {
                payloadData = oldNotifs + "|" + payloadData;
            }
            notifStore.setReceivedPN(context, payloadData);
        }
    }

    private static void showSimpleNotification(Context context,final NotificationData payloadData) {
        // Notifications are suppressed only when both the flag is off and the app is active.
        if ((!displayNotificationInForeground) && lifeCycleListener.isAppActive()) {
            Log.i(LOG_TAG, "discarding PN in foreground");
            return;
        }

        // fetchAndSetDisplayPreferences always leaves a nonzero small icon, so this loading runs
        // once per process.
        if (userDisplayPrefs.smallIconResId == 0) {
            fetchAndSetDisplayPreferences(context);
        }

        final String packageName = context.getPackageName();
        SpannableString title = RichTextUtils.fromHtml(payloadData.title);
        SpannableString text = RichTextUtils.fromHtml(payloadData.text);

        // The channel id is the package name, the same id that setNotificationChannel creates
        // before notify is called.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, packageName)
                .setSmallIcon(userDisplayPrefs.smallIconResId)
                .setContentTitle(title)
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true);
        if (!payloadData.subTitle.isEmpty()) {
            SpannableString subText = RichTextUtils.fromHtml(payloadData.subTitle);
            builder.setSubText(subText);
        }
        // When the payload has an icon URL and the download fails, no large icon is set; the
        // manifest icon is used only when the URL is empty.
        if (!Objects.equals(payloadData.mediaIconURL, "")) {
            // The download runs on the calling thread, so posting a notification with media waits
            // for it to finish or fail.
            Bitmap largeIcon = downloadMedia(payloadData.mediaIconURL);
            if (largeIcon != null) {
                builder.setLargeIcon(largeIcon);
            }
        } else if (userDisplayPrefs.largeIconId != 0){
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), userDisplayPrefs.largeIconId));
        }

        // When the picture download fails, neither style is applied; big text is used only when
        // there is no media URL.
        if (!Objects.equals(payloadData.mediaURL, "")) {
            Bitmap bitmap = downloadMedia(payloadData.mediaURL);
            if (bitmap != null) {
                NotificationCompat.BigPictureStyle pictureStyle = new NotificationCompat.BigPictureStyle().bigPicture(bitmap);
                builder.setStyle(pictureStyle);
            }
        } else {
            NotificationCompat.BigTextStyle textStyle = new NotificationCompat.BigTextStyle().bigText(text);
            builder.setStyle(textStyle);
        }

        // The builder sound applies below Android 8; from Android 8 on, the channel's sound
        // governs instead.
        if (!userDisplayPrefs.soundFileName.isEmpty()) {
            Uri soundUri = Uri.parse("android.resource://" + packageName + "/raw/" + userDisplayPrefs.soundFileName);
            builder.setSound(soundUri);
        }

        // Each notification gets a new id from the store, so a new one does not replace an earlier
        // one, and the id also serves as the PendingIntent request code.
        int notificationID = notifStore.getAndIncrementPNId(context);
        String payloadDataString = payloadData.toJsonString();

        if (payloadData.ctaButtons != null && !payloadData.ctaButtons.isEmpty()) {
            for (int i = 0; i < payloadData.ctaButtons.size(); i++) {
                NotificationCTAButton ctaButton = payloadData.ctaButtons.get(i);
                // All buttons share the notification id as request code, so the per-index action
                // set in createNotificationCTAIntent is what keeps their PendingIntents apart;
                // with FLAG_UPDATE_CURRENT, matching intents would otherwise overwrite one
                // another's extras.
                PendingIntent buttonPendingIntent = createNotificationCTAIntent(context, payloadDataString, notificationID, ctaButton.ClickAction, i);
                builder.addAction(R.drawable.default0, ctaButton.Name, buttonPendingIntent);
            }
        }

        PendingIntent notificationClickIntent = createNotificationClickIntent(context, payloadDataString, notificationID, payloadData.clickAction);
        builder.setContentIntent(notificationClickIntent);

        setNotificationChannel(context);
        NotificationManagerCompat.from(context).notify(notificationID, builder.build());
    }

    /**
     * Returns null when the connection fails or when BitmapFactory cannot decode the response; the
     * connection is released in every case.
     */
    private static Bitmap downloadMedia(String url) {
        Bitmap bitmap = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoInput(true);
            connection.connect();
            try (InputStream input = connection.getInputStream()) {
                bitmap = BitmapFactory.decodeStream(input);
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "Error while downloading the media" + e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return bitmap;
    }

    /**
     * The channel is created only if it is missing, and an existing channel is left unchanged, so
     * changing the manifest sound later does not affect devices that already have the channel.
     */
    private static void setNotificationChannel(Context context) {
        String channelId = context.getPackageName();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            if (notificationManager.getNotificationChannel(channelId) == null) {
                Log.d(LOG_TAG, "created new notification channel with id " + channelId);
                NotificationChannel channel = new NotificationChannel(channelId, "Meldelix PN Channel", importance);
                if (!userDisplayPrefs.soundFileName.isEmpty()) {
                    Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + userDisplayPrefs.soundFileName);
                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build();
                    channel.setSound(soundUri, audioAttributes);
                }
                notificationManager.createNotificationChannel(channel);
            }
        }
    }
    /**
     * The action travels as an enum ordinal, so reordering NotificationAction changes what already
     * posted notifications mean. FLAG_IMMUTABLE is set because Android 12 and later require every
     * PendingIntent to declare its mutability.
     */
    private static PendingIntent createNotificationClickIntent(Context context, String payloadData, int notificationID, NotificationAction clickAction) {
        Intent notificationIntent = new Intent(context, NotificationTrampolineActivity.class);
        notificationIntent.putExtra("ACTION", clickAction.ordinal());
        notificationIntent.putExtra("PAYLOAD", payloadData);
        int flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        return PendingIntent.getActivity(context, notificationID, notificationIntent, flag);
    }

    /**
     * Unlike the body click intent, this one also carries PN_ID, and its action "CTA_ID_" plus the
     * button index, such as "CTA_ID_1", distinguishes it from the other buttons and from the body
     * click.
     */
    private static PendingIntent createNotificationCTAIntent(Context context, String payloadData, int notificationID, NotificationAction clickAction, int ctaID) {
        Intent buttonIntent = new Intent(context, NotificationTrampolineActivity.class);

        buttonIntent.setAction("CTA_ID_" + ctaID);
        buttonIntent.putExtra("ACTION", clickAction.ordinal());
        buttonIntent.putExtra("PAYLOAD", payloadData);
        buttonIntent.putExtra("PN_ID", notificationID);
        Log.i(LOG_TAG, "createNotificationCTAIntent ctaId " + ctaID + " " + clickAction);
        int flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getActivity(context, notificationID, buttonIntent,flag);
    }

    /**
     * Missing keys keep their defaults: a large icon of 0 means none, and an empty sound name
     * means the channel default. For example, a manifest without the small-icon key gives 0, which
     * is replaced by android.R.drawable.ic_popup_reminder.
     */
    private static void fetchAndSetDisplayPreferences(Context ctx) {
        int smallIconResId = 0;
        String soundFile = "";
        int largeIconId = 0;

        String packageName = ctx.getPackageName();
        try {
            ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            // A manifest without meta-data gives no bundle; the defaults below then stand.
            if (ai.metaData != null) {
                smallIconResId = ai.metaData.getInt(NOTIFICATION_SMALL_ICON_META_DATA_KEY, 0);
                largeIconId = ai.metaData.getInt(NOTIFICATION_LARGE_ICON_META_DATA_KEY, 0);
                soundFile = ai.metaData.getString(NOTIFICATION_SOUND_META_DATA_KEY, "");
            }


        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, "Error while fetching the application metadata " + e.toString());
        }

        if (smallIconResId == 0) {
            Log.e(LOG_TAG, "Notification small icon resource not found, falling back to default icon");
            Log.d(LOG_TAG, "Please set " + NOTIFICATION_SMALL_ICON_META_DATA_KEY + " meta-data in AndroidManifest.xml");
            smallIconResId = android.R.drawable.ic_popup_reminder;
        }
        userDisplayPrefs.smallIconResId = smallIconResId;
        userDisplayPrefs.largeIconId = largeIconId;
        userDisplayPrefs.soundFileName = soundFile;
    }

    /**
     * A successful token is reported with the type "GCM"; on failure, the message of the task's
     * exception is reported as the registration error.
     */
    public static void fetchFCMToken() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            Log.i(LOG_TAG, "fetchPushToken Task completed " + task.isSuccessful());
            if (task.isSuccessful()) {
                processPushToken("GCM", task.getResult());
            } else {
                processPushRegistrationFailed(Objects.requireNonNull(task.getException()).getMessage());
            }
        });
    }

    public static void FetchNotificationsConsentStatus() {
        Log.d(LOG_TAG, "FetchNotificationsConsentStatus invoked");
        // Below Android 13 no runtime check exists, so the status stays true; from 13 on it
        // reflects the system setting and is false when no activity is available.
        boolean state = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (UnityPlayer.currentActivity != null) {
                Context ctx = UnityPlayer.currentActivity.getApplicationContext();
                state = NotificationManagerCompat.from(ctx).areNotificationsEnabled();
            } else {
                state = false;
                Log.i(LOG_TAG, "FetchNotificationsConsentStatus: UnitPlayer activity is not available");
            }
        }
        processPushConsentStatus(state, "settings");
    }

    public static void processPushConsentStatus(boolean status, String source) {
        // With no callback, the status is logged and dropped.
        if (callbackInstance == null) {
            Log.e(LOG_TAG, "callbackInstance null in processPushConsentStatus");
            return;
        }
        callbackInstance.PushConsentStatus(status, source);
    }

    public static boolean evaluateZDKSupportedPN(String rawPushPayloadString) {
        Log.d(LOG_TAG, "evaluateZDKSupportedPN invoked");
        // Returns true only for a payload that parses and whose rich-PN flag equals 1; null, empty
        // or unparseable input gives false.
        if (rawPushPayloadString != null && !rawPushPayloadString.isEmpty()) {
            try {
                NotificationData data = new NotificationData(rawPushPayloadString, true);
                return data.getZdkRichPnFlag() == 1;
            } catch (JSONException e) {
                Log.e(LOG_TAG, "PN parsing exception " + e.toString());
                return false;
            }
        } else {
            Log.e(LOG_TAG, "userDataJsonString is null");
            return false;
        }
    }

    /**
     * Takes the same id that showSimpleNotification passed to notify, which the CTA intents carry
     * as PN_ID.
     */
    public static void dismissNotification(Context context, int notificationId) {
        NotificationManagerCompat.from(context).cancel(notificationId);
    }

    /**
     * The zero and empty defaults mean "not set"; smallIconResId stays 0 only until
     * fetchAndSetDisplayPreferences has run.
     */
    private static class DisplayPrefs {
        int smallIconResId = 0;
        String soundFileName = "";
        int largeIconId = 0;
        int color_argb = 0;
    }
}
