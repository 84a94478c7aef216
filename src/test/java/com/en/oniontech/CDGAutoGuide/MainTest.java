/*
 * Drives Main directly with a chosen notice intent. setUp resets storage and runs loadManagers,
 * because Main relies on databases the splash would otherwise have opened. open keeps the
 * ActivityController so a test can drive later lifecycle steps. The download tests read the latest
 * dialog, click its action button and step the looper until the popup closes. Two tests point the
 * server at other data through cdg.stub.data, which tearDown clears.
 */
package com.en.oniontech.CDGAutoGuide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.en.oniontech.CDGAutoGuide.scene.CastleGuide;
import com.en.oniontech.CDGAutoGuide.scene.CastleInfo;
import com.en.oniontech.CDGAutoGuide.scene.Info;
import com.en.oniontech.CDGAutoGuide.scene.Main;
import com.en.oniontech.CDGAutoGuide.scene.MyCastle;
import com.en.oniontech.common.util.SharedPreperenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.stream.Stream;

import stubs.ContentServer;

/** Main: notice, content download (and its failure), menu buttons, back. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

    private static final String SD = ApplicationContext.SD_PATH;
    private Main main;
    private ActivityController<Main> ctl;

    @Before
    public void setUp() {
        AppTestSupport.startServer();
        AppTestSupport.resetStorage();
        AppTestSupport.loadManagers();
    }

    @After
    public void tearDown() {
        System.clearProperty("cdg.stub.data");
    }

    private Main open(String[] notice) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Main.class);
        // A null notice is allowed and stands for "no new notice".
        intent.putExtra("NOTI_INFO", notice);
        ctl = Robolectric.buildActivity(Main.class, intent).setup();
        return main = ctl.get();
    }

    private Dialog downloadPopup() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && d.findViewById(R.id.btn_popup_down_action) != null ? d : null;
    }

    @Test
    public void newNoticeShownOnceThenDownloadPopup() {
        open(new String[] { "2", "Night walk", "Lit until 22:00." });
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        assertEquals("Night walk", shadowOf(notice).getTitle().toString());
        // The stored number stays 0 until the notice is acknowledged.
        assertEquals(0, SharedPreperenceUtil.getInstance().getIntValue("NOTI_INFO", "NOTI_NUM"));

        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppTestSupport.runUntil(() -> !notice.isShowing(), 10));
        // After the click the stored number is 2, the first element of the notice array.
        assertEquals(2, SharedPreperenceUtil.getInstance().getIntValue("NOTI_INFO", "NOTI_NUM"));
        // The content download popup only appears once the notice is closed.
        assertTrue(downloadPopup() != null);

        // back from the usage guide: the notice stays acknowledged
        main.findViewById(R.id.btn_main_4).performClick();
        // Simulates coming back from the usage guide; assertSame then shows that resume built no
        // new alert.
        ctl.pause().stop().restart().start().resume();
        assertSame(notice, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(notice.isShowing());
    }

    @Test
    public void contentDownloadFetchesTheRestThenHidesTheButton() {
        open(null);
        View button = main.findViewById(R.id.btn_main_down);
        assertEquals(View.VISIBLE, button.getVisibility());
        Dialog popup = downloadPopup();
        TextView count = popup.findViewById(R.id.text_popup_down_count);
        // 6 spot thumbs, 12 images, 12 voices, 2 movies, 3 panorama thumbs, 3 course images
        assertEquals("0/38", count.getText().toString());

        popup.findViewById(R.id.btn_popup_down_action).performClick();
        assertTrue(AppTestSupport.runUntil(() -> !popup.isShowing(), 3000));

        assertEquals("38/38", count.getText().toString());
        // The button is hidden once all 38 files are in place.
        assertEquals(View.GONE, button.getVisibility());
        for (String f : new String[] { "thum/spot/spot106_1_s.png", "image/spot106_2.png", "voice/spot106_child.mp3",
                "movie/movie2.mp4", "thum/pano/pano3_s.png", "thum/course/course3.png" }) {
            assertTrue(f, new File(SD + "download/" + f).length() > 0);
        }
    }

    @Test
    public void failedContentDownloadKeepsDoneFilesAndTheButton() throws Exception {
        // the server lacks movie1.mp4, fetched right after the last voice file
        Path copy = Files.createTempDirectory("cdg-data");
        Path src = ContentServer.dataDir().toPath();
        // The cast to Iterable lets a for-each body throw IOException, which a forEach lambda
        // could not. try-with-resources closes the walk.
        try (Stream<Path> all = Files.walk(src)) {
            for (Path p : (Iterable<Path>) all::iterator) {
                if (Files.isRegularFile(p) && !p.endsWith("movie1.mp4")) {
                    Files.createDirectories(copy.resolve(src.relativize(p)).getParent());
                    // relativize keeps the data layout, so the server finds every file but
                    // movie1.mp4 at its usual path.
                    Files.copy(p, copy.resolve(src.relativize(p)));
                }
            }
        }
        System.setProperty("cdg.stub.data", copy.toString());

        open(null);
        Dialog popup = downloadPopup();
        popup.findViewById(R.id.btn_popup_down_action).performClick();
        assertTrue(AppTestSupport.runUntil(() -> !popup.isShowing(), 3000));

        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.map_data_retry), shadowOf(retry).getMessage().toString());
        // The failure leaves the download button visible for another try.
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_main_down).getVisibility());
        // Files finished before the failure are kept.
        assertTrue(new File(SD + "download/voice/spot106_child.mp3").length() > 0);
        // The missing file leaves nothing behind.
        assertFalse(new File(SD + "download/movie/movie1.mp4").exists());
        AppTestSupport.delete(copy.toFile());
    }

    @Test
    public void menuButtonsOpenTheFourScreensAndBackEndsTheApp() {
        open(null);
        int[] buttons = { R.id.btn_main_1, R.id.btn_main_2, R.id.btn_main_3, R.id.btn_main_4 };
        Class<?>[] screens = { CastleInfo.class, CastleGuide.class, MyCastle.class, Info.class };
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            // Each call to getNextStartedActivity takes the next intent off the queue, so it sees
            // only this click's screen.
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }

        Context app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningAppProcessInfo proc = new ActivityManager.RunningAppProcessInfo(
                app.getApplicationInfo().processName, 1, null);
        // Same background process setup as in IntroTest's cancel test; here back on Main must lead
        // to the same package restart.
        proc.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        ShadowActivityManager am = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
        am.setProcesses(Collections.singletonList(proc));
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertTrue(AppTestSupport.runUntil(() -> app.getPackageName().equals(am.getBackgroundPackage()), 200));
    }
}
