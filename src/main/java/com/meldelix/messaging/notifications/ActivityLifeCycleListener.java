/*
 * Counts resumed activities through the application's lifecycle callbacks and falls back to the
 * process importance from ActivityManager until the first resume or pause arrives. After that
 * first callback, only the count decides. The count starts at zero when the callbacks begin, which
 * is why pausing never takes it below zero: an activity resumed before registration may still be
 * paused later. Every method that touches the state is synchronized, so isAppActive can be asked
 * from any thread.
 */
package com.meldelix.messaging.notifications;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.os.Bundle;

/**
 * Tells whether the app is in the foreground: an activity of the app is resumed. The game's
 * activity is usually resumed already when this is registered, so until the first resume or pause
 * it asks the system whether the app's process is in the foreground.
 */
public class ActivityLifeCycleListener implements Application.ActivityLifecycleCallbacks {
    private int resumedActivities;
    /**
     * Set by the first resume or pause; from then on the count, not the system, is believed.
     */
    private boolean lifecycleSeen;

    public synchronized boolean isAppActive() {
        if (!lifecycleSeen) {
            ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
            // getMyMemoryState fills the given object with this process's state, including its
            // importance.
            ActivityManager.getMyMemoryState(process);
            return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        }
        return resumedActivities > 0;
    }

    @Override
    public synchronized void onActivityResumed(Activity activity) {
        lifecycleSeen = true;
        resumedActivities++;
    }

    @Override
    public synchronized void onActivityPaused(Activity activity) {
        lifecycleSeen = true;
        // Pausing an activity that was resumed before registration would otherwise make the count
        // negative.
        if (resumedActivities > 0) {
            resumedActivities--;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
