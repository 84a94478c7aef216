/*
 * The tests open the guide map from a Robolectric activity, press its AR button, and build the AR
 * activity from the intent that button started. Position and heading come from Robolectric
 * shadows: fix simulates a GPS location, and faceSouth sends accelerometer and magnetic readings.
 * Each helper idles the main looper so the activity handles the input before the next step.
 * touchCentre taps the middle of the AR view, and the title panel ll_title with text_distance
 * shows which spot is selected and how far it is. The field ar must be set before any helper runs,
 * because the helpers look up system services and dispatch touches through it.
 */
package com.en.oniontech.CDGAutoGuide.scene;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.en.oniontech.CDGAutoGuide.AppTestSupport;
import com.en.oniontech.CDGAutoGuide.R;
import com.oniontech.com.arlib.OnionARView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;


/** The guide map's AR button: spots over the camera view, their distances, selection by touch. */
@RunWith(RobolectricTestRunner.class)
public class ARTest {

    // North of every spot, on North Gate's longitude (North Gate: 37.5860, 126.9915).
    static final double LAT = 37.5880, LON = 126.9915;

    /**
     * The AR activity under test, assigned by each test after it is built.
     */
    AR ar;

    /**
     * Stamps the fix with the current wall-clock and elapsed-realtime times and delivers it
     * through ar's location manager.
     */
    void fix(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) ar.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Phone held upright, back camera facing south. */
    void faceSouth() {
        SensorManager sm = (SensorManager) ar.getSystemService(Context.SENSOR_SERVICE);
        // Gravity along +y means the device is upright with its y axis pointing up.
        send(sm, Sensor.TYPE_ACCELEROMETER, 0f, 9.81f, 0f);
        send(sm, Sensor.TYPE_MAGNETIC_FIELD, 0f, -40f, 20f);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void send(SensorManager sm, int type, float... values) {
        // getDefaultSensor finds only sensors already added to the shadow, which is why the test
        // adds both sensors before any activity registers for them.
        Sensor sensor = sm.getDefaultSensor(type);
        shadowOf(sm).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build(), sensor);
    }

    /** A tap on the screen at the centre of the AR view (through the panel overlay above it). */
    void touchCentre(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // Window coordinates are used because the tap goes to the activity, which routes it by
        // screen position to whatever lies on top.
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        ar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        ar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The guide map as the castle guide opens it, after the first start left its tile database. */
    static DetailMap openGuideMap() throws Exception {
        AppTestSupport.resetStorage();
        AppTestSupport.loadManagers();
        AppTestSupport.placeMapTiles();
        // GPS is enabled before the map opens, so the location provider is on before either
        // activity runs.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailMap.class);
        intent.putExtra("con_is_adult", 1);
        intent.putExtra("is_auto", 0);
        return Robolectric.buildActivity(DetailMap.class, intent).setup().get();
    }

    @Test
    public void arShowsSpotsOverCameraAndTouchedSpotsDistance() throws Exception {
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The sensors are added before the activities are built, so AR can find and register them
        // when it starts.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        DetailMap map = openGuideMap();
        map.findViewById(R.id.btn_ar).performClick();
        Intent next = shadowOf(map).getNextStartedActivity();
        assertEquals(AR.class.getName(), next.getComponent().getClassName());

        ar = Robolectric.buildActivity(AR.class, next).setup().get();
        OnionARView view = (OnionARView) ((ViewGroup) ar.findViewById(android.R.id.content)).getChildAt(0);
        // The camera preview is child 0 of the AR view, behind the spots.
        assertTrue(view.getChildAt(0) instanceof SurfaceView); // camera preview behind the spots
        assertEquals(View.GONE, ar.ll_title.getVisibility());

        // facing north (no heading yet): North Gate is behind, nothing under the touch
        fix(LAT, LON);
        touchCentre(view);
        assertEquals(View.GONE, ar.ll_title.getVisibility());

        faceSouth();
        touchCentre(view);
        assertEquals(View.VISIBLE, ar.ll_title.getVisibility());
        assertEquals("North Gate", ar.text_title.getText().toString());
        // LAT is 0.002 degree north of North Gate on the same longitude, about 222 m, so the panel
        // shows about 0.2224 km.
        assertEquals(0.2224, km(), 0.002);

        // back unselects and stays; a new position changes the distance shown on the next touch
        ar.onBackPressed();
        assertFalse(ar.isFinishing());
        assertEquals(View.GONE, ar.ll_title.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // GPS fixes come once a second
        fix(LAT - 0.001, LON);
        // Clearing the text proves the next touch writes the title again instead of leaving the
        // old value.
        ar.text_title.setText("");
        touchCentre(view);
        assertEquals(View.VISIBLE, ar.ll_title.getVisibility());
        assertEquals("North Gate", ar.text_title.getText().toString());
        // Moving 0.001 degree south leaves 0.001 degree, about 111 m, so the panel shows about
        // 0.1112 km.
        assertEquals(0.1112, km(), 0.002);

        ar.onBackPressed();
        assertFalse(ar.isFinishing());
        // With nothing selected, the second back press finishes the activity.
        ar.onBackPressed();
        assertTrue(ar.isFinishing());
    }

    /**
     * Expects text of the form "<number> km" and parses the number in front of the three-character
     * suffix.
     */
    double km() {
        String s = ar.text_distance.getText().toString();
        assertTrue(s, s.endsWith(" km"));
        return Double.parseDouble(s.substring(0, s.length() - 3));
    }

    @Test
    public void arOpensWithNoSpots() throws Exception {
        AppTestSupport.resetStorage();
        AppTestSupport.loadManagers();
        // With every spot row deleted, AR must still start, with no intent and nothing selected.
        AppTestSupport.exec("SPOT", "DELETE FROM CON_SPOT_CONTENT");
        ar = Robolectric.buildActivity(AR.class).setup().get();
        assertEquals(View.GONE, ar.ll_title.getVisibility());
    }
}
