/*
 * Exercises DetailMap's tracking and photo buttons in Robolectric. The map is opened after storage
 * is reset, the GPS preference is set and the GPS provider is enabled. The fix helper advances
 * fake time by 2 s and feeds a GPS location, overlays reads Trace, Marker and other overlays
 * straight from the MMap's layers, and camera walks the photo button through the capture Intent
 * and its result. Tests check trace point counts, the refused back press while tracking, the
 * TrackingManager record with its .trk and thumbnail files, and photo pins with the album screens
 * they open.
 */
package com.en.oniontech.CDGAutoGuide.scene;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.GridView;

import com.en.oniontech.CDGAutoGuide.AppTestSupport;
import com.en.oniontech.CDGAutoGuide.ApplicationContext;
import com.en.oniontech.CDGAutoGuide.R;
import com.en.oniontech.CDGAutoGuide.module.map.TrackingInfo;
import com.en.oniontech.CDGAutoGuide.module.map.TrackingManager;
import com.en.oniontech.common.util.FileFilter;
import com.en.oniontech.common.util.SharedPreperenceUtil;
import com.selnevio.map.MMap;
import com.selnevio.overlay.Layer;
import com.selnevio.overlay.Marker;
import com.selnevio.overlay.Overlay;
import com.selnevio.overlay.Tooltip;
import com.selnevio.overlay.Trace;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.Vector;

/** The guide map's tracking and photo buttons. */
@RunWith(RobolectricTestRunner.class)
public class TrackingPhotoTest {

    /**
     * Start coordinate of every test. Moves are made by adding multiples of 0.0005 to LAT.
     */
    static final double LON = 126.9917, LAT = 37.5797;

    /**
     * The controller drives pause and resume around the camera; map is the activity under test.
     */
    private ActivityController<DetailMap> ctl;
    private DetailMap map;

    @Before
    public void setUp() {
        AppTestSupport.resetStorage();
        AppTestSupport.loadManagers();
        // Set before the activity is built, so the value is in place when DetailMap's onCreate
        // runs.
        SharedPreperenceUtil.getInstance().setBooleanValue("GPS", "CHECK", true);
        // Registers MediaProvider under the MediaStore authority, so media calls made while
        // starting the camera are answered here.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // as CastleGuide's map menu opens it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailMap.class);
        intent.putExtra("con_is_adult", 1);
        intent.putExtra("is_auto", 0);
        // setup runs create, start and resume; fix then gives the map its first location.
        ctl = Robolectric.buildActivity(DetailMap.class, intent).setup();
        map = ctl.get();
        fix(LON, LAT);
    }

    /**
     * Stand-in for the device's media provider: the camera intent of an app targeting API 22 has
     * its file:// EXTRA_OUTPUT scanned by it before the start; this one answers with the file's Uri.
     */
    public static class MediaProvider extends ContentProvider {
        /**
         * Ignores method and extras and returns a Bundle whose EXTRA_STREAM is a file Uri built
         * from arg taken as a path.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
        /**
         * The other operations return null or 0.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** A GPS fix 2 s after the last one (the map asks for fixes every 2000 ms). */
    void fix(double lon, double lat) {
        // Advancing first stamps each fix after the previous one on the fake clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLongitude(lon);
        l.setLatitude(lat);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) map.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(l);
        // Runs the location callbacks that simulateLocation queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    MMap mapView() {
        // The MMap is the first child of layout_main.
        return (MMap) ((android.view.ViewGroup) map.findViewById(R.id.layout_main)).getChildAt(0);
    }

    /** Overlays of the given type on the map's layers. */
    <T extends Overlay> Vector<T> overlays(Class<T> type) {
        Vector<T> found = new Vector<T>();
        // Walks every layer's object map, so results follow layer order and then map order.
        for (Layer layer : mapView().getLayers())
            for (Overlay o : layer.getObjs().values())
                if (type.isInstance(o)) found.add(type.cast(o));
        return found;
    }

    /**
     * Reads the private ptList field by reflection and returns its size; the field name must match
     * Trace's.
     */
    static int points(Trace trace) throws Exception {
        java.lang.reflect.Field f = Trace.class.getDeclaredField("ptList");
        f.setAccessible(true);
        return ((Vector<?>) f.get(trace)).size();
    }

    /** A large screen: the legacy canvas cannot draw pins that lie beside the screenshot. */
    @Test
    @Config(qualifiers = "w1000dp-h1400dp")
    public void trackingDrawsTraceRefusesBackAndStoresRecord() throws Exception {
        // The count is taken before starting, so the new record shows up as exactly one more.
        int before = TrackingManager.getInstance().getTrackingList().length;
        map.findViewById(R.id.gnb_depth2_guide_btn1).performClick();
        Dialog start = ShadowDialog.getLatestDialog();
        assertTrue(start.isShowing());
        // Ticking this makes photos taken while tracking go into the record file, which the line
        // count below depends on.
        CheckBox photos = (CheckBox) start.findViewById(R.id.checkbox_popup_tracking_start);
        photos.setChecked(true);
        start.findViewById(R.id.btn_popup_tracking_start).performClick();
        assertFalse(start.isShowing());

        Trace trace = overlays(Trace.class).get(0);
        // Starting puts the current fix in as the first point.
        assertEquals(1, points(trace));
        fix(LON, LAT + 0.0005);
        fix(LON, LAT + 0.0005); // standing still adds nothing
        // Moves to 0.0005 and then 0.001 add two points, 1 + 2 = 3, while the repeated fix adds
        // none.
        fix(LON, LAT + 0.001);
        assertEquals(3, points(trace));

        // a photo taken while tracking is part of the record, a cancelled one is not
        camera(true);
        camera(false);

        // While tracking, back shows the finish-retry alert instead of closing the map.
        map.onBackPressed();
        assertFalse(map.isFinishing());
        assertEquals(map.getString(R.string.map_trackingfinish_retry),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The same button now opens a different popup, the end one.
        map.findViewById(R.id.gnb_depth2_guide_btn1).performClick();
        Dialog end = ShadowDialog.getLatestDialog();
        assertNotSame(start, end);
        end.findViewById(R.id.btn_popup_tracking_end).performClick();
        assertEquals(0, overlays(Trace.class).size());

        int[] ids = TrackingManager.getInstance().getTrackingList();
        assertEquals(before + 1, ids.length);
        TrackingInfo info = TrackingManager.getInstance().getTrackingInfo(ids[ids.length - 1]);
        assertEquals(LON + "|" + LAT, info.getTrackingStartCoordi());
        // start, two moves, and the end point that closes the path
        assertEquals(4, info.getTrackingCoordis().split("\\|").length);
        // 0.001 degrees of latitude is about 111 m, so the stored distance is at least 110.
        assertTrue(info.getTrackingDistance() >= 110);
        // the record file: 5 lines, then one per photo taken with "record photos" on
        assertEquals(6, FileFilter.getFileContent(ApplicationContext.TRACKING_PATH + info.getTrackingId() + ".trk").length);
        assertTrue(new File(ApplicationContext.THUM_PATH + "tracking/Tracking_Thum_" + info.getTrackingId() + ".jpg").length() > 0);

        // With tracking ended, back closes the map.
        map.onBackPressed();
        assertTrue(map.isFinishing());
    }

    /**
     * The photo button, then the camera: it writes the picture and answers OK, or is cancelled;
     * then the map comes back.
     */
    Uri camera(boolean take) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // photos are named by the time
        map.findViewById(R.id.gnb_depth2_guide_btn2).performClick();
        // The photo button starts a capture for a result, whose EXTRA_OUTPUT must lie under
        // PHOTO_PATH.
        Intent camera = shadowOf(map).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(out.getPath().startsWith(ApplicationContext.PHOTO_PATH));
        // Pause, write, deliver the result and resume mirrors leaving for the camera and coming
        // back. The JPEG is written only when take is true.
        ctl.pause();
        if (take) AppTestSupport.writeJpeg(out.getPath(), 0xFF3366CC);
        shadowOf(map).receiveResult(camera, take ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        ctl.resume();
        return out;
    }

    @Test
    public void photoPinOpensAlbum() throws Exception {
        // the platform makes the camera's output file before it opens; cancelled, it goes
        Uri cancelled = camera(false);
        // A cancelled capture leaves no file at its output path.
        assertFalse(new File(cancelled.getPath()).exists());
        Uri out = camera(true);

        String name = new File(out.getPath()).getName();
        // where it was taken, which the pin is placed by
        assertEquals(LON + "," + LAT, SharedPreperenceUtil.getInstance().getStringValue("Photo", name));
        Vector<Marker> pins = new Vector<Marker>();
        // Pins are matched by tooltip id, which is the photo's file name; exactly one pin must
        // exist for this photo.
        for (Marker m : overlays(Marker.class))
            if (m.getTooltip() != null && m.getTooltip().getId().equals(name)) pins.add(m);
        assertEquals(1, pins.size());
        Tooltip tip = pins.get(0).getTooltip();

        Vector<Overlay> touched = new Vector<Overlay>();
        touched.add(tip);
        // Touching the pin's tooltip starts DetailInfoAlbum with that single photo path.
        map.onTouch(touched);
        Intent album = shadowOf(map).getNextStartedActivity();
        assertEquals(DetailInfoAlbum.class.getName(), album.getComponent().getClassName());
        assertArrayEquals(new String[] {out.getPath()}, album.getStringArrayExtra("ALBUM_RES_LIST"));
        // MyAlbum shows one photo, because the cancelled capture left no file.
        MyAlbum myAlbum = Robolectric.buildActivity(MyAlbum.class).setup().get();
        assertEquals(1, ((GridView) myAlbum.findViewById(R.id.grid_my_album)).getAdapter().getCount());
    }

    @Test
    public void photoThatDoesNotDecodeGetsAPinWithoutPicture() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false);   // as on a device: no image, no bitmap
        // a picture the camera left empty, with the place it was taken
        File empty = new File(ApplicationContext.PHOTO_PATH, "empty.jpg");
        empty.getParentFile().mkdirs();
        assertTrue(empty.createNewFile());
        // A stored place for the empty file, then a pause and resume. After that the map must show
        // one pin for it even though no bitmap decodes.
        SharedPreperenceUtil.getInstance().setStringValue("Photo", "empty.jpg", LON + "," + LAT);
        ctl.pause().resume();
        int pins = 0;
        for (Marker m : overlays(Marker.class))
            if (m.getTooltip() != null && m.getTooltip().getId().equals("empty.jpg")) pins++;
        assertEquals(1, pins);
    }

    @Test
    public void photoAfterTrackingPopupClosedWithoutStart() throws Exception {
        map.findViewById(R.id.gnb_depth2_guide_btn1).performClick();
        Dialog start = ShadowDialog.getLatestDialog();
        ((CheckBox) start.findViewById(R.id.checkbox_popup_tracking_start)).setChecked(true);
        // Cancelling the start popup with the box ticked must not stop the camera's picture from
        // being saved.
        start.cancel();
        Uri out = camera(true);
        assertTrue(new File(out.getPath()).length() > 0);
    }

    @Test
    @Config(qualifiers = "w1000dp-h1400dp")
    public void everyTrackingSessionDrawsItsTrace() throws Exception {
        // Three start and end cycles. Each new trace must hold its start point plus one fix, two
        // points in all, so no earlier session keeps the next from drawing.
        for (int run = 1; run <= 3; run++) {
            map.findViewById(R.id.gnb_depth2_guide_btn1).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_popup_tracking_start).performClick();
            // Each run's fix lies 0.0005 beyond the last one, so it always counts as a move from
            // where the session starts.
            fix(LON, LAT + 0.0005 * run);
            assertEquals(2, points(overlays(Trace.class).get(0)));
            map.findViewById(R.id.gnb_depth2_guide_btn1).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_popup_tracking_end).performClick();
        }
    }
}
