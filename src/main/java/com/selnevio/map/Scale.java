package com.selnevio.map;

public class Scale {
	int level=-1;
	double pixelPerMeter=-1;
	
	public Scale(int level,double pixelPerMieter){
		this.level=level;
		this.pixelPerMeter=pixelPerMieter;
	}
	
	/**
	 * one step in: level drops by 1 and pixelPerMeter halves, e.g. 4 becomes 2; zoomOut reverses
	 * it.
	 */
	public void zoomIn(){
		level--;
		pixelPerMeter/=2;
	}
	
	public void zoomOut(){
		level++;
		pixelPerMeter*=2;
	}
}
