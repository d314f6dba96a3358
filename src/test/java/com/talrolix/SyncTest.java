/*
 * Tests Utils.loadData and the history sync against WebApiStandIn's sample folder. The first load
 * stores the content items by table type, downloads the media and writes a video thumbnail. It
 * also replaces any stored history and clears the firstLoad flag. A later load leaves history
 * untouched. File names that step out of the app folder are neither fetched nor written. The work
 * runs on other threads, so each test waits with waitFor.
 */
package com.talrolix;

import static com.talrolix.TestSupport.appFile;
import static com.talrolix.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.talrolix.classes.Constants;
import com.talrolix.classes.DataClass;
import com.talrolix.classes.FcmMessageClass;
import com.talrolix.classes.FireBaseMessagingService;
import com.talrolix.classes.Utils;
import com.talrolix.databases.TalroLixDatabase;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

// Content sync, history sync, video thumbnail, app folder rule
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    @Rule
    public final TestSupport api = new TestSupport();
    private Context context;
    private TalroLixDatabase database;
    private SharedPreferences preferences;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        database = new TalroLixDatabase(context);
        // The same preferences file from which loadData reads its firstLoad flag.
        preferences = context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Test
    public void firstLoadStoresItemsSavesFilesAndReplacesHistory() throws Exception {
        // An old entry for the first load to replace: afterwards history holds exactly the two
        // entries from history.txt, starting with "Welcome".
        database.insertSingleFcmItem(new FcmMessageClass("old", "Old", "NA", 9), null);
        // Registered before loading, since the thumbnail is taken at the path where waves.mp4 is
        // saved.
        TestSupport.giveVideoFrame(appFile("waves.mp4"));

        Utils.loadData(context);

        // For waves.mp4, the thumbnail is saved as wavesBitmap.jpg in the same folder.
        waitFor(() -> database.getData(1).size() == 2 && database.getFcmData().size() == 2
                && appFile("sunrise.png").exists() && appFile("forest.png").exists() && appFile("wavesBitmap.jpg").exists());
        assertEquals(List.of("Sunrise over the bay", "Waves at night"), titles(database.getData(0)));
        assertEquals(List.of("Forest trail", "Vote for the waves"), titles(database.getData(1)));
        // The saved video has the same length as the served file, so the download was not cut
        // short.
        assertEquals(new File("stubs/webapi/sample/files/waves.mp4").length(), appFile("waves.mp4").length());
        Bitmap thumbnail = BitmapFactory.decodeFile(appFile("wavesBitmap.jpg").getPath());
        assertEquals(400, thumbnail.getWidth());
        // The 160×90 frame given by giveVideoFrame is saved as a 400×190 thumbnail.
        assertEquals(190, thumbnail.getHeight());

        ArrayList<FcmMessageClass> history = database.getFcmData();
        assertEquals("Welcome", history.get(0).getTitle());
        assertEquals("sunrise.png", history.get(0).getFileName());
        // The second history line has an empty message and no file, and both are stored as "NA".
        assertEquals("NA", history.get(1).getMessage());
        assertEquals("NA", history.get(1).getFileName());
        // The flag reads true when absent, so a fresh install counts as a first load until
        // loadData writes false.
        assertFalse(preferences.getBoolean("firstLoad", true));
    }

    @Test
    public void laterLoadLeavesHistoryAlone() throws Exception {
        // apply updates the in-memory preferences at once, so loadData already reads false.
        preferences.edit().putBoolean("firstLoad", false).apply();

        Utils.loadData(context);

        waitFor(() -> database.getData(0).size() == 2 && appFile("sunrise.png").exists() && appFile("forest.png").exists());
        // With firstLoad false, nothing is fetched into history, which stays empty.
        assertTrue(database.getFcmData().isEmpty());
    }

    @Test
    public void namesLeavingTheAppFolderAreNeitherDownloadedNorSaved() throws Exception {
        // Each "../" name would resolve to the folder just above the app folder.
        Utils.loadImage("../sunrise.png", context);
        Utils.loadVideo("../waves.mp4", context);
        Utils.saveImageToDisk(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), "../saved.jpg");
        // the history sync pre-loads sunrise.png into the app folder: once it is there, the loads above have run too
        FireBaseMessagingService.loadFcmData(context);

        waitFor(() -> appFile("sunrise.png").exists());
        // appFile("../…") points above the app folder: nothing may have landed there.
        assertFalse(appFile("../sunrise.png").exists());
        assertFalse(appFile("../waves.mp4").exists());
        assertFalse(appFile("../saved.jpg").exists());
    }

    private static List<String> titles(List<DataClass> items) {
        List<String> titles = new ArrayList<>();
        for (DataClass item : items) {
            titles.add(item.getTitle());
        }
        return titles;
    }
}
