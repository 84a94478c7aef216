/*
 * Draws a JTS LineString geometry as a stroked polyline. Each vertex is converted from map to
 * screen coordinates through map.scu. The default stroke is red, 4 pixels wide, with round joins.
 */
package com.selnevio.overlay;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.selnevio.map.MMap;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.LineString;

public class Path extends Overlay {
	Paint paint=new Paint();
	public Path(){
		paint.setStrokeWidth(4);
		paint.setColor(Color.RED);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStyle(Paint.Style.STROKE);
	}
	
	@Override
	public void draw(Canvas canvas,MMap map){
		map.scu.getMapXToScrX((float)geo.getCentroid().getX());
		map.scu.getMapYToScrY((float)geo.getCentroid().getY());
		LineString line=null;
		// The geometry has to be a LineString. Its first vertex starts the path, and each later
		// vertex adds one segment.
		if(geo instanceof LineString){
			line=(LineString)geo;
		}
		android.graphics.Path f=new android.graphics.Path();
		Coordinate[] coords=line.getCoordinates();
		f.moveTo(map.scu.getMapXToScrX((float)coords[0].x),map.scu.getMapYToScrY((float)coords[0].y));
		for(int i=1;i<coords.length;i++){
			f.lineTo(map.scu.getMapXToScrX((float)coords[i].x),map.scu.getMapYToScrY((float)coords[i].y));
		}
		if(canvas!=null){
			canvas.drawPath(f, paint);
		}else{
			// With no canvas given, the back canvas is translated by the map's pan offset for this
			// path only, and its matrix is reset afterwards.
			Matrix matrix=map.backMapCanvas.getMatrix();
			matrix.setTranslate(map.offsetX, map.offsetY);
			map.backMapCanvas.setMatrix(matrix);
			map.backMapCanvas.drawPath(f, paint);
			matrix.reset();
			map.backMapCanvas.setMatrix(matrix);
		}
	}
	
	public void setPaint(Paint pt){
		this.paint=pt;
	}
	

	/**
	 * A path never reports a hit, so getIntersection never returns one.
	 */
	@Override
	public boolean isIntersect(float x, float y) {
		return false;
	}
}
