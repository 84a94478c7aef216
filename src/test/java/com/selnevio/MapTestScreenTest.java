package com.selnevio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.en.oniontech.CDGAutoGuide.AppTestSupport;
import com.en.oniontech.CDGAutoGuide.R;
import com.selnevio.map.MMap;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** com.selnevio.MapTest: map with sample overlays, rotation toggle, labelled coordinate log. */
@RunWith(RobolectricTestRunner.class)
public class MapTestScreenTest {

    @Before
    public void setUp() {
        // its tile URL is reached through the stand-in (which has no such tiles)
        AppTestSupport.startServer();
        AppTestSupport.delete(new File(Environment.getExternalStorageDirectory(), "mapot"));
    }

    @After
    public void tearDown() {
        AppTestSupport.stopServer();
    }

    @Test
    public void showsSampleOverlaysTogglesRotationAndLogsCoordinate() throws Exception {
        MapTest a = Robolectric.buildActivity(MapTest.class).setup().get();
        // the container is gnb_depth1's root, found by R.raw.cdgautoguide's number
        LinearLayout container = a.findViewById(R.raw.cdgautoguide);
        RelativeLayout rl = (RelativeLayout) container.getChildAt(container.getChildCount() - 1);
        MMap map = (MMap) rl.getChildAt(0);
        assertEquals(955055, map.nowEnv.centre().x, 1.0);
        Layer layer = map.getLayers().get(0);
        assertTrue(layer.getObj("1") instanceof Marker);
        assertTrue(layer.getObj("3") instanceof Path);
        assertTrue(layer.getObj("4") instanceof Trace);

        View rotate = rl.getChildAt(2);
        rotate.performClick();
        assertTrue(map.rotateMode);
        rotate.performClick();
        assertFalse(map.rotateMode);

        rl.getChildAt(1).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) shadowOf(d).getView();
        input.setText("north gate ");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("north gate, x=0.0, y=0.0", ShadowToast.getTextOfLatestToast());
        File[] logs = new File(Environment.getExternalStorageDirectory(), "mapot/coordLog").listFiles((f, n) -> !n.endsWith("_path.txt"));
        assertEquals("north gate, x=0.0, y=0.0\n", new String(Files.readAllBytes(logs[0].toPath())));
    }
}
