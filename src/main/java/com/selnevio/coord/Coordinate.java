/*
 * Converts integer map coordinates to screen pixels and back, using one scale: the longer side of
 * the screen divided by the longer side of the map rectangle. The constructor and setData store
 * the screen size first and then the rectangle, because calScale reads both fields and
 * setMapRectangle already calls it. Screen Y grows downward, so the Y conversions flip around the
 * screen height.
 */
package com.selnevio.coord;

// 좌표 변환
public class Coordinate
{
	public Coordinate(Dimension scrDimension, RectMbr rectMbr)
	{
		setScreenDimension(scrDimension);
		setMapRectangle(rectMbr);
		calScale();	
	}
	
	//the meter per pixel on the map
	public static double meterPerPixel = 0.0003125;

	public void setData(Dimension scrDimension, RectMbr rectMbr)
	{
		setScreenDimension(scrDimension);
		setMapRectangle(rectMbr);
		calScale();	
	}
	
	public void setScreenDimension(Dimension _scrDimension)
	{
		m_screenDimension = _scrDimension;
	}
	
	public Dimension getScreenDimension()
	{
		return m_screenDimension;
	}
	
	public void setMapRectangle(RectMbr _rectMbr)
	{
		rectMbr = _rectMbr;
		calScale();	
	}
	
	public RectMbr getMapMBR()
	{
		return rectMbr;
	}
		
	public void calScale()
	{
		// Example: map 2000 by 1000 and screen 480 by 800 give realBase 2000, screenBase 800 and
		// scale 0.4 pixels per map unit.
		realBase = rectMbr.width <= rectMbr.height ? rectMbr.height : rectMbr.width;
		screenBase = m_screenDimension.width <= m_screenDimension.height ? m_screenDimension.height : m_screenDimension.width;
		
		m_dwScale  = screenBase / realBase;
	}
		
	public double calScreenRatio(int nMapY)
	{
		// Measured from realBase rather than from the rectangle's lbY, so the ratio is 1 at nMapY
		// 0.
		m_dwScreenRatio  = (realBase - nMapY) / realBase;
		return m_dwScreenRatio;
	}
	
	public int getMapXToScrX(int nMapX)
	{
		// Example: lbX 1000, nMapX 1500 and scale 0.4 give pixel 200.
		return (int)(m_dwScale * (nMapX - (int)rectMbr.lbX));
	}
	
	public int getMapYToScrY(int nMapY)
	{			
		// Example: lbY 1000, nMapY 1500, scale 0.4 and height 800 give 800 - 200 = 600.
		return (int)(m_screenDimension.height - ((double)(nMapY - (int)rectMbr.lbY) * m_dwScale));
	}
	
	public int convertScrToMapX(int nScrX)
	{
		return (int)((nScrX / m_dwScale) + rectMbr.lbX);
	}
	
	public int convertScrToMapY(int nScrY)
	{
		return  (int)((m_screenDimension.height - nScrY) / m_dwScale + rectMbr.lbY);
	}
	
	public double getScale()
	{
		// Map units per pixel, the inverse of the stored pixels-per-unit scale.
		return 1.0 / m_dwScale;
	}
	
	public RectMbr getRectMbr(int _scaleLevel, int _x, int _y){
		// meterPerPixel times scale equals _scaleLevel, so each half extent is the screen side
		// times _scaleLevel over 2. Example: width 480 and level 2 give x ± 480.
		double scale = (double)_scaleLevel / meterPerPixel;
		int minx     = (int)((double)_x - (m_screenDimension.width  * meterPerPixel * scale / 2.0));
		int miny     = (int)((double)_y - (m_screenDimension.height * meterPerPixel * scale / 2.0));
		int maxx     = (int)((double)_x + (m_screenDimension.width  * meterPerPixel * scale / 2.0));
		int maxy     = (int)((double)_y + (m_screenDimension.height * meterPerPixel * scale / 2.0));
		return new RectMbr(minx, miny, maxx, maxy);
	}
	private Dimension m_screenDimension = null;
	
	private RectMbr rectMbr;
	
	private double m_dwScale;
	
	private double m_dwScreenRatio;
	
	private double realBase;
	
	private double screenBase;
}
