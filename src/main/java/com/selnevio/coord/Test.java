/*
 * Runs one sample conversion on the Bessel ellipsoid from the west TM belt to geographic
 * coordinates and prints it. The constructor does the work, so main only creates an instance.
 */
package com.selnevio.coord;

public class Test
{
	public Test()
	{
		double x  = 132232.0;
		double y  = 387232.0;
		
		Conversion convert = new Conversion();
		
		PointD pt = new PointD(x, y);
		
		convert.SetSrcType(GeoEllips.kBessel1984, GeoSystem.kTmWest);
		convert.SetDstType(GeoEllips.kBessel1984, GeoSystem.kGeographic);
		
		PointD kPt = convert.Conv(pt);
		
		System.out.println("convert x=" + kPt.x + ", y=" + kPt.y);
		
		pt.x =  958464.0;
		pt.y =  1966080.0;

	}
	
	public static void main(String[] args)
	{

		Test test = new Test();
	}

}
