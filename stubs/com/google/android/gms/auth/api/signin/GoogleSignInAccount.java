/*
 * Stand-in for Google Sign-In's account (com.google.android.gms.auth.api.signin.GoogleSignInAccount):
 * the signed-in account read from the sign-in result Intent (see GoogleSignIn).
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String email;
    private final String serverAuthCode;

    GoogleSignInAccount(String email, String serverAuthCode) {
        this.email = email;
        this.serverAuthCode = serverAuthCode;
    }

    /** The one-time server auth code, or null when none was asked for or granted. */
    public String getServerAuthCode() {
        return serverAuthCode;
    }

    @Override
    public String toString() {
        return "GoogleSignInAccount{email=" + email + ", serverAuthCode=" + (serverAuthCode != null) + "}";
    }
}
