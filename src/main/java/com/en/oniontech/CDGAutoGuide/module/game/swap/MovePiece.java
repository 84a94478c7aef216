/*
 * A piece being animated. It copies the id, bitmap and position of a SwapPiece and is drawn
 * slightly enlarged. It then steps through a list of offsets from its starting point, one per
 * update call. setPiece must run before setDistCoordi, update and paint.
 */
package com.en.oniontech.CDGAutoGuide.module.game.swap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.en.oniontech.common.lang.LOG;

public class MovePiece {
	
	private static final String TAG = MovePiece.class.getSimpleName();
	
	private int m_nId = 0;
	private Bitmap m_Bitmap = null;

	private int m_nMoveFrame = 0;
	private int m_nMaxMove = 0;

	private int m_nX = 0;
	private int m_nY = 0;
	private int m_nSavedX = 0;
	private int m_nSavedY = 0;
	private Point[] point;
	
	private Rect m_rect = null;
	private Rect m_baseRect = null;

	
	public void setPiece(SwapPiece piece) {
		m_nId = piece.getPieceId();
		m_Bitmap = piece.getPieceRes();
		
		Point location = piece.getLocation();
		
		// The start is moved 2 px up and left, and the rect is 4 px wider and taller. Location
		// (100,50) with a 40x40 bitmap gives rect (98,48,142,92).
		m_nSavedX = m_nX = location.x - 2;
		m_nSavedY = m_nY = location.y - 2;
		
		LOG.Log_DEV(TAG,
				"ID id is " + m_nId + ", Bitmap is " + m_Bitmap);

		m_rect = new Rect(m_nX, m_nY, m_nX + m_Bitmap.getWidth() + 4, m_nY + m_Bitmap.getHeight() + 4);
		m_baseRect = new Rect(m_rect.left - 1, m_rect.top - 1, m_rect.right + 1, m_rect.bottom + 1);
	}

	public int getPieceId() {
		return m_nId;
	}

	public Bitmap getPieceRes() {
		return m_Bitmap;
	}
	
	public void setDistCoordi(Point[] point) {
		this.point = point;
		this.m_nMaxMove = point.length;
		this.m_nMoveFrame = 0;
	}
	
	/**
	 * Only the first length-1 offsets are applied. With 5 points, calls one to four move to points
	 * 0 to 3, and the fifth returns false.
	 */
	public boolean update() {
		boolean bRet = true;
		
		if (m_nMoveFrame < m_nMaxMove - 1) {
			setMove(point[m_nMoveFrame].x, point[m_nMoveFrame].y);
			m_nMoveFrame++;
		} else {
			bRet = false;
		}
		
		return bRet;
	}

	/**
	 * Offsets are added to the saved start, not to the current position, so they do not
	 * accumulate.
	 */
	public void setMove(int x, int y) {
		m_nX = (m_nSavedX + x);
		m_nY = (m_nSavedY + y);

		m_rect.offsetTo(m_nSavedX + x, m_nSavedY + y);
		m_baseRect.offsetTo(m_nSavedX -1 + x, m_nSavedY - 1 + y);
	}

	public void paint(Canvas canvas, Paint paint) {
		if (m_Bitmap != null) {
			canvas.drawBitmap(m_Bitmap, null, m_rect, paint);
		}
	}

	/**
	 * The centre of the enlarged drawing rect.
	 */
	public Point getLocation() {
		return new Point(m_rect.centerX(), m_rect.centerY());
	}

	public void dispose() {
		m_Bitmap = null;

		m_rect = null;
		m_baseRect = null;
	}
}
