/*
 * Stand-in for Google Play services' ApiException (com.google.android.gms.common.api.ApiException):
 * the failure of a Play services call, with its status code (for sign-in, e.g. 12501 for a
 * cancelled sign-in; see GoogleSignIn).
 */
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    private final int statusCode;

    /**
     * Takes a bare status code where the Play services class takes a Status; the message is just
     * the code and ": ".
     */
    public ApiException(int statusCode) {
        super(statusCode + ": ");
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
