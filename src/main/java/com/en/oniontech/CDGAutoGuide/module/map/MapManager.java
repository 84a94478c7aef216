/*
 * Keeps one MMap per map scene, keyed by that scene's overlay listener, and turns GPS lon/lat into
 * map coordinates for markers, lines and the guide-area check. getMap builds a map, registers it
 * and makes it current. removeMapListener picks a scene's map back out of m_Maps, so the dispose()
 * that follows closes that map and not simply the newest one. Calls without a map argument, such
 * as getMapLayer, act on m_Map, so they see null between init() and the next getMap. The static
 * helpers build markers, tooltips and screenshots for any map.
 */
package com.en.oniontech.CDGAutoGuide.module.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.en.oniontech.CDGAutoGuide.ApplicationContext;
import com.en.oniontech.common.util.FileFilter;
import com.selnevio.coord.Conversion;
import com.selnevio.coord.PointD;
import com.selnevio.data.DataMng;
import com.selnevio.map.MMap;
import com.selnevio.map.MapBoundaryListener;
import com.selnevio.map.Scale;
import com.selnevio.overlay.Layer;
import com.selnevio.overlay.Marker;
import com.selnevio.overlay.OverlayEventListener;
import com.selnevio.overlay.Tooltip;
import com.selnevio.thread.ServerThreadPoolManager;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;

import java.util.LinkedHashMap;
import java.util.Vector;

/**
 * Builds the guide map (an MMap over the downloaded tile database, limited to the guide area)
 * and converts GPS lon/lat into its UTM-K map coordinates. Each map scene calls init() and
 * getMap(), and removeMapListener() then dispose() when it leaves; a scene left underneath keeps
 * its map.
 */
public class MapManager {
	/** Tile database the first-start download stores (DataMng DBMS_NORMAL). */
	public static final String MAP_DB_FILE = ApplicationContext.MAP_DATA_PATH + "img.sqlite";
	
	/**
	 * Created lazily by getInstance and cleared by destroy, so an instance made afterwards has no
	 * maps and needs initMapManager again for its fallback context.
	 */
	private static MapManager Instance = null;
	private static final GeometryFactory GEO_FACTORY = new GeometryFactory();
	
	/**
	 * Fallback context for getMap when the overlay listener is not itself a Context.
	 */
	private Context m_Context;
	/** The map the calls without a map argument work on: the newest, or the one being removed. */
	private MMap m_Map;
	/** Live maps in creation order, by their scene's overlay listener. */
	private LinkedHashMap<OverlayEventListener, MMap> m_Maps = new LinkedHashMap<OverlayEventListener, MMap>();
	/** GPS lon/lat (WGS84 geographic) to map metres (WGS84 UTM-K). */
	private Conversion m_Conv = new Conversion(1, 0, 1, 7);
	/** The guide area in map coordinates (minX, maxX, minY, maxY). */
	private Envelope m_LimitEnv = new Envelope(954732, 955379, 1953246, 1954365);
	
	private MapManager() {
	}
	
	public static MapManager getInstance() {
		if (Instance == null)
			Instance = new MapManager();
		return Instance;
	}
	
	public void initMapManager(Context context) {
		m_Context = context;
	}
	
	/**
	 * A new scene starts: the next map calls wait for its getMap.
	 */
	public void init() {
		m_Map = null;
	}
	
	/**
	 * Builds the map the way MapTest does: limit envelope, scales 0.25 to 2.0 map units per pixel
	 * over levels 1 to 4, coarsest level, centred on the area; tiles come from the tile database.
	 * The listener doubles as the view's context when it is an Activity.
	 */
	public MMap getMap(OverlayEventListener overlayListener, MapBoundaryListener boundaryListener) {
		Context context = (overlayListener instanceof Context) ? (Context)overlayListener : m_Context;
		m_Map = new MMap(context);
		m_Map.setMapBackGroundColor(Color.rgb(200, 200, 200));
		
		DataMng dataMng = new DataMng();
		dataMng.setNormalDBMS(MAP_DB_FILE);
		m_Map.setDataMng(dataMng);
		dataMng.setMode(DataMng.DBMS_NORMAL);
		m_Map.setLimitMBR(m_LimitEnv);
		
		double maxScale = 0.25;
		// Level 1 is 0.25 units per pixel and level 4 is 0.25 × 2^3 = 2.0, so each level step
		// doubles the units per pixel, and level 4 shows the most area.
		m_Map.initScales(new Scale(1, maxScale), new Scale(4, maxScale * Math.pow(2, 3)));
		m_Map.setScaleLevel(4);
		// Envelope centre truncated to int: for x, (954732 + 955379) / 2 = 955055.5 is passed as
		// 955055.
		m_Map.setMapCenter((int)m_LimitEnv.centre().x, (int)m_LimitEnv.centre().y);
		// listeners come after the first centring, which is no move by the user
		m_Map.addOverlayEventListener(overlayListener);
		m_Map.addMapBoundaryListener(boundaryListener);
		// Keyed by the overlay listener, so a second getMap with the same listener replaces the
		// earlier entry; only the newer map is then found by removeMapListener and destroy.
		m_Maps.put(overlayListener, m_Map);
		return m_Map;
	}
	
	/**
	 * Also makes the scene's map the one dispose() releases.
	 */
	public void removeMapListener(OverlayEventListener overlayListener, MapBoundaryListener boundaryListener) {
		// For an unknown listener m_Map keeps its value, so the listeners are removed from
		// whichever map is current.
		if (m_Maps.containsKey(overlayListener))
			m_Map = m_Maps.get(overlayListener);
		if (m_Map != null) {
			m_Map.removeOverlayEventListener(overlayListener);
			m_Map.removeMapBoundaryListener(boundaryListener);
		}
	}
	
	/**
	 * Closes the map's tile database and forgets it; the newest remaining map becomes current.
	 */
	public void dispose() {
		if (m_Map != null) {
			// The map is removed through values() because its key is not at hand here; this drops
			// only the first entry holding this map.
			m_Map.getDataMng().closeAll();
			m_Map.getLayers().clear();
			m_Maps.values().remove(m_Map);
		}
		m_Map = null;
		// Leaves m_Map on the last value in insertion order, which is the newest remaining map, or
		// null when none remain.
		for (MMap map : m_Maps.values())
			m_Map = map;
	}
	
	/**
	 * Also stops the tile workers; called when the app shuts down.
	 */
	public void destroy() {
		// Each pass makes the oldest map current and disposes it, which takes it out of m_Maps, so
		// the loop ends once every map is closed.
		while (!m_Maps.isEmpty()) {
			m_Map = m_Maps.values().iterator().next();
			dispose();
		}
		try {
			// A failure while stopping the thread pool is only printed, so Instance is still
			// cleared.
			ServerThreadPoolManager.getInstance().destroyAll();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Instance = null;
	}
	
	/**
	 * True when the GPS position lies inside the guide area.
	 */
	public boolean checkBoundary(double lon, double lat) {
		// Envelope.contains counts points on the edge as inside.
		Coordinate c = getConvertCoordinate(lon, lat);
		return m_LimitEnv.contains(c);
	}
	
	public Point getMapCoordi(double lon, double lat) {
		return GEO_FACTORY.createPoint(getConvertCoordinate(lon, lat));
	}
	
	public Coordinate getConvertCoordinate(double lon, double lat) {
		PointD p = m_Conv.Conv(new PointD(lon, lat));
		return new Coordinate(p.x, p.y);
	}
	
	/**
	 * The current map's last layer with this id, or null.
	 */
	public Layer getMapLayer(int id) {
		Layer found = null;
		if (m_Map != null) {
			Vector<Layer> layers = m_Map.getLayers();
			// Scans every layer instead of stopping at the first match, so with duplicate ids the
			// one latest in the vector wins.
			for (int i = 0; i < layers.size(); i++) {
				if (layers.get(i).getId() == id)
					found = layers.get(i);
			}
		}
		return found;
	}
	
	public LineString getLineString(Coordinate[] coords) {
		return GEO_FACTORY.createLineString(coords);
	}
	
	/**
	 * A visible marker at the GPS position {lon, lat}, its bitmap's bottom centre on the point.
	 */
	public static Marker getMarker(int id, double[] lonLat, Bitmap bitmap) {
		Marker marker = new Marker();
		marker.setId(String.valueOf(id));
		marker.setGeometry(getInstance().getMapCoordi(lonLat[0], lonLat[1]));
		marker.setBitmap(bitmap);
		// Offset of half the width and the full height: a 32×48 bitmap gets the offset (16, 48).
		marker.setDrawBitmapOffset(bitmap.getWidth() / 2, bitmap.getHeight());
		marker.setVisible(true);
		return marker;
	}
	
	/**
	 * A hidden tooltip showing the image (if any) and then the text (if any) on the given
	 * background paint.
	 */
	public static Tooltip getTooltip(String id, Bitmap img, Paint backPaint, String text) {
		Paint textP = new Paint();
		textP.setAntiAlias(true);
		textP.setTextSize(13);
		textP.setColor(Color.WHITE);
		float imgW = (img != null) ? img.getWidth() : 0;
		float imgH = (img != null) ? img.getHeight() : 0;
		// The extra 8 pixels give 4 pixels of padding on each side of the text, which starts at
		// imgW + 4.
		float textW = (text != null) ? textP.measureText(text) + 8 : 0;
		
		Tooltip tooltip = new Tooltip();
		tooltip.setId(id);
		// Example: a 40×20 image with 60 pixels of text gives 40 + 68 = 108 wide and max(20, 26) =
		// 26 high; with neither image nor text the canvas is 1×1.
		Canvas can = tooltip.setSize(Math.max(1, imgW + textW), Math.max(imgH, text != null ? 26 : 1));
		if (img != null)
			can.drawBitmap(img, 0, 0, null);
		// The text baseline sits at y 18 inside the 26-pixel height.
		if (text != null)
			can.drawText(text, imgW + 4, 18, textP);
		if (backPaint != null)
			tooltip.SetBackPaint(backPaint);
		tooltip.setVisible(false);
		return tooltip;
	}
	
	/**
	 * Draws the map view into a bitmap and stores it as a JPEG at path + fileName.
	 */
	public static void saveScreenShot(MMap map, String path, String fileName) {
		// A view that is not laid out yet has zero size, and Bitmap.createBitmap rejects zero
		// sizes, so nothing is saved.
		if (map == null || map.getWidth() <= 0 || map.getHeight() <= 0)
			return;
		Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		map.draw(new Canvas(bitmap));
		FileFilter.saveScreenShot(bitmap, path, fileName);
		// The bitmap is recycled as soon as FileFilter.saveScreenShot returns.
		bitmap.recycle();
	}
}
