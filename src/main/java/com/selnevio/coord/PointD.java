/*
 * Mutable pair of double coordinates, used as conversion input and output.
 */
package com.selnevio.coord;

public class PointD {
	
	public double x = 0.0;
	public double y = 0.0;
	
	public PointD(){
		x = 0.0;
		y = 0.0;
	}
	
	public PointD(double _x, double _y){
		x = _x;
		y = _y;
	}
}
