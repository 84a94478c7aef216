/*
 * Renders a tiled raster map as a custom Android view and turns touch gestures into panning, pinch
 * zooming and overlay selection. setMapCenter rebuilds nowEnv from a center point and the current
 * meters per pixel, tells boundary listeners, stops downloads for tiles that no longer fit, and
 * calls drawMap. drawMap walks the tile grid over nowEnv and gets each tile from the file cache
 * through a worker thread, from the data manager, or from a network download. drawTile paints
 * tiles into the oversized backMap, and onDraw composites backMap into saveCanvasBitmap with the
 * pan or zoom preview and then onto the screen. drawMap reads nowScale, data and fileStorage, so
 * initScales, setDataMng and initFileSystem must run before the first onDraw.
 */
package com.selnevio.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;
import android.util.FloatMath;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Scroller;

import com.selnevio.coord.Conversion;
import com.selnevio.coord.GeoEllips;
import com.selnevio.coord.GeoSystem;
import com.selnevio.coord.PointD;
import com.selnevio.coord.ScreenCoordUtil;
import com.selnevio.data.DataMng;
import com.selnevio.data.FileStorage;
import com.selnevio.overlay.Layer;
import com.selnevio.overlay.Overlay;
import com.selnevio.overlay.OverlayEventListener;
import com.selnevio.thread.ServerThread;
import com.selnevio.thread.ServerThreadPoolManager;
import com.selnevio.util.StreamUtils;
import com.vividsolutions.jts.geom.Envelope;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MMap extends View {
	private static final Logger logger = LoggerFactory.getLogger(MMap.class);
	
	/**
	 * Map-coordinate extent now shown. setMapCenter and changeViewSize rebuild it, and the zoom
	 * methods read its centre.
	 */
	public Envelope nowEnv = new Envelope();
	/**
	 * When set, a pan whose new center falls outside it is undone, and drawMap stops padding the
	 * tile grid by one extra tile on each side.
	 */
	public Envelope limitEnv =null;
	
	
	/**
	 * View rectangle in pixels. It starts at the display size and is replaced by the real view
	 * size on the first onDraw.
	 */
	public Rect nowRect = new Rect();
	/**
	 * Destination of the pinch-zoom preview in onDraw. It shrinks or grows with the change in
	 * finger distance.
	 */
	public Rect zoomRect = new Rect();
	
	
	/**
	 * Converts between screen pixels and map coordinates. It is created on the first drawMap and
	 * refreshed by later drawMap and changeViewSize calls.
	 */
	public ScreenCoordUtil scu = null;
	
	/**
	 * Bounds for nowScale. Going by the zoom checks, maxScale has the lower level number and
	 * minScale the higher.
	 */
	Scale minScale = null;
	Scale maxScale = null;
	Scale nowScale = null;
	
	/**
	 * Tile edge in pixels. It is also the size of the placeholder tile backGroundImg.
	 */
	public static final int IMG_SIZE = 256;
	
	/**
	 * Size of backMap. These statics are overwritten from the display size in the constructor and
	 * from the view size on the first onDraw, both times multiplied by mapCanvasRatio.
	 */
	public static int DEFAULT_WIDTH = 480;
	public static int DEFAULT_HEIGHT = 800;
	
	
	
	
	
	/**
	 * With 2, a 480x800 view gets a 960x1600 backMap, which leaves a margin of offsetX 240 and
	 * offsetY 400 on each side.
	 */
	double mapCanvasRatio = 2;
	
	/**
	 * View-sized compositing buffer made in onSizeChanged. drawMap also stamps it into backMap, so
	 * the last frame stays visible while new tiles load.
	 */
	Bitmap saveCanvasBitmap = null;
	Canvas saveCanvas = null;
	
	Bitmap backMap = null;
	public Canvas backMapCanvas = null;
	
	/**
	 * Placeholder drawn for a tile when the data manager returns no bytes.
	 */
	Bitmap backGroundImg = null;
		
	Context context =null;
	
	/**
	 * Holds one empty map per level, with keys "1" to "12", filled by initTile.
	 */
	HashMap levelTiles = new HashMap();
	
	public static final boolean DEBUGMODE = true;
	
	Vector downLoaders = new Vector();
	
	/**
	 * Display size taken in the constructor. It is the basis of the first backMap size.
	 */
	public static int DEFAULT_PHONE_WIDTH  =0;
	public static int DEFAULT_PHONE_HEIGHT  =0;
	
	/**
	 * Supplies ServerThread workers. Its usedPool holds busy workers, and their tile fields are
	 * scanned to cancel or skip duplicate downloads.
	 */
	public ServerThreadPoolManager stp = null;
	
	/**
	 * Margin between backMap and the view. Tiles are painted at their screen position plus this
	 * offset, and onDraw draws backMap at minus this offset.
	 */
	public int offsetX = 0;
	public int offsetY = 0;
	
	
	
	
	
	
	
		
	/**
	 * Root of the tile cache on external storage. initFileSystem creates it and keeps
	 * fileStorage's single data file there.
	 */
	public final String TILE_PATH_FILE =Environment.getExternalStorageDirectory()+"/mapot/tiles/";
	
	public final String TILE_PATH_URL ="http://203.0.113.8:8000/mapimage/korMap";
	public static boolean useFileSystem = false;
	
	/**
	 * mMultiMode is MULTI_ACTIVE from a second pointer going down until it goes up or a pinch
	 * commits a zoom, and MULTI_NONE otherwise.
	 */
	private static final int MULTI_NONE = 0;
	private static final int MULTI_ACTIVE = 1;
	private static final int MULTI_HANDLED = 2;
	
	/**
	 * Current gesture. PAN, ZOOM_IN and ZOOM_OUT change how onDraw composites backMap and make
	 * drawTile discard incoming tiles.
	 */
	int commandMode = MapCommand.NONE;

							
	
	/**
	 * Tracks the drag start and current touch points. Its offsets are read as the drag
	 * displacement in pixels.
	 */
	PanCoord panCoord = new PanCoord();
	
	
	/**
	 * Converts geographic WGS84 input to kUtmKR map coordinates. Only setMapCenter(double, double)
	 * uses it.
	 */
	Conversion conv = new Conversion(GeoEllips.kWgs84,GeoSystem.kGeographic,GeoEllips.kWgs84,GeoSystem.kUtmKR);

	public HashMap currentViewTile = new HashMap();
	
	Vector threads = new Vector();	
	/**
	 * Lock for the one-time setup in onDraw. notify wakes any thread waiting on it.
	 */
	Object initCanvas = new Object();
	
	public DataMng data = null;
	public FileStorage fileStorage = null;
	
	
	Vector<OverlayEventListener> overlayEventListeners = new Vector<OverlayEventListener>();
	Vector mapBoundaryListeners = new Vector();
	
	/**
	 * Tiles of the latest drawMap, keyed "level_minX_minY". drawTile reads the screen position
	 * from here, so a late tile is placed where its grid cell lies now.
	 */
	public HashMap tileView = new HashMap();
	
	/**
	 * Sizes the canvases from the display, fills in the placeholder tile, sets up the coordinate
	 * conversion and gets the worker pool. If the pool lookup fails, the error is only printed and
	 * stp stays null.
	 */
	public MMap(Context context) {
		super(context);	
		
		WindowManager wm = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));	
		Display display = wm.getDefaultDisplay();
		
		DEFAULT_PHONE_WIDTH = display.getWidth();
		DEFAULT_PHONE_HEIGHT = display.getHeight();
		
		DEFAULT_WIDTH = (int)(DEFAULT_PHONE_WIDTH*mapCanvasRatio);
		DEFAULT_HEIGHT = (int)(DEFAULT_PHONE_HEIGHT*mapCanvasRatio);
		
		
		
		
		// The color must be set first, because createBackGroundImg fills the placeholder with
		// backGroundColor.
		setMapBackGroundColor(Color.rgb(200,200,200));
		createBackGroundImg(null);
		
		conv.SetSrcType(GeoEllips.kWgs84,GeoSystem.kGeographic);
		conv.SetDstType(GeoEllips.kWgs84,GeoSystem.kUtmKR);
		
		mScroller = new Scroller(context);
		
		this.context =context;
		
		// nowRect is given the display size before createBackImage, which builds nothing while
		// nowRect is empty.
		nowRect.right = DEFAULT_PHONE_WIDTH;
		nowRect.bottom = DEFAULT_PHONE_HEIGHT;
		
		createBackImage();
		
		try{
			
			stp = ServerThreadPoolManager.getInstance();
			
			
			
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
		
		
		initTile();
		System.out.println("Heap maxMemory Size = "+(Runtime.getRuntime().maxMemory()/(1024*1024))+" MB" );
	}
	
	/**
	 * Also registers this view with the data manager, so data must not be null.
	 */
	public void setDataMng(DataMng data){
		this.data= data;
		this.data.setMap(this);
	}
	
	public DataMng getDataMng(){
		return data;
	}
	
	
	/**
	 * Always makes a fresh 256x256 image. A given bitmap is drawn at its top-left corner, so any
	 * larger source is clipped; with null the image is filled with backGroundColor.
	 */
	public void createBackGroundImg(Bitmap bitmap){
		backGroundImg = Bitmap.createBitmap(IMG_SIZE	, IMG_SIZE, Bitmap.Config.ARGB_8888);
		Canvas backGroundImgCanvas = new Canvas(backGroundImg);
		
		if(bitmap!=null){
			backGroundImgCanvas.drawBitmap(bitmap, 0,0, null);
		}else{
			
			Paint pt = new Paint();
			pt.setStyle(Paint.Style.FILL);
			pt.setColor(backGroundColor);
			Rect rect = new Rect();
			rect.left=0;
			rect.top=0;
			rect.right= IMG_SIZE;
			rect.bottom= IMG_SIZE;
			
			backGroundImgCanvas.drawRect(rect, pt);
		}

	}
	
	/**
	 * useFileSystem becomes true only when the tile directory exists or was created. fileStorage is
	 * created either way and must exist before drawMap, which reads from it for every tile.
	 */
	public void initFileSystem(){
		// useFileSystem is static, so once one instance sets it to true it stays true for every
		// instance.
		if(TILE_PATH_FILE !=null){
			File basePath = new File(TILE_PATH_FILE);
			if(!basePath.exists() ){
				if(basePath.mkdirs()){
					useFileSystem = true;
				}
			}else{
				useFileSystem = true;
			}
			
			fileStorage = new FileStorage(TILE_PATH_FILE+"temp"+".data");
			
		}
	}
	
	/**
	 * Returns the previous mode so a caller can restore it later.
	 */
	public int setCommand(int mode){
		
		int now = commandMode;
		commandMode = mode;
		return now;
	}
	
	public int getCommand(){
		return commandMode;
	}
	

	
	/**
	 * Creates levels "1" to "12" only, so a lookup for a higher level returns null.
	 */
	public void initTile(){
		for(int i =1;i<=12;i++){
			HashMap levelTile = new HashMap();
			levelTiles.put(""+i, levelTile);
		}
	}
	
	
	public void setLimitMBR(Envelope env){
		this.limitEnv = env;
	}
	
	
	
	
	/**
	 * Does nothing at maxScale. backMap is cleared first so pixels from the old level are not
	 * shown under the new one. Re-centering on the old centre at the new scale rebuilds nowEnv and
	 * redraws.
	 */
	public void setZoomIn(){
		if(nowScale.level != maxScale.level){
			copyAniToBack();
			commandMode=MapCommand.NONE;
			nowScale.zoomIn();	
			setMapCenter((int)nowEnv.centre().x,(int)nowEnv.centre().y);
			System.out.println("setZoomOut level = "+nowScale.level);
		}
		return;
	}
	
	/**
	 * Same as setZoomIn(), but re-centers on the given map coordinate. The pinch handler uses it
	 * for the point under the view center.
	 */
	public void setZoomIn(int x, int y){
		if(nowScale.level != maxScale.level){
			copyAniToBack();
			commandMode=MapCommand.NONE;
			nowScale.zoomIn();	
			setMapCenter(x,y);
			System.out.println("setZoomOut level = "+nowScale.level);
		}
	}
	
	/**
	 * Only clears backMap with the background color.
	 */
	public void copyAniToBack(){
		clearBackMap();
	}
	
	/**
	 * Mirror of setZoomIn(): does nothing at minScale, otherwise moves one level out.
	 */
	public void setZoomOut(){
		if(nowScale.level != minScale.level){
			copyAniToBack();
			commandMode=MapCommand.NONE;
			nowScale.zoomOut();		
			setMapCenter((int)nowEnv.centre().x,(int)nowEnv.centre().y);
			System.out.println("setZoomOut level = "+nowScale.level);
		}
		return;
	}
	
	public void setZoomOut(int x, int y){
		if(nowScale.level != minScale.level){
			copyAniToBack();
			commandMode=MapCommand.NONE;
			nowScale.zoomOut();		
			setMapCenter(x,y);
			System.out.println("setZoomOut level = "+nowScale.level);
		}
		return;
	}
	
	/**
	 * Level 1 is the most zoomed-in scale; level cnt has metersPerPixel = max*2^(cnt-1), e.g. cnt
	 * 12, max 0.5 gives 1024. The current scale starts at level 1.
	 */
	public void initScales(int cnt, double max){
		
		maxScale = new Scale(1,max);
		minScale = new Scale(cnt,maxScale.metersPerPixel*Math.pow(2,cnt-1));
		
		nowScale = new Scale(maxScale.level,maxScale.metersPerPixel);
		
	}
	
	/**
	 * nowScale is a copy of _maxScale, so later zooming does not change the caller's maxScale
	 * object.
	 */
	public void initScales(Scale _maxScale, Scale _minScale){
		
		minScale = _minScale;
		maxScale = _maxScale;
		
		nowScale = new Scale(maxScale.level,maxScale.metersPerPixel);
		
		

		
	}
	
	/**
	 * Steps one level at a time until nowScale.level equals the target. For example, going from 3
	 * to 5 makes two zoomOut calls. It relies on each zoomIn or zoomOut call moving the level by
	 * one, because the loop ends only on equality. A target that equals the current level or lies
	 * outside the bounds is ignored. It does not redraw.
	 */
	public void setScaleLevel(int level){
		if(nowScale.level != level
			&& maxScale.level<=level
			&& minScale.level>=level
			){
			if(nowScale.level<level){
				do{
					nowScale.zoomOut();
				}while(nowScale.level != level);
				
			}else{
				do{
					nowScale.zoomIn();
				}while(nowScale.level != level);
			}

		}
	}
	
	/**
	 * Index-based getX and getY handles for reading the second pointer. They stay null if the
	 * lookup fails.
	 */
	static private Method MotionEvent_getX;
	static private Method MotionEvent_getY;
	/**
	 * Values of the platform constants, used when the reflective lookup below finds no field.
	 */
	static private int ACTION_MASK = 0xff;
	static private int ACTION_POINTER_DOWN = 0x5;
	static private int ACTION_POINTER_UP = 0x6;

	
	// Multi-touch constants and pointer accessors are looked up by reflection, keeping the defaults when missing.
	static {
		// The event only serves as the receiver for the field reads; static fields ignore it.
		MotionEvent me = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0);
            ACTION_MASK = 0xff;
            
            try {
             Field field = MotionEvent.class.getField("ACTION_MASK");
             Integer retobj = (Integer)field.get(me);
             ACTION_MASK = retobj.intValue(); 
            } catch (Exception e) {
            }
            
            try {
            Field field = MotionEvent.class.getField("ACTION_POINTER_DOWN");
      Integer retobj = (Integer)field.get(me);
      ACTION_POINTER_DOWN = retobj.intValue();
     } catch (Exception e) {
     }
            
     try {
           Field field = MotionEvent.class.getField("ACTION_POINTER_UP");
           Integer retobj = (Integer)field.get(me);
           ACTION_POINTER_UP = retobj.intValue(); 
           
     } catch (Exception e) {
     }


      try {
             MotionEvent_getX = MotionEvent.class.getMethod("getX", new Class[] {int.class} );
      } catch (Exception e) {
      }

      try {
             MotionEvent_getY = MotionEvent.class.getMethod("getY", new Class[] {int.class} );
      } catch (Exception e) {
      }
      
	}

private float mPointerDownDistance;
/**
 * Euclidean distance in pixels between pointers 0 and 1. For example, (0,0) and (30,40) give 50.
 * If any reflective call fails, it returns 1.
 */
private float spreading(MotionEvent event){
	
	float distance=1;
	   try {
         Object o = MotionEvent_getX.invoke(event,new Object[] { 0 });
         float x1 = Float.valueOf(o.toString());
         
      o = MotionEvent_getX.invoke(event,new Object[] { 1 });
      float x2 = Float.valueOf(o.toString());

      o = MotionEvent_getY.invoke(event,new Object[] { 0 });
      float y1 = Float.valueOf(o.toString());

      o = MotionEvent_getY.invoke(event,new Object[] { 1 });
      float y2 = Float.valueOf(o.toString());
      
      distance = FloatMath.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
      
      
	   }catch(Exception e){
		   e.printStackTrace();
	   }
      return distance;
}
private int mMultiMode = MULTI_NONE;

/**
 * Last pinch distance. It is stored but never read here.
 */
float previousPoint = 0;
/**
 * Set when the first finger goes down and cleared when the touch ends or a pinch commits. A move
 * can only start PAN while it is set.
 */
boolean oneTouchDownMode = false;

	@Override
	public boolean onTouchEvent(MotionEvent event) {

			// Masking drops the pointer index bits, so a second pointer going down or up matches
			// regardless of its index.
			int action = event.getAction() & ACTION_MASK;
			if (action == ACTION_POINTER_DOWN) {
				mPointerDownDistance = spreading(event);
				mMultiMode = MULTI_ACTIVE;
				if (zoomRect == null) {
					zoomRect = new Rect();
				}

				zoomRect.bottom = nowRect.bottom + offsetY;

				zoomRect.top = nowRect.top - offsetY;
				zoomRect.left = nowRect.left + offsetX;
				zoomRect.right = nowRect.right - offsetX;
				// Lets each layer react to the gesture start. No canvas is passed.
				drawLayer(null);
			} else if (action == ACTION_POINTER_UP) {
				// If the second finger lifts while a zoom preview is showing, the zoom is applied
				// around the map point under the view center, shifted by the drag offset.
				if(commandMode!=MapCommand.NONE){

					float centerX = scu.convertScrToMapX(nowRect.right / 2
							- (int) panCoord.getOffsetX());
					float centerY = scu.convertScrToMapY(nowRect.bottom / 2
							- (int) panCoord.getOffsetY());
					
					
					System.out.println("two up, x="+panCoord.getOffsetX()+", y="+panCoord.getOffsetY());
					if(commandMode==MapCommand.ZOOM_OUT){
						
						setZoomOut((int)centerX, (int)centerY);
					}else{
						setZoomIn((int)centerX, (int)centerY);
					}
					
					commandMode=MapCommand.NONE;
					oneTouchDownMode = false;
				}
				
				mMultiMode = MULTI_NONE;
			} else if (mMultiMode != MULTI_NONE && mMultiMode == MULTI_ACTIVE) {
				if (action == MotionEvent.ACTION_MOVE) {
					float pointerUpDistance = spreading(event);
					// Half the view width. On a 480-pixel view, a change in finger distance under
					// 240 pixels only updates the preview; at 240 or more the zoom is applied at
					// once.
					float intervalLimit = nowRect.width() / 2;
					// Fingers moving closer means zoom out. At minScale the gesture is ignored and
					// no preview is shown.
					if (mPointerDownDistance > pointerUpDistance) {
						if (nowScale.level == minScale.level) {
							commandMode=MapCommand.NONE;
							return true;
						}else{
							commandMode =MapCommand.ZOOM_OUT;
						}

						float interval = Math.abs(mPointerDownDistance
								- pointerUpDistance);
						if (interval < intervalLimit) {
							// The preview rectangle is inset by the change in distance on each
							// side, so backMap shrinks on screen.
							zoomRect.top = nowRect.top + (int) interval
									- offsetY;
							zoomRect.left = nowRect.left + (int) interval
									- offsetX;
							zoomRect.right = nowRect.right - (int) interval
									+ offsetX;
							zoomRect.bottom = nowRect.bottom - (int) interval
									+ offsetY;
							postInvalidate();
						} else {
							System.out.println("two zoom out, x="+panCoord.getOffsetX()+", y="+panCoord.getOffsetY());
							float centerX = scu
									.convertScrToMapX(nowRect.right / 2
											- (int) panCoord.getOffsetX());
							float centerY = scu
									.convertScrToMapY(nowRect.bottom / 2
											- (int) panCoord.getOffsetY());
							// Applying the zoom resets both modes and oneTouchDownMode, so the
							// finger still down cannot start a pan.
							setZoomOut((int)centerX, (int)centerY);

							mMultiMode = MULTI_NONE;
							commandMode=MapCommand.NONE;
							oneTouchDownMode = false;
						}
					} else {
						// Fingers spreading means zoom in, which stops at maxScale.
						if (nowScale.level == maxScale.level) {
							commandMode=MapCommand.NONE;
							return true;
						}else{
							commandMode =MapCommand.ZOOM_IN;
						}

						float interval = Math.abs(mPointerDownDistance
								- pointerUpDistance);
						if (interval < intervalLimit) {
							// Outset by the change in distance on each side, so backMap is drawn
							// enlarged.
							zoomRect.top = nowRect.top - (int) interval
									- offsetY;
							zoomRect.left = nowRect.left - (int) interval
									- offsetX;
							zoomRect.right = nowRect.right + (int) interval
									+ offsetX;
							zoomRect.bottom = nowRect.bottom + (int) interval
									+ offsetY;
							postInvalidate();
						} else {
							
							
							System.out.println("two zoom in, x="+panCoord.getOffsetX()+", y="+panCoord.getOffsetY());
							float centerX = scu
									.convertScrToMapX(nowRect.right / 2
											- (int) panCoord.getOffsetX());
							float centerY = scu
									.convertScrToMapY(nowRect.bottom / 2
											- (int) panCoord.getOffsetY());
							setZoomIn((int)centerX, (int)centerY);

							
							mMultiMode = MULTI_NONE;
							commandMode=MapCommand.NONE;
							oneTouchDownMode = false;
						}
					}
					
					previousPoint = pointerUpDistance;
				}
			}

			// Single-pointer handling also runs after the branches above. The unmasked action
			// matches DOWN, UP and MOVE only for a lone pointer.
			int pointerCount = event.getPointerCount();

			if (pointerCount == 1) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					float x = event.getX();
					float y = event.getY();

					if (panCoord == null) {
						panCoord = new PanCoord();
						panCoord.setStart(x, y);
					} else {
						panCoord.setStart(x, y);
					}
					
					oneTouchDownMode = true;
				}
					break;
				case MotionEvent.ACTION_UP: {

					float offsetXTmp = panCoord.getOffsetX();
					float offsetYTmp = panCoord.getOffsetY();

					// A tap without panning selects overlays under the touch point.
					if(!panCoord.getPanMode()){
						Vector<Overlay> selectObj = new Vector();
						
						// Hits from every layer are gathered in layer order. Every listener is
						// called, even when the vector is empty.
						for(int i=0;i<layers.size();i++){
							Layer layer = layers.get(i);
							Vector<Overlay> hits = layer.getIntersection(event.getX(), event.getY());
							if(hits!=null){
								for(int j=0;j<hits.size();j++){
									selectObj.add(hits.get(j));
								}
							}
						}
						for(int i=0;i<overlayEventListeners.size();i++){
							OverlayEventListener oel = overlayEventListeners.get(i);
							oel.onTouch(selectObj);
						}
						
						commandMode=MapCommand.NONE;
					}
					
						// Applies a pan. The new center is the map point under the view center
						// minus the drag, so dragging right 100 pixels centers on the point 100
						// pixels left of the old center.
						if(commandMode == MapCommand.PAN){
							float centerX = scu
							.convertScrToMapX(nowRect.right / 2
									- (int) offsetXTmp);
							float centerY = scu
							.convertScrToMapY(nowRect.bottom / 2
									- (int) offsetYTmp);
							
							commandMode =MapCommand.NONE;
							setMapCenter((int) centerX, (int) centerY);
							

						}
						
						oneTouchDownMode = false;
					
				}
					break;

				case MotionEvent.ACTION_MOVE:
					
					// The previous point is kept so that a move that leaves limitEnv can be
					// undone.
					float previousX = panCoord.nowX;
					float previousY = panCoord.nowY;
					
					float xCoord = event.getX();
					float yCoord = event.getY();
					panCoord.setNow(xCoord, yCoord);
				
					// A drag enters PAN only once panCoord reports pan mode and only while the
					// first finger is tracked. Entering PAN turns rotation off.
					if(panCoord.getPanMode()&& commandMode !=MapCommand.PAN && oneTouchDownMode){
						if(rotateMode){
							rotateMode = false;
						}
						commandMode=MapCommand.PAN;
						drawLayer(null);
						
						
					}
					// The center the drag would give is tested against limitEnv on each move. If
					// it falls outside, the touch point is reverted, so the preview stops at the
					// boundary.
					if(commandMode == MapCommand.PAN){
						float offsetXTmp  = panCoord.getOffsetX();
						float offsetYTmp  = panCoord.getOffsetY();
						
						float centerX = scu
								.convertScrToMapX(nowRect.right / 2
										- offsetXTmp);
						float centerY = scu
								.convertScrToMapY(nowRect.bottom / 2
										- offsetYTmp);
						// Keep the pan inside the limit envelope.
						if(limitEnv !=null){
							if(!limitEnv.intersects(centerX,centerY)){
								panCoord.setNow(previousX, previousY);
							}
						}
						

						
						
						postInvalidate();
						
					}
					break;
				}
			}
		return true;
	}

	/**
	 * Keeps the current center and resizes nowEnv to the new rectangle at the current scale.
	 * width()/2 is integer division, so a width of 481 with metersPerPixel 2 gives a half-width of
	 * 480 map units. scu must already exist.
	 */
	public void changeViewSize(Rect rect){
		double centerX = nowEnv.centre().x;
		double centerY = nowEnv.centre().y;
		nowRect.set(rect);
		
		
		nowEnv.init(centerX-nowRect.width()/2*nowScale.metersPerPixel, 
				centerX+nowRect.width()/2*nowScale.metersPerPixel,
				centerY-nowRect.height()/2*nowScale.metersPerPixel,
				centerY+nowRect.height()/2*nowScale.metersPerPixel);
		
		scu.setData(nowRect, nowEnv);
		
	}
	
	
	
	
	
	/**
	 * The center is in the same map units as nowEnv.
	 */
	public void setMapCenter(int centerX, int centerY){
		
		
		getWidth();
		getBottom();
		
		
		
		
		// Rebuilds backMap if it is missing; createBackImage builds nothing while nowRect is
		// empty.
		if(backMap==null||backMapCanvas==null){
			createBackImage();
		}
		
		
		nowEnv.init(	
			     centerX-nowRect.width()/2*nowScale.metersPerPixel, 
				centerX+nowRect.width()/2*nowScale.metersPerPixel,
				centerY-nowRect.height()/2*nowScale.metersPerPixel,
				centerY+nowRect.height()/2*nowScale.metersPerPixel
		);
		
		int i=0;
		// Boundary listeners receive the new envelope and level before any tile is requested.
		if(mapBoundaryListeners!=null && mapBoundaryListeners.size()>0){
			for(i=0;i<mapBoundaryListeners.size();i++){
				MapBoundaryListener ml = (MapBoundaryListener)mapBoundaryListeners.elementAt(i);
				
				
				ml.changeBoundary(nowEnv,nowScale.level);
			}
		}
		
		

		
		
		
		
		
		// Stop downloads whose tiles are out of view or belong to another level or mode.
		for(i=0;i<stp.usedPool.size();i++){
			ServerThread to =(ServerThread)stp.usedPool.get(i);
			if(to.tile!=null){
				// Two cases are stopped: a same-level tile that no longer meets the view, and any
				// tile of another level or data mode. If setStopMode returns false, the connection
				// is closed again.
				if(!to.tile.env.intersects(nowEnv)&& to.tile.level==nowScale.level){
					to.closeConnect();
					if(!to.setStopMode(true)){
						to.closeConnect();
					}
				}else if(to.tile.level!=nowScale.level||to.tile.downMode!=data.getMode()){
					to.closeConnect();
					if(!to.setStopMode(true)){
						to.closeConnect();
					}
				}
			}
			
		}
		drawMap();
	}

	
	
	
	/**
	 * Takes a geographic coordinate and converts it through conv. Unlike the int version, it
	 * neither notifies boundary listeners nor stops downloads.
	 */
	public void setMapCenter(double centerX, double centerY){
		
		
		PointD src1 = new PointD();
		src1.x = centerX;
		src1.y = centerY;
		src1= conv.Conv(src1);
		centerX = src1.x;
		centerY = src1.y;
		
		
		System.out.println(" setMapCenter centerX="+centerX+", centerY="+centerY);
		getWidth();
		getBottom();
		
		if(backMap==null||backMapCanvas==null){
			createBackImage();
		}
		
		
		
		
		nowEnv.init(	
			     centerX-nowRect.width()/2*nowScale.metersPerPixel, 
				centerX+nowRect.width()/2*nowScale.metersPerPixel,
				centerY-nowRect.height()/2*nowScale.metersPerPixel,
				centerY+nowRect.height()/2*nowScale.metersPerPixel
		);
		
		drawMap();
	
		
	}
	
	/**
	 * Clears backMap, stamps the last frame, then visits every grid cell covering nowEnv and sends
	 * each tile to the cache worker, the data manager or a download.
	 */
	public void drawMap(){
		System.out.println("drawMap()");
		
		clearBackMap();
		if(saveCanvasBitmap!=null){
			System.out.println("pan offset x="+panXOffset+", y="+panYOffset);
			
			// The last composited frame is placed at the margin offset, so it covers the visible
			// part of backMap until the tiles arrive.
			backMapCanvas.drawBitmap(saveCanvasBitmap, offsetX, offsetY, null);
		}
		

		tileView.clear();
		if(scu==null){
			scu = new ScreenCoordUtil(nowRect, nowEnv);
		}else{
			scu.setData(nowRect, nowEnv);
		}
		
		
		int i =0;
		int j =0;
		
		double minXN =0;
		double minYN = 0;
		double startXN =0;
		double startYN = 0;
		double endXN =0;
		double endYN = 0;
		
		// Map extent of one 256-pixel tile; metersPerPixel 2 gives 512 map units.
		double scaleValue= (float)nowScale.metersPerPixel*IMG_SIZE;
		// Snaps the envelope edges to the tile grid and, without limitEnv, pads one tile on each
		// side. With scaleValue 512 and minX 1300, startXN is 1300 - 276 - 512 = 512. Java's
		// remainder keeps the sign, so a negative edge rounds toward zero; for example, -100 snaps
		// to 0.
		if(limitEnv==null){
			startXN = nowEnv.getMinX()-nowEnv.getMinX()%scaleValue
			-scaleValue;
			startYN = nowEnv.getMinY()-nowEnv.getMinY()%scaleValue
			-scaleValue;
			endXN = nowEnv.getMaxX()-nowEnv.getMaxX()%scaleValue
			+scaleValue;
			endYN = nowEnv.getMaxY()-nowEnv.getMaxY()%scaleValue
			+scaleValue;
		}else{
			startXN = nowEnv.getMinX()-nowEnv.getMinX()%scaleValue;
			startYN = nowEnv.getMinY()-nowEnv.getMinY()%scaleValue;
			endXN = nowEnv.getMaxX()-nowEnv.getMaxX()%scaleValue;
			endYN = nowEnv.getMaxY()-nowEnv.getMaxY()%scaleValue;
		}
		
		
		// The loops below run from 0 to the count inclusive, so start 512 and end 2048 give xCnt 3
		// and four columns.
		int xCnt= (int)((endXN-startXN)/scaleValue);
		int yCnt =(int)((endYN-startYN)/scaleValue);
		
		
		
		double startScreenX = scu.getMapXToScrX(startXN);
		double startScreenY = scu.getMapYToScrY(startYN);
		

		String fileName ="";
		float tileLeft=0;
		float tileTop =0;
		
		
		String filePath="";
		
		
		HashMap map = (HashMap)levelTiles.get(""+nowScale.level);
		
		for(i=0;i<=yCnt;i++){
			minYN = startYN+i*scaleValue;
			for(j=0;j<=xCnt;j++){
				minXN = startXN+j*scaleValue;
				
				fileName = ""+(int) minXN+"_"+(int)minYN+".png";
				
				tileLeft= (float)(j*IMG_SIZE+startScreenX);
				// Map Y grows upward and screen Y grows downward. startScreenY is the screen
				// position of the bottom row's lower edge, so row i's top is (i+1) tiles above it;
				// row 0's top is startScreenY - 256.
				tileTop= (float)(startScreenY-(i+1)*IMG_SIZE);
				
				// The directory is "/level/" plus getPathRowCol's bucket of the tile's lower-left
				// corner.
				filePath = "/"+nowScale.level+"/"+getPathRowCol((int) minXN,(int)minYN);
				Tile tile = new Tile();
				tile.downMode  = data.getMode();
				tile.path = filePath;
				tile.name = fileName;
				tile.x = tileLeft;
				tile.y = tileTop;
				tile.env  = new Envelope();
				tile.env.init(minXN, minXN+scaleValue, minYN,minYN+scaleValue);
				tile.level = nowScale.level;
				
				new File(TILE_PATH_FILE+tile.path+"/"+tile.name);
				
				tileView.put(tile.level+"_"+(int)minXN+"_"+(int)minYN, tile);

				// Cached tiles are drawn by a worker thread; others come from the data manager or are downloaded.
				byte [] imgbyte = (byte[]) fileStorage.readData(nowScale.level+"_"+(int)minXN+"_"+(int)minYN);
				// A cached tile is handed, with its bytes, to a pooled worker in FILE mode.
				if(useFileSystem
						&&imgbyte!=null){
						try {
							

							tile.data = imgbyte;
							ServerThread st = (ServerThread)stp.getThreadObject();
							st.setMode(ServerThread.FILE);
							st.setTile(tile, this);
							st.notifyThread();
							
						}catch(Exception e){
							e.printStackTrace();
						}
				}else{
				
					
					
					try{
						// In the DBMS modes tiles are decoded and drawn at once. Bytes that fail
						// to decode leave the cell undrawn, while null bytes draw the placeholder.
						if(data.getMode()==DataMng.DBMS_NORMAL
								|| data.getMode()==DataMng.DBMS_SAT){
							imgbyte = data.getBitMap(tile);
							
							tile.data = imgbyte;
							
							
							if(imgbyte!=null){
								Bitmap bitmap =BitmapFactory.decodeByteArray(imgbyte, 0, imgbyte.length);
								
								if(bitmap!=null){
										tile.img= bitmap;
										drawTile(tile);
								}
							}else{
									tile.img = backGroundImg;
									drawTile(tile);
							}
						
							
						}else if(data.getMode()==DataMng.URL_NORMAL || data.getMode()==DataMng.URL_SAT){
								// A download is skipped when a busy worker already has a tile with
								// the same envelope, level and data mode.
								boolean alreadyLoading = false;
								for(int m=0;m<stp.usedPool.size();m++){
									ServerThread to =(ServerThread)stp.usedPool.get(m);
									if(to.tile.env.equals(tile.env)&&to.tile.level == nowScale.level
											&&to.tile.downMode == tile.downMode
											){
										alreadyLoading = true;
									}
								}
								if(!alreadyLoading ){
									System.currentTimeMillis();
									ServerThread st = (ServerThread)stp.getThreadObject();
									st.setMode(ServerThread.NETWORK);
									st.setTile(tile, this);
									st.notifyThread();
								}
							
							
							
							
						}
					}catch(Exception e){
						e.printStackTrace();
					}
					
				} 

				
				
				
			}
		}
		
	}
	
	
	

	/**
	 * Set by the first onDraw. drawTile ignores every tile until then.
	 */
	boolean initDraw = false;
	int panXOffset = -1;
	int panYOffset = -1;
	
	/**
	 * During a pan or zoom gesture, each tile is dropped and its bitmap recycled if getSuccessDown
	 * is true. Otherwise it is painted only if it still meets nowEnv at the current level, at the
	 * position its key has in tileView plus the margin.
	 */
	public void drawTile(Tile tile) throws Exception{
		
		if(initDraw){
			if(commandMode==MapCommand.PAN||commandMode==MapCommand.ZOOM_IN||commandMode==MapCommand.ZOOM_OUT){
				if(tile.getSuccessDown()){
					tile.img.recycle();
				}
				
				return;
			}
			
			if( nowEnv.intersects(tile.env)&& nowScale.level ==tile.level){
				
				
				
				Tile nowTile = (Tile)tileView.get(tile.level+"_"+((int)tile.env.getMinX())+"_"+((int)tile.env.getMinY()));
				
				
				
				
				
				
				backMapCanvas.drawBitmap(tile.img, nowTile.x+offsetX, nowTile.y+offsetY, null);
				

				postInvalidate();
				
				// The pixels are now in backMap, so a tile flagged by getSuccessDown has its
				// bitmap recycled.
				if(tile.getSuccessDown()){
					tile.img.recycle();
				}
			}
			
		}
	}
	
	/**
	 * Sizes the buffer from the file length, reads into it, and closes the stream in finally.
	 */
	byte[] readFile(File file) throws IOException{
	    InputStream is = new BufferedInputStream(new FileInputStream(file),StreamUtils.IO_BUFFER_SIZE);
	    try {
	      long len = file.length();
	      byte[] bytes = new byte[(int)len];



	      is.read(bytes);
	      return bytes;
	    } finally {
	      is.close();
	    }
	  }
	
	
	

		
	/**
	 * Downloads the whole body into memory, then decodes it. It returns null after logging any
	 * failure by type, and both streams are closed on every path.
	 */
	public Bitmap tileLoad(final String url) 
	{
		
		
		final String tileURLString =url;
		InputStream in = null;
		OutputStream out = null;
		
		
		
		
		byte[] data = null;
		try {
			logger.debug("Downloading Maptile from url: " + tileURLString);
			ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
			in = new BufferedInputStream(new URL(tileURLString).openStream(), StreamUtils.IO_BUFFER_SIZE);

			out = new BufferedOutputStream(dataStream, StreamUtils.IO_BUFFER_SIZE);
			StreamUtils.copy(in, out);
			out.flush();
			data = dataStream.toByteArray();
			logger.debug("tile name="+url+", image size="+data.length);
			ByteArrayInputStream inn = new ByteArrayInputStream(data);
			
			
			return BitmapFactory.decodeStream(inn);
				
			
		} catch (final UnknownHostException e) {
			logger.warn("UnknownHostException downloading MapTile: " + tileURLString + " : " + e);
		} catch (final FileNotFoundException e) {
			logger.warn("Url not found: " + tileURLString + " : " + e);
		} catch (final IOException e) {
			logger.warn("IOException downloading MapTile: " + tileURLString + " : " + e);
		} catch (final Throwable e) {
			logger.error("Error downloading MapTile: " + tileURLString, e);
		} finally {
			StreamUtils.closeStream(in);
			StreamUtils.closeStream(out);
		}
		
		return null;
	}
	
	
	/**
	 * Fills the whole of backMap with backGroundColor. backMapCanvas must already exist.
	 */
	public void clearBackMap(){
		System.out.println("clearBackMap ()");
		Paint centerRP = new Paint();
		centerRP.setStyle(Paint.Style.FILL);
		centerRP.setColor(backGroundColor);
		Rect clearRect  = new Rect();
		clearRect.left =0;
		clearRect.right = backMapCanvas.getWidth();
		clearRect.top = 0;
		clearRect.bottom = backMapCanvas.getHeight();
		backMapCanvas.drawRect(clearRect, centerRP);
		
	}
	
	int backGroundColor = -1; 
	
	
	/**
	 * Sets the color for the map's own fills and for the View background.
	 */
	public void setMapBackGroundColor(int color){
		backGroundColor = color;
		
		
		setBackgroundColor(color);
	}
	
	/**
	 * Returns false and builds nothing while nowRect is empty. Each successful call makes a new
	 * backMap of DEFAULT_WIDTH by DEFAULT_HEIGHT, but offsetX and offsetY are only set when no
	 * backMap existed; a width of 960 for a 480 view gives offsetX 240.
	 */
	public boolean createBackImage(){
		boolean isCreate = true;
		
		
		if(nowRect.width()==0||nowRect.height()==0){
			isCreate  = false;
		}else{
			if(backMap==null){
				int width = nowRect.width();
				int height = nowRect.height();
				offsetX = (DEFAULT_WIDTH-width)/2;
				offsetY = ((DEFAULT_HEIGHT-height)/2);
				
				System.out.println("createBackImage, width="+DEFAULT_WIDTH+", height="+DEFAULT_HEIGHT);
				backMap = Bitmap.createBitmap(DEFAULT_WIDTH, 
						DEFAULT_HEIGHT, Bitmap.Config.ARGB_8888);
				
				backMapCanvas= new Canvas(backMap);
				clearBackMap();
			}else{
				
				
					backMap = Bitmap.createBitmap(DEFAULT_WIDTH, 
							DEFAULT_HEIGHT, Bitmap.Config.ARGB_8888);
					
					backMapCanvas= new Canvas(backMap);
					clearBackMap();
			}
		}
		return isCreate;
	}

	
	
	/**
	 * Clears saveCanvasBitmap and, on the first call only, sets up the view size and draws the
	 * map. It then composites backMap by gesture mode, applying rotation if on, and blits the
	 * result to the screen. saveCanvas must already exist from onSizeChanged.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		
		if(saveCanvasBitmap!=null){
			saveCanvas.setBitmap(saveCanvasBitmap);
		}
		
		super.onDraw(saveCanvas);
		Paint centerRP = new Paint();
		centerRP.setStyle(Paint.Style.FILL);
		centerRP.setColor(backGroundColor);
		Rect clearRect  = new Rect();
		clearRect.left =0;
		clearRect.right = saveCanvas.getWidth();
		clearRect.top = 0;
		clearRect.bottom = saveCanvas.getHeight();
		saveCanvas.drawRect(clearRect, centerRP);
		// The first draw adopts the real view size and renders the map.
		synchronized (initCanvas) {
			if(initDraw==false){
				initDraw = true;
				if(getWidth() ==nowRect.width()){
					getHeight();
					nowRect.height();
				}
				
				System.out.println("nowRect change prew="+nowRect.right+", preH="+nowRect.bottom+", nowW="+getWidth()+", nowH="+getHeight());
				nowRect.set(
						0,0,
						getWidth(),getHeight()
						);
		         
				int preW = DEFAULT_WIDTH;
				int preH = DEFAULT_HEIGHT;
				DEFAULT_WIDTH = (int)(getWidth()*mapCanvasRatio);
				DEFAULT_HEIGHT= (int)(getHeight()*mapCanvasRatio);
				
				System.out.println("default bitmap size change prew="+preW+", preH="+preH+", nowW="+DEFAULT_WIDTH+", nowH="+DEFAULT_HEIGHT);
				
				offsetX = (DEFAULT_WIDTH-getWidth())/2;
				offsetY = (DEFAULT_HEIGHT-getHeight())/2;
         
				changeViewSize(nowRect);
            
				drawMap();
			
			}
			initCanvas.notify();
		}
		Matrix matrix = saveCanvas.getMatrix();


		// Rotates the whole composite by angle degrees around the view center. The matrix is reset
		// after drawing.
		if(rotateMode){
			int w = getWidth();
			int h = getHeight();
			matrix.reset();
			matrix.setRotate(angle, w/2, h/2);
			saveCanvas.concat(matrix);
		}
		
		// backMap is shifted by the drag minus the margin; offsetX 240 and a 50-pixel drag right
		// put it at -190.
		if(commandMode==MapCommand.PAN){
			float panOffsetXTemp =panCoord.getOffsetX();
            float panOffsetYTemp= panCoord.getOffsetY();
            panXOffset = (int)(-1*offsetX+panOffsetXTemp);
            panYOffset =(int) (-1*offsetY+ panOffsetYTemp);
            System.out.println("OnDraw pan offsetX="+panXOffset+", offsetY="+panYOffset);
            saveCanvas.drawBitmap(backMap, panXOffset, panYOffset, null);
		}else if(commandMode==MapCommand.ZOOM_IN || commandMode == MapCommand.ZOOM_OUT){
			if(commandMode == MapCommand.ZOOM_IN){
				
				int panOffsetX = (int)(panCoord.getOffsetX());
	            int panOffsetY = (int)(panCoord.getOffsetY());
				Rect canvasR = new Rect();
				// The offset terms cancel, so the source is the whole of backMap moved by the
				// negative drag, scaled into zoomRect.
				canvasR.bottom = (DEFAULT_HEIGHT-offsetY)+offsetY-panOffsetY;
				canvasR.right = (DEFAULT_WIDTH-offsetX)+offsetX-panOffsetX;
				canvasR.top = offsetY-offsetY-panOffsetY;
				canvasR.left = offsetX-offsetX-panOffsetX;
				

				saveCanvas.drawBitmap(backMap, canvasR, zoomRect, null);
			}else{
				// The source extends interVal pixels beyond backMap on each side, so the image
				// shrinks into the fixed destination. DEFAULT_WIDTH 960 and a zoomRect width of
				// 600 give 180.
				int interVal = Math.abs((DEFAULT_WIDTH-zoomRect.width()))/2;
				int panOffsetX = (int)(panCoord.getOffsetX());
	            int panOffsetY = (int)(panCoord.getOffsetY());
				Rect canvasR = new Rect();
				canvasR.bottom = DEFAULT_HEIGHT+interVal-panOffsetY;
				canvasR.right = DEFAULT_WIDTH+interVal-panOffsetX;
				canvasR.top = -interVal-panOffsetY;
				canvasR.left = -interVal-panOffsetX;
				
				
				Rect dst = new Rect();
				dst.bottom = nowRect.bottom+offsetY;
				dst.top = nowRect.top-offsetY;
				dst.left = nowRect.left-offsetX;
				dst.right = nowRect.right+offsetX;
					
				saveCanvas.drawBitmap(backMap, canvasR, dst, null);
			}
		}else if(commandMode==MapCommand.ROTATE){
			
		}else{
			
			int width = backMap.getWidth();
			int height = backMap.getHeight();
			// With no gesture, the center of backMap fills the view and the layers are drawn on
			// top.
			saveCanvas.drawBitmap(backMap, -offsetX, -offsetY, null);
			drawLayer(saveCanvas);
			
		
		}
		long now =System.currentTimeMillis();
		if(rotateMode){
			matrix.reset();
			saveCanvas.setMatrix(matrix);
		}
		
		canvas.drawBitmap(saveCanvasBitmap, 0, 0, null);
	}
	
	
	
	
     
     
     
     
	/**
	 * The buffer is rebuilt, with the old one recycled, only when none exists or the width
	 * changed. A change in height alone keeps the old buffer.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (saveCanvasBitmap==null ||saveCanvasBitmap.getWidth()!=w) {
            if (saveCanvasBitmap != null) {
            	saveCanvasBitmap.recycle();
            }
            saveCanvasBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            saveCanvas = new Canvas(saveCanvasBitmap);
        }
		
		System.out.println("onSizeChanged= w="+w+",h="+h+",oldw="+oldw+",oldh="+oldh);
		
	}
	
	
	/**
	 * Buckets coordinates by 25600 map units, which is 100 tiles of 256. x 51200 and y 25700 give
	 * "2/1". Integer division truncates toward zero, so -100 also gives 0.
	 */
	public String getPathRowCol(int x, int y){
		
		int coordInterval = 256*100;
		return x/coordInterval+"/"+y/coordInterval;
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		return super.onTrackballEvent(event);
	}
	
	/**
	 * Duplicates, compared by equals, are not added twice.
	 */
	public void addOverlayEventListener(OverlayEventListener oel){
		if(overlayEventListeners.indexOf(oel)<0){
			overlayEventListeners.addElement(oel);
		}
	}
	
	public void removeOverlayEventListener(OverlayEventListener oel){
		overlayEventListeners.removeElement(oel);
	}
	
	public void addMapBoundaryListener(MapBoundaryListener oel){
		if(mapBoundaryListeners.indexOf(oel)<0){
			mapBoundaryListeners.addElement(oel);
		}
	}
	
	public void removeMapBoundaryListener(MapBoundaryListener oel){
		mapBoundaryListeners.removeElement(oel);
	}
	
	Vector<Layer> layers = new Vector();
	
	public void addLayer(Layer layer){
		layers.add(layer);
	}
	
	/**
	 * Removes only the last layer with the given id. An unknown id is ignored.
	 */
	public void removeLayer(int id){
		int idx = -1;
		for(int i=0;i<layers.size();i++){
			Layer layer = layers.get(i);
			if(layer.getId()==id){
				idx=i;
			}
		}
		
		if(idx>-1){
			layers.remove(idx);
		}

	}
	
	public Vector<Layer> getLayers(){
		return layers;
	}

	
	
	/**
	 * Draws the layers in the order they were added. Touch handling passes a null canvas.
	 */
	public void drawLayer(Canvas canvas){
		for(int i=0;i<layers.size();i++){
			Layer layer = layers.get(i);
			layer.draw(canvas, this);
		}
	}
	
	public boolean rotateMode = false;
	
	public void setRotateMode(boolean value){
		rotateMode = value;
	}
	
	public float angle=0;
	
	/**
	 * Redraws only when the angle actually changes.
	 */
	public void setAngle(float _angle){
		if(angle != _angle){
			angle=_angle;
			postInvalidate();
		}
	}
	
	
	
	/**
	 * Recycles the bitmaps and closes the data manager and file storage when the view is
	 * finalized.
	 */
	@Override
	public void finalize(){
		
		try{
			super.finalize();
		}catch(Throwable e){
			e.printStackTrace();
			
		}
		
		
		
		if(backMap!=null){
			backMap.recycle();
			backMap=null;
		}
		
		if(backGroundImg!=null){
			backGroundImg.recycle();
			backGroundImg=null;
		}
		
		if(backMapCanvas!=null){
			backMapCanvas =null;
		}
		
		if(data!=null){
			data.closeAll();
			data.finalize();
		}
		
		if(fileStorage!=null){
			fileStorage.finalize();
		}
		
		
		
	}
	


	Scroller mScroller;
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With AT_MOST the size is fixed at 480x600, ignoring the limit. UNSPECIFIED has zero mode
		// bits, so the raw spec equals its size.
		int specModeHeight = MeasureSpec.getMode(heightMeasureSpec);
        int specSizeHeight = 0;

        switch (specModeHeight){
            case MeasureSpec.AT_MOST:{
                specSizeHeight = 600;
                break;
            }
            case MeasureSpec.UNSPECIFIED: {
                specSizeHeight = heightMeasureSpec;
                break;
            }
            case MeasureSpec.EXACTLY:{
                specSizeHeight = MeasureSpec.getSize(heightMeasureSpec);
                break;
            }
        }

        int specModeWidth = MeasureSpec.getMode(widthMeasureSpec);
        int specSizeWidth = 0;

        switch (specModeWidth){
            case MeasureSpec.AT_MOST:{
                specSizeWidth = 480;
                break;
            }
            case MeasureSpec.UNSPECIFIED: {
            	specSizeWidth = widthMeasureSpec;
                break;
            }
            case MeasureSpec.EXACTLY:{
            	specSizeWidth = MeasureSpec.getSize(widthMeasureSpec);
                break;
            }
        }
		
		setMeasuredDimension(specSizeWidth, specSizeHeight);
		
	}
	
	/**
	 * Only logs the layout call; no child layout happens.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		System.out.println("onLayout("+changed+","+left+","+top+","+right+","+bottom+")");
	}
	
}
