/*
 * Packs several strings into one pipe-separated key and unpacks it again. Each value is
 * Base64-encoded from UTF-8, and null is stored as the NULL marker. The separator is unambiguous
 * because the Base64 alphabet has no pipe character, so decode(encode(a, b)) returns a and b in
 * order.
 */
package net.renroria.billing.googleplay.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

public class StringHelper {
	private StringHelper() {}
	
	public static final String STR_SEPERATOR = "|";
	public static final String NULL = "__null__";
	
	public static String encode(String... args) {
		StringBuilder key = new StringBuilder(100);
		for(int i=0; i<args.length; i++) {
			String base64;
			String value = args[i];
			if(value == null) {
				value = NULL;
			}
			try {
				// DEFAULT is the mode with padding and line breaks. decode must use the
				// same flag.
				base64 = new String(Base64.encode(value.getBytes("UTF-8"), Base64.DEFAULT));
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException("UTF-8 not supported?");
			}
			
			key.append(base64);
			
			if( i < args.length - 1 ) {
				key.append(STR_SEPERATOR);
			}
		}
		return key.toString();
	}
	
	public static String[] decode(String key) {
		// the separator is a regex metacharacter, so it must be escaped
		String[] split = key.split("\\|");
		String[] retval = new String[split.length];
		for(int i = 0; i< split.length; i++) {
			try {
				String decoded = new String(Base64.decode(split[i], Base64.DEFAULT), "UTF-8");
				// An input that was the literal marker text also comes back as null.
				if(NULL.equals(decoded)) {
					decoded = null;
				}
				retval[i] = decoded;
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException("UTF-8 Not Supported!?");
			}	
		}
		return retval;
	}
}
