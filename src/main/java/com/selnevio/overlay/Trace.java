/*
 * Draws a list of coordinates as a stroked polyline, with points added or removed one at a time.
 * Points are converted to screen coordinates through map.scu. The default stroke is red, 4 pixels
 * wide, with round joins.
 */
package com.selnevio.overlay;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.selnevio.map.MMap;
import com.vividsolutions.jts.geom.Coordinate;

import java.util.Vector;

public class Trace extends Overlay {
	Vector<Coordinate> ptList=new Vector<Coordinate>();
	Paint paint=new Paint();
	
	public Trace(){
		paint.setStrokeWidth(4);
		paint.setColor(Color.RED);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStyle(Paint.Style.STROKE);
	}
	
	@Override
	public void draw(Canvas canvas, MMap map) {
		android.graphics.Path f=new android.graphics.Path();
		// Points are copied into an array on each draw. With fewer than two points there is no
		// segment, so nothing is drawn.
		Coordinate[] coords=new Coordinate[ptList.size()];
		for(int i=0;i<coords.length;i++){
			coords[i]=ptList.elementAt(i);
		}
		if(coords.length<2){
			return;
		}
		
		f.moveTo(map.scu.getMapXToScrX((float)coords[0].x),map.scu.getMapYToScrY((float)coords[0].y));
		for(int i=1;i<coords.length;i++){
			f.lineTo(map.scu.getMapXToScrX((float)coords[i].x),map.scu.getMapYToScrY((float)coords[i].y));
		}
		if(canvas!=null){
			canvas.drawPath(f, paint);
		}else{
			// The pan offset is applied as a temporary translate on the back canvas and reset
			// after the path is drawn.
			Matrix matrix=map.backMapCanvas.getMatrix();
			matrix.setTranslate(map.offsetX, map.offsetY);
			map.backMapCanvas.setMatrix(matrix);
			map.backMapCanvas.drawPath(f, paint);
			matrix.reset();
			map.backMapCanvas.setMatrix(matrix);
		}
	}

	@Override
	public boolean isIntersect(float x, float y) {
		return false;
	}
	
	public void addPoint(Coordinate coord){
		this.ptList.add(coord);
	}
	
	/**
	 * The index is a position in insertion order, and removing a point shifts the later ones down
	 * by one.
	 */
	public void removePoint(int idx){
		this.ptList.remove(idx);
	}
	
	public void removeAllPoint(){
		this.ptList.clear();
	}
	
	public void setPaint(Paint pt){
		this.paint=pt;
	}
}
