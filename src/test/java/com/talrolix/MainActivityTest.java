/*
 * Starts MainActivity over a database seeded with one content item, one vote item and a stored
 * vote on that item. It checks that each list holds exactly its own stored row, that the vote
 * row's box is checked, and that the application object set Utils.packageName before the activity
 * ran.
 */
package com.talrolix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.talrolix.classes.DataClass;
import com.talrolix.classes.Utils;
import com.talrolix.databases.TalroLixDatabase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public final TestSupport api = new TestSupport();

    @Test
    public void startShowsStoredItemsInBothLists() {
        TalroLixDatabase database = new TalroLixDatabase(RuntimeEnvironment.getApplication());
        database.insertMainData(new ArrayList<>(Arrays.asList(
                new DataClass(1, 0, 0, 3, "a.png", "Content item"),
                new DataClass(3, 0, 1, 7, "b.png", "Vote item"))));
        // A stored vote of 1 for item 3 is what makes the vote row's box show as checked.
        database.insertVote(new DataClass(3, 1));

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        // Set in the application's onCreate, so it holds before the activity starts.
        assertEquals("com.talrolix", Utils.packageName);
        View contentRow = row(activity.findViewById(R.id.contentList));
        assertEquals("Content item", ((TextView) contentRow.findViewById(R.id.fileName)).getText().toString());
        View voteRow = row(activity.findViewById(R.id.voteList));
        assertEquals("Vote item", ((TextView) voteRow.findViewById(R.id.fileName)).getText().toString());
        assertTrue(((CheckBox) voteRow.findViewById(R.id.voteCheckBox)).isChecked());
    }

    private static View row(ListView list) {
        // One row in each list shows that each table type went only to its own list.
        assertEquals(1, list.getAdapter().getCount());
        return list.getAdapter().getView(0, null, list);
    }
}
