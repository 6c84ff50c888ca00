/*
 * Gets a push registration token through Firebase and hands it to a GcmRegistrationListener,
 * either as a token saved earlier or as a new one fetched on a background task. initialize must
 * run first, because every other method reads the activity and the preference store it sets.
 * requestGcmRegistrationId checks Google Play services first. It then reuses the saved token when
 * asked and when the saved version code still matches; otherwise registerInBackground starts an
 * AsyncTask on the UI thread, plus a Timer that cancels the task after the timeout. A fresh token
 * is saved together with the current version code, and isFailedBefore limits failure reports to at
 * most one listener call per request.
 */
package net.renroria.notification;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Timer;
import java.util.TimerTask;

public class GcmHelper {
  /**
   * Preference key recording that the Play services error dialog was shown, so later checks skip
   * the dialog and only fail.
   */
  private static final String PROPERTY_GOOGLE_PLAY_SERVICES_ERROR_DIALOG_DISPLAYED =
      "GCM_ERROR_DIALOG_DISPLAYED";
  private static final String REGISTRATION_ID_KEY = "GCM_REGISTRATION_ID";
  /**
   * Preference key for the version code saved with the token; getSavedRegistrationId compares it
   * with the running version.
   */
  private static final String APP_VERSION_KEY = "GCM_APP_VERSION";
  /**
   * Request code handed to the Play services error dialog, by which the activity can tell that
   * dialog's result apart.
   */
  private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9471;
  private Activity activity;
  private SharedPreferencesUtil prefs;
  private Timer timer;
  private TimerTask timerTask;
  /**
   * Set once the listener has had a failure, and cleared at the start of each request; it is
   * volatile because the worker thread and onCancelled on the UI thread both reach onFailed.
   */
  private volatile boolean isFailedBefore;

  /**
   * Must be called before any request: the activity is used for the Play services check, package
   * info and UI-thread posting, and it also opens the preference store.
   */
  public void initialize(final Activity activity) {
    this.activity = activity;
    prefs = new SharedPreferencesUtil(this.activity);
  }

  /**
   * If Play services are missing, the listener gets a failure. If reuseOldAccessToken is true and
   * a token valid for this version is saved, it gets that token. Otherwise a background fetch
   * starts, bounded by gcmRegistrationTimeout seconds. A reused token reaches onSuccess on the
   * calling thread, before this method returns.
   */
  public void requestGcmRegistrationId(final String senderId,
                                       final GcmRegistrationListener gcmRegistrationListener,
                                       boolean reuseOldAccessToken,
                                       int gcmRegistrationTimeout) {
    isFailedBefore = false;
    if (!checkPlayServices()) {
      onFailed(new RuntimeException("Google play services not available."),
          gcmRegistrationListener);
      return;
    }

    String registrationId = null;

    if (reuseOldAccessToken) {
      registrationId = getSavedRegistrationId();
    }

    if (registrationId != null) {
      onSuccess(registrationId, gcmRegistrationListener);
    } else {
      registerInBackground(senderId, gcmRegistrationTimeout, gcmRegistrationListener);
    }
  }

  private void registerInBackground(final String senderId, final int timeoutSeconds, final
  GcmRegistrationListener gcmRegistrationListener) {
    // The AsyncTask is built and executed from the UI thread, where the platform expects
    // AsyncTask.execute to be called.
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        final AsyncTask<GcmRegistrationListener, Void, Void> task = new
            AsyncTask<GcmRegistrationListener, Void, Void>() {
              @Override
              protected Void doInBackground(GcmRegistrationListener... args) {
                try {
                  Log.d("FCM", "Getting token...");
                  long startTime = System.currentTimeMillis();
                  // Blocks the worker thread; a null result is turned into an exception below, so
                  // it reaches the catch and onFailed.
                  String token = FirebaseInstanceId.getInstance().getToken();

                  if (token == null) {
                    throw new NullPointerException("FCM token is null.");
                  } else if (!isCancelled()) {
                    // A token that comes after the timeout cancelled the task is dropped:
                    // onCancelled has reported the timeout.
                    // Stops the timeout before saving, so the timer no longer cancels this task.
                    cancelTimer();
                    saveRegistrationId(token);
                    saveApplicationVersion();

                    // The measured time covers the token fetch and both saves, and is used only
                    // for the debug log.
                    long duration = System.currentTimeMillis() - startTime;
                    Log.d("FCM", String.format(
                        "GCM [%s] registration id received [%s ms] %s", senderId, duration, token));
                    onSuccess(token, gcmRegistrationListener);
                  }
                } catch (Exception e) {
                  Log.e("FCM", "register failed ", e);
                  // With a listener present, onFailed runs before cancelTimer, so a timeout firing
                  // in between finds isFailedBefore already set and its report is dropped.
                  onFailed(e, gcmRegistrationListener);
                  cancelTimer();
                }
                return null;
              }

              @Override
              protected void onCancelled() {
                // Runs on the UI thread after the timer's cancel(true), which also interrupts the
                // worker; it reports "Timeout" unless a failure was already reported.
                onFailed(new RuntimeException("Timeout"), gcmRegistrationListener);
              }
            };

        // The timer is armed before the task starts, and scheduleTimer first stops any earlier
        // timer this helper holds.
        scheduleTimer(timeoutSeconds, task);
        task.execute(gcmRegistrationListener);
      }
    });
  }

  private void onSuccess(String registrationId, GcmRegistrationListener gcmRegistrationListener) {
    if (gcmRegistrationListener != null) {
      gcmRegistrationListener.onSuccess(registrationId);
    }
  }

  private void onFailed(Throwable throwable, GcmRegistrationListener gcmRegistrationListener) {
    // Only the first failure of a request reaches the listener; the flag is set only after a
    // listener was called.
    if (isFailedBefore) return;

    if (gcmRegistrationListener != null) {
      gcmRegistrationListener.onFailed(throwable);
      isFailedBefore = true;
    }
  }

  /**
   * A cancelled java.util.Timer cannot schedule again, so scheduleTimer always builds a new one.
   */
  private void cancelTimer() {
    if (timerTask != null) {
      timerTask.cancel();
    }

    if (timer != null) {
      timer.cancel();
    }
  }

  private void scheduleTimer(int seconds, final AsyncTask<GcmRegistrationListener, Void, Void>
      task) {
    cancelTimer();

    timer = new Timer();
    timerTask = new TimerTask() {
      @Override
      public void run() {
        task.cancel(true);
      }
    };
    // The 1000L factor keeps the delay in long arithmetic, e.g. 30 seconds gives 30000 ms; a
    // negative seconds value makes schedule throw.
    timer.schedule(timerTask, seconds * 1000L);
  }

  /**
   * Gives null when nothing is saved or the version changed, and the caller then fetches a new
   * token.
   */
  private String getSavedRegistrationId() {
    final String registrationId = prefs.getString(REGISTRATION_ID_KEY, null);
    if (registrationId == null) {
      return null;
    }
    // A registration id saved by another app version is not reused.
    if (isApplicationUpdated()) {
      return null;
    }
    return registrationId;
  }

  private void saveApplicationVersion() {
    prefs.putInt(APP_VERSION_KEY, getAppVersionCode());
  }

  private void saveRegistrationId(final String registrationId) {
    prefs.putString(REGISTRATION_ID_KEY, registrationId);
  }

  private boolean isApplicationUpdated() {
    // A missing saved version reads as Integer.MIN_VALUE, so a token stored without one is treated
    // as coming from another version; e.g. saved 12 and current 13 also gives true.
    final int registeredVersion = prefs.getInt(APP_VERSION_KEY, Integer.MIN_VALUE);
    final int currentVersion = getAppVersionCode();
    return registeredVersion != currentVersion;
  }

  private boolean checkPlayServices() {
    // Any result but SUCCESS makes the request fail; only user-recoverable results get the dialog,
    // posted to the UI thread because dialogs must be shown there.
    final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
    if (resultCode != ConnectionResult.SUCCESS) {
      if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
        if (!isGpsErrorDialogDisplayed()) {
          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
                  PLAY_SERVICES_RESOLUTION_REQUEST)
                  .show();
            }
          });
          // The flag is saved right after posting, before the dialog actually appears.
          setGpsErrorDialogDisplayed();
        }
      }
      return false;
    }
    return true;
  }

  private boolean isGpsErrorDialogDisplayed() {
    return prefs.getBoolean(PROPERTY_GOOGLE_PLAY_SERVICES_ERROR_DIALOG_DISPLAYED, false);
  }

  private void setGpsErrorDialogDisplayed() {
    prefs.putBoolean(PROPERTY_GOOGLE_PLAY_SERVICES_ERROR_DIALOG_DISPLAYED, true);
  }

  private int getAppVersionCode() {
    // Falls back to 0 when the package info cannot be read.
    int versionCode = 0;
    try {
      PackageInfo packageInfo =
          activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
      versionCode = packageInfo.versionCode;
    } catch (Exception ignored) {
    }
    return versionCode;
  }
}
