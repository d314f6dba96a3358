/*
 * Drives the push path without Firebase. push starts FireBaseMessagingService with the message as
 * Intent extras, and the messaging stub turns them into an onMessageReceived call. The tests then
 * read the posted notifications from Robolectric's notification manager shadow and the stored
 * history from the database. They cover a plain push, a push with no file name, a push whose
 * picture is fetched from WebApiStandIn, and the rows of the history screen.
 */
package com.talrolix;

import static com.talrolix.TestSupport.appFile;
import static com.talrolix.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talrolix.classes.FcmMessageClass;
import com.talrolix.classes.FireBaseMessagingService;
import com.talrolix.databases.TalroLixDatabase;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// A push message, and the notification history screen
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    @Rule
    public final TestSupport api = new TestSupport();
    private Context context;
    private TalroLixDatabase database;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        // The application context, so the database and notification manager here are the same ones
        // the service uses.
        context = RuntimeEnvironment.getApplication();
        database = new TalroLixDatabase(context);
        // The shadow records every notification that the service posts.
        notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void pushIsNotifiedAndStored() {
        // "NA" is the file name used when there is no file. The test with a null file name shows
        // it being stored in that case too.
        push("Hello", "First message", "NA");

        List<Notification> posted = notifications.getAllNotifications();
        // Checked at once, without waitFor: with no file to fetch, the notification is already
        // posted when push returns.
        assertEquals(1, posted.size());
        assertEquals("Hello", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        // The message is carried as big text, not only as the short content text.
        assertEquals("First message", posted.get(0).extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        Intent opened = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        // Tapping the notification opens the history screen.
        assertEquals(NotificationActvity.class.getName(), opened.getComponent().getClassName());
        FcmMessageClass stored = database.getFcmData().get(0);
        assertEquals("Hello", stored.getTitle());
        assertEquals("First message", stored.getMessage());
        assertEquals("NA", stored.getFileName());
    }

    @Test
    public void pushWithoutFileNameIsNotifiedAndStoredAsNA() {
        // The data map then holds fileName with a null value, and the service stores "NA" in its
        // place.
        push("No file", "Only text", null);

        assertEquals(1, notifications.getAllNotifications().size());
        assertEquals("NA", database.getFcmData().get(0).getFileName());
    }

    @Test
    public void pushWithFileShowsAndSavesThePicture() throws Exception {
        push("Picture", "With a file", "forest.png");

        // The picture is fetched on another thread, so this waits until both the notification and
        // the saved file exist.
        waitFor(() -> notifications.getAllNotifications().size() == 1 && appFile("forest.png").exists());
        Notification posted = notifications.getAllNotifications().get(0);
        assertEquals("Picture", posted.extras.getString(Notification.EXTRA_TITLE));
        // The fetched picture is attached in big-picture style.
        assertNotNull(posted.extras.get(Notification.EXTRA_PICTURE));
        assertEquals("forest.png", database.getFcmData().get(0).getFileName());
    }

    @Test
    public void historyScreenListsStoredMessages() {
        // Constructor order is message, title, fileName, id: the first entry shows as title
        // "Welcome" and message "New pictures are in".
        database.insertFcmData(new ArrayList<>(Arrays.asList(
                new FcmMessageClass("New pictures are in", "Welcome", "sunrise.png", 1),
                new FcmMessageClass("NA", "Voting is open", "NA", 2))));

        ListView list = Robolectric.setupActivity(NotificationActvity.class).findViewById(R.id.notificationList);

        assertEquals(2, list.getAdapter().getCount());
        View withFile = list.getAdapter().getView(0, null, list);
        // The adapter prefixes each field with its label, as in "Title : " and "Message : ".
        assertEquals("Title : Welcome", ((TextView) withFile.findViewById(R.id.titleText)).getText().toString());
        assertEquals("Message : New pictures are in", ((TextView) withFile.findViewById(R.id.messageText)).getText().toString());
        assertEquals(View.VISIBLE, withFile.findViewById(R.id.image).getVisibility());
        // A row whose file name is "NA" hides its image view.
        assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.image).getVisibility());
    }

    // As the push service delivers it: an Intent started at the app's service
    private void push(String title, String message, String fileName) {
        Intent intent = new Intent(context, FireBaseMessagingService.class)
                .putExtra("title", title).putExtra("message", message).putExtra("fileName", fileName);
        // startCommand calls onStartCommand at once, and the stub calls onMessageReceived inside
        // it, so the push has been handled when this returns.
        Robolectric.buildService(FireBaseMessagingService.class, intent).create().startCommand(0, 1);
    }
}
