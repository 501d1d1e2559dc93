/*
 * Stand-in for Google Sign-In's account (com.google.android.gms.auth.api.signin.GoogleSignInAccount):
 * the signed-in account read from the sign-in result Intent (see GoogleSignIn).
 */
package com.google.android.gms.auth.api.signin;

/**
 * Only the server auth code is kept; the Play services account also offers getId, getEmail,
 * getDisplayName and more, which are absent here.
 */
public class GoogleSignInAccount {
    private final String serverAuthCode;

    GoogleSignInAccount(String serverAuthCode) {
        this.serverAuthCode = serverAuthCode;
    }

    /** The one-time server auth code the host returned. */
    public String getServerAuthCode() {
        return serverAuthCode;
    }
}
