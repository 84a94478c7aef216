/*
 * Checks the QR code path. DetailMap's guide button opens CaptureActivity; the test fires the
 * preview surface's callbacks itself, then feeds in camera preview frames built by frame.
 * QRCodeManager turns the on-screen focus frame into a rectangle in preview coordinates and
 * decodes only there. CameraFilter picks the preview size from the sizes the camera lists. A frame
 * is an NV21 byte array, and only its luminance plane is ever drawn on.
 */
package com.en.oniontech.CDGAutoGuide.scene;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.en.oniontech.CDGAutoGuide.R;
import com.en.oniontech.CDGAutoGuide.module.qrcode.QRCodeManager;
import com.en.oniontech.common.device.camera.CameraFilter;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;

/** The guide map's QR button: camera frames scanned inside the focus frame and decoded. */
@RunWith(RobolectricTestRunner.class)
public class QRScanTest {

    /** NV21 frame: white luminance with the QR code of text drawn size x size at (x, y). */
    static byte[] frame(int w, int h, String text, int x, int y, int size) throws Exception {
        // NV21 holds w * h luminance bytes followed by w * h / 2 chroma bytes, so 640x480 takes
        // 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[w * h * 3 / 2];
        // Luminance 255 makes a white background; chroma 128 is neutral, so the image has no
        // colour.
        java.util.Arrays.fill(nv21, 0, w * h, (byte) 255);
        java.util.Arrays.fill(nv21, w * h, nv21.length, (byte) 128);
        if (text != null) {
            // A margin of one module leaves a thin quiet zone, so almost all of size x size is
            // code.
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size,
                    Collections.singletonMap(EncodeHintType.MARGIN, 1));
            for (int j = 0; j < m.getHeight(); j++)
                for (int i = 0; i < m.getWidth(); i++)
                    if (m.get(i, j)) nv21[(y + j) * w + x + i] = 0;
        }
        return nv21;
    }

    @Test
    @Config(qualifiers = "land") // the scanner runs in landscape (manifest)
    public void scannerDecodesTheFrameWithACodeAndScansOnWithout() throws Exception {
        DetailMap map = ARTest.openGuideMap();
        map.findViewById(R.id.gnb_depth2_guide_btn3).performClick();
        Intent next = shadowOf(map).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), next.getComponent().getClassName());

        CaptureActivity cap = Robolectric.buildActivity(CaptureActivity.class, next).setup().get();
        TextView status = (TextView) cap.findViewById(R.id.status_view);
        assertEquals(cap.getString(R.string.qr_popup), status.getText().toString());
        SurfaceView sv = (SurfaceView) cap.findViewById(R.id.preview_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(sv).getFakeSurfaceHolder();
        // The callbacks are copied into a new list before they are called, so a callback that
        // changes the holder's list does not break the loop.
        for (SurfaceHolder.Callback cb : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
            // Calling surfaceCreated and then surfaceChanged with the view's size is what opens
            // the camera and starts the preview here.
            cb.surfaceCreated(holder);
            cb.surfaceChanged(holder, PixelFormat.RGB_565, sv.getWidth(), sv.getHeight());
        }
        // The Camera is read from the private field m_Camera of the private m_CameraManager.
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(cap, "m_CameraManager"), "m_Camera");
        assertTrue(shadowOf(camera).isPreviewing());
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        Camera.Size size = camera.getParameters().getPreviewSize();
        Rect r = QRCodeManager.getInstance().getPreviewFrameRect();
        // The frame must exceed 100 px on both sides so that the code drawn below, 20 px smaller
        // than the shorter side, still has room.
        assertTrue(r.width() > 100 && r.height() > 100);

        // a frame without a code: nothing decoded, the camera keeps scanning
        shadowOf(camera).invokePreviewCallback(frame(size.width, size.height, null, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(cap.getString(R.string.qr_popup), status.getText().toString());
        assertTrue(shadowOf(camera).isPreviewing());

        // The code is centred in the focus rectangle, 10 px in from each edge of its shorter side.
        // For example, a 192x240 rectangle gives s = 172.
        int s = Math.min(r.width(), r.height()) - 20;
        shadowOf(camera).invokePreviewCallback(frame(size.width, size.height, "North Gate #101",
                r.centerX() - s / 2, r.centerY() - s / 2, s));
        shadowOf(Looper.getMainLooper()).idle();
        // A decode puts the text in the status view and releases the camera, so scanning stops.
        assertEquals("North Gate #101", status.getText().toString());
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void decodingLooksOnlyInsideTheFocusFrame() throws Exception {
        QRCodeManager qr = QRCodeManager.getInstance();
        // portrait screen, landscape camera: the screen frame turns a quarter into the preview
        qr.setFrame(new int[] { 480, 800 }, new int[] { 240, 240 }, new int[] { 640, 480 });
        assertEquals(new Rect(120, 280, 360, 520), qr.getFrameRect());
        assertEquals(new Rect(224, 120, 416, 360), qr.getPreviewFrameRect());

        // The code covers x 230..410 and y 150..330, inside 224..416 by 120..360.
        assertEquals("inside", qr.decode(frame(640, 480, "inside", 230, 150, 180)));
        assertNull(qr.decode(frame(640, 480, null, 0, 0, 0)));
        // a readable code left of the frame is not looked at
        assertNull(qr.decode(frame(640, 480, "outside", 2, 200, 75)));
        // The same code at x 300..375 and y 200..275 lies inside the rectangle and decodes.
        assertEquals("outside", qr.decode(frame(640, 480, "outside", 300, 200, 75)));
        // A frame shorter than the preview size gives null rather than an exception.
        assertNull(qr.decode(new byte[10])); // a short (torn) frame decodes nothing
    }

    @Test
    public void previewSizeIsTheClosestListedOrTheScreenRoundedToEight() {
        Camera camera = Camera.open();
        Camera.Parameters p = camera.getParameters();
        // listed sizes are walked in order until the difference stops shrinking
        p.set("preview-size-values", "1280x720,960x540,640x480,1024x600");
        // With the screen at 1024x600, the walk passes 1280x720 and settles on 960x540, stopping
        // when 640x480 comes out further off. The exact 1024x600, listed after it, is never
        // reached.
        assertArrayEquals(new int[] { 960, 540 }, CameraFilter.getCameraResolution(camera, new int[] { 1024, 600 }, true));
        // portrait compares the screen's height with the camera width; an exact size wins at once
        p.set("preview-size-values", "1280x720,800x480,640x480");
        assertArrayEquals(new int[] { 800, 480 }, CameraFilter.getCameraResolution(camera, new int[] { 480, 800 }, false));
        // no list: the screen size, rounded down to multiples of 8
        p.remove("preview-size-values");
        // 1083 / 8 rounds down to 135 and 1925 / 8 to 240, which gives 1080x1920 in the screen's
        // own order.
        assertArrayEquals(new int[] { 1080, 1920 }, CameraFilter.getCameraResolution(camera, new int[] { 1083, 1925 }, false));
    }
}
