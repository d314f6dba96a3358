/*
 * Handles Firebase push messages and fetches the stored message history. onMessageReceived reads
 * title, message and fileName from the data payload, shows a notification and saves the message
 * through TalroLixDatabase. When a file is attached, the notification waits until Glide has loaded
 * the picture from the server. It is then shown in BigPictureStyle and the picture is saved to the
 * app folder. loadFcmData fetches the full list, stores it, queues a download for each attachment
 * and clears the firstLoad preference. isInsideAppFolder checks every file name before it becomes
 * a path on disk.
 */
package com.talrolix.classes;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.talrolix.NotificationActvity;
import com.talrolix.R;
import com.talrolix.databases.TalroLixDatabase;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FireBaseMessagingService extends FirebaseMessagingService {
    /**
     * An instance field, so the counter starts again at 0 whenever the service object is
     * recreated.
     */
    int notificationId = 0;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        System.out.println("message received");
        System.out.println(remoteMessage.getData());

        // Messages without data entries are not shown or stored here.
        if(remoteMessage.getData().size()>0) {
            String title = remoteMessage.getData().get("title");
            String message = remoteMessage.getData().get("message");
            String fileName = remoteMessage.getData().get("fileName");
            // A missing fileName becomes "NA", which sendNotification and NotificationAdapter read
            // as no attachment.
            if(fileName == null){
                fileName = "NA";
            }

            // The push payload carries no id, so 0 is used.
            FcmMessageClass fmc = new FcmMessageClass(message, title, fileName, 0);
            sendNotification(fmc);

            // With an attachment, the notification has not yet been shown at this point, because
            // the picture load was only posted to the main thread.
            new TalroLixDatabase(this).insertSingleFcmItem(fmc, null);
        }

    }

    private void sendNotification(final FcmMessageClass fcmMessageClass){
        // Each message gets a new id, so its notification does not replace an earlier one. The
        // final copy keeps this message's id for the later Glide callback even if another message
        // increments the counter first.
        notificationId++;
        final int shownNotificationId = notificationId;

        final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Channels exist only from Android O on. Creating the same channel id again on each
        // message is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("notificationChannel", "NotificationsOne", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // The builder's channel id must match the channel created above. Sound and PRIORITY_MAX
        // take effect below O, while from O on the channel's importance applies.
        final NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, "notificationChannel")
                        .setSmallIcon(R.drawable.ic_notification)
                        .setColor(getResources().getColor(android.R.color.holo_red_light))
                        .setSound(alarmSound)
                        .setContentTitle(fcmMessageClass.getTitle())
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setAutoCancel(true)
                        .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(fcmMessageClass.getMessage()));

        Intent intent = new Intent(this, NotificationActvity.class);
        // Tapping opens NotificationActvity in a new task and clears any activities above an
        // existing instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Using notificationId as the request code gives each notification its own PendingIntent,
        // and FLAG_ONE_SHOT lets it fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_ONE_SHOT);

        mBuilder.setContentIntent(pendingIntent);

        if(!(fcmMessageClass.getFileName().equals("NA"))){
            // Glide must be started on the main thread; the notification is shown once the picture is loaded
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Glide.get(getApplicationContext()).clearMemory();

                    Glide.with(getApplicationContext()).asBitmap().load(Constants.BASE_URL+"files/"+fcmMessageClass.getFileName()).into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            // This replaces the BigTextStyle set on the builder, so the expanded
                            // notification shows the picture instead of the long text.
                            mBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(resource));

                            notificationManager.notify(shownNotificationId, mBuilder.build());

                            // Saving is posted to run later on the main looper, after the
                            // notification has been shown.
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    // The file name comes from the push, so it is written to disk
                                    // only if it resolves inside the app folder.
                                    if(isInsideAppFolder(fcmMessageClass.getFileName())) {
                                        Utils.saveImageToDisk(resource, fcmMessageClass.getFileName());
                                    }
                                }
                            });
                        }
                    });
                }
            });
        }else{
            // Without an attachment, the notification is shown at once.
            notificationManager.notify(notificationId, mBuilder.build());
        }

    }

    /**
     * Static, so it can be called with any Context without a running service.
     */
    public static void loadFcmData(final Context context){
        String mURL = Constants.BASE_URL+"controllers/ApiController.php?fcmData=1";

        JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.GET, mURL, null, new Response.Listener<JSONObject>() {
            @SuppressLint("CommitPrefEdits")
            @Override
            public void onResponse(JSONObject response) {
                try{
                    // The response must have a "data" array. Without it the outer catch drops the
                    // whole response and nothing is stored.
                    JSONArray jsonArray = response.getJSONArray("data");

                    ArrayList<FcmMessageClass> messagesList = new ArrayList<>();

                    for(int i=0; i<jsonArray.length(); i++){
                        JSONObject object = jsonArray.getJSONObject(i);
                        // message and fileName fall back to "NA" when absent. title and id are
                        // required, and a missing one aborts the whole list through the outer
                        // catch, so no message from this response is stored.
                        String message = "NA", title, fileName = "NA";

                        try{
                            message = object.getString("message");
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                        title = object.getString("title");

                        final int id = object.getInt("id");

                        try{
                            fileName = object.getString("file");
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                        FcmMessageClass fcmMessageClass = new FcmMessageClass(message, title, fileName, id);
                        messagesList.add(fcmMessageClass);

                        // A download is queued only for attachments whose name resolves inside the
                        // app folder.
                        if(!(fileName.equals("NA")) && isInsideAppFolder(fileName)){
                            final String finalFileName = fileName;

                            // Volley delivers responses on the main thread, so each download is
                            // posted there and starts after the loop and the database write have
                            // finished.
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    Utils.loadImage(finalFileName, context);
                                }
                            });
                        }

                    }

                    // All messages are stored in one call, after every entry has parsed.
                    new TalroLixDatabase(context).insertFcmData(messagesList);
                    SharedPreferences preferences = context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
                    // firstLoad defaults to true and becomes false after the first response that
                    // parses fully. A failed request leaves it unchanged.
                    boolean firstLoad = preferences.getBoolean("firstLoad", true);
                    if(firstLoad){
                        preferences.edit().putBoolean("firstLoad", false).apply();
                    }

                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            // Request errors are ignored, and nothing is stored.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

        // Every call creates a new RequestQueue for this single request.
        Volley.newRequestQueue(context).add(objectRequest);
    }

    /**
     * Gives false for null, for names whose canonical path leaves the app folder (for example
     * "../x") and for any IOException. A plain name such as "pic.jpg" gives true.
     */
    private static boolean isInsideAppFolder(String fileName){
        if(fileName == null){
            return false;
        }
        File base = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + Utils.packageName + "/");
        try{
            String basePath = base.getCanonicalPath() + File.separator;
            return new File(base, fileName).getCanonicalPath().startsWith(basePath);
        }catch (IOException e){
            return false;
        }
    }
}
