/*
 * Draws a QR scan overlay. Until a file bitmap is set, it paints the shared frame image at the
 * top-left of the QRCodeManager frame rect. Once one is set, it paints that bitmap at the origin
 * over a white fill. init() must run after the frame rect is known, or the frame is drawn at 0,0.
 */
package com.en.oniontech.CDGAutoGuide.scene.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.en.oniontech.CDGAutoGuide.R;
import com.en.oniontech.CDGAutoGuide.module.qrcode.QRCodeManager;
import com.en.oniontech.common.resource.BitmapManager;

public class QRFindView extends View {
	private static final int FOCUS_IMG_ID = R.drawable.qr_frame;
	
	private Paint m_Paint;
	private int m_nFocusX, m_nFocusY;
	
	private Bitmap m_imgFocus;
	private Bitmap m_imgFile;
	
	public QRFindView(Context context) {
		super(context);
		
		setResource();
	}
	
	public void init() {
		Rect rect = QRCodeManager.getInstance().getFrameRect();
		m_nFocusX = rect.left;
		m_nFocusY = rect.top;
	}
	
	/**
	 * Passing null recycles the current bitmap and returns to the frame image; a non-null bitmap
	 * just replaces the reference.
	 */
	public void setFileBitmap(Bitmap bitmap) {
		if (bitmap == null && m_imgFile != null) {
			m_imgFile.recycle();
			m_imgFile = null;
		}
		m_imgFile = bitmap;
		
		invalidate();
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		if (m_imgFile != null) {
			m_Paint.setColor(Color.WHITE);
			canvas.drawRect(0, 0, getWidth(), getHeight(), m_Paint);
			canvas.drawBitmap( m_imgFile, 0, 0, m_Paint );
		} else {
			canvas.drawBitmap( m_imgFocus, m_nFocusX, m_nFocusY, m_Paint );
		}
	}
	
	private void setResource() {
		m_Paint = new Paint();
		
		m_imgFocus = BitmapManager.getInstance().getBitmap(FOCUS_IMG_ID);
	}

	/**
	 * After this m_imgFocus is null, so the view must not be drawn again unless m_imgFile is set.
	 */
	public void dispose() {
		BitmapManager.getInstance().flushBitmap(FOCUS_IMG_ID);
		m_imgFocus = null;
		
		if (m_imgFile != null) {
			m_imgFile.recycle();
			m_imgFile = null;
		}
	}
	
}
