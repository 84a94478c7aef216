/*
 * Draws a rounded box that shows a bitmap the caller paints, plus a triangle whose tip sits on the
 * geometry's screen point. setSize has to be called first: it creates the bitmap and returns a
 * canvas for painting the content. A marker places its tooltip through setGeometry before drawing
 * it.
 */
package com.selnevio.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.selnevio.map.MMap;

public class Tooltip extends Overlay{
	Bitmap img;
	RectF rec=new RectF();
	float width;
	float height;
	int offset=10;
	Paint pt=new Paint();
	Canvas imgCanvas=null;
	boolean markerTooltip=false;
	
	public Tooltip(){
		
	}
	
	@Override
	public void draw(Canvas canvas,MMap map){
		if(geo!=null){
			// Example: width 100 and height 40 at screen (200,300) give a box from x 140 to 260
			// and y 220 to 280. The triangle's base spans x 185 to 215 at y 270.
			int arrowY=30;
			float x=map.scu.getMapXToScrX((float)geo.getCentroid().getX());
			float y=map.scu.getMapYToScrY((float)geo.getCentroid().getY());
			if(canvas!=null){
				rec.left=(int)x-width/2-offset;
				rec.right=(int)x+width/2+offset;
				rec.bottom=(int)y+offset-arrowY;
				rec.top=(int)y-height-offset-arrowY;
				//arrow pointing down to the anchor point
				android.graphics.Path f=new android.graphics.Path();
				f.moveTo(x, y);
				f.lineTo(15+x, y-arrowY);
				f.lineTo(x-15, y-arrowY);
				f.lineTo(x, y);
				f.close();
				canvas.drawPath(f, pt);
				canvas.drawRoundRect(rec, 10, 10, pt);
				canvas.drawBitmap(img, null, rec, null);
			}else{
				// This branch adds the pan offset to each coordinate itself and leaves rec as it
				// was, so isIntersect still uses the last on-screen box.
				RectF t=new RectF();
				android.graphics.Path f=new android.graphics.Path();
				f.moveTo(map.offsetX+x, map.offsetY+y);
				f.lineTo(15+x+map.offsetX, y-arrowY+map.offsetY);
				f.lineTo(x-15+map.offsetX, y-arrowY+map.offsetY);
				f.lineTo(map.offsetX+x, map.offsetY+y);
				f.close();
				t.left=(int)x-width/2-offset+map.offsetX;
				t.right=(int)x+width/2+offset+map.offsetX;
				t.bottom=(int)y+offset+map.offsetY-arrowY;
				t.top=(int)y-height-offset+map.offsetY-arrowY;
				map.backMapCanvas.drawPath(f, pt);
				map.backMapCanvas.drawRoundRect(t, 10, 10, pt);
				map.backMapCanvas.drawBitmap(img, null, t, null);
			}
		}
	}
	
	public Canvas setSize(float width,float height){
		this.width=width;
		this.height=height;
		this.img=Bitmap.createBitmap((int)width,(int)height,Bitmap.Config.ARGB_8888);
		imgCanvas=new Canvas(img);
		return imgCanvas;
	}
	
	public void SetBackPaint(Paint pt){
		this.pt=pt;
	}
	
	@Override
	public boolean isIntersect(float x, float y) {
		return rec.contains(x, y);
	}
	
	public void setMarkerTooltip(boolean b){
		markerTooltip=b;
	}
	
	public boolean getMarkerTooltip(){
		return this.markerTooltip;
	}
}
