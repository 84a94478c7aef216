/*
 * Conv runs up to three stages in a fixed order: tmToGeo undoes the source projection, datumShift
 * moves the geodetic point between ellipsoids, and geoToTm projects the result. A stage is skipped
 * when its system is geographic or when both ellipsoids are the same. The source and destination
 * types are plain fields set by the constructor or the two setters, so one instance converts in
 * one direction until they are reset. Both projection directions use meridian, the arc length from
 * the equator, and e2, the squared eccentricity derived from the flattening.
 */
package com.selnevio.coord;

/**
 * Converts points between the systems of GeoSystem on the ellipsoids of GeoEllips. Geographic
 * points are (lon, lat) in degrees, projected ones (x easting, y northing) in metres. Projected
 * systems are transverse Mercator (Snyder's series); between ellipsoids the geodetic position is
 * moved through earth-centred coordinates with a 3-parameter Helmert shift (Korean 1985 Bessel to
 * WGS84, EPSG values).
 */
public class Conversion {

	// semi-major axis and inverse flattening, indexed by GeoEllips code
	static final double[] ELLIPS_A = { 6377397.155, 6378137.0 };
	static final double[] ELLIPS_INV_F = { 299.1528128, 298.257223563 };
	// Bessel -> WGS84 geocentric translation in metres
	static final double[] BESSEL_TO_WGS84 = { -146.414, 507.337, 680.507 };

	// projection parameters indexed by GeoSystem code (0 is geographic and unused)
	static final double[] LON_CENTER = { 0, 125.0028902778, 127.0028902778, 129.0028902778, 128.0, 129.0, 123.0, 127.5 };
	/**
	 * Like LON_CENTER, these tables are read only for projected systems, so Conv never uses index
	 * 0.
	 */
	static final double[] LAT_CENTER = { 0, 38.0, 38.0, 38.0, 38.0, 0.0, 0.0, 38.0 };
	static final double[] SCALE_FACTOR = { 1, 1.0, 1.0, 1.0, 0.9999, 0.9996, 0.9996, 0.9996 };
	static final double[] FALSE_EASTING = { 0, 200000.0, 200000.0, 200000.0, 400000.0, 500000.0, 500000.0, 1000000.0 };
	static final double[] FALSE_NORTHING = { 0, 500000.0, 500000.0, 500000.0, 600000.0, 0.0, 0.0, 2000000.0 };

	/**
	 * The default is WGS84 geographic in both directions, so a default instance returns an
	 * unchanged copy of the point.
	 */
	int srcEllips = GeoEllips.kWgs84;
	int srcSystem = GeoSystem.kGeographic;
	int dstEllips = GeoEllips.kWgs84;
	int dstSystem = GeoSystem.kGeographic;

	public Conversion() {
	}

	public Conversion(int srcEllips, int srcSystem, int dstEllips, int dstSystem) {
		SetSrcType(srcEllips, srcSystem);
		SetDstType(dstEllips, dstSystem);
	}

	public void SetSrcType(int ellips, int system) {
		srcEllips = ellips;
		srcSystem = system;
	}

	public void SetDstType(int ellips, int system) {
		dstEllips = ellips;
		dstSystem = system;
	}

	/**
	 * Returns a new point; the argument is left unchanged.
	 */
	public PointD Conv(PointD in) {
		// The point is copied so that the returned point is never the argument itself, even when
		// no stage runs.
		PointD geo = new PointD(in.x, in.y);
		if (srcSystem != GeoSystem.kGeographic) {
			geo = tmToGeo(in, srcEllips, srcSystem);
		}
		if (srcEllips != dstEllips) {
			geo = datumShift(geo, srcEllips, dstEllips);
		}
		if (dstSystem != GeoSystem.kGeographic) {
			return geoToTm(geo, dstEllips, dstSystem);
		}
		return geo;
	}

	static double meridian(double a, double e2, double phi) {
		double e4 = e2 * e2, e6 = e4 * e2;
		// A series in e2 up to e2 cubed; at phi = 0 every term is zero, so the arc is measured
		// from the equator.
		return a * ((1 - e2 / 4 - 3 * e4 / 64 - 5 * e6 / 256) * phi
				- (3 * e2 / 8 + 3 * e4 / 32 + 45 * e6 / 1024) * Math.sin(2 * phi)
				+ (15 * e4 / 256 + 45 * e6 / 1024) * Math.sin(4 * phi)
				- (35 * e6 / 3072) * Math.sin(6 * phi));
	}

	static double e2(int ellips) {
		double f = 1 / ELLIPS_INV_F[ellips];
		// e2 = 2f − f²; for WGS84, f = 1/298.257223563 gives about 0.00669438.
		return 2 * f - f * f;
	}

	static PointD geoToTm(PointD geo, int ellips, int system) {
		double a = ELLIPS_A[ellips], e2 = e2(ellips), ep2 = e2 / (1 - e2);
		double k0 = SCALE_FACTOR[system];
		double phi = Math.toRadians(geo.y);
		// Longitude is measured from the system's central meridian, so only that offset enters al.
		double lam = Math.toRadians(geo.x - LON_CENTER[system]);
		double sin = Math.sin(phi), cos = Math.cos(phi), tan = Math.tan(phi);
		double n = a / Math.sqrt(1 - e2 * sin * sin);
		double t = tan * tan, c = ep2 * cos * cos, al = lam * cos;
		double m = meridian(a, e2, phi), m0 = meridian(a, e2, Math.toRadians(LAT_CENTER[system]));
		double al2 = al * al;
		double x = FALSE_EASTING[system] + k0 * n * (al + (1 - t + c) * al2 * al / 6
				+ (5 - 18 * t + t * t + 72 * c - 58 * ep2) * al2 * al2 * al / 120);
		// Northing is measured from the latitude of origin by subtracting m0, and then the false
		// northing is added.
		double y = FALSE_NORTHING[system] + k0 * (m - m0 + n * tan * (al2 / 2
				+ (5 - t + 9 * c + 4 * c * c) * al2 * al2 / 24
				+ (61 - 58 * t + t * t + 600 * c - 330 * ep2) * al2 * al2 * al2 / 720));
		return new PointD(x, y);
	}

	static PointD tmToGeo(PointD p, int ellips, int system) {
		double a = ELLIPS_A[ellips], e2 = e2(ellips), ep2 = e2 / (1 - e2);
		double e4 = e2 * e2, e6 = e4 * e2;
		double k0 = SCALE_FACTOR[system];
		// The inverse starts from the meridian arc: the arc at the origin plus the northing
		// offset, divided by k0.
		double m = meridian(a, e2, Math.toRadians(LAT_CENTER[system])) + (p.y - FALSE_NORTHING[system]) / k0;
		double mu = m / (a * (1 - e2 / 4 - 3 * e4 / 64 - 5 * e6 / 256));
		double e1 = (1 - Math.sqrt(1 - e2)) / (1 + Math.sqrt(1 - e2));
		// The footpoint latitude phi1 comes from mu through the e1 series; the corrections below
		// bring it to the point's latitude using the easting offset d.
		double phi1 = mu + (3 * e1 / 2 - 27 * Math.pow(e1, 3) / 32) * Math.sin(2 * mu)
				+ (21 * e1 * e1 / 16 - 55 * Math.pow(e1, 4) / 32) * Math.sin(4 * mu)
				+ (151 * Math.pow(e1, 3) / 96) * Math.sin(6 * mu)
				+ (1097 * Math.pow(e1, 4) / 512) * Math.sin(8 * mu);
		double sin = Math.sin(phi1), cos = Math.cos(phi1), tan = Math.tan(phi1);
		double c1 = ep2 * cos * cos, t1 = tan * tan;
		double n1 = a / Math.sqrt(1 - e2 * sin * sin);
		double r1 = a * (1 - e2) / Math.pow(1 - e2 * sin * sin, 1.5);
		double d = (p.x - FALSE_EASTING[system]) / (n1 * k0), d2 = d * d;
		double phi = phi1 - (n1 * tan / r1) * (d2 / 2
				- (5 + 3 * t1 + 10 * c1 - 4 * c1 * c1 - 9 * ep2) * d2 * d2 / 24
				+ (61 + 90 * t1 + 298 * c1 + 45 * t1 * t1 - 252 * ep2 - 3 * c1 * c1) * d2 * d2 * d2 / 720);
		double lam = (d - (1 + 2 * t1 + c1) * d2 * d / 6
				+ (5 - 2 * c1 + 28 * t1 - 3 * c1 * c1 + 8 * ep2 + 24 * t1 * t1) * d2 * d2 * d / 120) / cos;
		// The central meridian is added back, so the result is an absolute longitude.
		return new PointD(LON_CENTER[system] + Math.toDegrees(lam), Math.toDegrees(phi));
	}

	/**
	 * Geodetic (lon, lat) on one ellipsoid to the other, heights taken as 0.
	 */
	static PointD datumShift(PointD geo, int from, int to) {
		double a = ELLIPS_A[from], e2 = e2(from);
		double phi = Math.toRadians(geo.y), lam = Math.toRadians(geo.x);
		double n = a / Math.sqrt(1 - e2 * Math.sin(phi) * Math.sin(phi));
		// The only stored shift is Bessel to WGS84, so it is added when converting from Bessel and
		// subtracted in every other case.
		double sign = (from == GeoEllips.kBessel1984) ? 1 : -1;
		double x = n * Math.cos(phi) * Math.cos(lam) + sign * BESSEL_TO_WGS84[0];
		double y = n * Math.cos(phi) * Math.sin(lam) + sign * BESSEL_TO_WGS84[1];
		// With the height taken as 0, z uses n(1 − e2), which puts the point on the source
		// ellipsoid's surface.
		double z = n * (1 - e2) * Math.sin(phi) + sign * BESSEL_TO_WGS84[2];

		double a2 = ELLIPS_A[to], e22 = e2(to);
		double p = Math.sqrt(x * x + y * y);
		// The first guess assumes zero height; each pass then recomputes the prime vertical radius
		// and the height from the current latitude, always for ten passes with no convergence
		// test.
		double lat = Math.atan2(z, p * (1 - e22));
		for (int i = 0; i < 10; i++) {
			double n2 = a2 / Math.sqrt(1 - e22 * Math.sin(lat) * Math.sin(lat));
			double h = p / Math.cos(lat) - n2;
			lat = Math.atan2(z, p * (1 - e22 * n2 / (n2 + h)));
		}
		// Longitude comes directly from the geocentric x and y; the height found in the loop is
		// discarded.
		return new PointD(Math.toDegrees(Math.atan2(y, x)), Math.toDegrees(lat));
	}
}
