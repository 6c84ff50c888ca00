package net.renroria;

import com.unity3d.player.UnityPlayer;

public class MessageHelper {

    private static final String DELIMITER = "|";
    /**
     * Shared by every call, so two threads inside combineStrings at once write into the same
     * buffer and corrupt each other's result.
     */
    private static StringBuilder stringBuilder = new StringBuilder();

    /**
     * WARNING !!!
     * <p/>
     * NOT SYNCHRONIZED
     * <p/>
     * WARNING !!!
     *
     * combine multiple strings. Use pipe as delimiters
     */
    public static String combineStrings(String... strings) {
        stringBuilder.setLength(0); //clean
        for (int i = 0; i < strings.length; i++) {
            stringBuilder.append(strings[i]);
            stringBuilder.append(DELIMITER);
        }

        // Only empty when no strings were passed, so there is no trailing pipe to drop. For
        // example ("a", "b") gives "a|b", and a null element appends the text "null".
        if (stringBuilder.length() > 0) {
            stringBuilder.setLength(stringBuilder.length() - 1); //get rid of last delimiter
        }
        return stringBuilder.toString();
    }

    /**
     * Sends a message to a Unity game object. A null message is sent as an empty string.
     */
    public static void sendUnityMessage(String objectName, String methodName, String message) {
        if(message == null) {
            message = "";
        }
        UnityPlayer.UnitySendMessage(objectName, methodName, message);
    }

}
