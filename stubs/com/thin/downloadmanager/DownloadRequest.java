/*
 * Stand-in for ThinDownloadManager (not served here): one download, from a URI to a destination file.
 */
package com.thin.downloadmanager;

import android.net.Uri;

public class DownloadRequest {
    /**
     * Only HIGH here; the library's Priority also has LOW, NORMAL and IMMEDIATE.
     */
    public enum Priority { HIGH }

    final Uri uri;
    Uri destinationURI;
    Priority priority;
    DownloadStatusListener listener;

    public DownloadRequest(Uri uri) {
        this.uri = uri;
    }

    public DownloadRequest setDestinationURI(Uri destinationURI) {
        this.destinationURI = destinationURI;
        return this;
    }

    public DownloadRequest setPriority(Priority priority) {
        this.priority = priority;
        return this;
    }

    public DownloadRequest setDownloadListener(DownloadStatusListener listener) {
        this.listener = listener;
        return this;
    }
}
