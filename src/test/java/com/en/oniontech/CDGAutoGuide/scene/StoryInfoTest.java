/*
 * Drives the StoryInfo screen and the MyCastle and MyBookmark bookmark list inside Robolectric,
 * against a content server that AppTestSupport starts before each test and stops after it. The
 * static helpers open a story with an Intent carrying con_id, the con_ids sequence that prev and
 * next walk, call_page and con_is_adult. They then read labels, backgrounds and the SoundManager
 * player, which is shared across stories. Tests push the main looper forward with idle so timers,
 * seeks and async loads run. They check the voice source, image paging, bookmarks kept as a
 * "|"-joined MARK_LIST preference, and teardown of the player and timer.
 */
package com.en.oniontech.CDGAutoGuide.scene;

import static com.en.oniontech.CDGAutoGuide.scene.GuideTest.next;
import static com.en.oniontech.CDGAutoGuide.scene.GuideTest.open;
import static com.en.oniontech.CDGAutoGuide.scene.GuideTest.row;
import static com.en.oniontech.CDGAutoGuide.scene.GuideTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.en.oniontech.CDGAutoGuide.AppTestSupport;
import com.en.oniontech.CDGAutoGuide.ApplicationContext;
import com.en.oniontech.CDGAutoGuide.R;
import com.en.oniontech.common.resource.SoundManager;
import com.en.oniontech.common.util.SharedPreperenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import stubs.ContentServer;

/** Story details (images, text, voice, prev/next, related, panorama) and the bookmark list. */
@RunWith(RobolectricTestRunner.class)
public class StoryInfoTest {

    /**
     * Download folder under the app's storage path. Voices and images are looked up at DL +
     * "voice/..." and DL + "image/...", so tests seed files here to make the screen use local
     * copies.
     */
    static final String DL = ApplicationContext.SD_PATH + "download/";

    /**
     * Storage is reset before the server and managers load, so every test starts from the same
     * content. External storage is reported as mounted so the screen's file lookups under DL are
     * exercised.
     */
    @Before
    public void setUp() {
        AppTestSupport.startServer();
        AppTestSupport.resetStorage();
        AppTestSupport.loadManagers();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SoundManager.getInstance().setMediaPlayer(null);   // no player left from another test
        // the shadow player needs a duration per data source: 125 s for every voice
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(125000, 0));
    }

    /**
     * Drops the shared player reference and stops the server, so the next setUp starts from
     * nothing.
     */
    @After
    public void tearDown() {
        SoundManager.getInstance().setMediaPlayer(null);
        AppTestSupport.stopServer();
    }

    /**
     * Opens StoryInfo on story id, with ids as the prev/next sequence. The tests' voice files
     * carry the _adult suffix under con_is_adult 1.
     */
    static StoryInfo story(int id, int... ids) {
        return open(StoryInfo.class, new Intent().putExtra("con_id", id).putExtra("con_ids", ids)
                .putExtra("call_page", 1).putExtra("con_is_adult", 1));
    }

    static String label(StoryInfo s, int id) {
        return ((TextView) s.findViewById(id)).getText().toString();
    }

    static MediaPlayer player() {
        return SoundManager.getInstance().getMedia();
    }

    /**
     * Resource id the view's background was created from, so drawable swaps such as play_stop_btn
     * against paly_play_btn compare by id.
     */
    static int background(View v) {
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    /**
     * Advances the paused main looper by ms of fake time and runs every task due by then. idle(0)
     * runs only what is already queued.
     */
    static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void storyShowsImagesTextVoiceRelatedAndPanorama() throws Exception {
        // Seeding the voice here before the activity opens makes the screen play it from storage,
        // which the data-source assertion below checks.
        new File(DL + "voice").mkdirs();
        Files.copy(new File(ContentServer.dataDir(), "contents/TOUR/SPOT/voice/spot101_adult.mp3").toPath(),
                Paths.get(DL + "voice/spot101_adult.mp3"));   // a voice the content download fetched
        StoryInfo s = story(101, 101, 102, 103);
        assertEquals("North Gate", label(s, R.id.title_center_text));
        assertEquals("North Gate arch", label(s, R.id.text_imgtitle));
        // Two page dots, one per image of story 101, not one per id in con_ids.
        assertEquals(2, ((LinearLayout) s.findViewById(R.id.ll_point_page)).getChildCount());
        // voice from storage: playing, total and elapsed time, pause/play, seek
        assertEquals(DataSource.toDataSource(DL + "voice/spot101_adult.mp3"), shadowOf(player()).getDataSource());
        assertTrue(player().isPlaying());
        // The total comes from the 125000 ms media info: 125 s is 2 min 5 s, shown as "2:05".
        assertEquals("2:05", label(s, R.id.remaintime));
        // Three seconds of fake time let the screen's timer move the elapsed label to "0:03".
        idle(3000);
        assertEquals("0:03", label(s, R.id.starttime));
        View play = s.findViewById(R.id.play);
        // While playing, the button shows the stop drawable. One click pauses and swaps to the
        // play drawable, and a second click resumes.
        assertEquals(R.drawable.play_stop_btn, background(play));
        play.performClick();
        assertFalse(player().isPlaying());
        assertEquals(R.drawable.paly_play_btn, background(play));
        play.performClick();
        assertTrue(player().isPlaying());
        SeekBar bar = s.findViewById(R.id.progress);
        // The listener is called directly with fromUser true, as a drag would call it. 65000 ms is
        // 1 min 5 s, so the label reads "1:05".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 65000, true);
        idle(0);   // the shadow player seeks on the main looper
        assertEquals(65000, player().getCurrentPosition());
        assertEquals("1:05", label(s, R.id.starttime));

        ViewFlipper flipper = s.findViewById(R.id.viewFlipper);
        // Images arrive asynchronously, so runUntil polls up to 100 times until both are in the
        // flipper. By then the second image has been written to DL.
        assertTrue(AppTestSupport.runUntil(() -> flipper.getChildCount() == 2, 100));
        assertTrue(new File(DL + "image/spot101_2.png").length() > 0);
        // a right-to-left swipe shows the next image, its caption and page dot
        assertTrue(AppTestSupport.runUntil(() -> {
            // A touch from x 200 down to x 40 is a right-to-left swipe. The pair is retried up to
            // 20 times until child 1 is displayed.
            flipper.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 50, 0));
            flipper.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 40, 50, 0));
            return flipper.getDisplayedChild() == 1;
        }, 20));
        assertEquals("North Gate roof", label(s, R.id.text_imgtitle));
        LinearLayout dots = s.findViewById(R.id.ll_point_page);
        // After the swipe, the second dot carries page_p and the first carries page_n.
        assertEquals(R.drawable.page_n, background(dots.getChildAt(0)));
        assertEquals(R.drawable.page_p, background(dots.getChildAt(1)));

        // guide text
        s.findViewById(R.id.text_tap).performClick();
        ScrollView scroll = s.findViewById(R.id.scrollview_main_text);
        assertEquals(View.VISIBLE, scroll.getVisibility());
        assertTrue(((TextView) scroll.getChildAt(0)).getText().toString().startsWith("The north gate was"));

        // related stories share a tag ("gate" or "north"); choosing one opens it
        s.findViewById(R.id.more_btn).performClick();
        LinearLayout more = s.findViewById(R.id.ll_more);
        assertEquals(View.VISIBLE, more.getVisibility());
        // The list holds three children, and the related story is checked at index 1. Its label
        // joins a category and a title with "_".
        assertEquals(3, more.getChildCount());
        View related = more.getChildAt(1).findViewById(R.id.Btn_more);
        assertEquals("Free walk_East Sluice Gate", ((TextView) related).getText().toString());

        // the spot's one panorama opens directly
        s.findViewById(R.id.btn_title_pano).performClick();
        // next returns the Intent the screen started for DetailInfoGalleryPanorama. The URL points
        // at the panorama's index.html on the content server.
        Intent pano = next(s, DetailInfoGalleryPanorama.class);
        assertEquals("http://203.0.113.10/contents/TOUR/PANO/pano1/index.html", pano.getStringExtra("PANORAMA_URL"));

        // Choosing a related story reloads this same screen: the title changes, the panorama
        // button hides for this story, and its voice starts again.
        related.performClick();
        assertEquals("East Sluice Gate", label(s, R.id.title_center_text));
        assertEquals(View.INVISIBLE, s.findViewById(R.id.btn_title_pano).getVisibility());
        assertTrue(AppTestSupport.runUntil(() -> player() != null && player().isPlaying(), 100));
    }

    @Test
    public void nextAndPrevTakeVoiceFromAssetsOrStream() {
        StoryInfo s = story(101, 101, 102, 103);
        // Story 101's voice is not seeded here, so the test waits until it is playing instead of
        // checking at once.
        assertTrue(AppTestSupport.runUntil(() -> player() != null && player().isPlaying(), 100));
        s.findViewById(R.id.next).performClick();
        assertEquals("Watchtower Hill", label(s, R.id.title_center_text));
        // the assets' download/ holds this voice: copied to storage, then played from there
        assertTrue(new File(DL + "voice/spot102_adult.mp3").length() > 0);
        assertEquals(DataSource.toDataSource(DL + "voice/spot102_adult.mp3"), shadowOf(player()).getDataSource());
        assertTrue(player().isPlaying());

        s.findViewById(R.id.next).performClick();
        assertEquals("West Wall Path", label(s, R.id.title_center_text));
        assertTrue(AppTestSupport.runUntil(() -> player() != null && player().isPlaying(), 100));
        // Story 103 has no local voice, so the player is given the server URL as a Uri data
        // source. The pb_stream spinner is gone once the stream is prepared.
        String url = "http://203.0.113.10/contents/TOUR/SPOT/voice/spot103_adult.mp3";
        assertEquals(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(url)),
                shadowOf(player()).getDataSource());
        assertEquals("2:05", label(s, R.id.remaintime));
        assertEquals(View.GONE, s.findViewById(R.id.pb_stream).getVisibility());
        s.findViewById(R.id.next).performClick();   // last of con_ids: stays
        assertEquals("West Wall Path", label(s, R.id.title_center_text));

        s.findViewById(R.id.prev).performClick();   // within 3 s: previous story
        assertEquals("Watchtower Hill", label(s, R.id.title_center_text));
        // Five seconds of play cross the 3 s boundary, so the next prev click rewinds instead of
        // moving. idle(0) then runs the queued seek to 0 before the position is read.
        idle(5000);
        s.findViewById(R.id.prev).performClick();   // later: the same voice from the start
        idle(0);
        assertEquals("Watchtower Hill", label(s, R.id.title_center_text));
        assertEquals(0, player().getCurrentPosition());
    }

    /**
     * The button going from visible to invisible is how the screen shows that the story is now
     * marked.
     */
    static void bookmark(StoryInfo s) {
        View b = s.findViewById(R.id.bookmark_btn);
        assertEquals(View.VISIBLE, b.getVisibility());
        b.performClick();
        assertEquals(View.INVISIBLE, b.getVisibility());
    }

    /**
     * Raw MARK_LIST value: ids joined by "|" in the order they were added, or null once the last
     * one is removed.
     */
    static String marks() {
        return SharedPreperenceUtil.getInstance().getStringValue("BOOK_MARK_ID", "MARK_LIST");
    }

    /**
     * Reaches the list as a user would: MyCastle's third menu button starts MyBookmark, and that
     * started Intent is used to open it, so each call gives a freshly built list.
     */
    static MyBookmark bookmarks() {
        MyCastle my = open(MyCastle.class, new Intent());
        my.findViewById(R.id.btn_mycastle_menu3).performClick();
        return open(MyBookmark.class, next(my, MyBookmark.class));
    }

    /**
     * Reads the title of every row the list reports, in list order.
     */
    static String[] titles(MyBookmark b) {
        int n = GuideTest.count(b, R.id.listview_my_bookmark);
        String[] t = new String[n];
        for (int i = 0; i < n; i++) t[i] = text(row(b, R.id.listview_my_bookmark, i), R.id.text_list_bookmark_bar_title);
        return t;
    }

    /**
     * The third row button asks for confirmation, and its positive button deletes. Idling the
     * looper lets the list refresh before it is read.
     */
    static void remove(MyBookmark b, int pos) {
        row(b, R.id.listview_my_bookmark, pos).findViewById(R.id.btn_list_bookmark_bar_3).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bookmarksAddedAfterARemovalListTheRightSpots() {
        StoryInfo s = story(101, 101, 102, 103, 104);
        bookmark(s);
        // The first mark is stored without a separator; later ones are appended after "|".
        assertEquals("101", marks());
        s.findViewById(R.id.next).performClick();
        bookmark(s);
        s.findViewById(R.id.next).performClick();
        bookmark(s);
        assertEquals("101|102|103", marks());

        MyBookmark b = bookmarks();
        assertArrayEquals(new String[] { "North Gate", "Watchtower Hill", "West Wall Path" }, titles(b));
        // Row content shows the story's summary text.
        assertEquals("Watching from the hill", text(row(b, R.id.listview_my_bookmark, 1), R.id.text_list_bookmark_bar_content));
        // Removing the middle entry leaves "101|103", and the open list shrinks in place without
        // being reopened.
        remove(b, 1);
        assertEquals("101|103", marks());
        assertArrayEquals(new String[] { "North Gate", "West Wall Path" }, titles(b));

        // A mark added after a removal is appended to the shortened value. Reopening 103 shows its
        // button hidden because 103 is still marked.
        bookmark(story(104, 104));
        assertEquals("101|103|104", marks());
        assertEquals(View.INVISIBLE, story(103, 103).findViewById(R.id.bookmark_btn).getVisibility());

        b = bookmarks();
        assertArrayEquals(new String[] { "North Gate", "West Wall Path", "Old Archery Field" }, titles(b));
        // The first row button opens DetailInfoFindPlace with CON_ID. The second reopens StoryInfo
        // with all bookmarked ids as con_ids, so prev and next walk the bookmark list.
        row(b, R.id.listview_my_bookmark, 0).findViewById(R.id.btn_list_bookmark_bar_1).performClick();
        assertEquals(101, next(b, DetailInfoFindPlace.class).getIntExtra("CON_ID", 0));
        row(b, R.id.listview_my_bookmark, 2).findViewById(R.id.btn_list_bookmark_bar_2).performClick();
        Intent open = next(b, StoryInfo.class);
        assertEquals(104, open.getIntExtra("con_id", 0));
        assertArrayEquals(new int[] { 101, 103, 104 }, open.getIntArrayExtra("con_ids"));
        assertEquals(1, open.getIntExtra("call_page", 0));
    }

    @Test
    public void removingTheLastBookmarkClearsTheList() {
        bookmark(story(105, 105));
        MyBookmark b = bookmarks();
        remove(b, 0);
        // Deleting the only entry removes the stored value entirely, so marks() returns null.
        assertNull(marks());
        assertEquals(0, GuideTest.count(b, R.id.listview_my_bookmark));
        bookmark(story(106, 106));   // starts a new list without a separator
        assertEquals("106", marks());
        // Story 105 is no longer marked, so its bookmark button is offered again.
        assertEquals(View.VISIBLE, story(105, 105).findViewById(R.id.bookmark_btn).getVisibility());
    }

    @Test
    public void closedStoryStopsItsTimerAndCallHandling() {
        // opened without call_page: the voice plays on after back
        ActivityController<StoryInfo> c = Robolectric.buildActivity(StoryInfo.class, new Intent(RuntimeEnvironment.getApplication(),
                StoryInfo.class).putExtra("con_id", 102).putExtra("con_ids", new int[] { 102 })).setup();
        // After back and destroy, the seek bar must stay still for 3 s, and call-state changes
        // must not act on the player.
        StoryInfo s = c.get();
        assertTrue(player().isPlaying());
        s.onBackPressed();
        c.pause().stop().destroy();
        SeekBar bar = s.findViewById(R.id.progress);
        int at = bar.getProgress();
        idle(3000);
        assertEquals(at, bar.getProgress());
        // Pausing first turns the off-hook then idle sequence into a check on whether any call
        // handling still touches the player.
        player().pause();
        TelephonyManager tm = (TelephonyManager) s.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(player().isPlaying());   // a call ending later does not restart it
    }

    @Test
    public void failedStreamWithoutMobileRadioLeavesPrevHarmless() {
        String url = "http://203.0.113.10/contents/TOUR/SPOT/voice/spot103_adult.mp3";
        // The shadow player throws IOException for the stream URL, so preparing story 103's voice
        // fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(url)),
                new IOException("no connection"));
        ActivityController<StoryInfo> c = Robolectric.buildActivity(StoryInfo.class, new Intent(RuntimeEnvironment.getApplication(),
                StoryInfo.class).putExtra("con_id", 103).putExtra("con_ids", new int[] { 103 }).putExtra("call_page", 1));
        // This runs before setup so that onCreate already finds no mobile network and shows the
        // Wi-Fi icon.
        shadowOf((ConnectivityManager) c.get().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);   // a Wi-Fi-only device
        StoryInfo s = c.setup().get();
        assertEquals(R.drawable.wifi_icon, background(s.findViewById(R.id.img_status)));
        // The failure is reported asynchronously, so the test waits up to 100 polls for the alert.
        assertTrue(AppTestSupport.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 100));   // retry notice
        // The failed player is not kept in SoundManager.
        assertNull(player());
        s.findViewById(R.id.prev).performClick();   // first story and nothing to restart: stays
        assertEquals("West Wall Path", label(s, R.id.title_center_text));
    }

    @Test
    public void storyShowsStoredImagesWhenADownloadFails() throws Exception {
        // Only the first image is seeded. Stopping the server makes the second download fail, yet
        // the flipper still gets two children, and the first holds a decoded bitmap read from DL.
        new File(DL + "image").mkdirs();
        Files.copy(new File(ContentServer.dataDir(), "contents/TOUR/SPOT/image/spot102_1.png").toPath(),
                Paths.get(DL + "image/spot102_1.png"));
        AppTestSupport.stopServer();   // spot102_2.png cannot be fetched
        ViewFlipper flipper = story(102, 102).findViewById(R.id.viewFlipper);
        assertTrue(AppTestSupport.runUntil(() -> flipper.getChildCount() == 2, 100));
        assertNotNull(((BitmapDrawable) ((ImageView) flipper.getChildAt(0)).getDrawable()).getBitmap());
    }

    @Test
    public void storyWithoutTextForTheAgeStillOpens() {
        // Deleting the text row for age group 2 and opening with con_is_adult 2 leaves the title
        // shown and hides the related-stories button.
        AppTestSupport.exec("SPOT", "DELETE FROM CON_SPOT_CONTENT_TEXT WHERE CON_ID = 106 AND CON_IS_ADULT = 2");
        StoryInfo s = open(StoryInfo.class, new Intent().putExtra("con_id", 106).putExtra("con_ids", new int[] { 106 })
                .putExtra("call_page", 1).putExtra("con_is_adult", 2));
        assertEquals("South Gate", label(s, R.id.title_center_text));
        assertEquals(View.INVISIBLE, s.findViewById(R.id.more_btn).getVisibility());
    }

    @Test
    public void backWhileTheNextVoiceStreamsReleasesThePlayer() {
        StoryInfo s = story(102, 102, 103);
        // The player is kept here so its state can be checked after SoundManager drops it.
        MediaPlayer voice = player();
        // a call the player's state does not allow fails, as it throws on a device
        shadowOf(voice).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        // Tasks given to the AsyncTask executor are dropped, so the stream for story 103 never
        // finishes preparing.
        ShadowPausedAsyncTask.overrideExecutor(r -> { });   // the stream is still loading
        s.findViewById(R.id.next).performClick();   // stops the voice; 103's is streamed
        s.onBackPressed();
        // END is the released state. Under ASSERT, any call made on the old player in a state that
        // forbids it fails the test.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(voice).getState());
        assertNull(player());
    }
}
