/*
 * Stand-in for com.oniontech.com.arlib.ARObject, a point of the AR renderer library (not served by
 * any registry): one named place at a latitude/longitude whose distance from the user's position
 * OnionARView keeps up to date.
 */
package com.oniontech.com.arlib;

public class ARObject {
	public int id;
	public String name;
	public float latitude;
	public float longitude;
	public float altitude;
	/** Key of the image pair given to OnionARView.addImage. */
	public int imageId;
	/** Distance from the last GPS position in km; -1 until a position is known. */
	public float distance = -1;
	/** Bearing from the last GPS position in degrees clockwise from north. */
	public float bearing;
	
	public ARObject(int id, String name, float latitude, float longitude, float altitude, int imageId) {
		this.id = id;
		this.name = name;
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = altitude;
		this.imageId = imageId;
	}
}
