/*
 * Builds one notification's view of a push: the payload is copied into an unmodifiable map, the
 * shown fields are read from it with "" for missing keys, and the tap action and buttons are
 * parsed from it. toJsonString writes the map back as one JSON object, and the JSON constructor
 * reads that form again, so a notification survives being stored in NotificationsStore or carried
 * in an intent extra. A ctaButtons value that is not a JSON array of objects makes construction
 * throw JSONException.
 */
package com.meldelix.messaging.notifications;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One push notification: the push's data map, and what the notification shows and does, read from
 * it. Every key of the push is kept for the game.
 */
public class NotificationData {
    public static final String KEY_TITLE = "title";
    public static final String KEY_TEXT = "text";
    public static final String KEY_SUBTITLE = "subTitle";
    public static final String KEY_MEDIA_ICON_URL = "mediaIconURL";
    public static final String KEY_MEDIA_URL = "mediaURL";
    public static final String KEY_CLICK_ACTION = "clickAction";
    /** A JSON array of buttons, each {"Name": label, "ClickAction": action}. */
    public static final String KEY_CTA_BUTTONS = "ctaButtons";
    public static final String KEY_RICH_PN = "zdkRichPN";
    /** Kept by NotificationsStore beside a stored tap; not part of the push. */
    static final String KEY_CTA_ID = "ctaId";

    public final String title;
    public final String text;
    public final String subTitle;
    public final String mediaIconURL;
    public final String mediaURL;
    public final NotificationAction clickAction;
    public final List<NotificationCTAButton> ctaButtons;
    /**
     * A copy, so later changes to the caller's map do not show here.
     */
    public final Map<String, String> data;

    public NotificationData(Map<String, String> dataPayload) throws JSONException {
        data = Collections.unmodifiableMap(new HashMap<String, String>(dataPayload));
        // Missing keys give "", never null.
        title = get(KEY_TITLE);
        text = get(KEY_TEXT);
        subTitle = get(KEY_SUBTITLE);
        mediaIconURL = get(KEY_MEDIA_ICON_URL);
        mediaURL = get(KEY_MEDIA_URL);
        clickAction = NotificationAction.fromString(data.get(KEY_CLICK_ACTION));
        // The buttons keep their array order, and the position of each is the index later reported
        // as ctaId.
        ctaButtons = readButtons(data.get(KEY_CTA_BUTTONS));
    }

    /**
     * From the stored form that toJsonString writes, or, when isRawPayload, from a raw push
     * payload: the data map as one JSON object. Values that are numbers or nested JSON are kept
     * as their text.
     */
    public NotificationData(String json, boolean isRawPayload) throws JSONException {
        this(toMap(new JSONObject(json), isRawPayload));
    }

    private static Map<String, String> toMap(JSONObject json, boolean isRawPayload) {
        Map<String, String> map = new HashMap<String, String>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // opt together with valueOf keeps every value as text: 3 becomes "3", a nested object
            // becomes its JSON text, and JSON null becomes "null".
            map.put(key, String.valueOf(json.opt(key)));
        }
        if (!isRawPayload) {
            // setClickedPN adds ctaId to the stored form, so it is dropped here to keep it out of
            // the data map; a raw payload keeps a key of that name.
            map.remove(KEY_CTA_ID);
        }
        return map;
    }

    private String get(String key) {
        String value = data.get(key);
        return value == null ? "" : value;
    }

    private static List<NotificationCTAButton> readButtons(String json) throws JSONException {
        List<NotificationCTAButton> buttons = new ArrayList<NotificationCTAButton>();
        // Null or "" gives an empty list without parsing.
        if (json == null || json.isEmpty()) {
            return buttons;
        }
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            // An element that is not an object throws JSONException and fails the whole
            // construction.
            JSONObject button = array.getJSONObject(i);
            buttons.add(new NotificationCTAButton(button.optString("Name"),
                    NotificationAction.fromString(button.optString("ClickAction"))));
        }
        return buttons;
    }

    /**
     * The rich-PN flag of the push, 0 when absent or not a number.
     */
    public int getZdkRichPnFlag() {
        try {
            // " 2 " gives 2, while "yes" and an absent key, which reads as "", give 0.
            return Integer.parseInt(get(KEY_RICH_PN).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String toJsonString() {
        // Every value in the map is a string, so the JSON holds only string values.
        return new JSONObject(data).toString();
    }

    @Override
    public String toString() {
        return "NotificationData" + toJsonString();
    }
}
