/*
 * Holds one map tile: its x,y position, the level and envelope it covers, its path, name, raw
 * bytes or Bitmap, and a flag for whether its download succeeded.
 */
package com.selnevio.map;

import android.graphics.Bitmap;

import com.vividsolutions.jts.geom.Envelope;

public class Tile {
	public float x=0;
	public float y=0;
	public int downMode;
	public String path;
	public String name;
	public byte [] data;
	public Bitmap img;
	
	public boolean successDown=false;
	public Envelope env=null;
	public int level=-1;
	
	public void setSuccessDown(boolean b){
		this.successDown=b;
	}
	public boolean getSuccessDown(){
		return successDown;
	}
}
