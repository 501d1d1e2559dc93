/*
 * Stand-in for Android Upload Service's observer interface
 * (net.gotev.uploadservice.observer.request.RequestObserverDelegate): the events of one upload,
 * called on the main thread: onSuccess (2xx answer) or onError (UploadError for another answer,
 * or the exception that stopped the upload), then onCompleted; onProgress is never called here,
 * as the body is sent in one write. If the observing LifecycleOwner has been destroyed when the
 * upload ends, only onCompletedWhileNotObserving() is called.
 */
package net.gotev.uploadservice.observer.request;

import android.content.Context;

import net.gotev.uploadservice.data.UploadInfo;
import net.gotev.uploadservice.network.ServerResponse;

public interface RequestObserverDelegate {
    void onProgress(Context context, UploadInfo uploadInfo);

    void onSuccess(Context context, UploadInfo uploadInfo, ServerResponse serverResponse);

    void onError(Context context, UploadInfo uploadInfo, Throwable exception);

    void onCompleted(Context context, UploadInfo uploadInfo);

    void onCompletedWhileNotObserving();
}
