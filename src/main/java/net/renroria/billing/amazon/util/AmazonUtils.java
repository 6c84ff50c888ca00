/*
 * Converts Amazon's marketplace code and localized price text into the currency code and price
 * micros that the other stores report.
 */
package net.renroria.billing.amazon.util;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Locale;

public class AmazonUtils {

    private AmazonUtils() {}

    /**
     * The currency of the marketplace's country, e.g. "US" gives "USD" and "DE" gives "EUR". Null
     * when the marketplace is unknown or not yet read.
     */
    public static String getCurrencyCode(String marketplace) {
        if (marketplace == null) {
            return null;
        }
        try {
            // The marketplace is used as a locale's country, so "de" and " DE " both give EUR; an
            // unknown country throws and gives null.
            return Currency.getInstance(new Locale("", marketplace.trim().toUpperCase(Locale.US))).getCurrencyCode();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Amazon's price text as micros, e.g. "$1.99" and "1,99 €" give 1990000 and "¥120" gives
     * 120000000. A separator followed by one or two final digits is the decimal mark; any other
     * is grouping. Text without a number gives 0.
     */
    public static long getPriceAmountMicros(String price) {
        if (price == null) {
            return 0;
        }
        // Everything but digits and separators is dropped, e.g. "1,99 €" becomes "1,99".
        String number = price.replaceAll("[^0-9.,]", "");
        int decimalMark = Math.max(number.lastIndexOf('.'), number.lastIndexOf(','));
        // Digits after the last separator: "1,99" gives 2, so "1.99" and 1990000 micros; "1,234"
        // gives 3, so grouping and 1234000000 micros.
        int decimals = number.length() - decimalMark - 1;
        String digits;
        if (decimalMark >= 0 && decimals >= 1 && decimals <= 2) {
            digits = number.substring(0, decimalMark).replaceAll("[.,]", "") + "." + number.substring(decimalMark + 1);
        } else {
            // With no decimal mark all separators are dropped, e.g. "¥120" gives "120" and a
            // trailing "1." gives "1".
            digits = number.replaceAll("[.,]", "");
        }
        if (digits.isEmpty()) {
            return 0;
        }
        return new BigDecimal(digits).movePointRight(6).longValue();
    }
}
