package com.meldelix.messaging.notifications;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tells whether the app is in the foreground: an activity of the app is resumed. It counts only
 * what happens after it is registered.
 */
public class ActivityLifeCycleListener implements Application.ActivityLifecycleCallbacks {
    private int resumedActivities;

    public synchronized boolean isAppActive() {
        return resumedActivities > 0;
    }

    @Override
    public synchronized void onActivityResumed(Activity activity) {
        resumedActivities++;
    }

    @Override
    public synchronized void onActivityPaused(Activity activity) {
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
