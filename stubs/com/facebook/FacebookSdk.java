/*
 * Stand-in for the Facebook SDK's entry point (com.facebook.FacebookSdk). Facebook login cannot run
 * here; this only records that the app initialised the SDK (with its application context), which
 * LoginManager checks before starting a login.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static volatile Context applicationContext;

    private FacebookSdk() {
    }

    /**
     * Only stores the context, unlike the Facebook SDK, which also reads the application ID and
     * sets itself up.
     */
    public static synchronized void sdkInitialize(Context context) {
        Context app = context.getApplicationContext();
        applicationContext = app != null ? app : context;
    }

    public static boolean isInitialized() {
        return applicationContext != null;
    }
}
