/*
 * Drives the splash activity Intro against the test content server. Each test starts from freshly
 * reset storage with the server running. startSplash builds Intro and steps the looper until the
 * first-start download popup shows, and the tests then check databases, files, preferences and the
 * next activity. tearDown restarts the server because two paths stop it, and startServer does
 * nothing when it already runs.
 */
package com.en.oniontech.CDGAutoGuide;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import com.en.oniontech.CDGAutoGuide.module.database.DBContentQuery;
import com.en.oniontech.CDGAutoGuide.module.database.DatabaseManager;
import com.en.oniontech.CDGAutoGuide.scene.Main;
import com.en.oniontech.common.util.SharedPreperenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import stubs.ContentServer;

/** Splash: database sync, notice, first-start download, cancel and server-down paths. */
@RunWith(RobolectricTestRunner.class)
public class IntroTest {

    private static final String DB = ApplicationContext.DB_PATH;
    private static final String SD = ApplicationContext.SD_PATH;

    private Intro intro;

    @Before
    public void setUp() {
        AppTestSupport.startServer();
        AppTestSupport.resetStorage();
    }

    @After
    public void tearDown() {
        AppTestSupport.startServer();
    }

    private Dialog downloadPopup() {
        Dialog d = ShadowDialog.getLatestDialog();
        // The download popup is recognised by its action button; a hidden latest dialog or any
        // other dialog yields null.
        return d != null && d.isShowing() && d.findViewById(R.id.btn_popup_down_action) != null ? d : null;
    }

    private Dialog startSplash() {
        intro = Robolectric.buildActivity(Intro.class).setup().get();
        assertTrue("splash ends in the download popup", AppTestSupport.runUntil(() -> downloadPopup() != null, 3000));
        return downloadPopup();
    }

    @Test
    public void splashSyncsDatabasesFetchesNoticeThenFirstStartDownloadOpensMain() {
        // By the time the popup shows, the database sync and the notice request have already
        // finished.
        Dialog popup = startSplash();

        // 101 said SPOT is 10.00.02: 201 fetched it, the stale copy is gone, the new one is opened
        assertEquals("100002", DatabaseManager.getInstance().getDBVersion("SPOT"));
        assertTrue(new File(DB + "SPOT_100002.db").exists());
        assertFalse(new File(DB + "SPOT_100001.db").exists());
        assertTrue(new File(DB + "COUR_100001.db").exists());
        DatabaseManager.getInstance().openDB("SPOT", true);
        Cursor c = DatabaseManager.getInstance().DBQuery(new DBContentQuery("CON_SPOT_CONTENT",
                new String[] { "CON_TITLE" }, "CON_ID = ?", new String[] { "215" }));
        assertTrue(c.moveToFirst());
        assertEquals("Restroom (Archery Field)", c.getString(0));
        c.close();
        DatabaseManager.getInstance().closeDB();

        // map database + 51 + 51 gallery files + one adult voice for each of the 6 story spots
        TextView count = popup.findViewById(R.id.text_popup_down_count);
        // 1 map database + 51 + 51 gallery files + 6 voices = 109.
        assertEquals("0/109", count.getText().toString());
        popup.findViewById(R.id.btn_popup_down_action).performClick();
        // A one-element array because the lambda can only capture effectively final locals; it
        // keeps the intent that runUntil saw.
        Intent[] next = new Intent[1];
        assertTrue(AppTestSupport.runUntil(() -> (next[0] = shadowOf(intro).getNextStartedActivity()) != null, 3000));

        assertEquals(Main.class.getName(), next[0].getComponent().getClassName());
        assertEquals("109/109", count.getText().toString());
        assertTrue(intro.isFinishing());
        // This preference records a finished first-start download; StartRulesTest sets it to get
        // the second-start path.
        assertTrue(SharedPreperenceUtil.getInstance().getBooleanValue("DEFALT", "DOWN"));
        assertTrue(new File(SD + "mapdata/db/img.sqlite").length() > 0);
        assertTrue(new File(SD + "download/res/gallery_img51_s.png").exists());
        assertTrue(new File(SD + "download/res/gallery_img51.png").exists());
        assertTrue(new File(SD + "download/voice/spot106_adult.mp3").exists());
        // Only adult voices belong to the first-start set; child voices come with Main's content
        // download.
        assertFalse(new File(SD + "download/voice/spot106_child.mp3").exists());
        // 301: the newest notice goes to Main
        assertArrayEquals(new String[] { "2", "Night walk", "The wall trail is lit every evening until 22:00." },
                next[0].getStringArrayExtra("NOTI_INFO"));
    }

    @Test
    public void cancelLeadsToFailPopupThatEndsTheApp() {
        Context app = RuntimeEnvironment.getApplication();
        // The shadow returns this list from getRunningAppProcesses, with the app's own process
        // marked as background.
        ActivityManager.RunningAppProcessInfo proc = new ActivityManager.RunningAppProcessInfo(
                app.getApplicationInfo().processName, 1, null);
        proc.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        ShadowActivityManager am = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
        am.setProcesses(Collections.singletonList(proc));

        Dialog popup = startSplash();
        popup.findViewById(R.id.btn_popup_down_cancle).performClick();
        assertFalse(popup.isShowing());

        AlertDialog fail = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(fail.isShowing());
        assertEquals(app.getString(R.string.defaul_down_false), shadowOf(fail).getMessage().toString());
        // The negative button is the only choice the fail dialog offers here, and it ends the app.
        fail.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(AppTestSupport.runUntil(() -> intro.isFinishing(), 10));
        assertNull(shadowOf(intro).getNextStartedActivity());
        // destroyManager asked for the package restart once the process went to the background
        assertTrue(AppTestSupport.runUntil(() -> app.getPackageName().equals(am.getBackgroundPackage()), 200));
        // Cancelling before any download leaves no map database behind.
        assertFalse(new File(SD + "mapdata/db/img.sqlite").exists());
    }

    @Test
    public void serverDownSplashStillEnds() throws Exception {
        // Stopped before the splash, so every request meets closed ports.
        AppTestSupport.stopServer();
        // a file recorded as half written by an earlier run is removed at the end of the splash
        File partial = new File(SD + "download/res/gallery_img1.png");
        partial.getParentFile().mkdirs();
        assertTrue(partial.createNewFile());
        // The path is stored as the one file an earlier run left half written.
        SharedPreperenceUtil.getInstance().setStringValue("FAILLIST", "SAVEFILE", partial.getPath());

        Dialog popup = startSplash();

        // With the server down the sync fails, so the assets' 100001 copy stays in use.
        assertEquals("100001", DatabaseManager.getInstance().getDBVersion("SPOT"));
        assertFalse(partial.exists());
        // The popup still opens with nothing downloaded.
        assertEquals("0/109", ((TextView) popup.findViewById(R.id.text_popup_down_count)).getText().toString());
    }

    @Test
    public void databaseWithNonLatinFileNameIsFetched() throws Exception {
        // the server lists SPOT under a Korean file name, which the 201 request carries back
        File data = Files.createTempDirectory("cdg-data").toFile();
        new File(data, "api/db").mkdirs();
        Files.copy(new File(ContentServer.dataDir(), "api/db/SPOT_100002.db").toPath(),
                new File(data, "api/db/SPOT_성곽_100002.db").toPath());
        // The server reads its data directory from this property, so it lists the renamed copy.
        System.setProperty("cdg.stub.data", data.getPath());
        try {
            startSplash();
            assertEquals("100002", DatabaseManager.getInstance().getDBVersion("SPOT"));
            assertTrue(new File(DB + "SPOT_성곽_100002.db").exists());
        } finally {
            // Cleared in finally so later tests get the default data even when an assertion fails.
            System.clearProperty("cdg.stub.data");
            AppTestSupport.delete(data);
        }
    }
}
