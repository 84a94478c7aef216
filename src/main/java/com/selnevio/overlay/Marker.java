/*
 * A bitmap overlay drawn at the screen position of its geometry's centroid, shifted up and left by
 * the draw offset. draw and drawTooltip convert the centroid through map.scu and record the
 * bitmap's screen rectangle. isIntersect tests against that rectangle, so a marker responds to
 * touches only after one of them has set it. With a null canvas, draw uses the map's back canvas,
 * shifted by the map's pan offset.
 */
package com.selnevio.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.selnevio.map.MMap;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

public class Marker extends Overlay {
	Bitmap img;
	String name;
	RectF rec=new RectF();
	int offset=3;
	float offsetX=0;
	float offsetY=0;
	Tooltip toolTip=null;
	GeometryFactory gf=new GeometryFactory();
	
	public Marker(){
		
	}
	
	@Override
	public void draw(Canvas canvas,MMap map){
		float x=map.scu.getMapXToScrX((float)geo.getCentroid().getX());
		float y=map.scu.getMapYToScrY((float)geo.getCentroid().getY());
		if(canvas!=null){
			rec.left=(int)x-offsetX;
			rec.top=(int)y-offsetY;
			rec.right=(int)x+img.getWidth()-offsetX;
			rec.bottom=(int)y+img.getHeight()-offsetY;
			canvas.drawBitmap(img, x-offsetX, y-offsetY, null);
		}else{
			// The translate applies only to this bitmap, and the matrix is reset afterwards so
			// later drawing on the back canvas is not shifted.
			Matrix matrix=map.backMapCanvas.getMatrix();
			matrix.setTranslate(map.offsetX, map.offsetY);
			map.backMapCanvas.setMatrix(matrix);
			map.backMapCanvas.drawBitmap(img, x-offsetX, y-offsetY, null);
			matrix.reset();
			map.backMapCanvas.setMatrix(matrix);
		}
	}
	
	public void drawTooltip(Canvas canvas,MMap map){
		float x=map.scu.getMapXToScrX((float)geo.getCentroid().getX());
		float y=map.scu.getMapYToScrY((float)geo.getCentroid().getY());
		if(toolTip!=null){
			if(toolTip.getVisible()){
				rec.left=(int)x-offsetX;
				rec.top=(int)y-offsetY;
				rec.right=(int)x+img.getWidth()-offsetX;
				rec.bottom=(int)y+img.getHeight()-offsetY;
				
				//anchor the tooltip at the top center of the marker bitmap
				double xx=map.scu.convertScrToMapX((rec.left+rec.right)/2);
				double yy=map.scu.convertScrToMapY(rec.top);
				Point pt=this.gf.createPoint(new Coordinate((int)xx,(int)yy));
				this.toolTip.setGeometry(pt);
				this.toolTip.draw(canvas, map);
			}
		}
	}
	
	public void setDrawBitmapOffset(float offsetX,float offsetY){
		this.offsetX=offsetX;
		this.offsetY=offsetY;
	}
	
	public void setBitmap(Bitmap img){
		this.img=img;
	}
	
	public void setName(String name){
		this.name=name;
	}
	
	@Override
	public boolean isIntersect(float x,float y){
		if(rec.contains(x, y)){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Marking the tooltip as a marker tooltip makes Layer.draw skip it in its first pass.
	 */
	public void setTooltip(Tooltip obj){
		this.toolTip=obj;
		this.toolTip.setMarkerTooltip(true);
		obj.setMarkerTooltip(true);
	}
	
	public Tooltip getTooltip(){
		return this.toolTip;
	}
}
