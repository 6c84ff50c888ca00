/*
 * Checks once, when the class loads, whether the ADM class can be found by name, so the flag stays
 * fixed for the life of the process.
 */
package com.meldelix.messaging.notifications;

public class ADMHelper {
    /**
     * True where the device provides Amazon Device Messaging's library.
     */
    public static final boolean IS_ADM_AVAILABLE = isAdmAvailable();

    private static boolean isAdmAvailable() {
        try {
            Class.forName("com.amazon.device.messaging.ADM");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
