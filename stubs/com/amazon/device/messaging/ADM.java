package com.amazon.device.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for Amazon Device Messaging (the device's ADM library is not served). startRegister
 * gives the device a registration id, kept until startUnregister; getRegistrationId reads it.
 * A test run without this class is a device without ADM.
 */
public class ADM {
  private static final String ID_KEY = "registration_id";
  private final SharedPreferences prefs;

  public ADM(Context context) {
    prefs = context.getSharedPreferences("adm", Context.MODE_PRIVATE);
  }

  public String getRegistrationId() {
    return prefs.getString(ID_KEY, null);
  }

  /**
   * Stores an id at once; real ADM registers asynchronously and reports through onRegistered.
   */
  public void startRegister() {
    if (getRegistrationId() == null) {
      prefs.edit().putString(ID_KEY, "amzn1.adm-registration." + UUID.randomUUID()).commit();
    }
  }

  public void startUnregister() {
    prefs.edit().remove(ID_KEY).commit();
  }
}
