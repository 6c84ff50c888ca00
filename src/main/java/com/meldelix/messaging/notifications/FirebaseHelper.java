/*
 * Asks GooglePlayServicesUtil for the availability code; any code other than SUCCESS, such as a
 * missing or outdated Play services, counts as unavailable.
 */
package com.meldelix.messaging.notifications;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class FirebaseHelper {
    /**
     * True when Google Play services, which FCM needs, are available on the device.
     */
    public static boolean checkPlayServices(Context context) {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }
}
