/*
 * Base for drawable map items. It holds an id, a JTS geometry and a visibility flag, and
 * subclasses supply draw and isIntersect, a hit-test at a screen point.
 */
package com.selnevio.overlay;

import android.graphics.Canvas;

import com.selnevio.map.MMap;
import com.vividsolutions.jts.geom.Geometry;

public abstract class Overlay {
	protected String id;
	protected int overlayType;
	Geometry geo;
	protected boolean isVisible=true;
	protected boolean isFocus=false;
	protected int selectedStatus=-1;
	protected int onTouchStatus=1;
	
	public Overlay(){
		
	}
	
	public void setId(String id){
		this.id=id;
	}
	
	public String getId(){
		return id;
	}
	
	public void setGeometry(Geometry geo){
		this.geo=geo;
	}
	
	public void setVisible(boolean b){
		this.isVisible=b;
	}
	
	public boolean getVisible(){
		return this.isVisible;
	}
	
	/**
	 * In every subclass shown, a null canvas means drawing goes to the map's back canvas.
	 */
	public abstract void draw(Canvas canvas,MMap map);
	public abstract boolean isIntersect(float x,float y);
}
