/*
 * Tracks a drag gesture. setStart records the touch-down point, setNow records the current point,
 * and the offsets and getPanMode use them to tell a pan apart from a click.
 */
package com.selnevio.map;

public class PanCoord {
	public float centerX;
	public float centerY;
	public float startX;
	public float startY;
	public float nowX;
	public float nowY;
	public boolean panMode;
	
	public PanCoord(){
		centerX=0;
		centerY=0;
		startX=-1;
		startY=-1;
		nowX=-1;
		nowY=-1;
		panMode=false;
	}
	
	public void setStart(float _startX,float _startY){
		startX=_startX;
		startY=_startY;
		
		nowX=_startX;
		nowY=_startY;
	}
	
	public void setNow(float _nowX,float _nowY){
		panMode=true;
		
		nowX=_nowX;
		nowY=_nowY;
	}
	
	public float getOffsetX(){
		return nowX-startX;
	}
	
	public float getOffsetY(){
		return nowY-startY;
	}
	
	/**
	 * Example: start (100,100) and now (101,99) give offsets 1 and -1, both under 2, so this still
	 * counts as a click.
	 */
	public boolean getPanMode(){
		if(!panMode){
			return false;
		}
		if(Math.abs(getOffsetX())<2 && Math.abs(getOffsetY())<2){	//move less 2 pixel is also click
			return false;
		}else{
			return true;
		}
	}
	
	public void initPanMode(){
		startX=0;
		startY=0;
		nowX=0;
		nowY=0;
	}
}
