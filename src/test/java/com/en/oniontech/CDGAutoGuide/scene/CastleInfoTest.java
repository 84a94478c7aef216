/*
 * The tests walk the castle-info screens the way a user reaches them. Each screen is built from
 * the intent the previous screen started (open and clickNext), so its extras carry over. Helpers
 * build multi-pointer MotionEvents for swipes and pinches, read a ZoomView's zoom from its image
 * matrix, write files under ROOT in place of the first-start download, and advance the main looper
 * by a given time. Before each test, storage is reset and the managers are reloaded. After each
 * test, the local server is stopped, which only the panorama test starts. Tests that depend on
 * content read their expected values from the SPOT database first, so the assertions follow
 * whatever rows it holds.
 */
package com.en.oniontech.CDGAutoGuide.scene;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;
import android.widget.ViewFlipper;

import com.en.oniontech.CDGAutoGuide.AppTestSupport;
import com.en.oniontech.CDGAutoGuide.R;
import com.en.oniontech.CDGAutoGuide.module.database.DBContentQuery;
import com.en.oniontech.CDGAutoGuide.module.database.DatabaseManager;
import com.en.oniontech.CDGAutoGuide.scene.component.ZoomView;
import com.en.oniontech.common.resource.BitmapManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** Castle info screens: menu, brochure pages, videos, transport map, gallery, panoramas, usage guide. */
@RunWith(RobolectricTestRunner.class)
public class CastleInfoTest {

    /**
     * The download folder where the screens look for downloaded movies, gallery images and
     * panorama thumbnails.
     */
    static final String ROOT = "/sdcard/.com.en.oniontech.CDGAutoGuide/download/";

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetStorage();
        AppTestSupport.loadManagers();
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.stopServer();
    }

    /**
     * Clicks the button, asserts the started intent targets the expected activity, and builds that
     * activity from the same intent, so extras reach it as in real navigation.
     */
    static <T extends Activity> T open(Activity from, View button, Class<T> expected) {
        button.performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /**
     * Returns the intent the click started. Robolectric gives null if nothing was started.
     */
    static Intent clickNext(Activity a, int id) {
        a.findViewById(id).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Casts to ImageView and BitmapDrawable, so it fails with ClassCastException if the view shows
     * anything else.
     */
    static Bitmap shown(View v) {
        return ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
    }

    /**
     * Advances the main-looper clock by ms and runs every task that falls due in that time.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A touch event with one pointer per (x, y) pair. */
    static MotionEvent ev(int action, float... xy) {
        // One pointer per x,y pair. An odd trailing value is ignored.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            p[i] = new MotionEvent.PointerProperties();
            p[i].id = i;
            c[i] = new MotionEvent.PointerCoords();
            c[i].x = xy[2 * i];
            c[i].y = xy[2 * i + 1];
        }
        long t = SystemClock.uptimeMillis();
        // The action may carry a pointer index in its upper bits, as in pinch. x and y precision
        // are set to 1.
        return MotionEvent.obtain(t, t, action, n, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Only DOWN and UP are sent, both at y 200. Screens judge the swipe by the x difference: 200
     * to 100 is a 100 px swipe to the left.
     */
    static void swipe(Activity a, float fromX, float toX) {
        a.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, fromX, 200));
        a.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, toX, 200));
    }

    /** Two fingers 40 px apart spread to 320 px (8x), then the second lifts. */
    static void pinch(Activity a) {
        // Pointer index 1 shifted into the action bits, so POINTER_DOWN and POINTER_UP refer to
        // the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        a.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 130, 200));
        a.dispatchTouchEvent(ev(MotionEvent.ACTION_POINTER_DOWN | second, 130, 200, 170, 200));
        // Both fingers move in one event: the first from 130 to 0, the second from 170 to 320.
        a.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, 0, 200, 320, 200));
        a.dispatchTouchEvent(ev(MotionEvent.ACTION_POINTER_UP | second, 0, 200, 320, 200));
        a.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, 0, 200));
    }

    /**
     * Reads only the x scale and assumes the view zooms x and y alike.
     */
    static float scale(ZoomView z) {
        float[] v = new float[9];
        z.getImageMatrix().getValues(v);
        return v[Matrix.MSCALE_X];
    }

    static void writeFile(String path, byte[] data) throws Exception {
        File f = new File(path);
        // Creates the missing folders first. Existing files are overwritten.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
    }

    /**
     * A real 4 by 4 PNG, so the screens that decode these files get a bitmap rather than a decode
     * failure.
     */
    static byte[] png() throws Exception {
        Bitmap b = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    static Main main() {
        return Robolectric.buildActivity(Main.class).setup().get();
    }

    @Test
    public void castleInfoRotatesThumbnailsAndOpensMenusAndTabs() {
        Main main = main();
        Intent i = clickNext(main, R.id.btn_main_1);
        assertEquals(CastleInfo.class.getName(), i.getComponent().getClassName());
        ActivityController<CastleInfo> c = Robolectric.buildActivity(CastleInfo.class, i).setup();
        CastleInfo info = c.get();
        BitmapManager bm = BitmapManager.getInstance();
        int[] gallery = { R.drawable.gallery_main_img1, R.drawable.gallery_main_img2, R.drawable.gallery_main_img3, R.drawable.gallery_main_img1 };
        int[] pano = { R.drawable.panorama_main_img1, R.drawable.panorama_main_img2, R.drawable.panorama_main_img3, R.drawable.panorama_main_img1 };
        // Each pause and resume moves both thumbnails one step: img1, img2, img3, then back to
        // img1. assertSame works because BitmapManager is expected to hand out the same cached
        // Bitmap for the same resource.
        for (int n = 0; n < 4; n++) {
            if (n > 0) c.pause().resume();
            assertSame(bm.getBitmap(gallery[n]), shown(info.findViewById(R.id.imgview_castle_info_gallery)));
            assertSame(bm.getBitmap(pano[n]), shown(info.findViewById(R.id.imgview_castle_info_panorama)));
        }
        View tab1 = info.findViewById(R.id.gnb_depth1_btn1);
        // The current tab shows pressed and ignores clicks.
        assertTrue(tab1.isPressed());
        assertFalse(tab1.isClickable());

        assertEquals(Brochure.class.getName(), clickNext(info, R.id.btn_castleinfo_menu1).getComponent().getClassName());
        Intent g = clickNext(info, R.id.btn_castleinfo_menu2);
        assertEquals(GalleryView.class.getName(), g.getComponent().getClassName());
        assertEquals(0, g.getIntExtra("GALLERY_UI_INDEX", -1));
        Intent p = clickNext(info, R.id.btn_castleinfo_menu3);
        assertEquals(PanoramaView.class.getName(), p.getComponent().getClassName());
        // The gallery and panorama screens receive the same index extra, 0 and 1, to tell them
        // apart.
        assertEquals(1, p.getIntExtra("GALLERY_UI_INDEX", -1));
        assertEquals(PuzzleSelect.class.getName(), clickNext(info, R.id.btn_castleinfo_menu4).getComponent().getClassName());
        // Opening the puzzle keeps CastleInfo open, while the top-level tab below finishes it.
        assertFalse(info.isFinishing());
        assertEquals(MyCastle.class.getName(), clickNext(info, R.id.gnb_depth1_btn3).getComponent().getClassName());
        assertTrue(info.isFinishing());
    }

    @Test
    public void brochurePagesSwipeWithoutWrappingAndNotWhileZoomed() {
        Brochure brochure = Robolectric.buildActivity(Brochure.class).setup().get();
        assertEquals("Digital Brochure", text(brochure, R.id.title_center_text));
        View tab1 = brochure.findViewById(R.id.gnb_depth2_info_btn1);
        assertTrue(tab1.isPressed());
        assertFalse(tab1.isClickable());
        int[] menus = { R.id.btn_brochure_menu1, R.id.btn_brochure_menu2, R.id.btn_brochure_menu3 };
        // Page counts for brochure menus 1 to 3. Each page is one flipper child, and the title
        // starts at "1/count".
        int[] pages = { 4, 8, 2 };
        for (int m = 0; m < 3; m++) {
            DetailInfoZoom zoom = open(brochure, brochure.findViewById(menus[m]), DetailInfoZoom.class);
            assertEquals("1/" + pages[m], text(zoom, R.id.title_center_text));
            assertEquals(pages[m], ((ViewFlipper) zoom.findViewById(R.id.flip_detail_info)).getChildCount());
        }
        Intent tab = clickNext(brochure, R.id.gnb_depth2_info_btn4);
        assertEquals(PanoramaView.class.getName(), tab.getComponent().getClassName());
        assertEquals(1, tab.getIntExtra("GALLERY_UI_INDEX", -1));
        // Switching tabs finishes the brochure instead of stacking it.
        assertTrue(brochure.isFinishing());

        DetailInfoZoom zoom = Robolectric.buildActivity(DetailInfoZoom.class,
                new Intent().putExtra("CONTENT_INDEX", 2)).setup().get();
        ViewFlipper flip = zoom.findViewById(R.id.flip_detail_info);
        swipe(zoom, 200, 190); // under 20 px: a tap
        assertEquals("1/2", text(zoom, R.id.title_center_text));
        swipe(zoom, 100, 200); // back at the first page stays
        assertEquals("1/2", text(zoom, R.id.title_center_text));
        swipe(zoom, 200, 100);
        assertEquals("2/2", text(zoom, R.id.title_center_text));
        assertEquals(1, flip.getDisplayedChild());
        swipe(zoom, 200, 100); // no wrap past the last page
        assertEquals("2/2", text(zoom, R.id.title_center_text));
        assertEquals(1, flip.getDisplayedChild());

        // Lets a second pass so the page finishes its first layout and fit before its zoom is
        // checked.
        idle(1000);
        ZoomView page = (ZoomView) flip.getCurrentView();
        // checkRatio is expected to be true at the starting zoom and false once zoomed.
        assertTrue(page.checkRatio());
        pinch(zoom);
        assertEquals(2.0f, scale(page), 0.001f); // spread to 8x, held at the 2x limit
        assertFalse(page.checkRatio());
        swipe(zoom, 100, 250); // zoomed: the swipe pans instead of turning the page
        assertEquals("2/2", text(zoom, R.id.title_center_text));
        assertEquals(1, flip.getDisplayedChild());
    }

    @Test
    public void moviesListFromDatabaseAndPlayDownloadedFileOrUrl() throws Exception {
        DatabaseManager db = DatabaseManager.getInstance();
        db.openDB("SPOT", true);
        Cursor cur = db.DBQuery(new DBContentQuery("CON_MOVIE_MNG", new String[] { "CON_MOVIE_URL_PATH", "CON_MOVIE_FILENAME", "CON_NAME" }));
        assertTrue(cur.moveToFirst());
        int rows = cur.getCount();
        String url = cur.getString(0), file = cur.getString(1), name = cur.getString(2);
        cur.close();
        db.closeDB();

        Brochure brochure = Robolectric.buildActivity(Brochure.class).setup().get();
        MovieSelect select = open(brochure, brochure.findViewById(R.id.btn_brochure_menu4), MovieSelect.class);
        assertEquals("Videos", text(select, R.id.title_center_text));
        ListView list = select.findViewById(R.id.listview_movie_select);
        // One row per database row, numbered from 1 in order.
        assertEquals(rows, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("1", ((TextView) row.findViewById(R.id.text_list_movie_select_bar_num)).getText().toString());
        assertEquals(name, ((TextView) row.findViewById(R.id.text_list_movie_select_bar_title)).getText().toString());

        row.findViewById(R.id.btn_list_movie_select_bar).performClick();
        Intent play = shadowOf(select).getNextStartedActivity();
        assertEquals(url, play.getStringExtra("MOVIE_URL"));
        assertEquals(file, play.getStringExtra("MOVIE_FILE"));

        DetailInfoVideo video = Robolectric.buildActivity(DetailInfoVideo.class, play).setup().get();
        // With no downloaded file present, the video plays from the URL in the database.
        assertEquals(url, shadowOf((VideoView) video.findViewById(R.id.videoview_info)).getVideoURIString());

        // A one-byte file at ROOT/movie/<name> is enough: the player is expected to switch to the
        // local path.
        writeFile(ROOT + "movie/" + file, new byte[] { 0 }); // as the first-start download leaves it
        video = Robolectric.buildActivity(DetailInfoVideo.class, play).setup().get();
        assertEquals(ROOT + "movie/" + file, shadowOf((VideoView) video.findViewById(R.id.videoview_info)).getVideoPath());
        video.onBackPressed();
        assertTrue(video.isFinishing());
    }

    @Test
    public void transportMapZoomsUpToTwiceAndBackToFit() {
        Brochure brochure = Robolectric.buildActivity(Brochure.class).setup().get();
        AroundInfo around = open(brochure, brochure.findViewById(R.id.btn_brochure_menu5), AroundInfo.class);
        assertEquals("Public Transport", text(around, R.id.title_center_text));
        ZoomView map = (ZoomView) ((ViewGroup) around.findViewById(R.id.layout_around_info)).getChildAt(0);
        assertSame(BitmapManager.getInstance().getBitmap(R.drawable.an_transportation_map), shown(map));
        idle(1000);
        float fit = scale(map);
        // A fit below 1 shows the map was scaled down to fit the screen.
        assertTrue(fit < 1f); // the map is larger than the screen, so it starts fitted
        pinch(around);
        // The pinch asks for 8x, and the zoom is held at 2x.
        assertEquals(2.0f, scale(map), 0.001f);

        // pinching in below the fitted size springs back to it
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        around.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 50, 200));
        around.dispatchTouchEvent(ev(MotionEvent.ACTION_POINTER_DOWN | second, 50, 200, 350, 200));
        // The fingers go from 300 px apart to 20 px, a 15-fold shrink from 2x. The view must end
        // at the fitted scale from the start, not below it.
        around.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, 190, 200, 210, 200));
        around.dispatchTouchEvent(ev(MotionEvent.ACTION_POINTER_UP | second, 190, 200, 210, 200));
        assertEquals(fit, scale(map), 0.001f);
    }

    @Test
    public void galleryShowsDownloadedThumbsAndPagesFullImages() throws Exception {
        byte[] img = png();
        // Files 1 to 51, each with an "_s" thumbnail and a full image, as the download would leave
        // them.
        for (int n = 1; n <= 51; n++) {
            writeFile(ROOT + "res/gallery_img" + n + "_s.png", img);
            writeFile(ROOT + "res/gallery_img" + n + ".png", img);
        }
        CastleInfo info = Robolectric.buildActivity(CastleInfo.class).setup().get();
        GalleryView gallery = open(info, info.findViewById(R.id.btn_castleinfo_menu2), GalleryView.class);
        assertEquals("Gallery", text(gallery, R.id.title_center_text));
        GridView grid = gallery.findViewById(R.id.grid_gallery);
        assertEquals(51, grid.getAdapter().getCount());
        ViewGroup cell = (ViewGroup) grid.getAdapter().getView(50, null, grid);
        // The thumbnail is the second child of a grid cell.
        assertNotNull(((ImageView) cell.getChildAt(1)).getDrawable());

        grid.performItemClick(cell, 48, 48);
        Intent i = shadowOf(gallery).getNextStartedActivity();
        assertEquals(0, i.getIntExtra("VIEW_TYPE", -1));
        // The index is zero-based, while the title is one-based: position 48 shows "49/51", and
        // array entry 49 is gallery_img50.png.
        assertEquals(48, i.getIntExtra("SELECT_GALLERY_INDEX", -1));
        assertEquals(51, i.getStringArrayExtra("VIEW_RES_ARRAY").length);
        assertEquals("gallery_img50.png", i.getStringArrayExtra("VIEW_RES_ARRAY")[49]);

        DetailInfoGalleryPanorama detail = Robolectric.buildActivity(DetailInfoGalleryPanorama.class, i).setup().get();
        // The full-image pager hides the title bar.
        assertEquals(View.GONE, detail.findViewById(R.id.title_bar).getVisibility());
        ViewFlipper flip = detail.findViewById(R.id.flip_detail_info_gallery);
        // forward to the last page and past it (it stays), then back through every flipper slot
        String[] expect = { "49/51", "50/51", "51/51", "51/51", "50/51", "49/51", "48/51", "47/51" };
        // The empty first move only checks the opening page. 200 to 100 goes forward and 100 to
        // 200 goes back.
        float[][] moves = { {}, { 200, 100 }, { 200, 100 }, { 200, 100 }, { 100, 200 }, { 100, 200 }, { 100, 200 }, { 100, 200 } };
        for (int s = 0; s < expect.length; s++) {
            if (s > 0) swipe(detail, moves[s][0], moves[s][1]);
            assertEquals(expect[s], text(detail, R.id.title_center_text));
            // The flipper keeps exactly three children and reuses them, so going back from 51 down
            // to 47 passes through every slot. Each slot must be refilled with the right page
            // label and image.
            assertEquals(3, flip.getChildCount());
            ViewGroup page = (ViewGroup) flip.getCurrentView();
            assertEquals(expect[s], ((TextView) page.getChildAt(1)).getText().toString());
            Bitmap shown = ((BitmapDrawable) ((ImageView) page.getChildAt(0)).getDrawable()).getBitmap();
            // Robolectric records the file each bitmap was decoded from, which shows the image
            // matches the page number.
            assertEquals("gallery_img" + expect[s].split("/")[0] + ".png", new File(shadowOf(shown).getCreatedFromPath()).getName());
        }

        // Started without an intent carrying the image list, the viewer finishes at once.
        assertTrue(Robolectric.buildActivity(DetailInfoGalleryPanorama.class).setup().get().isFinishing());
        assertEquals(Brochure.class.getName(), clickNext(gallery, R.id.gnb_depth2_info_btn1).getComponent().getClassName());
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void panoramaFetchesMissingThumbsAndOpensThePanoramaPage() throws Exception {
        // Missing panorama thumbnails are fetched from this local server and saved under
        // ROOT/thum/pano.
        AppTestSupport.startServer();
        DatabaseManager db = DatabaseManager.getInstance();
        db.openDB("SPOT", true);
        Cursor cur = db.DBQuery(new DBContentQuery("SVC_PANORAMA", new String[] { "PANO_SVC_URL_PATH", "PANO_THUMB_IMG_FILENAME", "PANO_NAME" }));
        assertTrue(cur.moveToFirst());
        int rows = cur.getCount();
        String url = cur.getString(0), thumb = cur.getString(1), name = cur.getString(2);
        cur.close();
        db.closeDB();

        CastleInfo info = Robolectric.buildActivity(CastleInfo.class).setup().get();
        PanoramaView pano = open(info, info.findViewById(R.id.btn_castleinfo_menu3), PanoramaView.class);
        assertEquals("Panorama", text(pano, R.id.title_center_text));
        assertTrue(((View) pano.findViewById(R.id.gnb_depth2_info_btn4)).isPressed());
        GridView grid = pano.findViewById(R.id.grid_panarama);
        assertEquals(rows, grid.getAdapter().getCount());
        ViewGroup cell = (ViewGroup) grid.getAdapter().getView(0, null, grid);
        // The screen gives each cell's thumbnail ImageView the id 1000.
        ImageView last = grid.getAdapter().getView(rows - 1, null, grid).findViewById(1000);
        // Thumbnails load on a background thread, so each round sleeps 50 ms of real time and then
        // idles the looper so the result gets shown. It stops when the last cell has its image, or
        // after 100 rounds.
        for (int n = 0; n < 100 && last.getDrawable() == null; n++) { // fetched one after another
            Thread.sleep(50);
            idle(100);
        }
        assertTrue(new File(ROOT + "thum/pano/" + thumb).length() > 0);
        assertNotNull(((ImageView) cell.findViewById(1000)).getDrawable());
        assertNotNull(last.getDrawable());

        grid.performItemClick(cell, 0, 0);
        Intent i = shadowOf(pano).getNextStartedActivity();
        // VIEW_TYPE 1 opens the panorama page, while the gallery sends 0.
        assertEquals(1, i.getIntExtra("VIEW_TYPE", -1));
        DetailInfoGalleryPanorama page = Robolectric.buildActivity(DetailInfoGalleryPanorama.class, i).setup().get();
        assertEquals(name, text(page, R.id.title_center_text));
        assertEquals(View.GONE, page.findViewById(R.id.flip_detail_info_gallery).getVisibility());
        // The panorama page hides the image pager and loads the database URL in a WebView, with
        // the row's name as its title.
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.webview_detail_info)).getLastLoadedUrl());

        assertEquals(GalleryView.class.getName(), clickNext(pano, R.id.gnb_depth2_info_btn2).getComponent().getClassName());
        assertTrue(pano.isFinishing());
    }

    @Test
    public void usageGuideShowsTheGuideImage() {
        Info info = Robolectric.buildActivity(Info.class, clickNext(main(), R.id.btn_main_4)).setup().get();
        assertEquals("Usage Guide", text(info, R.id.title_center_text));
        // The usage guide hides the title bar's search button.
        assertEquals(View.GONE, info.findViewById(R.id.btn_title_search).getVisibility());
        assertSame(BitmapManager.getInstance().getBitmap(R.drawable.info_con), shown(info.findViewById(R.id.imgview_info)));
    }
}
