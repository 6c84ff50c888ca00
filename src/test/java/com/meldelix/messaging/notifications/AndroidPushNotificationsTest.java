/*
 * Exercises the push plug-in on a Robolectric device that has the game's meta-data and Play
 * Services: FCM token fetches, registration failures, the notification permission prompt, posting
 * of foreground and background pushes, taps routed through the trampoline activity, and consent
 * status. Each outcome is read from RecordingCallback's ordered list of lines, so assertions
 * compare exact strings. setUp starts the game before every test; tearDown pauses it if the test
 * brought it forward, then de-initializes the plug-in, whose static state would otherwise carry
 * into the next test.
 */
package com.meldelix.messaging.notifications;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.unity3d.player.UnityPlayer;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import example.Device;

@RunWith(RobolectricTestRunner.class)
public class AndroidPushNotificationsTest {
    /**
     * JUnit makes a new test instance per method, so every test starts with an empty record.
     */
    private final RecordingCallback callback = new RecordingCallback();
    private Activity game;
    /**
     * Set only by bringToForeground, so tearDown knows whether a pause is needed.
     */
    private boolean foreground;

    @Before
    public void setUp() {
        game = Device.startGame();
        Device.setGameMetaData();
        Device.installPlayServices();
    }

    @After
    public void tearDown() {
        if (foreground) {
            Device.game.pause();
        }
        // Runs after every test, even a failed one, because the plug-in is used through static
        // calls shared by all tests.
        AndroidPushNotifications.deInitialize();
    }

    /** The player comes back to the game: from here the plug-in sees it in the foreground. */
    private void bringToForeground() {
        Device.game.pause().resume();
        // Tells tearDown to undo the resume.
        foreground = true;
    }

    /**
     * Builds a payload with the given title and a fixed text holding an HTML tag; tests add keys
     * to the returned map, which can be changed.
     */
    private static Map<String, String> push(String title) {
        Map<String, String> push = new HashMap<String, String>();
        push.put(NotificationData.KEY_TITLE, title);
        push.put(NotificationData.KEY_TEXT, "Come <i>back</i>");
        return push;
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Creating the trampoline activity from a notification's saved intent acts as the user's tap;
     * only create() is run.
     */
    private static void open(Intent trampoline) {
        Robolectric.buildActivity(NotificationTrampolineActivity.class, trampoline).create();
    }

    @Test
    public void tapAndPushesStoredWhileNoGameListensAreDeliveredByInitialize() throws Exception {
        // Both pushes arrive before initialize, one as a map and one as a raw JSON string, so
        // there is no game callback yet to receive them.
        AndroidPushNotifications.processPushNotification(game, push("First"));
        AndroidPushNotifications.processPushNotification(game, "{\"title\":\"Second\",\"text\":\"raw\"}");
        Notification first = shadowOf(notificationManager()).getAllNotifications().get(0);
        // The tap on the first notification must also be held until initialize.
        open(shadowOf(first.contentIntent).getSavedIntent());

        AndroidPushNotifications.initialize(callback, true);
        // Initialize delivers the held tap first, then both held pushes together in arrival order;
        // -1 is the id reported for a tap on the body.
        assertEquals("[PushOpened First -1, PushNotificationReceived First Second]", callback.calls.toString());
        AndroidPushNotifications.fetchUpdates();
        // A fetchUpdates right after finds nothing new, so initialize must have emptied the store.
        assertEquals(2, callback.calls.size());
    }

    @Test
    public void fcmTokenIsSentAsGcm() throws Exception {
        // With the permission granted up front, the fetch goes straight to FCM with no prompt.
        shadowOf(Device.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        AndroidPushNotifications.initialize(callback, true);
        AndroidPushNotifications.fetchPushToken();
        // The assertion comes after Device.settle, by which point the token is expected to have
        // arrived.
        Device.settle();
        // The FCM token is reported under the type GCM and must match the instance's current
        // token.
        assertEquals("[PushTokenReceived GCM " + FirebaseInstanceId.getInstance().getToken() + "]",
                callback.calls.toString());
    }

    @Test
    public void withoutPlayServicesRegistrationFails() throws Exception {
        // With the Play Services package removed, the fetch is expected to fail with the
        // no-support message.
        shadowOf(Device.app().getPackageManager()).deletePackage("com.google.android.gms");
        AndroidPushNotifications.initialize(callback, true);
        AndroidPushNotifications.fetchPushToken();
        assertEquals("[PushRegistrationFailed No push notifications support on this device]", callback.calls.toString());
        // With no current Unity activity, the same fetch fails with a different message, recorded
        // as the second call.
        UnityPlayer.currentActivity = null;
        AndroidPushNotifications.fetchPushToken();
        assertEquals("PushRegistrationFailed UnityPlayer activity is not available/live", callback.calls.get(1));
    }

    @Test
    public void withoutPermissionTheRequestIsShownThenTheTokenFetched() throws Exception {
        AndroidPushNotifications.initialize(callback, true);
        // Without POST_NOTIFICATIONS the fetch starts NotificationPermissionActivity and reports
        // nothing yet.
        AndroidPushNotifications.fetchPushToken();
        Intent started = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(NotificationPermissionActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(callback.calls.isEmpty());

        Activity request = Robolectric.buildActivity(NotificationPermissionActivity.class, started).create().get();
        // The request code is read back from the activity, so the result delivered below matches
        // the request it made.
        int requestCode = shadowOf(request).getLastRequestedPermission().requestCode;
        // The grant is recorded before the result is delivered, so a permission check made while
        // handling the result already sees it granted.
        shadowOf(Device.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        request.onRequestPermissionsResult(requestCode, new String[] {Manifest.permission.POST_NOTIFICATIONS},
                new int[] {PackageManager.PERMISSION_GRANTED});
        Device.settle();
        // Consent comes first with the source prompt, then the token, and the request activity
        // finishes itself.
        assertEquals("PushConsentStatus true prompt", callback.calls.get(0));
        assertTrue(callback.calls.get(1).startsWith("PushTokenReceived GCM "));
        assertTrue(request.isFinishing());
    }

    @Test
    public void disablingDropsTheFcmTokenAndEnablingFetchesANewOne() throws Exception {
        // Taken before initialize so the token fetched after re-enabling can be compared with it.
        String old = FirebaseInstanceId.getInstance().getToken();
        AndroidPushNotifications.initialize(callback, true);
        assertTrue(AndroidPushNotifications.setPushNotifications(false));
        Device.settle();
        // Disabling reports nothing to the game.
        assertTrue(callback.calls.isEmpty());
        assertTrue(AndroidPushNotifications.setPushNotifications(true));
        Device.settle();
        String token = FirebaseInstanceId.getInstance().getToken();
        // A different token shows the old one was dropped; it must also be the only call reported.
        assertFalse(token.equals(old));
        assertEquals("[PushTokenReceived GCM " + token + "]", callback.calls.toString());
    }

    @Test
    public void foregroundPushIsPostedWithButtonsAndMediaIconAndSentToTheGame() throws Exception {
        // Serves a real PNG from the project's drawables over a local HTTP server, so the media
        // icon download goes over a real connection.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/default0.png"));
        // Port 0 lets the system pick a free port, read back through getAddress to build the icon
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/icon.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(png);
            }
        });
        server.start();
        // The server stops as soon as processPushNotification returns, so the non-null large icon
        // below shows the download finished inside that call.
        try {
            AndroidPushNotifications.initialize(callback, true);
            // Initialized and brought forward before the push, so it goes straight to the game
            // instead of being held.
            bringToForeground();
            Map<String, String> push = push("<b>Bonus</b>");
            push.put(NotificationData.KEY_SUBTITLE, "Today");
            push.put(NotificationData.KEY_MEDIA_ICON_URL, "http://127.0.0.1:" + server.getAddress().getPort() + "/icon.png");
            // Two call-to-action buttons as JSON; their Name values must become the notification's
            // action titles in the same order.
            push.put(NotificationData.KEY_CTA_BUTTONS,
                    "[{\"Name\":\"Play\",\"ClickAction\":\"OPEN_APP\"},{\"Name\":\"Later\",\"ClickAction\":\"DISMISS\"}]");
            AndroidPushNotifications.processPushNotification(game, push);
        } finally {
            server.stop(0);
        }
        // The game receives the raw title with its tags, while the posted notification shows it
        // with the tags stripped.
        assertEquals("[PushNotificationReceived <b>Bonus</b>]", callback.calls.toString());
        Notification notification = shadowOf(notificationManager()).getAllNotifications().get(0);
        assertEquals("Bonus", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Today", notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        assertNotNull(notification.getLargeIcon());
        assertArrayEquals(new String[] {"Play", "Later"},
                new String[] {notification.actions[0].title.toString(), notification.actions[1].title.toString()});

        // A tap on the body, then on the second button, which also closes the notification.
        open(shadowOf(notification.contentIntent).getSavedIntent());
        open(shadowOf(notification.actions[1].actionIntent).getSavedIntent());
        // A body tap reports -1; the second button reports its zero-based index, 1.
        assertEquals("PushOpened <b>Bonus</b> -1", callback.calls.get(1));
        assertEquals("PushOpened <b>Bonus</b> 1", callback.calls.get(2));
        // After both taps no notification is left posted.
        assertEquals(0, shadowOf(notificationManager()).size());
    }

    @Test
    public void backgroundPushIsQueuedAndDeliveredLater() throws Exception {
        AndroidPushNotifications.initialize(callback, true);
        // Pausing puts the game in the background, so pushes are posted as notifications and held
        // instead of being sent to the game.
        Device.game.pause();
        AndroidPushNotifications.processPushNotification(game, push("Later"));
        // This title contains a pipe and must still come back unchanged.
        AndroidPushNotifications.processPushNotification(game, push("Now | then"));
        assertTrue(callback.calls.isEmpty());
        assertEquals(2, shadowOf(notificationManager()).size());
        // A second initialize delivers both held pushes in one call, in the order they arrived.
        AndroidPushNotifications.initialize(callback, true);
        assertEquals("[PushNotificationReceived Later Now | then]", callback.calls.toString());
    }

    @Test
    public void withoutMetaDataThePushShowsWithThePlatformIcon() throws Exception {
        // Clears the app's meta-data, so no icon can be read from it.
        shadowOf(Device.app().getPackageManager()).getInternalMutablePackageInfo(Device.app().getPackageName())
                .applicationInfo.metaData = null;
        // The icon id already kept in the static userDisplayPrefs is zeroed as well, so no value
        // stored before this test is used.
        ReflectionHelpers.setField(ReflectionHelpers.getStaticField(AndroidPushNotifications.class, "userDisplayPrefs"),
                "smallIconResId", 0);
        AndroidPushNotifications.processPushNotification(game, push("Plain"));
        Notification notification = shadowOf(notificationManager()).getAllNotifications().get(0);
        // With neither source giving an icon, the platform's ic_popup_reminder drawable is
        // expected as the small icon.
        assertEquals(android.R.drawable.ic_popup_reminder, notification.getSmallIcon().getResId());
    }

    @Test
    public void consentStatusFollowsTheNotificationSetting() {
        AndroidPushNotifications.initialize(callback, true);
        // The first query runs while notifications are enabled, the second after the shadow turns
        // them off; both report settings as the source.
        AndroidPushNotifications.FetchNotificationsConsentStatus();
        shadowOf(notificationManager()).setNotificationsEnabled(false);
        AndroidPushNotifications.FetchNotificationsConsentStatus();
        assertEquals("[PushConsentStatus true settings, PushConsentStatus false settings]", callback.calls.toString());
    }

    @Test
    public void richPnFlagIsReadFromTheRawPayload() {
        // The flag counts as set whether it is given as the string 1 or as the number 1.
        assertTrue(AndroidPushNotifications.evaluateZDKSupportedPN("{\"zdkRichPN\":\"1\",\"title\":\"t\"}"));
        assertTrue(AndroidPushNotifications.evaluateZDKSupportedPN("{\"zdkRichPN\":1}"));
        // A value of 0, an empty string and malformed JSON all return false rather than throwing.
        assertFalse(AndroidPushNotifications.evaluateZDKSupportedPN("{\"zdkRichPN\":\"0\"}"));
        assertFalse(AndroidPushNotifications.evaluateZDKSupportedPN(""));
        assertFalse(AndroidPushNotifications.evaluateZDKSupportedPN("{broken"));
    }
}
