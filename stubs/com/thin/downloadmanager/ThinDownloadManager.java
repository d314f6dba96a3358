/*
 * Stand-in for ThinDownloadManager (not served here): downloads each request's URI to its destination on a
 * worker thread of its own and tells the request's listener, on the main thread, that it completed or failed.
 */
package com.thin.downloadmanager;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

public class ThinDownloadManager {
    private static final AtomicInteger lastId = new AtomicInteger();

    public int add(final DownloadRequest request) {
        final int id = lastId.incrementAndGet();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // One new thread per request here; the library runs requests on a pool of dispatcher
        // threads.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                File destination = new File(request.destinationURI.getPath());
                int status = 0;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(request.uri.toString()).openConnection();
                    status = connection.getResponseCode();
                    if (status != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + status);
                    }
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(destination)) {
                        in.transferTo(out);
                    }
                    // onProgress is never called in this stub, unlike ThinDownloadManager, which
                    // reports progress while a download runs.
                    post(mainHandler, request, id, 0, null);
                } catch (IOException e) {
                    destination.delete();
                    post(mainHandler, request, id, status, String.valueOf(e.getMessage()));
                }
            }
        });
        if (request.priority == DownloadRequest.Priority.HIGH) {
            worker.setPriority(Thread.MAX_PRIORITY);
        }
        worker.start();
        return id;
    }

    // errorMessage null: the download completed
    private static void post(Handler mainHandler, final DownloadRequest request, final int id, final int errorCode, final String errorMessage) {
        if (request.listener == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (errorMessage == null) {
                    request.listener.onDownloadComplete(id);
                } else {
                    request.listener.onDownloadFailed(id, errorCode, errorMessage);
                }
            }
        });
    }
}
