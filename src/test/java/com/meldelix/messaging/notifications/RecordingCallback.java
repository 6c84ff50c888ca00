/*
 * Records every GameCallback call as a space-joined line in call order, so a test can check the
 * whole history with a single string comparison against calls.toString().
 */
package com.meldelix.messaging.notifications;

import java.util.ArrayList;
import java.util.List;

/** The game's callback in tests: each call as one line. */
class RecordingCallback implements GameCallback {
    /**
     * Never cleared here; tests read, remove from or size the list directly, since it is visible
     * to the package.
     */
    final List<String> calls = new ArrayList<String>();

    @Override
    public void PushTokenReceived(String tokenType, String token) {
        calls.add("PushTokenReceived " + tokenType + " " + token);
    }

    @Override
    public void PushRegistrationFailed(String error) {
        calls.add("PushRegistrationFailed " + error);
    }

    @Override
    public void PushOpened(NotificationData data, int ctaId) {
        // Only the title and the id are recorded; the other NotificationData fields are ignored.
        calls.add("PushOpened " + data.title + " " + ctaId);
    }

    @Override
    public void PushNotificationReceived(NotificationData[] data) {
        // An empty array still records the bare call name with no titles after it.
        StringBuilder titles = new StringBuilder("PushNotificationReceived");
        for (NotificationData d : data) {
            titles.append(' ').append(d.title);
        }
        calls.add(titles.toString());
    }

    @Override
    public void PushConsentStatus(boolean status, String source) {
        calls.add("PushConsentStatus " + status + " " + source);
    }
}
