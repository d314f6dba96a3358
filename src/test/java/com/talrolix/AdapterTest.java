/*
 * Robolectric tests of the two list adapters, run against WebApiStandIn through the TestSupport
 * rule. CEAdapter rows show a title and an image, and type 1 items also show a play button over a
 * video thumbnail. A recycled row clears that button. VoteAdapter's check box sends a vote, stores
 * it and shows a toast. Each test builds a plain Activity and a ListView parent and calls getView
 * directly. It uses waitFor wherever images or votes finish on other threads.
 */
package com.talrolix;

import static com.talrolix.TestSupport.appFile;
import static com.talrolix.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talrolix.Adapters.CEAdapter;
import com.talrolix.Adapters.VoteAdapter;
import com.talrolix.classes.DataClass;
import com.talrolix.databases.TalroLixDatabase;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

// Content rows and voting
@RunWith(RobolectricTestRunner.class)
public class AdapterTest {
    @Rule
    public final TestSupport api = new TestSupport();
    private Activity activity;
    private ListView parent;

    @Before
    public void setUp() {
        // A fresh activity and parent for each test, so no row or view state carries over between
        // tests.
        activity = Robolectric.setupActivity(Activity.class);
        parent = new ListView(activity);
    }

    @Test
    public void contentRowsShowTitleImageAndVideoPlayButton() throws Exception {
        // Only local.png and waves.mp4 are put in the app folder, with local.png taken from
        // sunrise.png. forest.png is left out, so row 1's image has to be fetched from
        // WebApiStandIn's files folder.
        appFile("local.png").getParentFile().mkdirs();
        Files.copy(new File("stubs/webapi/sample/files/sunrise.png").toPath(), appFile("local.png").toPath());
        Files.copy(new File("stubs/webapi/sample/files/waves.mp4").toPath(), appFile("waves.mp4").toPath());
        // Without this, Robolectric's retriever has no frame to give, and the video row gets no
        // thumbnail.
        TestSupport.giveVideoFrame(appFile("waves.mp4"));
        // Arguments follow the item fields: id, type, tableType, votes, name, title. Type 1 marks
        // the video item.
        CEAdapter adapter = new CEAdapter(activity, R.layout.content_item, new ArrayList<>(Arrays.asList(
                new DataClass(1, 0, 0, 3, "local.png", "Local image"),
                new DataClass(3, 0, 0, 7, "forest.png", "Server image"),
                new DataClass(2, 1, 0, 5, "waves.mp4", "Video"))));

        View localRow = laidOut(adapter.getView(0, null, parent));
        View serverRow = laidOut(adapter.getView(1, null, parent));
        // The video row is not laid out: its thumbnail is already set when getView returns. The
        // Glide rows load only after layout and pre-draw.
        View videoRow = adapter.getView(2, null, parent);

        assertEquals("Local image", ((TextView) localRow.findViewById(R.id.fileName)).getText().toString());
        assertEquals(View.GONE, localRow.findViewById(R.id.videoPlayButton).getVisibility());
        assertEquals(View.VISIBLE, videoRow.findViewById(R.id.videoPlayButton).getVisibility());
        // The 160×90 frame comes back as a bitmap 400 pixels wide, matching the saved thumbnail
        // that SyncTest measures.
        assertEquals(400, ((BitmapDrawable) ((ImageView) videoRow.findViewById(R.id.mainImage)).getDrawable()).getBitmap().getWidth());
        // Glide finishes off the main thread, so this waits until both drawables are set.
        waitFor(() -> ((ImageView) localRow.findViewById(R.id.mainImage)).getDrawable() != null
                && ((ImageView) serverRow.findViewById(R.id.mainImage)).getDrawable() != null);
    }

    @Test
    public void recycledVideoRowHidesPlayButtonOnImageItem() {
        // Both items have tableType 1, so the same list serves CEAdapter and VoteAdapter in turn.
        ArrayList<DataClass> items = new ArrayList<>(Arrays.asList(
                new DataClass(2, 1, 1, 5, "waves.mp4", "Video"),
                new DataClass(3, 0, 1, 7, "forest.png", "Server image")));
        for (ArrayAdapter<DataClass> adapter : Arrays.<ArrayAdapter<DataClass>>asList(
                new CEAdapter(activity, R.layout.content_item, items), new VoteAdapter(activity, R.layout.vote_item, items))) {
            View row = adapter.getView(0, null, parent);
            assertEquals(View.VISIBLE, row.findViewById(R.id.videoPlayButton).getVisibility());
            // Passing the video row as convertView makes the adapter reuse it for the image item.
            // The play button must go back to GONE, or the image row would show it.
            assertEquals(View.GONE, adapter.getView(1, row, parent).findViewById(R.id.videoPlayButton).getVisibility());
        }
    }

    @Test
    public void voteIsSentStoredAndShown() throws Exception {
        TalroLixDatabase database = new TalroLixDatabase(activity);
        // Item 99 is not in items.txt, so WebApiStandIn answers its vote with a "no item" message
        // instead of success.
        VoteAdapter adapter = new VoteAdapter(activity, R.layout.vote_item, new ArrayList<>(Arrays.asList(
                new DataClass(3, 0, 1, 7, "forest.png", "Forest trail"),
                new DataClass(99, 0, 1, 0, "none.png", "Not on the server"))));
        CheckBox voteBox = adapter.getView(0, null, parent).findViewById(R.id.voteCheckBox);
        // No vote is stored for item 3 yet, so the box starts unchecked.
        assertFalse(voteBox.isChecked());

        voteBox.setChecked(true);
        // Checking the box sends a vote. Once the server confirms it, getVoteData(3) returns 1.
        waitFor(() -> database.getVoteData(3) == 1);
        assertEquals(activity.getString(R.string.voteSuccess), ShadowToast.getTextOfLatestToast());
        // On the server, item 3 goes from the 7 votes in its data line to 8.
        assertTrue(serverItems().contains("\"id\":3,\"type\":0,\"tableType\":1,\"votes\":8,"));

        voteBox.setChecked(false);
        // Unchecking sends a vote of -1. The stored value becomes -1 and the server total returns
        // to 7.
        waitFor(() -> database.getVoteData(3) == -1);
        assertTrue(serverItems().contains("\"id\":3,\"type\":0,\"tableType\":1,\"votes\":7,"));

        CheckBox refusedBox = adapter.getView(1, null, parent).findViewById(R.id.voteCheckBox);
        refusedBox.setChecked(true);
        waitFor(() -> activity.getString(R.string.voteFailed).equals(ShadowToast.getTextOfLatestToast()));
        // A refused vote only brings the failure toast. Nothing is stored, so the value stays -1,
        // as for an item never voted on.
        assertEquals(-1, database.getVoteData(99));
    }

    // Glide sizes a row's image once the row is laid out and about to draw
    private static View laidOut(View row) {
        // A fixed width of 400 and an unbounded height give the row a real size for Glide to
        // target.
        row.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());
        // No frame ever draws in a test, so the pre-draw pass Glide waits for is dispatched by
        // hand.
        row.getViewTreeObserver().dispatchOnPreDraw();
        return row;
    }

    private static String serverItems() throws IOException {
        // An app URL: the proxy that TestSupport sets sends it to WebApiStandIn, which lists the
        // items with the votes added so far.
        URL items = new URL("http://content-server.example/api/controllers/ApiController.php?apiCall=0");
        return new String(items.openStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
