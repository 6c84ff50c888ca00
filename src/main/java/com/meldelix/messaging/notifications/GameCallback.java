/*
 * Receives everything the push side reports to the game; NotificationPermissionActivity reports
 * its consent answer here with the source "prompt".
 */
package com.meldelix.messaging.notifications;

/**
 * Implemented by the game and handed to AndroidPushNotifications.initialize.
 */
public interface GameCallback {
    void PushTokenReceived(String tokenType, String token);

    void PushRegistrationFailed(String error);

    /**
     * ctaId is the tapped button's index, or -1 for the notification's body.
     */
    void PushOpened(NotificationData data, int ctaId);

    void PushNotificationReceived(NotificationData[] data);

    void PushConsentStatus(boolean status, String source);
}
