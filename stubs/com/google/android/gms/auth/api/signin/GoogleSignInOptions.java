/*
 * Stand-in for Google Sign-In's options (com.google.android.gms.auth.api.signin.GoogleSignInOptions).
 * Google sign-in cannot run here, so what the app asks for (an e-mail address, a server auth code)
 * changes nothing: the host's answer decides what the sign-in returns (see GoogleSignIn).
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    /** The default options: the user's id and basic profile. */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    private GoogleSignInOptions() {
    }

    public static final class Builder {
        public Builder(GoogleSignInOptions options) {
        }

        public Builder requestServerAuthCode(String serverClientId) {
            return this;
        }

        public Builder requestEmail() {
            return this;
        }

        /**
         * Every call gives a new empty options object; the builder's options argument and every
         * request are ignored.
         */
        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}
