/*
 * Turns notification text with simple HTML tags into styled text, using the flagged fromHtml on
 * Android N and later and the one-argument form below that.
 */
package com.meldelix.messaging.notifications;

import android.os.Build;
import android.text.Html;
import android.text.SpannableString;

public class RichTextUtils {
    /**
     * Styled text from simple HTML such as "<b>Bold</b> text"; null gives empty text.
     */
    public static SpannableString fromHtml(String html) {
        if (html == null) {
            return new SpannableString("");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return new SpannableString(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
        }
        return new SpannableString(Html.fromHtml(html));
    }
}
