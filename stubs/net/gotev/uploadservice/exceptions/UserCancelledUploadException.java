/*
 * Stand-in for Android Upload Service's UserCancelledUploadException
 * (net.gotev.uploadservice.exceptions.UserCancelledUploadException): the error of an upload the
 * user cancelled. The app only tests for this type; nothing in it cancels uploads, so this
 * stand-in never raises it.
 */
package net.gotev.uploadservice.exceptions;

public class UserCancelledUploadException extends Exception {
    public UserCancelledUploadException() {
        super("User cancelled upload");
    }
}
