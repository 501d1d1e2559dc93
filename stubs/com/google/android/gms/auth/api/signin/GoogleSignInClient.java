/*
 * Stand-in for Google Sign-In's client (com.google.android.gms.auth.api.signin.GoogleSignInClient).
 * Not a sign-in implementation: getSignInIntent() makes the intent the app starts for a result,
 * addressed to the host's sign-in screen (action ACTION_SIGN_IN), carrying what the options ask
 * for (EXTRA_SERVER_CLIENT_ID when a server auth code is requested, EXTRA_REQUEST_EMAIL). The host
 * (on this machine: a test) answers through the activity's onActivityResult with a result Intent
 * read by GoogleSignIn.getSignedInAccountFromIntent. signOut() returns a successful Task.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    /** Action of the sign-in intent. */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    /** String extra of the sign-in intent: the server client id a server auth code is asked for. */
    public static final String EXTRA_SERVER_CLIENT_ID = "com.google.android.gms.auth.extra.SERVER_CLIENT_ID";
    /** Boolean extra of the sign-in intent: whether the e-mail address is asked for. */
    public static final String EXTRA_REQUEST_EMAIL = "com.google.android.gms.auth.extra.REQUEST_EMAIL";

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        Intent intent = new Intent(ACTION_SIGN_IN);
        if (options.serverClientId != null) {
            intent.putExtra(EXTRA_SERVER_CLIENT_ID, options.serverClientId);
        }
        intent.putExtra(EXTRA_REQUEST_EMAIL, options.requestEmail);
        return intent;
    }

    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
