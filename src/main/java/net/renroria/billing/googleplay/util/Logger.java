/*
 * Static logging helper that writes to logcat under a configurable tag and level, and also sends
 * each message to BillingProxy when an instance exists. d sends its message to callLog. i, w, e
 * and purchaseLog send theirs to callPurchaseLog with any stack trace appended. purchaseLog writes
 * at info level whatever logLevel is, so an i, w or e call that also passes its level check shows
 * up in logcat twice.
 */
package net.renroria.billing.googleplay.util;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

import net.renroria.billing.BillingProxy;

/**
 * Static logger. Logcat output is written only when the method's level is at or above logLevel.
 * The default DEBUG lets everything through.
 */
public class Logger {

	public static final int DEBUG = 0;
	public static final int INFO = 1;
	public static final int WARN = 2;
	public static final int ERROR = 3;

	private static int logLevel = DEBUG;
	private static String tag = "PeakBilling";

	/**
	 * With logLevel set to ERROR, a w call skips Log.w but still reaches logcat at info level
	 * through purchaseLog.
	 */
	public static void initialize(int logLevel, String tag) {
		Logger.logLevel = logLevel;
		Logger.tag = tag;
	}

	public static void d(String message, Object... args) {
		// message is a format string that args fill in, so a literal percent sign has to be
		// written as two.
		String logMessage = String.format(message, args);
		logNative(logMessage);
		if (logLevel <= DEBUG)
			Log.d(tag, logMessage);
	}

	public static void i(String message, Object... args) {
		String logMessage = String.format(message, args);
		purchaseLog(logMessage);
		if (logLevel <= INFO)
			Log.i(tag, logMessage);
	}

	public static void i(String message, Throwable error, Object... args) {
		String logMessage = String.format(message, args);
		purchaseLog(logMessage + "\n" + getStackTrace(error));
		if (logLevel <= INFO)
			Log.i(tag, logMessage, error);
	}

	public static void w(String message, Object... args) {
		String logMessage = String.format(message, args);
		purchaseLog(logMessage);
		if (logLevel <= WARN)
			Log.w(tag, logMessage);
	}

	public static void w(String message, Throwable error, Object... args) {
		String logMessage = String.format(message, args);
		purchaseLog(logMessage + "\n" + getStackTrace(error));
		if (logLevel <= WARN)
			Log.w(tag, logMessage, error);
	}

	public static void e(String message, Object... args) {
		String logMessage = String.format(message, args);
		purchaseLog(logMessage);
		if (logLevel <= ERROR)
			Log.e(tag, logMessage);
	}

	public static void e(String message, Throwable error, Object... args) {
		String logMessage = String.format(message, args);
		purchaseLog(logMessage + "\n" + getStackTrace(error));
		if (logLevel <= ERROR)
			Log.e(tag, logMessage, error);
	}

	/**
	 * A null error gives the text N/A in place of a trace.
	 */
	private static String getStackTrace(Throwable error) {
		if (error == null) {
			return "N/A";
		}
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		error.printStackTrace(pw);
		return sw.toString();
	}

	private static void logNative(String message) {
		BillingProxy billingProxy = BillingProxy.getInstance();
		if (billingProxy != null) {
			billingProxy.callLog(message);
		}
	}

	public static void purchaseLog(String message, Throwable error, Object... args) {
		String logMessage = String.format(message, args);
		if (error == null) {
			Log.i(tag, logMessage);
		} else {
			Log.i(tag, logMessage, error);
		}
		// The stack trace is added only to the proxy's copy, because the logcat call above already
		// received the Throwable.
		BillingProxy billingProxy = BillingProxy.getInstance();
		if (billingProxy != null) {
			if (error != null) {
				logMessage += "\n";
				logMessage += getStackTrace(error);
			}
			billingProxy.callPurchaseLog(logMessage);
		}
	}

	/**
	 * Passes a null error, so only the formatted message is logged.
	 */
	public static void purchaseLog(String message, Object... args) {
		purchaseLog(message, null, args);
	}
}
