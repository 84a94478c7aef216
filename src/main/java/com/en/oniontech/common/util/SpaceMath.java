/*
 * Integer and float 2D geometry helpers: distance, angle, point-in-rectangle and midpoint. There
 * are also easing sequences that repeatedly halve the remaining distance, giving large early steps
 * and steps of 1 at the end. getMoveSmoothCrease produces these step sizes, and the coordinate
 * methods scale them into points.
 */
package com.en.oniontech.common.util;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;

public class SpaceMath
{
	/**
	 * Returns absolute positions from start to end, each moving half the remaining gap. For
	 * example, 0 to 10 gives [0, 5, 7, 8, 9, 10], stopping when the half-step rounds to 0. Equal
	 * endpoints give [start, end].
	 */
	public static int[] getMoveSmoothDistance(int startPoint, int endPoint)
	{
		ArrayList<Integer> distanceList = new ArrayList<Integer>();
		int v = (endPoint - startPoint) / 2;
		int i = startPoint;

		distanceList.add(startPoint);

		while (endPoint != (i += v))
		{
			distanceList.add(i);
			v = (endPoint - i) / 2;

			if (v == 0)
				break;
		}

		distanceList.add(endPoint);

		int[] distance = new int[distanceList.size()];
		for (int idx = 0; idx < distance.length; idx++)
			distance[idx] = distanceList.get(idx);

		return distance;
	}

	/**
	 * Returns step sizes summing to distance, each half the remainder but at least 1. For example,
	 * 10 gives [5, 2, 1, 1, 1]. A distance of 0 or less gives an empty array.
	 */
	public static int[] getMoveSmoothCrease(final int distance)
	{
		ArrayList<Integer> creaseList = new ArrayList<Integer>();

		for (int i = 0; i < distance;)
		{
			int v = (distance - i) / 2;

			if (v == 0)
				v = 1;

			creaseList.add(v);
			i += v;
		}

		int[] distanceArray = new int[creaseList.size()];
		for (int idx = 0; idx < distanceArray.length; idx++)
			distanceArray[idx] = creaseList.get(idx);

		return distanceArray;
	}

	/**
	 * Each point is the displacement of one step, not a cumulative position. Its length is the
	 * step size, and its direction comes from getAngle.
	 */
	public static Point[] getMoveSmoothDistanceCoordi(final Point startPoint, final Point endPoint)
	{
		double distance = getDistance(startPoint, endPoint);
		double angle = getAngle(startPoint, endPoint);

		int[] distarray = getMoveSmoothCrease((int) distance);
		Point[] point = new Point[distarray.length];

		for (int idx = 0, length = distarray.length; idx < length; idx++)
		{
			distance = distarray[idx];
			point[idx] = new Point((int) (Math.sin(angle) * distance), (int) (Math.cos(angle) * distance));
		}

		return point;
	}

	/**
	 * Returns cumulative offsets from startPoint, scaled so the last one equals the full delta.
	 * For example, frame 10 and dx 100 give x values 50, 70, 80, 90, 100.
	 */
	public static Point[] getMoveSmoothCoordi(final int frame, final Point startPoint, final Point endPoint)
	{
		int x = endPoint.x - startPoint.x;
		int y = endPoint.y - startPoint.y;

		int[] v = getMoveSmoothCrease(frame);
		Point[] point = new Point[v.length];

		for (int i = 0, idx = 0, length = point.length; idx < length; idx++)
		{
			i += v[idx];
			// Multiplying before dividing keeps the integer fraction exact enough for the last
			// step to reach x and y.
			point[idx] = new Point(x * i / frame, y * i / frame);
		}

		return point;
	}

	public static double getDistance(final Point p1, final Point p2)
	{
		int x = p2.x - p1.x;
		int y = p2.y - p1.y;

		return Math.sqrt(x * x + y * y);
	}

	/**
	 * Arguments to atan2 are (dx, dy), so the angle is measured from the +y axis; callers take sin
	 * for x and cos for y.
	 */
	public static double getAngle(Point p1, Point p2)
	{
		int x = p2.x - p1.x;
		int y = p2.y - p1.y;

		return Math.atan2(x, y);
	}

	/**
	 * Edges count as inside.
	 */
	public static boolean checkPointInBound(final float x, final float y, RectF box)
	{
		if (x >= box.left && x <= box.right && y >= box.top && y <= box.bottom)
			return true;
		return false;
	}

	public static float getDistancePointByPoint(final PointF p1, final PointF p2)
	{
		float x = p2.x - p1.x;
		float y = p2.y - p1.y;

		return (float) Math.sqrt(x * x + y * y);
	}

	public static PointF getMiddlePointAtPointByPoint(final PointF startP, final PointF endP)
	{
		PointF point = new PointF();
		point.x = (startP.x + endP.x) / 2.f;
		point.y = (startP.y + endP.y) / 2.f;

		return point;
	}

}
