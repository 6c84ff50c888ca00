/*
 * Turns stored names and intent ordinals back into actions; both lookups fall back to OPEN_APP, so
 * an old or corrupt value still opens the game.
 */
package com.meldelix.messaging.notifications;

/**
 * What a tap on a notification or on one of its buttons does besides telling the game. Sent in
 * intents by ordinal, so new values go at the end.
 */
public enum NotificationAction {
    /** Opens the game. */
    OPEN_APP,
    /** Only tells the game and closes the notification. */
    DISMISS;

    /**
     * A name in any case, e.g. "dismiss"; a missing or unknown one opens the game.
     */
    public static NotificationAction fromString(String name) {
        for (NotificationAction action : values()) {
            // Null becomes "" and matches nothing, so " Dismiss " gives DISMISS and null gives
            // OPEN_APP.
            if (action.name().equalsIgnoreCase(name == null ? "" : name.trim())) {
                return action;
            }
        }
        return OPEN_APP;
    }

    public static NotificationAction fromOrdinal(int ordinal) {
        // Out of range, e.g. -1 or 5, gives OPEN_APP.
        return ordinal >= 0 && ordinal < values().length ? values()[ordinal] : OPEN_APP;
    }
}
