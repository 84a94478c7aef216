/*
 * Holds one walk both in memory and as its text record. startTracking resets it, and
 * isDistanceOver lets the caller skip points that are too close. addTrackingPoint appends a point
 * and adds its distance from the previous one, and endTracking stamps the end time. toRecord and
 * fromRecord turn the walk into lines and back for TrackingManager; the stored distance is read
 * back as it is, not recomputed from the points.
 */
package com.en.oniontech.CDGAutoGuide.module.map;

import android.location.Location;

import java.util.ArrayList;

/**
 * One tracking record: start and end time, the points recorded while walking (longitude,
 * latitude), the distance walked in metres and the photos taken during the tracking.
 */
public class TrackingInfo {
	
	private int m_nTrackingId;
	private long m_lStartTime;
	private long m_lEndTime;
	/**
	 * Sum of the distances between consecutive points, in metres.
	 */
	private double m_dDistance;
	/**
	 * Each entry holds longitude at index 0 and latitude at index 1.
	 */
	private ArrayList<double[]> m_PointList;
	/**
	 * Each entry is "fileName,lon,lat".
	 */
	private ArrayList<String> m_PhotoList;
	
	public TrackingInfo(int id) {
		m_nTrackingId = id;
		m_PointList = new ArrayList<double[]>();
		m_PhotoList = new ArrayList<String>();
	}
	
	public void startTracking() {
		m_lStartTime = System.currentTimeMillis();
		// The end time equals the start time until endTracking runs, so an unfinished record lasts
		// 0 ms.
		m_lEndTime = m_lStartTime;
		m_dDistance = 0;
		m_PointList.clear();
		m_PhotoList.clear();
	}
	
	public void endTracking() {
		m_lEndTime = System.currentTimeMillis();
	}
	
	/**
	 * True when lonLat lies more than threshold metres from the last recorded point, or when no
	 * point has been recorded yet.
	 */
	public boolean isDistanceOver(double[] lonLat, double threshold) {
		// The first point is always accepted, so a walk starts at the first fix it receives.
		if (m_PointList.isEmpty())
			return true;
		
		double[] last = m_PointList.get(m_PointList.size() - 1);
		// The comparison is strict, so a point exactly threshold metres away is skipped.
		return getDistance(last[0], last[1], lonLat[0], lonLat[1]) > threshold;
	}
	
	/**
	 * Adds the point and the distance from the last point to the tracking distance.
	 */
	public void addTrackingPoint(double lon, double lat) {
		if (!m_PointList.isEmpty()) {
			double[] last = m_PointList.get(m_PointList.size() - 1);
			// Example: points 10 m and then 15 m apart make 25; getTrackingDistance reports whole
			// metres.
			m_dDistance += getDistance(last[0], last[1], lon, lat);
		}
		m_PointList.add(new double[] { lon, lat });
	}
	
	public void addTrackingPhoto(String path, double lon, double lat) {
		// The path is the key that removeTrackingPhoto matches, as the path followed by a comma.
		m_PhotoList.add(path + "," + lon + "," + lat);
	}
	
	public void removeTrackingPhoto(String path) {
		// Walks backwards so that removing index i does not shift entries still to be checked;
		// every entry with this path is removed.
		for (int i = m_PhotoList.size() - 1; i >= 0; i--)
			if (m_PhotoList.get(i).startsWith(path + ","))
				m_PhotoList.remove(i);
	}
	
	public int getTrackingId() {
		return m_nTrackingId;
	}
	
	public long getStartTime() {
		return m_lStartTime;
	}
	
	public long getEndTime() {
		return m_lEndTime;
	}
	
	/**
	 * Whole metres walked.
	 */
	public int getTrackingDistance() {
		// The cast truncates, so 25.9 m reports 25.
		return (int) m_dDistance;
	}
	
	/**
	 * "lon,lat|lon,lat|..." in the order the points were recorded, as DetailCourse parses it.
	 */
	public String getTrackingCoordis() {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < m_PointList.size(); i++) {
			if (i > 0)
				builder.append("|");
			builder.append(m_PointList.get(i)[0]).append(",").append(m_PointList.get(i)[1]);
		}
		return builder.toString();
	}
	
	/**
	 * "lon|lat" of the first point, as MyCourse splits it for the map centre. Null before any
	 * point.
	 */
	public String getTrackingStartCoordi() {
		if (m_PointList.isEmpty())
			return null;
		
		return m_PointList.get(0)[0] + "|" + m_PointList.get(0)[1];
	}
	
	/**
	 * Distance in metres between two lon, lat positions on the WGS84 ellipsoid.
	 */
	public static double getDistance(double lon1, double lat1, double lon2, double lat2) {
		float[] result = new float[1];
		// Location.distanceBetween takes latitude first, so the arguments are swapped from this
		// class's lon, lat order; the float result is widened to double.
		Location.distanceBetween(lat1, lon1, lat2, lon2, result);
		return result[0];
	}
	
	/**
	 * The record as lines: id, start time, end time, distance, coordinates, then one line per
	 * photo. fromRecord reads it back.
	 */
	String[] toRecord() {
		// Five fixed lines come first, then the photos: two photos make seven lines, and
		// fromRecord reads every line from index 5 on as a photo.
		String[] lines = new String[5 + m_PhotoList.size()];
		lines[0] = String.valueOf(m_nTrackingId);
		lines[1] = String.valueOf(m_lStartTime);
		lines[2] = String.valueOf(m_lEndTime);
		lines[3] = String.valueOf(m_dDistance);
		lines[4] = getTrackingCoordis();
		for (int i = 0; i < m_PhotoList.size(); i++) {
			lines[5 + i] = m_PhotoList.get(i);
		}
		return lines;
	}
	
	static TrackingInfo fromRecord(String[] lines) {
		TrackingInfo info = new TrackingInfo(Integer.parseInt(lines[0]));
		info.m_lStartTime = Long.parseLong(lines[1]);
		info.m_lEndTime = Long.parseLong(lines[2]);
		info.m_dDistance = Double.parseDouble(lines[3]);
		
		// An empty coordinate line means no points; splitting it would give one empty entry that
		// parseDouble rejects.
		if (lines[4].length() > 0) {
			// The bar is escaped because split takes a regular expression.
			String[] points = lines[4].split("\\|");
			for (int i = 0; i < points.length; i++) {
				String[] coordi = points[i].split(",");
				info.m_PointList.add(new double[] { Double.parseDouble(coordi[0]), Double.parseDouble(coordi[1]) });
			}
		}
		
		for (int i = 5; i < lines.length; i++) {
			info.m_PhotoList.add(lines[i]);
		}
		return info;
	}
}
