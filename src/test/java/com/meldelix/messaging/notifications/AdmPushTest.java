/*
 * Drives the push plug-in through an ADM registration: the first token fetch reports nothing, the
 * second reports an ADM token, and turning push off and on again must bring a different token.
 * Each step is checked against the lines RecordingCallback collected.
 */
package com.meldelix.messaging.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import example.Device;

/** Run with ADM's stand-in on the class path: a device that provides Amazon Device Messaging. */
@RunWith(RobolectricTestRunner.class)
public class AdmPushTest {

    @Test
    public void admRegistersThenGivesItsIdAndUnregistersWhenDisabled() throws Exception {
        Device.startGame();
        RecordingCallback callback = new RecordingCallback();
        AndroidPushNotifications.initialize(callback, true);
        // Initialize must already have found ADM, so every later fetch takes the ADM path.
        assertTrue(ADMHelper.IS_ADM_AVAILABLE);

        AndroidPushNotifications.fetchPushToken();
        // The first fetch reports nothing; only the second one finds a registration id.
        assertTrue(callback.calls.isEmpty());
        AndroidPushNotifications.fetchPushToken();
        String first = callback.calls.remove(0);
        assertTrue(first, first.startsWith("PushTokenReceived ADM amzn1.adm-registration."));

        assertTrue(AndroidPushNotifications.setPushNotifications(false));
        AndroidPushNotifications.fetchPushToken();
        // While push is disabled, a fetch reports nothing at all, not even a failure.
        assertTrue(callback.calls.isEmpty());
        assertTrue(AndroidPushNotifications.setPushNotifications(true));
        AndroidPushNotifications.fetchPushToken();
        assertEquals(1, callback.calls.size());
        // Re-enabling must register afresh and report exactly one new id, not the first one again.
        assertNotEquals(first, callback.calls.get(0));
    }
}
