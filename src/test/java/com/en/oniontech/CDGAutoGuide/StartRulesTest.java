/*
 * Checks two rules the start depends on. errorCode sends one request through NetworkManager and
 * returns the error code of the NetworkErrorException it must throw. The second test prepares the
 * storage and preferences a completed first start leaves, then expects the splash to go to Main
 * without a popup or notice. setUp loads the managers so requests and preferences work without the
 * splash, and tearDown restarts the server that the first test stops.
 */
package com.en.oniontech.CDGAutoGuide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.en.oniontech.CDGAutoGuide.module.communication.NetworkContext;
import com.en.oniontech.CDGAutoGuide.module.communication.NetworkErrorException;
import com.en.oniontech.CDGAutoGuide.module.communication.NetworkManager;
import com.en.oniontech.CDGAutoGuide.scene.Main;
import com.en.oniontech.common.util.SharedPreperenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Hashtable;

/** Rules the start rests on: network error codes, and the second start. */
@RunWith(RobolectricTestRunner.class)
public class StartRulesTest {

    @Before
    public void setUp() {
        AppTestSupport.startServer();
        AppTestSupport.resetStorage();
        AppTestSupport.loadManagers();
    }

    @After
    public void tearDown() {
        AppTestSupport.startServer();
    }

    private static int errorCode(final int msg, final String dbName) {
        try {
            NetworkManager.getInstance().connectServer(new NetworkContext.NetworkDataController() {
                public int getMessageId() {
                    return msg;
                }

                public Hashtable<String, String> getData() {
                    Hashtable<String, String> t = new Hashtable<String, String>();
                    t.put("DB_FILENAME", dbName);
                    return t;
                }

                // Left empty because only the thrown exception matters.
                public void setResultData(int messageId, int resultCode, Object resultData) {
                }
            });
        } catch (NetworkErrorException e) {
            return e.getErrorCode();
        }
        // fail throws; the return after it is only there because the compiler cannot see that.
        fail("no error");
        return -1;
    }

    @Test
    public void networkFailuresReachTheCallerAsErrorCodes() {
        // an HTTP error status (404: the server has no such database) is reported as unknown
        assertEquals(NetworkErrorException.ERROR_CODE_UNKNOWN, errorCode(NetworkContext.MESSAGE_DOWN, "SPOT_999999.db"));
        AppTestSupport.stopServer();
        // With the server stopped the connection is refused, which surfaces as an IO error.
        assertEquals(NetworkErrorException.ERROR_CODE_IO, errorCode(NetworkContext.MESSAGE_INIT, ""));
    }

    @Test
    public void secondStartWithDataPresentAndNoticeSeenGoesStraightToMain() throws Exception {
        // Together these mark the first-start download as done and notice 2 as seen.
        SharedPreperenceUtil.getInstance().setBooleanValue("DEFALT", "DOWN", true);
        SharedPreperenceUtil.getInstance().setIntValue("NOTI_INFO", "NOTI_NUM", 2);
        String sd = ApplicationContext.SD_PATH;
        new File(sd + "mapdata/db").mkdirs();
        new File(sd + "download/res").mkdirs();
        // 1 map database + 51 × 2 gallery files = 103 files; empty ones are enough for the splash
        // to skip the download.
        new File(sd + "mapdata/db/img.sqlite").createNewFile();
        for (int i = 1; i <= 51; i++) {
            new File(sd + "download/res/gallery_img" + i + ".png").createNewFile();
            new File(sd + "download/res/gallery_img" + i + "_s.png").createNewFile();
        }

        Intro intro = Robolectric.buildActivity(Intro.class).setup().get();
        Intent[] next = new Intent[1];
        assertTrue(AppTestSupport.runUntil(() -> (next[0] = shadowOf(intro).getNextStartedActivity()) != null, 3000));

        assertEquals(Main.class.getName(), next[0].getComponent().getClassName());
        // No notice is passed on, because its number 2 is already stored as seen.
        assertNull(next[0].getStringArrayExtra("NOTI_INFO"));
        // Either no dialog was ever built or the last one is hidden.
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }
}
