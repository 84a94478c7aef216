/*
 * Stand-in for com.google.zxing.client.android.CaptureActivity, the scanner screen of ZXing's
 * Barcode Scanner app (not published as a library by any registry). A small working replacement
 * built on the app's own scanning parts: CameraManager delivers camera preview frames,
 * QRCodeManager sizes the preview (CameraFilter) and the focus frame that QRFindView draws, and
 * decodes each NV21 frame inside that frame with the real com.google.zxing:core. The first decoded
 * text is shown in the status view; frames without a QR code decode nothing and scanning goes on.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.en.oniontech.CDGAutoGuide.R;
import com.en.oniontech.CDGAutoGuide.module.qrcode.QRCodeContext;
import com.en.oniontech.CDGAutoGuide.module.qrcode.QRCodeManager;
import com.en.oniontech.CDGAutoGuide.scene.component.QRFindView;
import com.en.oniontech.common.device.camera.CameraManager;
import com.en.oniontech.common.resource.BitmapManager;

public class CaptureActivity extends Activity implements SurfaceHolder.Callback {
	private static final long AUTO_FOCUS_INTERVAL_MS = 1500L;
	
	private CameraManager m_CameraManager;
	private QRFindView m_FindView;
	private TextView m_StatusView;
	private boolean m_bHasSurface;
	private boolean m_bScanning;
	
	private final Handler m_Handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case QRCodeContext.MSG_PREVIEW_FRAME:
				if (!m_bScanning)
					return;
				// Frames that queued up while this one was decoded are stale: drop them.
				removeMessages(QRCodeContext.MSG_PREVIEW_FRAME);
				String text = QRCodeManager.getInstance().decode((byte[]) msg.obj);
				if (text != null)
					handleDecode(text);
				break;
			case QRCodeContext.MSG_AUTO_FOCUS:
				if (m_bScanning)
					sendEmptyMessageDelayed(R.id.auto_focus, AUTO_FOCUS_INTERVAL_MS);
				break;
			case R.id.auto_focus:
				if (m_bScanning)
					QRCodeManager.getInstance().requestAutoFocus();
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene_qrcode);
		
		m_FindView = new QRFindView(this);
		((ViewGroup) findViewById(R.id.viewfinder_view)).addView(m_FindView,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		m_StatusView = (TextView) findViewById(R.id.status_view);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		m_StatusView.setText(R.string.qr_popup);
		// The camera starts once the surface has its size (surfaceChanged).
		((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
	}
	
	@Override
	protected void onPause() {
		stopScan();
		((SurfaceView) findViewById(R.id.preview_view)).getHolder().removeCallback(this);
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		m_FindView.dispose();
		super.onDestroy();
	}
	
	public void surfaceCreated(SurfaceHolder holder) {
		m_bHasSurface = true;
	}
	
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (m_bHasSurface && m_CameraManager == null)
			startScan(holder, width, height);
	}
	
	public void surfaceDestroyed(SurfaceHolder holder) {
		m_bHasSurface = false;
		stopScan();
	}
	
	private void startScan(SurfaceHolder holder, int width, int height) {
		m_CameraManager = new CameraManager(m_Handler);
		// The frame is the size of the focus image QRFindView draws.
		Bitmap focus = BitmapManager.getInstance().getBitmap(R.drawable.qr_frame);
		try {
			QRCodeManager.getInstance().openScan(m_CameraManager, holder, new int[] { width, height },
					new int[] { focus.getWidth(), focus.getHeight() }, width > height);
		} catch (Exception e) {
			// No camera (or it is in use): say so and stay on the screen.
			m_CameraManager = null;
			m_StatusView.setText(R.string.qr_fail);
			return;
		}
		m_FindView.init();
		m_FindView.invalidate();
		QRCodeManager.getInstance().startScan();
		m_bScanning = true;
	}
	
	private void stopScan() {
		m_bScanning = false;
		m_Handler.removeCallbacksAndMessages(null);
		if (m_CameraManager != null) {
			QRCodeManager.getInstance().closeScan();
			m_CameraManager = null;
		}
	}
	
	/** Shows the decoded text; the camera stops, the screen stays until back. */
	private void handleDecode(String text) {
		// Here a decoded text only stops the camera and shows the text. ZXing's CaptureActivity,
		// when started with its SCAN intent, returns the text to the caller through setResult and
		// finishes instead.
		stopScan();
		m_StatusView.setText(text);
	}
}
