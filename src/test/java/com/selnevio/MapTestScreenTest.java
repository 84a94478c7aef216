/*
 * Robolectric tests of the MapTest screen that drive its MMap and buttons and then check tiles,
 * overlays, rotation and the coordinate logs. Each test builds the activity and finds the MMap and
 * its buttons by child position inside the container's last RelativeLayout. It then acts through
 * synthetic touches, clicks and a simulated GPS fix. The touch and fix helpers idle the main
 * looper after acting, so queued handler work has run before any assert. The setUp deletes the
 * mapot folder, so a test starts with no logs and log() reads the single file of each kind.
 */
package com.selnevio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.en.oniontech.CDGAutoGuide.AppTestSupport;
import com.en.oniontech.CDGAutoGuide.R;
import com.selnevio.map.MMap;
import com.selnevio.map.Tile;
import com.selnevio.overlay.Layer;
import com.selnevio.overlay.Marker;
import com.selnevio.overlay.Path;
import com.selnevio.overlay.Trace;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import stubs.ContentServer;

/**
 * com.selnevio.MapTest: tiles from its tile URL, sample overlays and the marker's tooltip,
 * rotation toggle, GPS fix in the labelled and path logs.
 */
@RunWith(RobolectricTestRunner.class)
public class MapTestScreenTest {

    @Before
    public void setUp() {
        // its tile URL is reached through the stand-in, which serves stubs/data/mapimage/cdx/
        AppTestSupport.startServer();
        // Without this delete, logs left by an earlier test could be read by log() or add lines to
        // the expected text.
        AppTestSupport.delete(new File(Environment.getExternalStorageDirectory(), "mapot"));
    }

    @After
    public void tearDown() {
        AppTestSupport.stopServer();
    }

    @Test
    public void showsTilesAndOverlaysTogglesRotationAndLogsFix() throws Exception {
        MapTest a = Robolectric.buildActivity(MapTest.class).setup().get();
        // the container is gnb_depth1's root, found by R.raw.cdgautoguide's number
        LinearLayout container = a.findViewById(R.raw.cdgautoguide);
        // Inside this RelativeLayout, child 0 is the map, child 1 the button that opens the label
        // dialog and child 2 the rotate toggle, as the tests use them.
        RelativeLayout rl = (RelativeLayout) container.getChildAt(container.getChildCount() - 1);
        MMap map = (MMap) rl.getChildAt(0);
        // 955055 is within 1.0 of the midpoint of the area ConversionTest names: (954732 + 955379)
        // / 2 = 955055.5.
        assertEquals(955055, map.nowEnv.centre().x, 1.0);
        Layer layer = map.getLayers().get(0);
        assertTrue(layer.getObj("1") instanceof Marker);
        assertTrue(layer.getObj("3") instanceof Path);
        assertTrue(layer.getObj("4") instanceof Trace);
        assertTrue(AppTestSupport.runUntil(() -> downloaded(map, "4_954368_1953792"), 300));

        // the marker sits at the screen centre, its bitmap offset by 50 px up and left
        map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
        // Touching 48 px up and left of centre lands 2 px inside the 50 px offset named above. A
        // DOWN then UP at one point, with no MOVE between, is a tap.
        float cx = map.getWidth() / 2f - 48, cy = map.getHeight() / 2f - 48;
        touch(map, MotionEvent.ACTION_DOWN, cx, cy);
        touch(map, MotionEvent.ACTION_UP, cx, cy);
        assertTrue(((Marker) layer.getObj("1")).getTooltip().getVisible());

        // dragging 100 px up moves the view 200 m south, onto the next row of tiles
        touch(map, MotionEvent.ACTION_DOWN, 160, 300);
        // Two 50 px MOVE steps make the 100 px drag, which is 2 m per pixel for the 200 m named
        // above.
        touch(map, MotionEvent.ACTION_MOVE, 160, 250);
        touch(map, MotionEvent.ACTION_MOVE, 160, 200);
        touch(map, MotionEvent.ACTION_UP, 160, 200);
        assertTrue(AppTestSupport.runUntil(() -> downloaded(map, "4_954368_1952768"), 300));

        View rotate = rl.getChildAt(2);
        // The second click checks that the button toggles rotateMode back rather than only setting
        // it.
        rotate.performClick();
        assertTrue(map.rotateMode);
        rotate.performClick();
        assertFalse(map.rotateMode);

        fix(a);

        rl.getChildAt(1).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) shadowOf(d).getView();
        input.setText("north gate ");
        // The trailing space is gone in every output below, and coordinates appear at two
        // decimals. The toast and the labelled log carry the label, the _path.txt log only the
        // coordinates, and each line ends in a newline.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("north gate, x=126.99, y=37.58", ShadowToast.getTextOfLatestToast());
        assertEquals("north gate, x=126.99, y=37.58\n", log(false));
        assertEquals("x=126.99, y=37.58\n", log(true));
    }

    /** A GPS fix at 126.99, 37.58, as the screen gets it. */
    static void fix(MapTest a) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLongitude(126.99);
        l.setLatitude(37.58);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The coordinate log, or with path the _path.txt log. */
    static String log(boolean path) throws IOException {
        // With no folder, listFiles gives null and this throws NullPointerException. With no
        // matching file, logs[0] throws ArrayIndexOutOfBoundsException.
        File dir = new File(Environment.getExternalStorageDirectory(), "mapot/coordLog");
        // The filter keeps names ending in _path.txt when path is true and every other file when
        // it is false.
        File[] logs = dir.listFiles((f, n) -> n.endsWith("_path.txt") == path);
        return new String(Files.readAllBytes(logs[0].toPath()));
    }

    static boolean downloaded(MMap map, String key) {
        // Null means the map has made no tile for that key yet; a made tile counts only once its
        // download succeeded.
        Tile t = (Tile) map.tileView.get(key);
        return t != null && t.getSuccessDown();
    }

    static void touch(MMap map, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void entrySavedAfterReturningToTheScreenIsLogged() throws Exception {
        ActivityController<MapTest> c = Robolectric.buildActivity(MapTest.class).setup();
        // The full pause-to-resume cycle runs before the fix, so location updates and saving are
        // checked on a screen that came back.
        c.pause().stop().restart().start().resume();   // another screen covered it, then the user came back
        MapTest a = c.get();
        fix(a);
        LinearLayout container = a.findViewById(R.raw.cdgautoguide);
        ((RelativeLayout) container.getChildAt(container.getChildCount() - 1)).getChildAt(1).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText("west gate");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("west gate, x=126.99, y=37.58\n", log(false));
        assertEquals("x=126.99, y=37.58\n", log(true));
    }

    @Test
    public void tileThatIsNoImageIsNeitherCachedNorMarkedDownloaded() throws Exception {
        // By default Robolectric turns any bytes into a bitmap, so the HTML page would otherwise
        // decode as an image.
        ShadowBitmapFactory.setAllowInvalidImageData(false);   // as on a device: no image, no bitmap
        // the stand-in answers the tile at the centre with an error page and status 200
        File served = Files.createTempDirectory("tiles").toFile();
        File tiles = new File(served, "mapimage/cdx/4/37/76");
        tiles.mkdirs();
        Files.copy(new File(ContentServer.dataDir(), "mapimage/cdx/4/37/76/954368_1953792.png").toPath(),
                new File(tiles, "954368_1953792.png").toPath());
        Files.write(new File(tiles, "954880_1953792.png").toPath(), "<html>busy</html>".getBytes());
        // The property is set before the activity is built and cleared in finally along with the
        // temp dir, so later tests get the normal data.
        System.setProperty("cdg.stub.data", served.getPath());
        try {
            MapTest a = Robolectric.buildActivity(MapTest.class).setup().get();
            LinearLayout container = a.findViewById(R.raw.cdgautoguide);
            MMap map = (MMap) ((RelativeLayout) container.getChildAt(container.getChildCount() - 1)).getChildAt(0);
            String key = "4_954880_1953792";
            // Waits for the good tile to finish, the bad tile to exist and stp.usedPool to empty;
            // asserting earlier could pass only because the bad fetch was unfinished.
            assertTrue(AppTestSupport.runUntil(() -> downloaded(map, "4_954368_1953792")
                    && map.tileView.get(key) != null && map.stp.usedPool.isEmpty(), 300));
            assertFalse(downloaded(map, key));
            assertNull(map.fileStorage.readData(key));
        } finally {
            System.clearProperty("cdg.stub.data");
            AppTestSupport.delete(served);
        }
    }
}
