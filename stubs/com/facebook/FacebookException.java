/*
 * Stand-in for the Facebook SDK's FacebookException (com.facebook.FacebookException): a failed
 * Facebook operation, e.g. a login that came back with an error.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
