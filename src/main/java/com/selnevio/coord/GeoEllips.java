/*
 * Integer ellipsoid identifiers, passed as the first argument of SetSrcType and SetDstType.
 */
package com.selnevio.coord;

public class GeoEllips {

	public static final int kBessel1984		= 0;		
	public static final int kWgs84			= 1;
}
