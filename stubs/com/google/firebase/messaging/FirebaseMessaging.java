package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;

/**
 * Stand-in for Firebase Cloud Messaging (FCM can't be had here). getToken gives the device's token,
 * the one FirebaseInstanceId's stand-in keeps; deleteToken drops it, so the next token is new.
 */
public class FirebaseMessaging {
  private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
  private boolean autoInitEnabled;

  public static FirebaseMessaging getInstance() {
    return INSTANCE;
  }

  /**
   * This stub only stores the flag and nothing reads it, unlike Firebase, where enabling it starts
   * token generation.
   */
  public void setAutoInitEnabled(boolean enable) {
    autoInitEnabled = enable;
  }

  public Task<String> getToken() {
    return Tasks.forResult(FirebaseInstanceId.getInstance().getToken());
  }

  public Task<Void> deleteToken() {
    FirebaseInstanceId.getInstance().deleteInstanceId();
    return Tasks.forResult(null);
  }
}
