/*
 * Stand-in for Google Sign-In's entry point (com.google.android.gms.auth.api.signin.GoogleSignIn).
 * Google sign-in is not rebuilt here: the app starts GoogleSignInClient.getSignInIntent() for a
 * result, and the host returns the result Intent to onActivityResult, as Play services would.
 *
 * Result Intent extras (what a host or test puts in the data Intent):
 *   EXTRA_SERVER_AUTH_CODE (String) - the server auth code of the signed-in account;
 *   EXTRA_STATUS_CODE (int)         - for a failed sign-in, the status code.
 * getSignedInAccountFromIntent(data) returns a completed Task: successful with a
 * GoogleSignInAccount when data carries EXTRA_SERVER_AUTH_CODE; otherwise failed
 * with an ApiException whose status code is data's EXTRA_STATUS_CODE, or SIGN_IN_CANCELLED
 * (12501) when data is null or carries no account (the user left the sign-in screen).
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    public static final String EXTRA_SERVER_AUTH_CODE = "com.google.android.gms.auth.extra.SERVER_AUTH_CODE";
    public static final String EXTRA_STATUS_CODE = "com.google.android.gms.auth.extra.STATUS_CODE";

    /** Status code of a sign-in the user cancelled. */
    public static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        // Ignores the activity and options, unlike Google Sign-In, which configures the client
        // from them.
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data != null) {
            String code = data.getStringExtra(EXTRA_SERVER_AUTH_CODE);
            if (code != null) {
                return Tasks.forResult(new GoogleSignInAccount(code));
            }
            if (data.hasExtra(EXTRA_STATUS_CODE)) {
                return Tasks.forException(new ApiException(data.getIntExtra(EXTRA_STATUS_CODE, SIGN_IN_CANCELLED)));
            }
        }
        return Tasks.forException(new ApiException(SIGN_IN_CANCELLED));
    }
}
