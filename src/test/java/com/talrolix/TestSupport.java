/*
 * Shared test plumbing. The rule gives each test a fresh WebApiStandIn on a free port and tears
 * down Glide afterwards. Static helpers pump the main looper until a condition holds, register a
 * fake video frame for a file, and name files in the app's external data folder.
 */
package com.talrolix;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;

import com.bumptech.glide.Glide;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

import webapi.WebApiStandIn;

// A rule: starts the web API stand-in on the sample data around each test and points the JVM's proxy at it;
// the app's URLs stay
final class TestSupport extends ExternalResource {
    private WebApiStandIn api;

    @Override
    protected void before() throws IOException {
        // Port 0 lets the system choose a free port, which getPort then reads back for the proxy
        // setting.
        api = new WebApiStandIn(0, new File("stubs/webapi/sample"));
        // http.proxyHost covers plain http URLs. The app's server URLs are http, so they reach
        // WebApiStandIn unchanged.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(api.getPort()));
    }

    @Override
    protected void after() {
        api.stop();
        // Glide keeps one instance for the whole process. Tearing it down keeps one test's loads
        // and caches out of the next.
        Glide.tearDown();
    }

    // Runs the main looper until the condition holds, while the app's worker threads go on
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up after 15000 ms, so a condition that never holds fails the test instead of
        // hanging it.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            // idle runs the tasks posted to the main thread, such as download callbacks and Glide
            // results. The sleep gives the worker threads time to run.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    // The video decoder is a device: Robolectric's retriever is given the frame a thumbnail takes
    static void giveVideoFrame(File video) {
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "160");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "90");
        // The frame sits at 500000 microseconds, half-way through the 1000 ms duration set above.
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 500000, Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888));
    }

    static File appFile(String name) {
        // The app's folder under external storage, with the package name written out as
        // com.talrolix.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.talrolix/" + name);
    }
}
