/*
 * Checks Conversion against fixed reference points and round trips through several systems. It
 * also checks the screen/map mappings of ScreenCoordUtil and Coordinate, and RectMbr.intersect.
 * Every conversion builds a new Conversion from a source and a destination code pair. testMain
 * captures System.out to read what coord.Test.main prints.
 */
package com.selnevio.coord;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;

import com.vividsolutions.jts.geom.Envelope;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Reference values from PROJ (cs2cs) with the same system definitions (+towgs84 for Bessel).
 */
@RunWith(RobolectricTestRunner.class)
public class ConversionTest {

    /**
     * The first code pair is the source and the second the destination, as the call sites pass
     * them.
     */
    private static PointD conv(int se, int ss, int de, int ds, double x, double y) {
        return new Conversion(se, ss, de, ds).Conv(new PointD(x, y));
    }

    private static void assertPoint(double x, double y, PointD p, double tol) {
        assertEquals(x, p.x, tol);
        assertEquals(y, p.y, tol);
    }

    @Test
    public void gpsToUtmKMatchesReferencePoints() {
        // the callers' codes: WGS84 lon/lat (1,0) to WGS84 UTM-K (1,7)
        assertPoint(1000000, 2000000, conv(1, 0, 1, 7, 127.5, 38.0), 1e-6);
        assertPoint(954967.2388, 1953191.1859, conv(1, 0, 1, 7, 126.990, 37.577), 0.01);
        assertPoint(322666.6812, 4161076.3624, conv(1, 0, 1, GeoSystem.kUtm52, 126.9917122, 37.57967304), 0.01);
        // MapTest's envelope is the guide area the code's fixed points lie in
        Envelope area = new Envelope(954732, 955379, 1953246, 1954365);
        // JTS Envelope takes x1, x2, y1, y2, so the area spans 954732 to 955379 in x and 1953246
        // to 1954365 in y.
        PointD start = conv(1, 0, 1, 7, 126.989911, 37.577836);
        PointD centre = conv(1, 0, 1, 7, 126.9917122, 37.57967304);
        assertEquals(true, area.contains(start.x, start.y));
        assertEquals(true, area.contains(centre.x, centre.y));
    }

    @Test
    public void besselSystemsAndDatumShift() {
        // coord.Test's point: TM West (Bessel) to geographic
        assertPoint(124.241652437, 36.981402769, conv(0, GeoSystem.kTmWest, 0, GeoSystem.kGeographic, 132232, 387232), 1e-8);
        // WGS84 GPS to KATEC on Bessel goes through the datum shift
        assertPoint(311139.9635, 553529.7046, conv(1, 0, 0, GeoSystem.kKatec, 126.9917122, 37.57967304), 0.05);
    }

    @Test
    public void roundTripsReturnTheStart() {
        int[][] pairs = { { 1, GeoSystem.kUtmKR }, { 0, GeoSystem.kKatec }, { 0, GeoSystem.kTmMid }, { 1, GeoSystem.kUtm51 } };
        for (int[] sys : pairs) {
            PointD p = conv(1, 0, sys[0], sys[1], 126.9917122, 37.57967304);
            PointD back = conv(sys[0], sys[1], 1, 0, p.x, p.y);
            // 1e-7 degrees is about 1 cm on the ground, so forward and inverse must agree to that
            // in each system.
            assertPoint(126.9917122, 37.57967304, back, 1e-7);
        }
    }

    @Test
    public void screenAndMapAreInverse() {
        // 480 x 800 px over a 480 x 800 m envelope is 1 px per metre, so the bottom edge
        // y=1953405, 800 m below the top, is screen y 800.
        Rect rect = new Rect(0, 0, 480, 800);
        Envelope env = new Envelope(954815, 955295, 1953405, 1954205);
        ScreenCoordUtil scu = new ScreenCoordUtil(rect, env);
        // map y grows up, screen y down: the envelope's top-left corner is screen (0,0)
        assertEquals(0f, scu.getMapXToScrX(954815), 0f);
        assertEquals(0f, scu.getMapYToScrY(1954205), 0f);
        assertEquals(800f, scu.getMapYToScrY(1953405), 0f);
        float[][] screen = { { 0, 0 }, { 240, 400 }, { 479, 13 }, { 17, 799 } };
        for (float[] s : screen) {
            float mx = scu.convertScrToMapX(s[0]), my = scu.convertScrToMapY(s[1]);
            // 0.1 px leaves room for float rounding on the screen-to-map-to-screen trip.
            assertEquals(s[0], scu.getMapXToScrX(mx), 0.1f);
            assertEquals(s[1], scu.getMapYToScrY(my), 0.1f);
        }
        // setData takes new values: twice the envelope is half the pixels per metre
        scu.setData(rect, new Envelope(954815, 955775, 1953405, 1955005));
        // The new envelope is 960 x 1600 m, 0.5 px per metre; 955295 is 480 m right of 954815, so
        // 240 px.
        assertEquals(240f, scu.getMapXToScrX(955295), 0f);
    }

    @Test
    public void testMainPrintsTmWestPointAsGeographic() {
        java.io.PrintStream old = System.out;
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        System.setOut(new java.io.PrintStream(out, true));
        try {
            com.selnevio.coord.Test.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        // The printed line is parsed as "convert x=<x>, y=<y>"; System.out was restored in finally
        // even if main threw.
        String[] xy = out.toString().trim().replace("convert x=", "").split(", y=");
        assertEquals(124.241652437, Double.parseDouble(xy[0]), 1e-8);
        assertEquals(36.981402769, Double.parseDouble(xy[1]), 1e-8);
    }

    @Test
    public void coordinateScreenYGoesBackToMapYOnAWideScreen() {
        Dimension wide = new Dimension();
        wide.width = 800;
        wide.height = 400;
        // 1600 x 800 map units on 800 x 400 pixels: 0.5 pixels per unit
        Coordinate c = new Coordinate(wide, new RectMbr(1000, 2000, 2600, 2800));
        // 2400 is 400 units from both y edges, 2000 and 2800, so it gives 200 px at 0.5 px per
        // unit from either edge.
        assertEquals(200, c.getMapYToScrY(2400));
        assertEquals(2400, c.convertScrToMapY(200));
    }

    @Test
    public void rectanglesOverlapWithoutACornerInside() {
        RectMbr big = new RectMbr(0, 0, 100, 100);
        assertEquals(true, new RectMbr(20, 20, 40, 40).intersect(big));
        // A horizontal and a vertical band cross with no corner of either inside the other, an
        // overlap a corner test alone would miss.
        assertEquals(true, new RectMbr(0, 40, 100, 60).intersect(new RectMbr(40, 0, 60, 100)));
        assertEquals(false, new RectMbr(0, 0, 10, 10).intersect(new RectMbr(20, 20, 30, 30)));
    }
}
