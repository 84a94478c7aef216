/*
 * A scan runs in this order: openScan, startScan, then decode for each preview frame with
 * requestAutoFocus as needed, and finally closeScan. openScan stores the QRCodeContext that every
 * later camera call goes through. setFrame stores the on-screen rect and its preview-frame
 * counterpart, which decode crops to. All decodes share one reader and its TRY_HARDER hint, and
 * the reader is reset after each one.
 */
package com.en.oniontech.CDGAutoGuide.module.qrcode;

import android.graphics.Rect;
import android.view.SurfaceHolder;

import com.en.oniontech.common.device.camera.CameraFilter;
import com.en.oniontech.common.lang.LOG;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

/**
 * Singleton that runs one QR scan: opens the camera through a QRCodeContext, works out the focus
 * frame on screen (getFrameRect: the focus image's size, centred, where QRFindView draws it) and
 * the same frame in preview-frame coordinates, and decodes NV21 preview frames inside that frame
 * only.
 */
public class QRCodeManager {
	private static final String TAG = QRCodeManager.class.getSimpleName();
	
	private static QRCodeManager m_Instance;
	
	private QRCodeContext m_Context;
	private Rect m_FrameRect = new Rect();
	private Rect m_PreviewFrameRect = new Rect();
	private int[] m_PreviewSize = new int[] { 0, 0 };
	private final QRCodeReader m_Reader = new QRCodeReader();
	private final Map<DecodeHintType, Object> m_Hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
	
	private QRCodeManager() {
		m_Hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
	}
	
	public static synchronized QRCodeManager getInstance() {
		if (m_Instance == null)
			m_Instance = new QRCodeManager();
		return m_Instance;
	}
	
	/**
	 * Opens the camera on the surface, sizes its preview for the screen ({width, height}) and works
	 * out the focus frame of frameSize; the preview is started by startScan.
	 */
	public void openScan(QRCodeContext context, SurfaceHolder holder, int[] screen, int[] frameSize, boolean landscape) throws IOException {
		m_Context = context;
		m_Context.openCamera(holder);
		int[] previewSize = m_Context.initCameraPreview(screen[0], screen[1], landscape);
		setFrame(screen, frameSize, previewSize);
	}
	
	/**
	 * The focus frame is centred on the screen; the preview frame holds the same area, scaled to the
	 * preview size and turned a quarter when preview and screen differ in orientation (the camera
	 * is landscape, a portrait display rotates it by 90 degrees).
	 */
	public void setFrame(int[] screen, int[] frameSize, int[] previewSize) {
		m_PreviewSize = previewSize;
		m_FrameRect = CameraFilter.getFocusFrameRect(frameSize[0], frameSize[1], screen[0], screen[1]);
		
		Rect r = m_FrameRect;
		// The two differ in orientation when one is wider than tall and the other is not: a
		// 1280×720 preview on a 1080×1920 screen counts as rotated.
		boolean rotated = (previewSize[0] > previewSize[1]) != (screen[0] > screen[1]);
		if (rotated) {
			// screen x runs along the preview's y from its bottom, screen y along the preview's x.
			float sx = (float) previewSize[0] / screen[1];
			float sy = (float) previewSize[1] / screen[0];
			m_PreviewFrameRect = new Rect((int) (r.top * sx), (int) ((screen[0] - r.right) * sy),
					(int) (r.bottom * sx), (int) ((screen[0] - r.left) * sy));
		} else {
			float sx = (float) previewSize[0] / screen[0];
			float sy = (float) previewSize[1] / screen[1];
			m_PreviewFrameRect = new Rect((int) (r.left * sx), (int) (r.top * sy),
					(int) (r.right * sx), (int) (r.bottom * sy));
		}
		// Clips the frame to the preview, because PlanarYUVLuminanceSource rejects a crop that
		// reaches outside the image.
		m_PreviewFrameRect.intersect(0, 0, previewSize[0], previewSize[1]);
		LOG.Log_INFO(TAG, "frame " + m_FrameRect + ", in preview " + m_PreviewFrameRect);
	}
	
	public void startScan() {
		m_Context.startCamera();
		m_Context.requestAutoFocus();
	}
	
	public void requestAutoFocus() {
		// Does nothing when no scan is open, for example after closeScan.
		if (m_Context != null)
			m_Context.requestAutoFocus();
	}
	
	public void closeScan() {
		if (m_Context != null) {
			m_Context.closeCamera();
			// Cleared so that later requestAutoFocus and closeScan calls do nothing until the next
			// openScan.
			m_Context = null;
		}
	}
	
	/** Focus frame on screen. */
	public Rect getFrameRect() {
		return m_FrameRect;
	}
	
	/** Focus frame in preview-frame pixels. */
	public Rect getPreviewFrameRect() {
		return m_PreviewFrameRect;
	}
	
	public int[] getPreviewSize() {
		return m_PreviewSize;
	}
	
	/**
	 * Decodes an NV21 preview frame of the current preview size, looking only inside the focus
	 * frame. Returns the QR code's text, or null when the frame holds none.
	 */
	public String decode(byte[] nv21) {
		Rect r = m_PreviewFrameRect;
		// The luminance plane alone is width × height bytes, so a shorter buffer is rejected
		// before cropping; a 1280×720 preview needs at least 921600 bytes.
		if (nv21 == null || r.isEmpty() || nv21.length < m_PreviewSize[0] * m_PreviewSize[1])
			return null;
		// The last argument, false, means the image is not mirrored horizontally.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(nv21, m_PreviewSize[0], m_PreviewSize[1],
				r.left, r.top, r.width(), r.height(), false);
		try {
			Result result = m_Reader.decode(new BinaryBitmap(new HybridBinarizer(source)), m_Hints);
			return result.getText();
		} catch (NotFoundException e) {
			return null;
		} catch (ReaderException e) {
			LOG.Log_DEV(TAG, "decode : " + e);
			return null;
		} finally {
			// The reset runs on every path, so no state from this frame carries into the next.
			m_Reader.reset();
		}
	}
}
