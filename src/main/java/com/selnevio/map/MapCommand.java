/*
 * Integer codes for map actions: none, zoom in, zoom out, pan and rotate.
 */
package com.selnevio.map;

public interface MapCommand {
	public final static int NONE=0;
	public final static int ZOOM_IN=1;
	public final static int ZOOM_OUT=2;
	public final static int PAN=3;
	public final static int ROTATE=4;
}
