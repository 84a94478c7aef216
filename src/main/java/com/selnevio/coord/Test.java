package com.selnevio.coord;

public class Test
{
	/**
	 * Converts one fixed TM West point to geographic coordinates and prints the result.
	 */
	public Test()
	{
		double x  = 132232.0;
		double y  = 387232.0;
		
		Conversion convert = new Conversion();
		
		PointD pt = new PointD(x, y);
		
		convert.SetSrcType(GeoSystem.kTmWest, 2);
		convert.SetDstType(GeoSystem.kGeographic, 2);
		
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
