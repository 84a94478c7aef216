/*
 * Holds one board slot: a fixed rectangle worked out from the slot's grid index, plus the card id
 * and bitmap now shown there, which changePiece replaces while the rectangle stays put.
 */
package com.en.oniontech.CDGAutoGuide.module.game.swap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

/**
 * swap card data
 * 1) card script information
 * <p>
 * 2) card status control
 */
public class SwapPiece {
    private int m_nPieceId;
    private boolean m_bEnable;
    private Bitmap m_Piece;
    private float m_fLeft, m_fTop, m_fRight, m_fBottom;

    public SwapPiece(int index, Bitmap resource, int count) {
        this.m_nPieceId = index;
        this.m_Piece = resource;
        int x = index % count;
        int y = index / count;
        // One-pixel gap per column and row: count 3, index 5 and a 100 by 80 bitmap give x = 2, y
        // = 1, so left 202, top 81, right 302, bottom 161.
        this.m_fLeft = m_Piece.getWidth() * x + x;
        this.m_fTop = m_Piece.getHeight() * y + y;
        this.m_fRight = m_fLeft + this.m_Piece.getWidth();
        this.m_fBottom = m_fTop + this.m_Piece.getHeight();
    }

    public void changePiece(int id, Bitmap piece) {
        this.m_nPieceId = id;
        this.m_Piece = piece;
    }

    public int getPieceId() {
        return this.m_nPieceId;
    }

    public boolean checkSelect(float x, float y) {
        // Left and top edges count, right and bottom do not, so gap pixels belong to no cell.
        return x >= m_fLeft && x < m_fRight && y >= m_fTop && y < m_fBottom;
    }

    public void setEnable(boolean enable) {
        this.m_bEnable = enable;
    }

    public boolean getEnable() {
        return this.m_bEnable;
    }

    public Bitmap getPieceRes() {
        return this.m_Piece;
    }

    public Point getLocation() {
        return new Point((int) m_fLeft, (int) m_fTop);
    }

    public void paint(Canvas canvas, Paint paint) {
        // Enabled means hidden: the bitmap is drawn only while m_bEnable is false.
        if (!this.m_bEnable) canvas.drawBitmap(m_Piece, m_fLeft, m_fTop, paint);
    }

    /**
     * recycle bitmap
     */
    public void flush() {
        if (m_Piece != null) {
            m_Piece.recycle();
            m_Piece = null;
        }
    }
}
