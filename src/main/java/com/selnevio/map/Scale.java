package com.selnevio.map;

public class Scale {
	int level=-1;
	double metersPerPixel=-1;
	
	public Scale(int level,double metersPerPixel){
		this.level=level;
		this.metersPerPixel=metersPerPixel;
	}
	
	/**
	 * one step in: level drops by 1 and metersPerPixel halves, e.g. 4 becomes 2; zoomOut reverses
	 * it.
	 */
	public void zoomIn(){
		level--;
		metersPerPixel/=2;
	}
	
	public void zoomOut(){
		level++;
		metersPerPixel*=2;
	}
}
