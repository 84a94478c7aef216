/*
 * Drives the guide map screen and the find-place screen through Robolectric against the local test
 * server and seeded databases, covering tiles, pins, tooltips, panning, pinching, course
 * switching, GPS follow modes, auto guide and route search. Each test opens a screen, takes its
 * MMap as the first child of the map container, and feeds it synthetic touch events and simulated
 * GPS fixes. Pin positions are found by converting longitude and latitude with MapManager into map
 * coordinates and then through the map's screen converter, which only holds once render has drawn
 * the current view. The server is started before every test and stopped after it.
 */
package com.en.oniontech.CDGAutoGuide.scene;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.en.oniontech.CDGAutoGuide.AppTestSupport;
import com.en.oniontech.CDGAutoGuide.ApplicationContext;
import com.en.oniontech.CDGAutoGuide.R;
import com.en.oniontech.CDGAutoGuide.module.map.MapManager;
import com.en.oniontech.common.util.SharedPreperenceUtil;
import com.selnevio.map.MMap;
import com.selnevio.map.Tile;
import com.selnevio.overlay.Layer;
import com.selnevio.overlay.Marker;
import com.selnevio.overlay.Overlay;
import com.selnevio.overlay.Tooltip;
import com.selnevio.overlay.Trace;
import com.vividsolutions.jts.geom.Coordinate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;


/** The guide map: tiles, pins and tooltips, course switch, GPS modes, auto guide, route search. */
@RunWith(RobolectricTestRunner.class)
// a screen wide enough that every pin lies on it: the test host's bitmap copy fails for a bitmap
// drawn wholly beside the canvas
@Config(qualifiers = "w1000dp-h1400dp")
public class DetailMapTest {

    @Before
    public void setUp() throws Exception {
        // The order matters: the server, storage and managers come first, and the tiles are placed
        // into the storage that was just reset.
        AppTestSupport.startServer();
        AppTestSupport.resetStorage();
        AppTestSupport.loadManagers();
        AppTestSupport.placeMapTiles();
        // The stored GPS CHECK flag is set and the shadow GPS provider is enabled, so every screen
        // starts with GPS available.
        SharedPreperenceUtil.getInstance().setBooleanValue("GPS", "CHECK", true);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void tearDown() {
        AppTestSupport.stopServer();
    }

    static DetailMap openMap(Intent in) {
        // setClass overwrites any component on the intent, so callers pass only extras; setup runs
        // the full create-to-resume lifecycle, so the views are built before get returns.
        return Robolectric.buildActivity(DetailMap.class, in.setClass(RuntimeEnvironment.getApplication(), DetailMap.class)).setup().get();
    }

    static MMap map(Activity a) {
        // This relies on the MMap being the first child of layout_main; if the layout changes, the
        // cast fails.
        return (MMap) ((ViewGroup) a.findViewById(R.id.layout_main)).getChildAt(0);
    }

    /** Renders the map once, as the screen does, so overlays know their screen position. */
    static void render(MMap m) {
        // Math.max keeps each side at least 1 px, because Bitmap.createBitmap rejects a zero width
        // or height when the view has not been measured.
        m.draw(new Canvas(Bitmap.createBitmap(Math.max(1, m.getWidth()), Math.max(1, m.getHeight()), Bitmap.Config.ARGB_8888)));
    }

    static List<Overlay> overlays(MMap m, Class<?> type) {
        List<Overlay> found = new ArrayList<Overlay>();
        // Walks every layer's object map and keeps overlays of the type or its subclasses, so the
        // result follows layer order and callers mostly count it rather than index it.
        for (Layer l : m.getLayers())
            for (Overlay o : l.getObjs().values())
                if (type.isInstance(o)) found.add(o);
        return found;
    }

    static void touch(MMap m, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are equal and metaState is 0, which gives a single-pointer
        // event at the given screen point.
        m.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    static void pinch(MMap m, int action, float x0, float x1) {
        MotionEvent.PointerProperties[] pp = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
        MotionEvent.PointerCoords[] pc = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
        // Pointer 0 keeps the default id 0; the second finger needs its own id so the two can be
        // told apart.
        pp[1].id = 1;
        pc[0].x = x0;
        pc[1].x = x1;
        // Both fingers share y = 300, so only their horizontal spread changes between events.
        pc[0].y = pc[1].y = 300;
        long t = SystemClock.uptimeMillis();
        // Two pointers, no meta or button state, precision 1, and zero for device, edge flags,
        // source and flags.
        m.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    static void tap(MMap m, float x, float y) {
        touch(m, MotionEvent.ACTION_DOWN, x, y);
        // Down and up land on the same point with no move between them, so the map sees no drag.
        touch(m, MotionEvent.ACTION_UP, x, y);
    }

    static float[] screenOf(MMap m, double lon, double lat) {
        Coordinate c = MapManager.getInstance().getConvertCoordinate(lon, lat);
        // The map coordinate becomes screen pixels through the view's current converter, so the
        // result is only valid after render and goes stale after any pan or zoom.
        return new float[] { m.scu.getMapXToScrX(c.x), m.scu.getMapYToScrY(c.y) };
    }

    @Test
    public void guideMapShowsTilesPinsTooltipsAndSwitchesCourse() {
        // is_auto 0 opens the map without auto guide, so a tap, not a fix, is what opens a story
        // here.
        DetailMap a = openMap(new Intent().putExtra("con_is_adult", 1).putExtra("is_auto", 0));
        MMap m = map(a);
        // Rendering first gives each overlay its screen position, which the hit tests of the later
        // taps rely on.
        render(m);
        // the view's tiles inside the area come from the tile database
        int fromDb = 0;
        for (Object t : m.tileView.values())
            if (((Tile) t).getSuccessDown()) fromDb++;
        // At least one tile must report getSuccessDown.
        assertTrue(fromDb > 0);
        // free course: a pin per spot, each with its tooltip, plus the location pin
        List<Overlay> pins = overlays(m, Marker.class);
        // Seven is the six spot pins plus the location pin.
        assertEquals(7, pins.size());

        Marker spot = null;
        for (Overlay o : pins)
            if (((Marker) o).getTooltip() != null && "101".equals(((Marker) o).getTooltip().getId())) spot = (Marker) o;
        float[] p = screenOf(m, 126.9915, 37.5860);
        // Tapping 5 px above the anchor lands inside the pin image, which stands above its point,
        // and shows the tooltip.
        tap(m, p[0], p[1] - 5);
        assertTrue(spot.getTooltip().getVisible());
        // Rendering again gives the now-visible tooltip a screen position before it is tapped.
        render(m);
        // the tooltip box sits above the 36 px pin
        tap(m, p[0], p[1] - 36 - 40);
        Intent story = shadowOf(a).getNextStartedActivity();
        assertEquals(StoryInfo.class.getName(), story.getComponent().getClassName());
        // The tooltip's tap opens StoryInfo for the spot the tooltip belongs to.
        assertEquals(101, story.getIntExtra("con_id", 0));

        // pan: dragging 100 px right moves the centre 100 px worth of metres west
        double cx = m.nowEnv.centre().x;
        touch(m, MotionEvent.ACTION_DOWN, 100, 100);
        // The drag reaches 200 in two moves, 50 px each.
        touch(m, MotionEvent.ACTION_MOVE, 150, 100);
        touch(m, MotionEvent.ACTION_MOVE, 200, 100);
        touch(m, MotionEvent.ACTION_UP, 200, 100);
        // Expected shift is 100 px times map units per pixel: if the view spans 500 units over
        // 1000 px, the centre moves 50 units west. The tolerance is 2 map units.
        assertEquals(cx - 100 * m.nowEnv.getWidth() / m.getWidth(), m.nowEnv.centre().x, 2.0);

        // pinch: spreading two fingers by more than half the view width zooms in one level
        double w = m.nowEnv.getWidth();
        // The first finger goes down alone, as a real pinch begins.
        touch(m, MotionEvent.ACTION_DOWN, 450, 300);
        // The action carries pointer index 1 in its index bits, which marks the second finger
        // going down; the fingers start 100 px apart.
        pinch(m, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 450, 550);
        // Spreading the fingers to 800 px apart must give exactly one zoom step.
        pinch(m, MotionEvent.ACTION_MOVE, 100, 900);
        // One level in halves the visible width.
        assertEquals(w / 2, m.nowEnv.getWidth(), 0.01);

        // course list: the second course shows its three pins and its route line
        a.findViewById(R.id.toursetting_btn_open).performClick();
        ListView list = a.findViewById(R.id.list_guide_course);
        // Position 1 with id 1 picks the list's second row, which is the second course.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // Four is the second course's three spot pins plus the location pin.
        assertEquals(4, overlays(m, Marker.class).size());
        List<Overlay> traces = overlays(m, Trace.class);
        assertEquals(1, traces.size());
    }

    static void fix(double lon, double lat) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLongitude(lon);
        l.setLatitude(lat);
        // the screen asks for a fix every 2 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        // The time stamps are set after idling, so they match the clock that idleFor has just
        // advanced.
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        // Running the main looper lets the screen handle the fix before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void gpsMovesPinCyclesModesWarnsOutsideAndAutoGuides() {
        // is_auto 1 turns on auto guide, which later makes entering a spot's distance open its
        // story.
        DetailMap a = openMap(new Intent().putExtra("con_is_adult", 1).putExtra("is_auto", 1));
        MMap m = map(a);
        Marker here = null;
        for (Overlay o : overlays(m, Marker.class))
            if ("200".equals(o.getId())) here = (Marker) o;
        // a fix inside the area recentres the map on it and moves the location pin there
        fix(126.9920, 37.5830);
        Coordinate c = MapManager.getInstance().getConvertCoordinate(126.9920, 37.5830);
        // Only the x of the centre is checked, within 1 map unit.
        assertEquals(c.x, m.nowEnv.centre().x, 1.0);
        render(m);
        float[] p = screenOf(m, 126.9920, 37.5830);
        tap(m, p[0], p[1] - 5);
        // (the tap hit the location pin, which has no tooltip, and opened nothing)
        assertNull(shadowOf(a).getNextStartedActivity());

        // follow -> compass -> off -> follow
        a.findViewById(R.id.btn_gps).performClick();
        assertTrue(m.rotateMode);
        a.findViewById(R.id.btn_gps).performClick();
        assertFalse(m.rotateMode);
        // With the mode off, this fix must leave the centre where the earlier fix put it.
        fix(126.9910, 37.5810);
        assertEquals(c.x, m.nowEnv.centre().x, 1.0);   // off: the map stays
        // The third click returns to follow, so the next fix recentres the map on itself.
        a.findViewById(R.id.btn_gps).performClick();
        fix(126.9912, 37.5812);
        assertEquals(MapManager.getInstance().getConvertCoordinate(126.9912, 37.5812).x, m.nowEnv.centre().x, 1.0);

        // auto guide: entering spot 103's play distance opens its story once
        fix(126.9906, 37.5820);
        Intent story = shadowOf(a).getNextStartedActivity();
        assertEquals(StoryInfo.class.getName(), story.getComponent().getClassName());
        assertEquals(103, story.getIntExtra("con_id", 0));
        // A second fix still inside the same spot must not replay it, so each spot plays once per
        // entry.
        fix(126.9905, 37.5821);
        assertNull(shadowOf(a).getNextStartedActivity());

        // outside the area: the GPS button explains the service area
        fix(127.0500, 37.5000);
        a.findViewById(R.id.btn_gps).performClick();
        assertEquals(string(R.string.map_available_service),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void routeSearchDrawsServerRouteAndRetriesOnError() throws Exception {
        // as SearchStory opens it: spot 106 as destination, no fix yet (the fallback start)
        Intent search = new Intent(RuntimeEnvironment.getApplication(), DetailMap.class).putExtra("route_id", 106).putExtra("route_page", 1);
        // The controller is kept so the same intent can be delivered again later through
        // newIntent.
        ActivityController<DetailMap> ctl = Robolectric.buildActivity(DetailMap.class, search).setup();
        DetailMap a = ctl.get();
        MMap m = map(a);
        // The route arrives from the server asynchronously, so the test polls until one Trace
        // exists.
        assertTrue(AppTestSupport.runUntil(() -> overlays(m, Trace.class).size() == 1, 600));
        Layer line = null;
        for (Layer l : m.getLayers())
            if (l.getObj("10") != null) line = l;
        // The same layer also holds the route's "20" pin.
        assertNotNull(line.getObj("20"));
        assertTrue(ShadowToast.showedToast(string(R.string.map_wait_roadsearch)));

        // With the server stopped, the next route request fails.
        AppTestSupport.stopServer();
        AppTestSupport.writeJpeg(ApplicationContext.PHOTO_PATH + "Photo_1.jpg", 0xff336699);
        // The stored Photo preference maps the file name to a longitude,latitude pair, which
        // places the photo's pin.
        SharedPreperenceUtil.getInstance().setStringValue("Photo", "Photo_1.jpg", "126.9920,37.5830");
        // Pausing, delivering the same search and resuming makes the screen ask for the route
        // again.
        ctl.pause().newIntent(search).resume();
        assertTrue(AppTestSupport.runUntil(() -> string(R.string.map_network_retry).equals(ShadowToast.getTextOfLatestToast()), 300));
        // the map is rebuilt with the course's spot pins and the photo's pin
        assertEquals(0, overlays(m, Trace.class).size());
        // Eight is the six spot pins, the location pin and the photo's pin; the failed route
        // leaves no line.
        assertEquals(8, overlays(m, Marker.class).size());
    }

    @Test
    public void bookmarkRouteStartsAtFallbackWithoutFix() {
        // as MyBookmark opens it; no fix within 5 s gives the code's fallback start
        DetailInfoFindPlace a = Robolectric.buildActivity(DetailInfoFindPlace.class,
                new Intent(RuntimeEnvironment.getApplication(), DetailInfoFindPlace.class).putExtra("CON_ID", 102)).setup().get();
        MMap m = (MMap) ((ViewGroup) a.findViewById(R.id.layout_detail_info_find_map)).getChildAt(0);
        assertTrue(AppTestSupport.runUntil(() -> overlays(m, Trace.class).size() == 1, 600));
        // No fix arrived, so the screen shows the outside toast and routes from its fallback
        // start.
        assertEquals(string(R.string.map_outside), ShadowToast.getTextOfLatestToast());
        Layer line = null;
        for (Layer l : m.getLayers())
            if (l.getObj("10") != null) line = l;
        assertNotNull(line.getObj("20"));
        render(m);
        float[] p = screenOf(m, 126.989911, 37.577836);
        // The start pin covers the point 5 px above the fallback position on screen.
        assertTrue(line.getObj("10").isIntersect(p[0], p[1] - 5));
    }

    static ActivityController<DetailInfoFindPlace> openFindPlace() {
        // Opens the find-place screen routing to spot 102; the controller is returned so tests can
        // pause and resume it.
        return Robolectric.buildActivity(DetailInfoFindPlace.class,
                new Intent(RuntimeEnvironment.getApplication(), DetailInfoFindPlace.class).putExtra("CON_ID", 102)).setup();
    }

    /** The newest route's start pin lies on the given GPS position. */
    static boolean startAt(MMap m, double lon, double lat) {
        Layer line = null;
        for (Layer l : m.getLayers())
            if (l.getObj("10") != null) line = l;
        // Returning false when no route exists yet lets runUntil poll this.
        if (line == null) return false;
        // Rendering on every call keeps the hit test in step with any redraw or recentring.
        render(m);
        float[] p = screenOf(m, lon, lat);
        return line.getObj("10").isIntersect(p[0], p[1] - 5);
    }

    @Test
    public void findPlaceResumedAfterFixRoutesFromNextFixOnly() {
        ActivityController<DetailInfoFindPlace> ctl = openFindPlace();
        MMap m = (MMap) ((ViewGroup) ctl.get().findViewById(R.id.layout_detail_info_find_map)).getChildAt(0);
        // The fix arrives before the 5 s fallback, so the first route starts at it.
        fix(126.9920, 37.5830);
        assertTrue(AppTestSupport.runUntil(() -> startAt(m, 126.9920, 37.5830), 600));
        // away from the screen (home key) no GPS is asked for
        ctl.pause();
        // Pausing must drop every GPS listener.
        assertTrue(shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .getLocationUpdateListeners().isEmpty());
        ctl.resume();
        fix(126.9912, 37.5812);
        // After resume, the route is asked for again from the next fix, and its start pin moves
        // there.
        assertTrue(AppTestSupport.runUntil(() -> startAt(m, 126.9912, 37.5812), 600));
        // The condition never holds, so this simply waits the full limit.
        AppTestSupport.runUntil(() -> false, 60); // past the 5 s fallback
        // The fallback must not fire after a route from a fix.
        assertNotEquals(string(R.string.map_outside), ShadowToast.getTextOfLatestToast());
        assertTrue(startAt(m, 126.9912, 37.5812));
        // The new route replaces the old one instead of adding a second line.
        assertEquals(1, overlays(m, Trace.class).size());
    }

    @Test
    public void findPlaceFixAfterFallbackRoutesFromFix() {
        DetailInfoFindPlace a = openFindPlace().get();
        MMap m = (MMap) ((ViewGroup) a.findViewById(R.id.layout_detail_info_find_map)).getChildAt(0);
        // With no fix, the first route starts at the fallback position.
        assertTrue(AppTestSupport.runUntil(() -> startAt(m, 126.989911, 37.577836), 600));
        fix(126.9920, 37.5830);
        // A later fix reroutes from the fix itself.
        assertTrue(AppTestSupport.runUntil(() -> startAt(m, 126.9920, 37.5830), 600));
        assertEquals(1, overlays(m, Trace.class).size());
    }

    @Test
    public void findPlaceRotateModeEndsWithNextRouteAndOnBack() {
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The orientation sensor is added before the screen opens, so the compass has a sensor to
        // listen to.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        ActivityController<DetailInfoFindPlace> ctl = openFindPlace();
        DetailInfoFindPlace a = ctl.get();
        MMap m = (MMap) ((ViewGroup) a.findViewById(R.id.layout_detail_info_find_map)).getChildAt(0);
        fix(126.9920, 37.5830);
        assertTrue(AppTestSupport.runUntil(() -> startAt(m, 126.9920, 37.5830), 600));
        a.findViewById(R.id.btn_detail_info_find_map).performClick();
        // The map button turns on rotate mode and registers the activity for sensor events.
        assertTrue(m.rotateMode && shadowOf(sm).hasListener(a));
        // the route asked for again after a resume leaves rotate mode off, compass included
        ctl.pause().resume();
        fix(126.9912, 37.5812);
        assertTrue(AppTestSupport.runUntil(() -> startAt(m, 126.9912, 37.5812), 600));
        // That new route turns rotate mode off and unregisters the compass.
        assertFalse(m.rotateMode || shadowOf(sm).hasListener(a));
        a.findViewById(R.id.btn_detail_info_find_map).performClick();
        assertTrue(shadowOf(sm).hasListener(a));
        // Back must also unregister the compass.
        a.onBackPressed();
        assertFalse(shadowOf(sm).hasListener(a));
    }

    @Test
    public void autoGuidePlaysSecondSpotWhoseBoundaryOverlapsAPlayedOne() {
        // spots 104 and 105 lie 114 m apart: 80 m play distances overlap between them
        AppTestSupport.exec("COUR", "UPDATE SVR_COURSE_SPOT_INFO SET COURSE_PLAY_DISTANCE=80 WHERE CON_ID IN (104, 105)");
        DetailMap a = openMap(new Intent().putExtra("con_is_adult", 1).putExtra("is_auto", 1));
        // This fix lies inside 104's distance and plays it.
        fix(126.9940, 37.5800);
        assertEquals(104, shadowOf(a).getNextStartedActivity().getIntExtra("con_id", 0));
        // This fix lies inside 105's distance, and 105 must still play even though the spot
        // already played borders it.
        fix(126.99415, 37.5795);
        Intent story = shadowOf(a).getNextStartedActivity();
        assertNotNull(story);
        assertEquals(105, story.getIntExtra("con_id", 0));
    }

    @Test
    public void courseWithoutSpotsShowsOnlyTheLocationPin() throws Exception {
        // a theme course listed before its spots are entered
        AppTestSupport.exec("COUR", "INSERT INTO SVR_COURSE_MNG VALUES (4, 'East wall course', 'Along the east wall.', '0.5km', '20min',"
                + " 'course3.png', 'http://203.0.113.10/contents/TOUR/COURSE/course3.png')");
        DetailMap a = openMap(new Intent().putExtra("con_is_adult", 1).putExtra("is_auto", 1));
        MMap m = map(a);
        a.findViewById(R.id.toursetting_btn_open).performClick();
        ListView list = a.findViewById(R.id.list_guide_course);
        // Row 1 picks a course with spots and a line first, so the check below proves they are
        // removed.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 2);
        // Row 3 with id 4 picks the course without spots.
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 4);
        // neither spot pins nor the line of the course chosen before
        assertEquals(1, overlays(m, Marker.class).size());
        // The route Trace stays but holds no points.
        assertEquals(0, TrackingPhotoTest.points((Trace) overlays(m, Trace.class).get(0)));
        // at spot 103, which this course does not hold, nothing plays
        fix(126.9906, 37.5820);
        // Spot 103 belongs to no spot of the chosen course, so auto guide starts nothing.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void routeSearchOnOpenMapKeepsSpotAndLocationPins() {
        // the open map, brought to the front by SearchConvenience's route button
        ActivityController<DetailMap> ctl = Robolectric.buildActivity(DetailMap.class,
                new Intent(RuntimeEnvironment.getApplication(), DetailMap.class).putExtra("con_is_adult", 1)).setup();
        MMap m = map(ctl.get());
        // The route arrives by newIntent to the screen that is already open, not in a new screen.
        ctl.pause().newIntent(new Intent().putExtra("route_id", 106).putExtra("route_page", 1)).resume();
        assertTrue(AppTestSupport.runUntil(() -> overlays(m, Trace.class).size() == 1, 600));
        // six spot pins and the location pin, with the route's start and end pins
        assertEquals(9, overlays(m, Marker.class).size());
    }

    @Test
    public void compassStopsWhileAwayAndClosedMapHearsNoFixesOrCalls() {
        ActivityController<DetailMap> ctl = Robolectric.buildActivity(DetailMap.class,
                new Intent(RuntimeEnvironment.getApplication(), DetailMap.class).putExtra("con_is_adult", 1)).setup();
        DetailMap a = ctl.get();
        SensorManager sm = (SensorManager) a.getSystemService(Context.SENSOR_SERVICE);
        // The sensor is added after setup but before the GPS button turns the compass on.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        fix(126.9920, 37.5830);
        // After one fix, a click of the GPS button moves from follow to compass mode.
        a.findViewById(R.id.btn_gps).performClick();
        assertTrue(shadowOf(sm).hasListener(a));
        // the home key, then back to the map
        ctl.pause().stop();
        assertFalse(shadowOf(sm).hasListener(a));
        // Restart and resume must register it again, because the mode is still compass.
        ctl.restart().resume();
        assertTrue(shadowOf(sm).hasListener(a));

        // closed by the system, as on a configuration change
        ctl.pause().stop().destroy();
        LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
        // A destroyed screen must not stay registered for location updates.
        assertFalse(shadowOf(lm).getLocationUpdateListeners().contains(a));
        shadowOf((TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // The private is_pause field, read by reflection, stays 0, so the ringing call reached no
        // listener of the destroyed screen.
        assertEquals(0, (int) ReflectionHelpers.getField(a, "is_pause"));
    }
}
