/*
 * Stand-in for Google Sign-In's client (com.google.android.gms.auth.api.signin.GoogleSignInClient).
 * Not a sign-in implementation: getSignInIntent() makes the intent the app starts for a result,
 * addressed to the host's sign-in screen (action ACTION_SIGN_IN). The host (on this machine: a
 * test) answers through the activity's onActivityResult with a result Intent read by
 * GoogleSignIn.getSignedInAccountFromIntent. signOut() returns a successful Task.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    /** Action of the sign-in intent. */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    GoogleSignInClient() {
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN);
    }

    public Task<Void> signOut() {
        // Nothing is signed out or cleared here, unlike Play services, which forgets the last
        // signed-in account.
        return Tasks.forResult(null);
    }
}
