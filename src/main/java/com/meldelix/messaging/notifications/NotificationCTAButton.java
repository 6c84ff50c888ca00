/*
 * An immutable pair read by NotificationData from one ctaButtons entry; a missing Name stays empty
 * and a missing action opens the game.
 */
package com.meldelix.messaging.notifications;

/**
 * A call-to-action button of a notification: its label and what a tap on it does.
 */
public class NotificationCTAButton {
    public final String Name;
    public final NotificationAction ClickAction;

    public NotificationCTAButton(String name, NotificationAction clickAction) {
        Name = name;
        ClickAction = clickAction;
    }
}
