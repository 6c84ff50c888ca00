/*
 * Exists only to show the system's permission prompt. It reports the answer once through
 * processPushConsentStatus and then finishes whatever the outcome. On SDK levels below Android 13
 * it finishes at once, without reporting anything.
 */
package com.meldelix.messaging.notifications;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

/**
 * Asks for POST_NOTIFICATIONS (Android 13+), reports the answer as the consent status and, when
 * granted, goes on to fetch the push token.
 */
public class NotificationPermissionActivity extends Activity {
    private static final int REQUEST_CODE = 7301;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, REQUEST_CODE);
        } else {
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE) {
            // An empty result array, as when the request is interrupted, counts as denied.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            AndroidPushNotifications.processPushConsentStatus(granted, "prompt");
            // The push token is fetched only after a grant.
            if (granted) {
                AndroidPushNotifications.fetchPushToken();
            }
        }
        finish();
    }
}
