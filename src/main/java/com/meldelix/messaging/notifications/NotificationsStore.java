/*
 * Holds what the game has not yet picked up in the private preferences file MeldelixNotifications.
 * The last tapped notification is kept as one JSON string that carries its ctaId, and received
 * notifications are kept as one string joined by "|". The next notification id is stored as a
 * counter. Every write uses commit, which writes before returning, and every method is
 * synchronized, so a read right after a write on the same instance sees it.
 */
package com.meldelix.messaging.notifications;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps, in the app's preferences, what arrived while the game was not listening: the last tapped
 * notification with its button index, and the received ones joined by "|". Also hands out
 * notification ids.
 */
public class NotificationsStore {
    private static final String PREFS_NAME = "MeldelixNotifications";
    private static final String CLICKED_PN_KEY = "clickedPN";
    private static final String RECEIVED_PN_KEY = "receivedPN";
    private static final String PN_ID_KEY = "pnId";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored tap as JSON with its "ctaId", or "" when there is none. It is given once: reading
     * it clears it.
     */
    public synchronized String getClickedPN(Context context) {
        String clicked = prefs(context).getString(CLICKED_PN_KEY, "");
        if (!clicked.isEmpty()) {
            // The key is removed only when something was there, so the tap is handed out once.
            prefs(context).edit().remove(CLICKED_PN_KEY).commit();
        }
        return clicked;
    }

    public synchronized void setClickedPN(Context context, NotificationData data, int ctaId) {
        String clicked;
        try {
            // ctaId is added to the JSON; reading the stored form with NotificationData removes it
            // again.
            clicked = new JSONObject(data.toJsonString()).put(NotificationData.KEY_CTA_ID, ctaId).toString();
        } catch (JSONException e) {
            // If the JSON cannot be rebuilt, the tap is kept without its ctaId.
            clicked = data.toJsonString();
        }
        // This overwrites any earlier tap, so only the latest one is kept.
        prefs(context).edit().putString(CLICKED_PN_KEY, clicked).commit();
    }

    /**
     * The received notifications joined by "|", or "" when there are none; clear empties the queue.
     */
    public synchronized String getReceivedPN(Context context, boolean clear) {
        String received = prefs(context).getString(RECEIVED_PN_KEY, "");
        // With clear false the queue is only read and stays as it is.
        if (clear) {
            prefs(context).edit().remove(RECEIVED_PN_KEY).commit();
        }
        return received;
    }

    public synchronized void setReceivedPN(Context context, String receivedPNs) {
        // The whole queue string is replaced; joining new entries with "|" is left to the caller.
        prefs(context).edit().putString(RECEIVED_PN_KEY, receivedPNs).commit();
    }

    public synchronized int getAndIncrementPNId(Context context) {
        // Ids start at 1 and increase by one per call, e.g. 1, 2, 3, so each posted notification
        // gets its own id.
        int id = prefs(context).getInt(PN_ID_KEY, 1);
        prefs(context).edit().putInt(PN_ID_KEY, id + 1).commit();
        return id;
    }
}
