/*
 * Converts between map coordinates and screen pixels for one view: setData copies the rect's
 * top-left corner, the envelope's minX and maxY, and the pixels-per-unit ratios, and the four
 * converters only read those copies. The y converters measure down from maxY, which flips the
 * axis.
 */
package com.selnevio.coord;

import android.graphics.Rect;

import com.vividsolutions.jts.geom.Envelope;

/**
 * Maps between map coordinates (y grows up) and screen pixels (y grows down) for one view rect
 * and the map envelope shown in it. Each direction is the exact inverse of the other.
 */
public class ScreenCoordUtil {
	double left, top, minX, maxY;
	double ratioX = 1, ratioY = 1;

	public ScreenCoordUtil(Rect rect, Envelope env) {
		setData(rect, env);
	}

	/**
	 * Takes a copy of the values, so later changes to rect or env need another call.
	 */
	public void setData(Rect rect, Envelope env) {
		left = rect.left;
		top = rect.top;
		minX = env.getMinX();
		maxY = env.getMaxY();
		// pixels per map unit; an empty rect or envelope keeps 1
		ratioX = (rect.width() > 0 && env.getWidth() > 0) ? rect.width() / env.getWidth() : 1;
		ratioY = (rect.height() > 0 && env.getHeight() > 0) ? rect.height() / env.getHeight() : 1;
	}

	public float getMapXToScrX(double x) {
		return (float) (left + (x - minX) * ratioX);
	}

	public float getMapYToScrY(double y) {
		return (float) (top + (maxY - y) * ratioY);
	}

	public float convertScrToMapX(float x) {
		return (float) (minX + (x - left) / ratioX);
	}

	public float convertScrToMapY(float y) {
		return (float) (maxY - (y - top) / ratioY);
	}
}
