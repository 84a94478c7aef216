/*
 * Shows an MMap tile map bounded to one envelope, with a demo overlay layer, logs GPS fixes to
 * files and lets the user save labelled positions. onCreate builds the map, overlays, buttons and
 * two log writers. onLocationChanged keeps the latest longitude and latitude in shared fields that
 * saveCoord reads. The rotate button starts or stops the orientation sensor, whose readings turn
 * the map through onSensorChanged. onStop drops the GPS and sensor listeners, onRestart asks for
 * GPS again, and onDestroy closes the writers that onCreate opened.
 */
package com.selnevio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.en.oniontech.CDGAutoGuide.R;
import com.selnevio.coord.Conversion;
import com.selnevio.coord.GeoEllips;
import com.selnevio.coord.GeoSystem;
import com.selnevio.data.DataMng;
import com.selnevio.map.MMap;
import com.selnevio.map.MapBoundaryListener;
import com.selnevio.map.Scale;
import com.selnevio.overlay.Layer;
import com.selnevio.overlay.Marker;
import com.selnevio.overlay.Overlay;
import com.selnevio.overlay.OverlayEventListener;
import com.selnevio.overlay.Path;
import com.selnevio.overlay.Tooltip;
import com.selnevio.overlay.Trace;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Point;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The activity is its own listener for GPS fixes, overlay touches, map boundary changes and
 * orientation readings; each callback below is reached through the registrations made in onCreate,
 * onRestart or initSensor.
 */
public class MapTest extends Activity implements LocationListener, OverlayEventListener, MapBoundaryListener, SensorEventListener {
	/** Logging-Helper */
	private static final Logger logger = LoggerFactory.getLogger(MapTest.class);
	/** Constants */
	public static final String PREFS_NAME = "org.andnav.osm.prefs";
	/**
	 * Keys read from the shared preferences in onCreate, each with a default of 0.
	 */
	public static final String PREFS_SCROLL_X = "scrollX";
	public static final String PREFS_SCROLL_Y = "scrollY";
	private static final int MENU_ID_TEST1 = 2;
	private static final int MENU_ID_TEST2 = 3;

	/** main map canvas */
	MMap map = null;
	/** Location manager as handle for getting gps data like longitude, latitude, speed and accuracy. */
	private LocationManager locManager;
	/**
	 * Map rotation angle in degrees, recomputed from each orientation reading in onSensorChanged.
	 */
	protected float fAngle;
	private SensorManager sensorMgr;
	private List<Sensor> sensors;
	private Sensor sensorOrientation;
	private SharedPreferences mPrefs;
	
	private Location myLocation = null;
	/**
	 * Latest GPS fix in degrees (longitude as x, latitude as y); both stay 0 until the first fix,
	 * so a save before then records x=0.0, y=0.0.
	 */
	double latPoint = 0, lngPoint = 0;
	float speed = 0;
	boolean gpsToggle = false;
	
	/**
	 * Converts WGS84 geographic coordinates to WGS84 UTM-KR; onCreate sets the same source and
	 * destination types again.
	 */
	Conversion conv = new Conversion(GeoEllips.kWgs84, GeoSystem.kGeographic, GeoEllips.kWgs84, GeoSystem.kUtmKR);
	
	/**
	 * JTS takes (x1, x2, y1, y2), so x spans 954732..955379 (647 units) and y spans
	 * 1953246..1954365 (1119 units); the centre is (955055.5, 1953805.5).
	 */
	Envelope limitEnv = new Envelope(954732,955379, 1953246,1954365);

	Geocoder geoCoder;
	DataMng mng = new DataMng();
	
	
	/**
	 * out receives the labelled points from saveCoord and outP every GPS fix; both stay null if
	 * storage is not writable or opening fails, so every write and close checks for null first.
	 */
	FileWriter filewriter = null;
	BufferedWriter out = null;
	FileWriter filewriterP = null;
	BufferedWriter outP = null;
	
	
	/**
	 * Registers this activity for the first orientation sensor at normal rate; it returns false
	 * when no exception occurs, and true only after an exception, in which case the listener is
	 * removed and the manager cleared.
	 */
	public boolean initSensor()
	{
		boolean isInitFinish = false;
		try {
			sensorMgr = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
			sensors = sensorMgr.getSensorList(Sensor.TYPE_ORIENTATION);
			if (sensors.size() > 0)
				sensorOrientation = sensors.get(0);
			sensorMgr.registerListener(this, sensorOrientation,SensorManager.SENSOR_DELAY_NORMAL);
		} catch (Exception e) {
			isInitFinish = true;
			if (sensorOrientation!=null) {
				sensorMgr.unregisterListener(this, sensorOrientation);
				sensorMgr = null;
			}
		}
		return isInitFinish;
	}
	/**
	 * Any exception from the unregister call is swallowed, including a null manager, so onStop can
	 * call this even when rotation was never switched on.
	 */
	public void stopSensor()
	{
		// Unregister the listener
		try {
			sensorMgr.unregisterListener(this, sensorOrientation);
		} catch (Exception e) {
		}		
		sensorMgr = null;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		
		conv.SetSrcType(GeoEllips.kWgs84, GeoSystem.kGeographic);
		conv.SetDstType(GeoEllips.kWgs84, GeoSystem.kUtmKR);
		
		// A window feature must be requested before setContentView, so this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.mPrefs = getSharedPreferences(PREFS_NAME, 0);
		
		this.setContentView(R.layout.gnb_depth1);
		
		locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Asks for GPS fixes at most every 1000 ms and only after at least 1 m of movement; they
		// arrive in onLocationChanged.
		locManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 1000, 1, this);
		
		geoCoder = new Geocoder(this, Locale.KOREAN);
		
		Date d = new Date();
		// getYear counts years from 1900 and getMonth starts at 0, and the file names use these
		// raw values; both logs share one stem, and the second adds "_path".
		int year = d.getYear(); int mon=d.getMonth(); int hours=d.getHours(); int miniute=d.getMinutes(); int second=d.getSeconds();
		File root = Environment.getExternalStorageDirectory();
		File saveName = new File(root.getAbsolutePath()+"/mapot/coordLog");
		if (!saveName.exists()) { saveName.mkdirs(); }
		File file = new File(saveName, year+"_"+mon+"_"+hours+"_"+miniute+"_"+second+".txt");
		File fileP = new File(saveName, year+"_"+mon+"_"+hours+"_"+miniute+"_"+second+"_path.txt");
		try {
			// Writers are opened only when the storage root is writable; otherwise out and outP
			// stay null.
			if (root.canWrite()) {
				filewriter = new FileWriter(file);
				out = new BufferedWriter(filewriter);
				
				filewriterP = new FileWriter(fileP);
				outP = new BufferedWriter(filewriterP);				
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}		
		
		if (this.map == null) {

			this.map = new MMap(this);
			this.map.setMapBackGroundColor(Color.rgb(200, 200, 200));
			this.map.addOverlayEventListener(this);
			this.map.addMapBoundaryListener(this);

			mng.setNormalDBMS("mnt/sdcard/data/mapot/db/hae_1_img.sqlite");
			mng.setSatDBMS("mnt/sdcard/data/mapot/db/100_sat.sqlite");
			
			mng.setNormalUrl("http://gis.example/mountAPI5/mapImage/nBukhan/map/");
			mng.setSatUrl("http://gis.example/mountAPI5/mapImage/nBukhan/satellite/");
			mng.setNormalUrl("http://203.0.113.10:8000/mapimage/cdx/");
			limitEnv = new Envelope(954732,955379, 1953246,1954365);
			
			map.setDataMng(mng);
			mng.setMode(DataMng.URL_NORMAL);
			map.setLimitMBR(limitEnv);
			// scale 
			int maxLevel = 1, minLevel = 4;
			// Level 1 gets scale 0.25 * 2^0 = 0.25 and level 4 gets 0.25 * 2^3 = 2.0, and the map
			// starts at level 4.
			double maxScale=0.25;
			Scale mxScale = new Scale(maxLevel, maxScale * Math.pow(2,0)); 
			Scale miScale = new Scale(minLevel, maxScale * Math.pow(2,3));
			map.initScales(mxScale,miScale);
			map.setScaleLevel(4);
			
			int x,y;
			
			// The centre is cast to int, so (955055.5, 1953805.5) becomes (955055, 1953805), the
			// same point the marker uses.
			map.setMapCenter((int)limitEnv.centre().x, (int)limitEnv.centre().y);
			
			/* Overlay Layer_user */
			Layer layer = new Layer(1);
			Bitmap centerMarkerBitmap = BitmapFactory.decodeResource(this.getResources(),  R.drawable.an_transportation_map);

			// Marker
			GeometryFactory gf = new GeometryFactory();
			
			Point point = gf.createPoint(new Coordinate((int)limitEnv.centre().x, (int)limitEnv.centre().y));
			Marker centerMarker = new Marker();
			centerMarker.setId("1");
			centerMarker.setGeometry(point);
			centerMarker.setBitmap(centerMarkerBitmap);
			centerMarker.setVisible(true);
			centerMarker.setDrawBitmapOffset(50, 50);
			
			Tooltip toolTip = new Tooltip();
			toolTip.setId("2");
			float w=200, h=50;
			// The tooltip canvas is 200 by 50: the marker bitmap is drawn at x=100 and the text is
			// set 50 high on a baseline at y=45.
			Canvas can = toolTip.setSize(w, h);
			can.drawBitmap(centerMarkerBitmap, w/2,0f,null);
			Paint p = new Paint();
			p.setTextSize(h);
			p.setColor(Color.RED);
			can.drawText("test", 0, h-5, p);
			Paint pDirec = new Paint();
			pDirec.setStyle(Paint.Style.FILL);
			pDirec.setColor(Color.DKGRAY);
			pDirec.setAlpha(220);
			toolTip.SetBackPaint(pDirec);
			// The tooltip stays hidden until onTouch finds its marker among the touched overlays.
			toolTip.setVisible(false);
			
			Path path = new Path();
			path.setId("3");
			Coordinate pathPoint[] = new Coordinate[5];
			// Relative to the centre, the path runs through (+10,+20), (+15,+20), (+15,+30),
			// (-15,0) and (-65,0).
			x=(int)limitEnv.centre().x;y=(int)limitEnv.centre().y;
			pathPoint[0] = new Coordinate(x+10, y+20);
			pathPoint[1] = new Coordinate(x+5+10, y+20);
			pathPoint[2] = new Coordinate(x+5+10, y+10+20);
			pathPoint[3] = new Coordinate(x+5+10-30, y+10+20-30);
			pathPoint[4] = new Coordinate(x+5+10-30-50, y+10+20-30);
			LineString pline = gf.createLineString(pathPoint);
			path.setGeometry(pline);
			
			
			// trace continues from the last path point
			Trace trace = new Trace();
			trace.setId("4");
			// Relative to the centre, the trace points are (-15,+50), (+35,+120) and (+105,+170).
			trace.addPoint(new Coordinate(x-15, y+50));
			trace.addPoint(new Coordinate(x-15+50, y+50+70));
			trace.addPoint(new Coordinate(x-15+50+70, y+50+70+50));
			
			// The tooltip is tied to the marker so onTouch can reach it through getTooltip.
			centerMarker.setTooltip(toolTip);
			layer.addObj(centerMarker);
			layer.addObj(toolTip);
			layer.addObj(path);
			layer.addObj(trace);
			
			map.addLayer(layer);
		}
		
		// The map fills a RelativeLayout, and the two buttons are pinned to its bottom corners:
		// save on the right, rotate on the left.
		RelativeLayout rl = new RelativeLayout(this);
		rl.addView(map, new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, 
				ViewGroup.LayoutParams.FILL_PARENT));
		
		ImageView btnSaveCoord = new ImageView(this);
		btnSaveCoord.setImageResource(R.drawable.adult_btn);
		RelativeLayout.LayoutParams tmpParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT);
		tmpParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		tmpParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rl.addView(btnSaveCoord, tmpParams);
		
		btnSaveCoord.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	saveCoord();
            }
        });
		
		ImageView btnRotate = new ImageView(this);
		btnRotate.setImageResource(R.drawable.ar_back_btn);
		RelativeLayout.LayoutParams btnParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT);
		btnParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		btnParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		btnParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rl.addView(btnRotate, btnParams);

		// toggles rotation of the map by the orientation sensor
		btnRotate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
		    	// The map's rotateMode flag picks the branch, so each tap flips between
		    	// sensor-driven rotation and a fixed map, and both branches ask for a redraw.
		    	if (map.rotateMode == false) {
		    		initSensor();
		    		map.setRotateMode(true);
					MapTest.this.map.postInvalidate();
		    	} else {
		    		stopSensor();
		    		map.setRotateMode(false);
					MapTest.this.map.postInvalidate();
		    	}
            }
        });

		
		
		this.mPrefs.getInt(PREFS_SCROLL_X, 0);
		this.mPrefs.getInt(PREFS_SCROLL_Y, 0);
		
		
		// The built layout is appended to the LinearLayout found in the gnb_depth1 content view.
		LinearLayout ll = (LinearLayout) findViewById(R.raw.cdgautoguide);
		ll.addView(rl);
		
	}
	
	
	/**
	 * Opens a text dialog; on Ok the trimmed text gets the current fix appended, is shown as a
	 * toast and is written to out. For example, " peak " at longitude 126.9 and latitude 37.5
	 * becomes "peak, x=126.9, y=37.5".
	 */
	public void saveCoord() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		// Set an EditText view to get user input 
		final EditText input = new EditText(this);
		alert.setView(input);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			String value = input.getText().toString().trim();
			value = value+", x="+lngPoint+", y="+latPoint;
			Toast.makeText(getApplicationContext(),value, Toast.LENGTH_SHORT).show();
			
			if (out!=null) {
				try {
					out.write(value+"\n"); out.flush(); 
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {
		    // Canceled.
		    dialog.cancel();
		  }
		});

		alert.show();
		
	}

	@Override
	public void onLocationChanged(Location location) {
		// Raw degrees are stored here; conv is not applied to the fix.
		lngPoint = location.getLongitude();
		latPoint = location.getLatitude();
		if (outP!=null) {
			try {
				// Each fix is flushed at once as its own line, so the log on disk is complete even
				// before onDestroy closes it.
				outP.write("x="+lngPoint+", y="+latPoint+"\n"); outP.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}


	@Override
	public void onProviderDisabled(String provider) {
		
		System.out.println("onProviderDisabled "+provider);
	}

	@Override
	public void onProviderEnabled(String provider) {
		System.out.println("onProviderEnabled "+provider);
	}

	@Override
	public void onStatusChanged(String provider, int i, Bundle bundle) {
		System.out.println("onStatusChanged "+provider+", i="+i+", bundle"+bundle.toString());
	}

	@Override
	public boolean changeBoundary(Envelope mbr, int level) {
		// Only logs the new bounds and level, and always returns false.
		System.out.println("changeBoundary x1="+mbr.getMinX()+",x2="+mbr.getMaxX()+",y1="+mbr.getMinY()+",y2="+mbr.getMaxY()+",level="+level);
		return false;
	}


	@Override
	public boolean onTouch(Vector<Overlay> objs) {
		System.out.println("select touch obj size = "+objs.size());
		for (int i=0; i<objs.size(); i++) {
			Overlay obj = objs.get(i);
			// overlay 클릭
			if (obj instanceof Marker) {
				Marker markerObj = (Marker)obj;
				System.out.println("select marker="+obj.getId());
				markerObj.getTooltip().setVisible(true);
			}
			if (obj instanceof Tooltip) {
				System.out.println("select tooltip="+obj.getId());
			}
		}
		map.postInvalidate();
		return false;
	}
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}
	@Override
	public void onSensorChanged(SensorEvent event) {
		// values[0] runs from 0 to 360: a value above 180 becomes 360 minus it (270 gives 90), and
		// any other value is negated (90 gives -90).
		fAngle = event.values[0];
		
		if (fAngle > 180.0) {
			fAngle = 360-fAngle;
		} else {
			fAngle = -fAngle; 
		}
			
		System.out.println("sensor value fAngle:"+fAngle);
        map.setAngle(fAngle);
		
	}	
	
	
	
	
	public void check() {
		GeometryFactory gf = new GeometryFactory();
		
		Point gps = gf.createPoint(new Coordinate((int)limitEnv.centre().x, (int)limitEnv.centre().y));
		Coordinate gp[] = gps.getCoordinates();
		// The point's coordinate is edited in place, so geometryChanged must follow for JTS to
		// drop its cached envelope.
		gp[0].x = 23; gp[0].y = 23;
		gps.geometryChanged();
		
		Coordinate p1[] =  new Coordinate[5];
		LinearRing lr = gf.createLinearRing(p1);
		lr.intersects(gps);
		
	}


	@Override
	protected void onStop() {
		// unregister listener
		stopSensor();
		// The manager is cleared after removing updates, and onRestart fetches it again before
		// asking for fixes.
		if (locManager != null) {
			locManager.removeUpdates(this);
			locManager = null;
		}

		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Each writer is checked for null and closed in its own try, so a failure on one still
		// lets the others close.
		if (filewriter!=null) {
			try {
				filewriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (out!=null) {
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (filewriterP!=null) {
			try {
				filewriterP.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (outP!=null) {
			try {
				outP.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// onStop removed the GPS updates; a return asks for them again, as onCreate did.
		locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		locManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 1000, 1, this);
	}
	
}
