/*
 * Axis-aligned bounding rectangle with left-bottom and right-top corners. The int constructor
 * derives width and height once, and the no-argument constructor leaves every field at zero.
 */
package com.selnevio.coord;

public class RectMbr
{
	public double lbX;
	public double lbY;
	public double rtX;
	public double rtY;	
	public double width;
	public double height;
	
	public RectMbr(int mMbrX1, int mMbrY1, int mMbrX2, int mMbrY2)
	{
		lbX = mMbrX1;
		lbY = mMbrY1;
		rtX = mMbrX2;
		rtY = mMbrY2;
		width = rtX - lbX;
		height = rtY - lbY;
	}
	
	public RectMbr(){}
	
	public int getLB_X(){
		return (int)lbX;
	}
	
	public int getLB_Y(){
		return (int)lbY;
	}
	
	public int getRT_X(){
		return (int)rtX;
	}
	
	public int getRT_Y(){
		return (int)rtY;
	}
	
	public boolean include(int x, int y){
		// All four bounds are inclusive, so a point lying on an edge counts as inside.
		if(lbX <= x && lbY <= y && rtX >= x && rtY >= y)
		    return true;
		
		return false;
	}
	
	/**
	 * Edges that touch count as overlapping.
	 */
	public boolean intersect(RectMbr object){
		if(lbX <= object.rtX && object.lbX <= rtX && lbY <= object.rtY && object.lbY <= rtY)
			return true;

		return false;
	}
	
	public void union(RectMbr _mbr){
		// Widens the corners to cover both rectangles but does not recompute width or height,
		// which keep their earlier values.
		lbX = Math.min(lbX, _mbr.lbX);
		lbY = Math.min(lbY, _mbr.lbY);
		rtX = Math.max(rtX, _mbr.rtX);
		rtY = Math.max(rtY, _mbr.rtY);
	}
}
