/*
 * Stand-in for Android Upload Service 4.x's multipart request
 * (net.gotev.uploadservice.protocols.multipart.MultipartUploadRequest): builds a
 * multipart/form-data request of text parameters and files and sends it with HttpURLConnection on
 * a worker thread (one per upload).
 *
 * addFileToUpload takes a file path, a file:// URI or a content:// URI (read through the
 * context's ContentResolver); a file's part carries its last path segment as filename and a
 * content type (the provider's, else guessed from the name, else application/octet-stream).
 *
 * startUpload() sends it and returns the upload id; nobody is told the outcome (it is logged).
 * subscribe(context, lifecycleOwner, delegate) sends it and reports to the delegate on the main
 * thread: onSuccess with the ServerResponse for a 2xx answer, or onError with an UploadError
 * (carrying the ServerResponse) for any other answer, or with the exception (e.g. a
 * FileNotFoundException or ConnectException) that stopped the upload; then onCompleted. When
 * lifecycleOwner is destroyed by the time the upload ends, only onCompletedWhileNotObserving()
 * is called.
 */
package net.gotev.uploadservice.protocols.multipart;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import net.gotev.uploadservice.data.UploadInfo;
import net.gotev.uploadservice.exceptions.UploadError;
import net.gotev.uploadservice.network.ServerResponse;
import net.gotev.uploadservice.observer.request.RequestObserverDelegate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MultipartUploadRequest {
    private static final String TAG = "UploadService";
    private static final int CHUNK = 64 * 1024;

    private final Context context;
    private final String serverUrl;
    private String method = "POST";
    private final List<String[]> parameters = new ArrayList<>();
    private final List<String[]> files = new ArrayList<>();

    public MultipartUploadRequest(Context context, String serverUrl) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
        this.serverUrl = serverUrl;
    }

    /** The HTTP method (POST unless set). */
    public MultipartUploadRequest setMethod(String method) {
        this.method = method;
        return this;
    }

    /** A text part name=value. */
    public MultipartUploadRequest addParameter(String name, String value) {
        parameters.add(new String[]{name, value});
        return this;
    }

    /** A file part named parameterName: a file path, file:// URI or content:// URI. */
    public MultipartUploadRequest addFileToUpload(String filePath, String parameterName) {
        files.add(new String[]{filePath, parameterName});
        return this;
    }

    /** Sends the request on a worker thread; the outcome is only logged. Returns the upload id. */
    public String startUpload() {
        return start(null);
    }

    /** Sends the request on a worker thread and reports its events to delegate on the main thread. */
    public void subscribe(Context context, LifecycleOwner lifecycleOwner, RequestObserverDelegate delegate) {
        // The library's subscribe returns a RequestObserver, while this stub returns nothing.
        start(new Observer(context, lifecycleOwner, delegate));
    }

    private String start(final Observer observer) {
        final String uploadId = UUID.randomUUID().toString();
        final List<String[]> params = new ArrayList<>(parameters);
        final List<String[]> fileList = new ArrayList<>(files);
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                upload(uploadId, params, fileList, observer);
            }
        }, "upload-" + uploadId);
        // Uploads run on a plain daemon thread here, not in the library's upload service, so no
        // notification is shown and the upload ends with the process.
        worker.setDaemon(true);
        worker.start();
        return uploadId;
    }

    private void upload(String uploadId, List<String[]> params, List<String[]> fileList, Observer observer) {
        long startTime = System.currentTimeMillis();
        long total = 0;
        long sent = 0;
        try {
            String boundary = "-------UploadService" + UUID.randomUUID().toString().replace("-", "");
            // The whole body is built in memory before sending, so onProgress is never called. The
            // library streams the body and reports progress as bytes go out.
            byte[] body = buildBody(boundary, params, fileList);
            total = body.length;

            HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl).openConnection();
            try {
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(60000);
                connection.setUseCaches(false);
                connection.setDoOutput(true);
                connection.setRequestMethod(method);
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
                sent = total;
                int code = connection.getResponseCode();
                InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
                ServerResponse response = new ServerResponse(code, in == null ? new byte[0] : readAll(in));
                UploadInfo info = new UploadInfo(uploadId, startTime, sent, total);
                if (code >= 200 && code < 300) {
                    Log.i(TAG, "upload " + uploadId + " to " + serverUrl + " succeeded: HTTP " + code);
                    if (observer != null) {
                        observer.success(info, response);
                    }
                } else {
                    Log.e(TAG, "upload " + uploadId + " to " + serverUrl + " failed: HTTP " + code);
                    if (observer != null) {
                        observer.error(info, new UploadError(response));
                    }
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            // A failure is reported once, with no retry, while the library can retry a failed
            // upload according to its retry policy before calling onError.
            Log.e(TAG, "upload " + uploadId + " to " + serverUrl + " failed", e);
            if (observer != null) {
                observer.error(new UploadInfo(uploadId, startTime, sent, total), e);
            }
        }
    }

    private byte[] buildBody(String boundary, List<String[]> params, List<String[]> fileList) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String[] parameter : params) {
            write(out, "--" + boundary + "\r\n");
            write(out, "Content-Disposition: form-data; name=\"" + escape(parameter[0]) + "\"\r\n");
            write(out, "Content-Type: text/plain; charset=UTF-8\r\n\r\n");
            write(out, parameter[1]);
            write(out, "\r\n");
        }
        for (String[] file : fileList) {
            Source source = open(file[0]);
            try {
                write(out, "--" + boundary + "\r\n");
                write(out, "Content-Disposition: form-data; name=\"" + escape(file[1])
                        + "\"; filename=\"" + escape(source.name) + "\"\r\n");
                write(out, "Content-Type: " + source.contentType + "\r\n\r\n");
                byte[] buffer = new byte[CHUNK];
                int n;
                while ((n = source.stream.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                write(out, "\r\n");
            } finally {
                source.stream.close();
            }
        }
        write(out, "--" + boundary + "--\r\n");
        return out.toByteArray();
    }

    private static final class Source {
        final String name;
        final String contentType;
        final InputStream stream;

        Source(String name, String contentType, InputStream stream) {
            this.name = name;
            this.contentType = contentType;
            this.stream = stream;
        }
    }

    private Source open(String path) throws IOException {
        if (path.startsWith("content://")) {
            Uri uri = Uri.parse(path);
            ContentResolver resolver = context.getContentResolver();
            InputStream stream = resolver.openInputStream(uri);
            if (stream == null) {
                throw new FileNotFoundException("Cannot open " + path);
            }
            String name = uri.getLastPathSegment();
            String type = null;
            try {
                type = resolver.getType(uri);
            } catch (RuntimeException ignored) {
                // no type known for this uri
            }
            return new Source(name, type != null ? type : guessType(name), stream);
        }
        File file = path.startsWith("file://") ? new File(Uri.parse(path).getPath()) : new File(path);
        if (!file.isFile()) {
            throw new FileNotFoundException("No such file: " + path);
        }
        return new Source(file.getName(), guessType(file.getName()), new FileInputStream(file));
    }

    private static String guessType(String name) {
        String type = URLConnection.guessContentTypeFromName(name);
        return type != null ? type : "application/octet-stream";
    }

    private static String escape(String value) {
        return value.replace("\r", "%0D").replace("\n", "%0A").replace("\"", "%22");
    }

    private static void write(ByteArrayOutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /** Reports one upload's events to its delegate on the main thread. */
    private static final class Observer {
        private final Context context;
        private final LifecycleOwner owner;
        private final RequestObserverDelegate delegate;

        Observer(Context context, LifecycleOwner owner, RequestObserverDelegate delegate) {
            this.context = context;
            this.owner = owner;
            this.delegate = delegate;
        }

        private boolean observing() {
            return owner.getLifecycle().getCurrentState() != Lifecycle.State.DESTROYED;
        }

        void success(final UploadInfo info, final ServerResponse response) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (observing()) {
                        delegate.onSuccess(context, info, response);
                        delegate.onCompleted(context, info);
                    } else {
                        delegate.onCompletedWhileNotObserving();
                    }
                }
            });
        }

        void error(final UploadInfo info, final Throwable exception) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (observing()) {
                        delegate.onError(context, info, exception);
                        delegate.onCompleted(context, info);
                    } else {
                        delegate.onCompletedWhileNotObserving();
                    }
                }
            });
        }

        private static void post(Runnable runnable) {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
