/*
 * Wraps the app's private "PeakUnity" preference file with typed getters and setters, used for
 * GcmHelper's saved token, version code and dialog flag. Each put commits synchronously, so the
 * value is written before the call returns, and the calling thread is blocked while it writes.
 */
package net.renroria.notification;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtil {
  private SharedPreferences prefs;

  public SharedPreferencesUtil(final Context context) {
    prefs = context.getSharedPreferences("PeakUnity", Context.MODE_PRIVATE);
  }

  public void putString(String key, String value) {
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString(key, value);
    // commit writes at once and returns a success flag; that flag is not checked here.
    editor.commit();
  }

  public String getString(String key, String defaultValue) {
    return prefs.getString(key, defaultValue);
  }

  public void putInt(String key, int value) {
    SharedPreferences.Editor editor = prefs.edit();
    editor.putInt(key, value);
    editor.commit();
  }

  public int getInt(String key, int defaultValue) {
    return prefs.getInt(key, defaultValue);
  }

  public void putBoolean(String key, boolean value) {
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean(key, value);
    editor.commit();
  }

  public boolean getBoolean(String key, boolean defaultValue) {
    return prefs.getBoolean(key, defaultValue);
  }
}
