/*
 * Stand-in for Android Upload Service's server response (net.gotev.uploadservice.network.ServerResponse):
 * the HTTP status code and body bytes the server answered an upload with.
 * toString() gives the body as text, which the app shows to the user.
 */
package net.gotev.uploadservice.network;

import java.nio.charset.StandardCharsets;

/**
 * This stub keeps no response headers, unlike the library's ServerResponse.
 */
public class ServerResponse {
    private final int code;
    private final byte[] body;

    public ServerResponse(int code, byte[] body) {
        this.code = code;
        this.body = body != null ? body : new byte[0];
    }

    public int getCode() {
        return code;
    }

    /** The body decoded as UTF-8. */
    public String getBodyString() {
        return new String(body, StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        return getBodyString();
    }
}
