package com.google.firebase.iid;

import android.app.Application;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for Firebase's instance id (FCM can't be had here). The device's token is made once and
 * kept in the app's preferences until deleteInstanceId drops it; FirebaseMessaging's stand-in
 * gives the same token.
 */
public class FirebaseInstanceId {
  private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
  private static final String TOKEN_KEY = "token";

  public static FirebaseInstanceId getInstance() {
    return INSTANCE;
  }

  /**
   * The token is a random UUID made on the device and never registered with a server, unlike
   * Firebase, which fetches it remotely.
   */
  public synchronized String getToken() {
    SharedPreferences prefs = prefs();
    String token = prefs.getString(TOKEN_KEY, null);
    if (token == null) {
      token = "fcm-" + UUID.randomUUID();
      prefs.edit().putString(TOKEN_KEY, token).commit();
    }
    return token;
  }

  public synchronized void deleteInstanceId() {
    prefs().edit().remove(TOKEN_KEY).commit();
  }

  /** Firebase starts with the app; the stand-in takes the running application the same way. */
  private static SharedPreferences prefs() {
    try {
      Application app = (Application) Class.forName("android.app.ActivityThread")
          .getMethod("currentApplication").invoke(null);
      return app.getSharedPreferences("firebase_instance_id", Application.MODE_PRIVATE);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("No application is running", e);
    }
  }
}
