/*
 * Stand-in for Android Upload Service's UploadError (net.gotev.uploadservice.exceptions.UploadError):
 * passed to RequestObserverDelegate.onError when the server answered an upload with a status code
 * outside 2xx; it carries that answer.
 */
package net.gotev.uploadservice.exceptions;

import net.gotev.uploadservice.network.ServerResponse;

public class UploadError extends Exception {
    private final ServerResponse serverResponse;

    public UploadError(ServerResponse serverResponse) {
        super("Upload error: HTTP " + serverResponse.getCode());
        this.serverResponse = serverResponse;
    }

    public ServerResponse getServerResponse() {
        return serverResponse;
    }
}
