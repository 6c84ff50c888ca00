/*
 * Packs string fields for the Unity message channel and handles purchase payload strings. encode
 * turns each field into UTF-8 Base64 and joins the fields with a pipe, writing null as the NULL
 * sentinel, and decode reverses this. The payload helpers join the developer payload and a
 * transaction id with "<=>". The checksum helpers hash concatenated strings with MD5.
 */
package net.renroria.billing;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class BillingUtil {

    public static final String STR_SEPERATOR = "|";
    public static final String STR_SEPERATOR_REGEXP = "\\|"; //STR_SEPERATOR need to be escaped when we pass it to split method. Can't pass "|" it is regexp operator
    /**
     * Base64 text alone cannot carry a null, so null fields travel as this sentinel. A field whose
     * real text is exactly __null__ also decodes to null.
     */
    public static final String NULL = "__null__";

    public static String appendTransactionIdToPayload(String payload, String transactionId) {
        // A null payload counts as empty, so (null, "t1") and ("", "t1") both give "<=>t1".
        String result = payload == null ? "" : payload;
        result += "<=>" + transactionId;
        return result;
    }

    public static String extractTransactionIdFromPayload(String payload) {
        String result = "";

        if (payload == null) return result;

        // Takes the text after the first marker only, so "abc<=>t1" gives "t1". A payload without
        // the marker gives an empty string, and so does one that ends in the marker, because split
        // drops trailing empty parts.
        String[] entries = payload.split("<=>");
        if (entries == null || entries.length < 2)
            return result;

        result = entries[1];
        return result;
    }

    public static String extractOriginalPayload(String payload) {
        String res = "";
        if (payload == null) return res;

        String[] entries = payload.split("<=>");
        if (entries == null || entries.length < 1)
            return res;

        // Returns the text before the first marker, or the whole payload if there is no marker.
        res = entries[0];
        return res;
    }

    public static String generateTransactionId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Inverse of encode: pipe-separated Base64 fields, decoded as UTF-8, with the NULL sentinel
     * mapped back to null. Every field is kept, an empty last string included.
     */
    public static String[] decode(String encodedString) {
        if (encodedString == null || "".equals(encodedString.trim())) {
            return new String[0];
        }

        String[] strings = encodedString.split(STR_SEPERATOR_REGEXP, -1);
        String[] result = new String[strings.length];
        for (int i = 0; i < strings.length; i++) {
            try {
                // Base64.DEFAULT decoding skips the line breaks that encode's DEFAULT output
                // contains.
                String decoded = new String(Base64.decode(strings[i], Base64.DEFAULT), "UTF-8");

                if (NULL.equals(decoded)) {
                    decoded = null;
                }

                result[i] = decoded;
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException("UTF-8 Not Supported!?");
            }
        }
        return result;
    }

    public static String encode(String... strings) {
        if(strings == null || strings.length < 1) {
            return "";
        }
        StringBuilder sb = new StringBuilder(100);
        for (int i = 0; i < strings.length; i++) {
            String s = strings[i] == null ? NULL : strings[i];
            try {
                // DEFAULT output wraps lines and ends with a newline. The Base64 alphabet has no
                // pipe, so the separator stays unambiguous.
                String encode = new String(Base64.encode(s.getBytes("UTF-8"), Base64.DEFAULT));
                sb.append(encode);
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException("UTF-8 not supported?");
            }

            // The separator goes only between fields, so a single field produces no pipe at all.
            if(i < strings.length - 1) {
                sb.append(STR_SEPERATOR);
            }
        }
        return sb.toString();
    }

    public static String calculateChecksum(String... params) {
        StringBuilder sb = new StringBuilder();
        // Joins the params with no separator, so ("ab", "c") and ("a", "bc") give the same
        // checksum; a null param adds the text "null".
        for (String param : params) {
            sb.append(param);
        }
        return md5(sb.toString());
    }

    public static String md5(String text) {
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
            md5.update(text.getBytes());
            byte[] digest = md5.digest();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < digest.length; ++i) {
                // Masking with 0xFF turns the signed byte into a value from 0 to 255. Single-digit
                // results get a leading zero, so 0x0F becomes "0f", and a digest gives 32
                // lowercase hex digits.
                String hex = Integer.toHexString(digest[i] & 0xFF);
                if (hex.length() == 1) {
                    sb.append('0');
                }
                sb.append(hex);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when MD5 is unavailable, and callers then get an empty string.
        return "";
    }


}
