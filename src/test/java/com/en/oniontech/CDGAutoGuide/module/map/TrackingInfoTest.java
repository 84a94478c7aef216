/*
 * The tests check TrackingInfo, which is given an id, started, and fed points as {longitude,
 * latitude}, and TrackingManager, which keeps records as files and rebuilds its list from them.
 * isDistanceOver compares a point with the last added point against a metre threshold, and the
 * distance adds up in whole metres as points are added. restartManager clears the singleton by
 * reflection, so the next getInstance rebuilds from the folder alone, as after an app restart.
 * Storage is wiped before each test, so the manager starts with no records.
 */
package com.en.oniontech.CDGAutoGuide.module.map;

import static org.junit.Assert.*;

import com.en.oniontech.CDGAutoGuide.AppTestSupport;
import com.en.oniontech.CDGAutoGuide.ApplicationContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/** The rules a tracking record rests on: metres, the move threshold, the string formats, storage. */
@RunWith(RobolectricTestRunner.class)
public class TrackingInfoTest {

    @Before
    public void setUp() {
        AppTestSupport.resetStorage();
    }

    @Test
    public void distanceThresholdAndFormats() {
        TrackingInfo info = new TrackingInfo(1);
        info.startTracking();
        double[] a = {126.99, 37.58};
        // 0.001 degree of latitude is about 111 m.
        double[] b = {126.99, 37.581};
        // Before any point is added, any threshold counts as passed.
        assertTrue("the first fix always starts the trace", info.isDistanceOver(a, 1));
        info.addTrackingPoint(a[0], a[1]);
        assertEquals(0, info.getTrackingDistance());
        // The same point as the last one is zero metres away, so it is not over the threshold.
        assertFalse(info.isDistanceOver(new double[] {126.99, 37.58}, 1));
        // about 0.9 m north: under a 1 m threshold, over a 0.5 m one
        assertFalse(info.isDistanceOver(new double[] {126.99, 37.580008}, 1));
        assertTrue(info.isDistanceOver(new double[] {126.99, 37.580008}, 0.5));
        // b is about 111 m from a: over 100 m, under 120 m.
        assertTrue(info.isDistanceOver(b, 100));
        assertFalse(info.isDistanceOver(b, 120));

        info.addTrackingPoint(b[0], b[1]);
        info.addTrackingPoint(a[0], a[1]);
        // there and back: twice 111 m, counted in whole metres
        assertTrue(info.getTrackingDistance() >= 220 && info.getTrackingDistance() <= 224);
        // Points are joined with "|", each written as "longitude,latitude" in input order.
        assertEquals("126.99,37.58|126.99,37.581|126.99,37.58", info.getTrackingCoordis());
        // The start point uses "|" between longitude and latitude instead of the comma used in the
        // point list.
        assertEquals("126.99|37.58", info.getTrackingStartCoordi());
        assertTrue(info.getEndTime() >= info.getStartTime());
    }

    static TrackingManager restartManager() throws Exception {
        // The singleton is held in a static field named "Instance". Setting it to null forces
        // getInstance to build a new manager.
        java.lang.reflect.Field f = TrackingManager.class.getDeclaredField("Instance");
        f.setAccessible(true);
        f.set(null, null);
        return TrackingManager.getInstance();
    }

    @Test
    public void recordsOutliveTheAppAndAreRemoved() throws Exception {
        TrackingManager mgr = restartManager();
        // The storage reset leaves no records, so the list is empty, not null.
        assertEquals(0, mgr.getTrackingList().length);

        // Indexes come out as 1 and then 2 here, which the list check below relies on.
        TrackingInfo info = new TrackingInfo(mgr.getNewTrackingIndex());
        info.startTracking();
        info.addTrackingPoint(126.99, 37.58);
        info.addTrackingPoint(126.991, 37.58);
        info.addTrackingPhoto("Photo_1.jpg", 126.991, 37.58);
        info.endTracking();
        mgr.addTrackingInfo(info);
        TrackingInfo second = new TrackingInfo(mgr.getNewTrackingIndex());
        second.startTracking();
        second.addTrackingPoint(126.99, 37.58);
        second.endTracking();
        mgr.addTrackingInfo(second);
        // DetailCourse writes its shared screenshots into the same folder; they are no records.
        new FileOutputStream(new File(ApplicationContext.TRACKING_PATH, "tracking_1.jpg")).close();

        // read back from the files alone, as after a restart
        mgr = restartManager();
        // Only the two record ids come back, in ascending order. The screenshot file in the same
        // folder is not counted as a record.
        assertArrayEquals(new int[] {1, 2}, mgr.getTrackingList());
        TrackingInfo read = mgr.getTrackingInfo(1);
        assertEquals(1, read.getTrackingId());
        assertEquals(info.getStartTime(), read.getStartTime());
        assertEquals(info.getEndTime(), read.getEndTime());
        assertEquals(info.getTrackingDistance(), read.getTrackingDistance());
        assertEquals(info.getTrackingCoordis(), read.getTrackingCoordis());
        assertEquals("126.99|37.58", read.getTrackingStartCoordi());

        assertTrue(mgr.removeTrackingInfo(2));
        assertArrayEquals(new int[] {1}, mgr.getTrackingList());
        assertNull(mgr.getTrackingInfo(2));
        // an id once listed is not handed out again while the app runs (thumbnails are cached by id)
        assertEquals(3, mgr.getNewTrackingIndex());
        // A rebuilt manager computes its next id from the remaining files alone. With only record
        // 1 left, it gives 2.
        assertEquals(2, restartManager().getNewTrackingIndex());
    }
}
