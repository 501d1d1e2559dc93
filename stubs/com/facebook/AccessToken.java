/*
 * Stand-in for the Facebook SDK's AccessToken (com.facebook.AccessToken): the access token a
 * successful Facebook login returns (see LoginManager for how a result carries it).
 */
package com.facebook;

public final class AccessToken {
    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    /** The token string, sent by the app to its backend. */
    public String getToken() {
        return token;
    }
}
