/*
 * Callback given a new map envelope and zoom level; it returns a boolean.
 */
package com.selnevio.map;

import com.vividsolutions.jts.geom.Envelope;

public interface MapBoundaryListener {
	public boolean changeBoundary(Envelope env,int level);
}
