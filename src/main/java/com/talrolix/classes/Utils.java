/*
 * Fetches a JSON list of content items from a server, caches each item's media in the app's folder
 * under Android/data on external storage, and replaces the local main table with the list.
 * loadData parses each entry into a DataClass, posts loadImage or loadVideo for it, and then hands
 * the whole list to TalroLixDatabase on a background thread. Images come through Glide and are
 * written by saveImageToDisk. Videos are downloaded by one shared ThinDownloadManager, and
 * generateVideoThumbnail then writes a scaled JPEG beside them. Every file step first checks
 * isInAppFolder and skips files that already exist, so a repeated load only fetches what is
 * missing.
 */
package com.talrolix.classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListener;
import com.thin.downloadmanager.ThinDownloadManager;
import com.talrolix.databases.TalroLixDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {
    /**
     * Last segment of every cache path built here, so it must be set before loadData or any file
     * method runs.
     */
    public static String packageName = "";
    /**
     * Created on the first video download and reused after that, so all downloads share one queue.
     */
    private static ThinDownloadManager thinDownloadManager;

    /**
     * Sends one GET through a new Volley queue. All of the work happens in the response listener,
     * and request errors are only printed.
     */
    public static void loadData(final Context context) {
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, "http://content-server.example/api/controllers/ApiController.php?apiCall=0", null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray array;
                    JSONObject object;
                    System.out.println(response);

                    DataClass dataClass;

                    // When "results" is zero or less, nothing is downloaded, the local table is
                    // left as it is, and the firstLoad check is skipped.
                    int results = response.getInt("results");

                    final ArrayList<DataClass> al = new ArrayList<>();

                    if (results > 0) {
                        array = response.getJSONArray("data");

                        for (int i = 0; i < array.length(); ++i) {

                            object = (JSONObject) array.get(i);

                            int id = object.getInt("id");
                            final int type = object.getInt("type");
                            final int tableType = object.getInt("tableType");
                            int votes = object.getInt("votes");
                            final String name = object.getString("name");
                            String title = object.getString("title");

                            // Downloads are posted instead of started inline, so they begin only
                            // after the current callback has finished parsing. Type 0 is treated
                            // as an image and any other value as a video.
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (type == 0)
                                        loadImage(name, context);
                                    else
                                        loadVideo(name, context);
                                }
                            });

                            dataClass = new DataClass(id, type, tableType, votes, name, title);

                            al.add(dataClass);
                        }

                        // The insert runs off the callback thread and starts only after the loop
                        // has completed. If a parse exception occurs, control jumps to the catch
                        // and this insert never happens.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                TalroLixDatabase database = new TalroLixDatabase(context);
                                database.insertMainData(al);
                            }
                        }).start();

                        SharedPreferences sp = context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
                        // The flag defaults to true when it is absent, so FCM data is loaded on
                        // every successful response until other code stores false.
                        boolean firstLoad = sp.getBoolean("firstLoad", true);

                        if (firstLoad)
                            FireBaseMessagingService.loadFcmData(context);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });

        Volley.newRequestQueue(context).add(jsonObjectRequest);
    }

    /**
     * Returns without work when the name would resolve outside the cache folder or the file is
     * already cached. Otherwise Glide decodes the download into a Bitmap and saveImageToDisk
     * writes it.
     */
    public static void loadImage(final String name, final Context cont) {

        if (!isInAppFolder(name))
            return;

        File checkFile = getFile(name);

        if (checkFile.exists())
            return;

        Glide.with(cont)
                .asBitmap()
                .load("http://content-server.example/api/files/" + name)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        saveImageToDisk(resource, name);
                    }
                });
    }

    public static void loadVideo(final String name, final Context cont) {

        if (!isInAppFolder(name))
            return;

        File directory = new File(Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator + "data" + File.separator + packageName);
        boolean success = true;
        // If the folder is missing and mkdirs fails, the video is neither downloaded nor
        // thumbnailed.
        if (!directory.exists())
            success = directory.mkdirs();

        if (success) {
            File checkFile = getFile(name);

            // For a video that is already cached only the thumbnail step runs, and that step
            // returns early when the thumbnail exists.
            if (checkFile.exists())
                generateVideoThumbnail(name,cont);
            else {
                Uri downloadUri = Uri.parse("http://content-server.example/api/files/" + name);
                // The destination is the same file that getFile resolves, so the existence check
                // above matches it on the next load.
                Uri destinationUri = Uri.parse(Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator + "data" + File.separator + packageName + File.separator + name);
                DownloadRequest downloadRequest = new DownloadRequest(downloadUri)
                        .setDestinationURI(destinationUri)
                        .setPriority(DownloadRequest.Priority.HIGH)
                        .setDownloadListener(new DownloadStatusListener() {
                            @Override
                            public void onDownloadComplete(int id) {
                                generateVideoThumbnail(name, cont);
                            }

                            @Override
                            public void onDownloadFailed(int id, int errorCode, String errorMessage) {

                            }

                            @Override
                            public void onProgress(int id, long totalBytes, long downloadedBytes, int progress) {

                            }
                        });

                if (thinDownloadManager == null)
                    thinDownloadManager = new ThinDownloadManager();
                thinDownloadManager.add(downloadRequest);
            }
        }

    }

    /**
     * Always encodes JPEG at quality 100, whatever extension the name has. Nothing is written if
     * the name is rejected or the file already exists.
     */
    public static void saveImageToDisk(Bitmap bitmap, String fileName) {
        if (!isInAppFolder(fileName))
            return;

        File directory = new File(Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator + "data" + File.separator + packageName);
        boolean success = true;
        if (!directory.exists())
            success = directory.mkdirs();

        // This re-check means an existing file is never overwritten, even when the call comes
        // straight from a Glide callback.
        File check = getFile(fileName);

        if (check.exists())
            return;

        if (success) {
            final File file = new File(directory, fileName);

            try {

                OutputStream outputStream = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                outputStream.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Derives the thumbnail name from the text before the first dot. For example, "clip.v2.mp4"
     * splits into "clip", "v2" and "mp4", which gives "clipBitmap.jpg". The step does nothing if
     * the video is absent or the thumbnail already exists.
     */
    public static void generateVideoThumbnail(String fileName, Context context) {
        if (!isInAppFolder(fileName))
            return;

        File check = getFile(fileName);

        if (check.exists()) {
            // Pattern.quote makes the split use a literal dot and not the regex wildcard.
            String splitFileName[] = fileName.split(Pattern.quote("."));

            if (splitFileName.length == 0 || !isInAppFolder(splitFileName[0] + "Bitmap.jpg"))
                return;

            File rec = getFile(splitFileName[0] + "Bitmap.jpg");

            if (rec.exists())
                return;

            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator + "data" + File.separator + packageName + File.separator + fileName, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);

            try {
                // Scales to exactly 400x190 without filtering, so the aspect ratio of the source
                // frame is not kept.
                Bitmap resized = Bitmap.createScaledBitmap(bitmap, 400, 190, false);
                try {
                    OutputStream outputStream = new FileOutputStream(rec);
                    resized.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    outputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception ex) {
                // If extraction or scaling throws, any thumbnail file is deleted, and loadVideo is
                // called again only when that delete succeeds.
                boolean success = rec.delete();

                if (success)
                    loadVideo(fileName, context);
                ex.printStackTrace();
            }
        }
    }

    // File inside the app's folder under Android/data on external storage
    private static File getFile(String fileName) {
        return new File(new File(Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator + "data" + File.separator + packageName + File.separator), fileName);
    }

    /**
     * Compares canonical paths, so "." and ".." segments are resolved first. With packageName "p",
     * "a.jpg" resolves under .../p/ and passes, while "../a.jpg" resolves to a sibling of p and
     * fails. A name that resolves to the folder itself also fails, because the prefix includes a
     * trailing separator. A null name or an IOException returns false.
     */
    private static boolean isInAppFolder(String fileName) {
        if (fileName == null)
            return false;
        try {
            String base = new File(Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator + "data" + File.separator + packageName).getCanonicalPath();
            String path = getFile(fileName).getCanonicalPath();
            return path.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
}
