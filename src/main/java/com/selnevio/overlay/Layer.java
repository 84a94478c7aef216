/*
 * Keeps one layer's overlays in a map keyed by overlay id, so each id appears at most once.
 * Callers add, remove and look up overlays by id. getIntersection hit-tests the visible overlays
 * at a point, and draw renders them in two passes. The first pass draws markers, paths, traces and
 * free tooltips in the map's iteration order. The second pass draws the tooltips that belong to
 * markers, after everything else.
 */
package com.selnevio.overlay;

import android.graphics.Canvas;

import com.selnevio.map.MMap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class Layer {
	int id=-1;
	HashMap<String,Overlay> objs=new HashMap<String,Overlay>();
	
	public Layer(int id){
		this.id=id;
	}
	
	public int getId(){
		return this.id;
	}
	
	/**
	 * The first overlay stored under an id is kept. A later one with the same id is rejected, and
	 * false is returned.
	 */
	public boolean addObj(Overlay obj){
		if(!objs.containsKey(obj.getId())){
			objs.put(obj.getId(),obj);
			return true;
		}
		return false;
	}
	
	public boolean remove(String id){
		if(objs.containsKey(id)){
			objs.remove(id);
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Keys are copied into a list first, so nothing is removed while the key set is being
	 * iterated. Returns how many overlays there were.
	 */
	public int removeAll(){
		int count=objs.size();
		Vector<String> list=new Vector<String>();
		Set<String> ks=objs.keySet();
		Iterator<String> it=ks.iterator();
		while(it.hasNext()){
			list.add(it.next());
		}
		for(int i=0;i<list.size();i++){
			String t=list.get(i);
			objs.remove(t);
		}
		return count;
	}
	
	public Overlay getObj(String id){
		return objs.get(id);
	}

	/**
	 * Returns the layer's own map, so changes made through it change the layer.
	 */
	public HashMap<String,Overlay> getObjs(){
		return this.objs;
	}
	
	public int size(){
		return objs.size();
	}
	
	//get visible objects containing the point (x,y), or null if none
	public Vector<Overlay> getIntersection(float x,float y){
		Vector<Overlay> reObjs=null;
		Set<String> ks=objs.keySet();
		Iterator<String> it=ks.iterator();
		while(it.hasNext()){
			Overlay obj=objs.get(it.next());
			if(obj.getVisible()){
				if(obj.isIntersect(x, y)){
					if(reObjs==null){
						reObjs=new Vector<Overlay>();
					}
					reObjs.add(obj);
				}
			}
		}
		return reObjs;
	}
	
	public void draw(Canvas canvas,MMap map){
		Vector<Marker> toolTips=new Vector<Marker>();
		Set<String> ks=objs.keySet();
		Iterator<String> it=ks.iterator();
		while(it.hasNext()){
			Overlay obj=objs.get(it.next());
			if(obj.getVisible()){
				if(obj instanceof Marker){
					obj.draw(canvas, map);
					Marker t=(Marker)obj;
					if(t.getTooltip()!=null && t.getTooltip().getVisible()){
						toolTips.add(t);
					}
				}else if(obj instanceof Path || obj instanceof Trace){
					obj.draw(canvas, map);
				}else if(obj instanceof Tooltip){
					// Tooltips attached to a marker are skipped here, because their marker draws
					// them in the second pass.
					if(!((Tooltip)obj).getMarkerTooltip()){
						obj.draw(canvas, map);
					}else{
						System.out.println("marker tooltip="+obj.getId());
					}
				}
			}
		}
		
		//marker tooltips are drawn last so they stay on top
		for(int i=0;i<toolTips.size();i++){
			Marker t=toolTips.get(i);
			t.drawTooltip(canvas, map);
		}
		toolTips.clear();
	}
}
