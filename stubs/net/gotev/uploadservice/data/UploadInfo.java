/*
 * Stand-in for Android Upload Service's upload status (net.gotev.uploadservice.data.UploadInfo):
 * handed to RequestObserverDelegate with each event; it says which upload it is and how many bytes
 * of the request body have been sent out of how many.
 */
package net.gotev.uploadservice.data;

/**
 * This stub has no getters or progress figures such as progressPercent, unlike the library's
 * UploadInfo, so its fields show only in toString.
 */
public class UploadInfo {
    private final String uploadId;
    private final long startTime;
    private final long uploadedBytes;
    private final long totalBytes;

    public UploadInfo(String uploadId, long startTime, long uploadedBytes, long totalBytes) {
        this.uploadId = uploadId;
        this.startTime = startTime;
        this.uploadedBytes = uploadedBytes;
        this.totalBytes = totalBytes;
    }

    @Override
    public String toString() {
        return "UploadInfo(uploadId=" + uploadId + ", startTime=" + startTime + ", uploadedBytes="
                + uploadedBytes + ", totalBytes=" + totalBytes + ")";
    }
}
