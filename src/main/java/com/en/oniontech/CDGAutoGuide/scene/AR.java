/*
 * Shows a camera-backed augmented-reality view of tourist spots loaded from the SPOT database. It
 * also shows a panel with the selected spot's name and distance. onCreate loads the spot rows into
 * parallel arrays, builds the view and its overlay, and registers a callback whose onInit hands
 * those rows to the view as objects. Between onResume and onPause, accelerometer, magnetic-field
 * and GPS listeners push each reading into the same view. A selection sets popupFlag, which
 * onBackPressed reads to clear the selection before letting the activity close.
 */
package com.en.oniontech.CDGAutoGuide.scene;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.en.oniontech.CDGAutoGuide.R;
import com.en.oniontech.CDGAutoGuide.module.database.DBContentQuery;
import com.en.oniontech.CDGAutoGuide.module.database.DBContext;
import com.en.oniontech.common.ui.DefaultActivity;
import com.oniontech.com.arlib.ARObject;
import com.oniontech.com.arlib.OnionARView;

import javax.microedition.khronos.opengles.GL11;

public class AR extends DefaultActivity implements DBContext {
	
	/**
	 * Package-visible and static; while it is 0, onCreate locks the screen to portrait.
	 */
	static int mode = 0;
	private static final String LOG_TAG = AR.class.getSimpleName();
	
	/**
	 * These five arrays are parallel: index i of each describes the same spot row, and setSpotData
	 * fills them together.
	 */
	private int m_arrSpotId[]; // 관광지 ID
	private double m_arrSpotLat[]; // 위도 저장
	private double m_arrSpotLon[]; // 경도 저장
	private String m_arrSpotTitle[]; // 관광지 이름 저장
	private int m_arrSpotCategory[]; // 카테고리 저장
	
    /**
     * Receives the spot objects, sensor vectors and GPS fixes from the callback and listeners
     * below.
     */
    private OnionARView arView;
    SensorManager sm;
    Sensor accSensor;
    Sensor magSensor;

    SensorEventListener accL;
    SensorEventListener magL;
    
    gpsListener gpsL;
    Display disp;
    
    /**
     * Overlay panel with the selected spot's title and distance; it stays hidden until a selection
     * and is hidden again when back clears it.
     */
    LinearLayout ll_title;
    TextView text_title, text_distance;
	public AR() {
		super(LOG_TAG);
	}

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (mode == 0){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); //화면 세로        	
        }
        WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        
        disp = wm.getDefaultDisplay();

        arView = new OnionARView(this);
	       
  // 위치권한 관련 LocationManager 선언
        locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
	    // Checked once at creation. If GPS is off, the user is offered the location settings, but
	    // creation goes on either way.
	    if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
	    	alertCheckGPS();
	    }
	    
  		// 방향센서 관련 SensorManager 선언
        sm = (SensorManager)getSystemService(SENSOR_SERVICE);

        accSensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magSensor = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        accL = new accListener();
        magL = new magListener();

        // The three listeners are only created here; they are registered in onResume and removed
        // in onPause.
        gpsL = new gpsListener();

     // 관광지 리스트   
       setSpotData();
        
        // The spot arrays are filled just above, before this callback exists, because onInit reads
        // them through initData.
        OnionARView.AREventCallback _callback = new OnionARView.AREventCallback() {
			
			@Override
			public void onInit(GL11 gl, Context context) {
				// Runs when the view hands over its GL context; this is where the spot rows become
				// view objects.
				initData(gl, context);
				
			}
			
			@Override
			public void object_has_been_unselected() {
			}
			
			@Override
			public void object_has_been_selected_by_touch(ARObject _obj) {
		
			}
			
			@Override
			public void object_has_been_selected(ARObject _obj) {
				// Hides the other objects and records the selection in popupFlag, so the next back
				// press clears the selection instead of closing.
				arView.setShowAllobject(false);
				popupFlag = 1;
				AR.this.showText(_obj.name, _obj.distance);
			}
			@Override
			public void object_distance_has_been_updated() {
				
			}
		};
		
		arView.setAREventCallback(_callback);
		
		setContentView(arView);
		
		arView.attachCamera();
		arView.moveCameraToBack();
		
		RelativeLayout root = new RelativeLayout(this);
			
		// One params object is reused. After setMargins both text views share it, so both get the
		// 8 left and 10 top margins.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT,
				0);
		
		root.setLayoutParams(params);
		root.setGravity(android.view.Gravity.BOTTOM);
		
	    //취소버튼 (선택해제)
	    Button cancelButton = new Button(this);
	    cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				arView.unselect();
				arView.setShowAllobject(true);
			}
		});
	    cancelButton.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT,
				0));
	    cancelButton.setBackgroundResource(R.drawable.ar_back_btn);
        
	    ll_title = new LinearLayout(this);
	    ll_title.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT,
				0));
	    ll_title.setBackgroundResource(R.drawable.audio_top_bg);
	    ll_title.setOrientation(LinearLayout.VERTICAL);
	    
	    params.setMargins(8, 10, 0, 0);
	    
	    text_title = new TextView(this);
	    text_title.setLayoutParams(params);
	    text_title.setTextSize(15.0f);
	    
	    text_distance = new TextView(this);
	    text_distance.setLayoutParams(params);
	    text_distance.setTextSize(15.0f);
	    
	    ll_title.addView(text_title);
	    ll_title.addView(text_distance);
	    
	    root.addView(ll_title);
	    
	    // Starts hidden; showText makes it visible and onBackPressed hides it again.
	    ll_title.setVisibility(View.GONE);
	    
	    // Layers the panel over the AR view; calling setContentView again would replace the view
	    // instead.
	    addContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        
	    Log.w("asdf","onCreate");
    }
/**
* 관광지 리스트 추출
*/
	private void setSpotData() {
		// Drops arrays from any earlier load so each call starts from a fresh set.
		if(m_arrSpotId != null) {
			m_arrSpotId			= null;
			m_arrSpotLat		= null;
			m_arrSpotLon		= null;
			m_arrSpotTitle		= null;
			m_arrSpotCategory   = null;
		}
		
		// The SPOT database is opened here and closed on both branches below.
		m_DBMgr.openDB("SPOT", true);
		
		DBContentQuery	dbcq = new DBContentQuery("CON_SPOT_CONTENT",
				new String[] {"CON_ID", "CON_CATEGORY", "CON_POINT_LAT", "CON_POINT_LON", "CON_TITLE"}, "", null);
		
		Cursor cursor = m_DBMgr.DBQuery(dbcq);
		if(cursor != null && cursor.moveToFirst()) {
			
			// The arrays are sized from the row count, so 3 rows give length-3 arrays. The loop
			// copies one row per index and moves the cursor forward after each copy.
			int spot_cnt = cursor.getCount();
			
			m_arrSpotId			= new int[spot_cnt];
			m_arrSpotLat		= new double[spot_cnt];
			m_arrSpotLon		= new double[spot_cnt];
			m_arrSpotTitle		= new String[spot_cnt];
			m_arrSpotCategory	= new int[spot_cnt];
			
			for(int i = 0; i < spot_cnt; i++) {
				m_arrSpotId[i]		 	= cursor.getInt(cursor.getColumnIndex("CON_ID"));
				m_arrSpotCategory[i]	= cursor.getInt(cursor.getColumnIndex("CON_CATEGORY"));
				m_arrSpotLat[i]			= cursor.getDouble(cursor.getColumnIndex("CON_POINT_LAT"));
				m_arrSpotLon[i]			= cursor.getDouble(cursor.getColumnIndex("CON_POINT_LON"));
				m_arrSpotTitle[i]		= cursor.getString(cursor.getColumnIndex("CON_TITLE"));
				cursor.moveToNext();
			}
			
			cursor.close();
			m_DBMgr.closeDB();
			
		} else {
			// No spots: an empty list, so initData adds no objects.
			m_arrSpotId			= new int[0];
			// The cursor may be null or empty on this path, so it is closed only when present.
			if(cursor != null) {
				cursor.close();
			}
			m_DBMgr.closeDB();
			return;
		}
		
	}
	
	/**
	 * Configures the view's radar, text, arrow and ranges. It then registers one image under key 0
	 * and adds one ARObject per spot from the parallel arrays, with coordinates narrowed to float.
	 */
	public void initData(GL11 gl, Context context){
		

        arView.setRadarImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.radar));
        arView.setRadarVisible(true);

		arView.setOrthoMode(true);
        arView.setTextColor(1.0f,1.0f,0.0f,1.0f);
		arView.setTextBackgroundColor(0.0f,0.5f,1.0f,0.5f);
		arView.setTextSize(19.0f);	
		
		arView.setArrowVisible(true);
		arView.setArrowColor(0.5f,0.0f,0.5f,0.7f);

		arView.setMaxShowObject(5);
		// Matches the number of objects the loop below adds; it is 0 when the query returned no
		// rows.
		arView.setMaxProcessObject(m_arrSpotId.length);
		arView.setVisibleRange(100); //단위는 km임  
		
		arView.setGridVisible(false);
		arView.setAltitude(0.1f);
		int i;
		
		arView.addImage(0, BitmapFactory.decodeResource(context.getResources(), R.drawable.ar_poi), BitmapFactory.decodeResource(context.getResources(), R.drawable.ar_poi));
		for(i = 0; i < m_arrSpotId.length; i++){
			arView.addObject(new ARObject(m_arrSpotId[i], m_arrSpotTitle[i], (float)m_arrSpotLat[i], (float)m_arrSpotLon[i], 0, 0));
		}	

	}
	    
	/**
	 * Builds and shows the dialog on the UI thread, so any thread can call this.
	 */
	public void showAlert(final String str) {
	
		runOnUiThread(new Runnable() {
			public void run() {
				final AlertDialog dialog = new AlertDialog.Builder(AR.this).create();
				  
				dialog.setTitle(R.string.select);
				dialog.setMessage(str);
				dialog.show();
			}
		});
		
	}
	
	/**
	 * Posts to the UI thread because it is called from the AR view's selection callback. The
	 * distance is the float's string plus " km", so 1.5 becomes "1.5 km".
	 */
	public void showText(final String title, final float value) {
		
		runOnUiThread(new Runnable() {
			public void run() {
		   
				ll_title.setVisibility(View.VISIBLE );
				text_title.setText(title);
				
				text_distance.setText(String.valueOf(value)+" km");
			}
		});
		
	}
	
		/**
		 * 1 while a spot is selected and its panel is shown, 0 otherwise. The selection callback
		 * sets it and onBackPressed resets it.
		 */
		private int popupFlag =0;
	/**
	* 하드웨어 뒤로가기 키: 객체 선택 중이면 선택만 해제한다.
	*/
    @Override
    public void onBackPressed(){
		// Undoes every step of a selection: it restores all objects, clears the flag and hides the
		// panel, so the following back press closes the activity.
		if(popupFlag == 1){
			arView.unselect();
			arView.setShowAllobject(true);
			popupFlag = 0;
			ll_title.setVisibility(View.GONE);

		}else{
			
			super.onBackPressed();
		}
	}
	//위치권한 변수//
    LocationManager locationManager = null;

    @Override
    protected void onResume() {
        super.onResume();
        
        arView.onResume();
        
        Criteria cri = new Criteria();
        cri.setAccuracy(Criteria.NO_REQUIREMENT);
        cri.setPowerRequirement(Criteria.NO_REQUIREMENT);
      // Best Provider 대신 GPS로 고정한다.
        String provider = LocationManager.GPS_PROVIDER;


        // Registered here and removed in onPause, so the sensors and GPS only feed the view while
        // the activity is in the foreground.
        sm.registerListener(accL, accSensor, SensorManager.SENSOR_DELAY_UI);
        sm.registerListener(magL, magSensor, SensorManager.SENSOR_DELAY_UI);
        // Asks for GPS fixes at intervals of about one second, with no minimum distance between
        // fixes.
        locationManager.requestLocationUpdates(provider, 1000, 0.0f, gpsL);

        Log.w("asdf","onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        arView.onPause();
        
        sm.unregisterListener(accL);
        sm.unregisterListener(magL);
        locationManager.removeUpdates(gpsL);
    }



    /**
     * On each reading, forwards the raw accelerometer x, y and z to the view as its gravity
     * vector.
     */
    private class accListener implements SensorEventListener {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            arView.setGravityVector(event.values[0], event.values[1],  event.values[2]);
        }
    }

    /**
     * On each reading, forwards the raw magnetic-field x, y and z to the view as its heading
     * vector.
     */
    private class magListener implements SensorEventListener {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            arView.setMagneticHeadingVector(event.values[0], event.values[1],  event.values[2]);
        }
    }

    /**
     * Pushes each fix's latitude and longitude into the view, narrowed to float, and logs them.
     */
    private class gpsListener implements LocationListener {
        public void onLocationChanged(Location location) {
            arView.setGPSPosition((float)location.getLatitude(), (float)location.getLongitude());
            Log.w("GSP", String.format("%f %f\n",(float)location.getLatitude(), (float)location.getLongitude()));
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

	/**
	 * The dialog cannot be cancelled, so the user must pick a button. The positive button opens
	 * the system location settings; the negative one only closes the dialog and the activity keeps
	 * running.
	 */
	private void alertCheckGPS() {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage("GPS 사용이 설정되어있지 않습니다. 지금 설정하시겠습니까?")
	           .setCancelable(false)
	           .setPositiveButton("설정하러 이동", new DialogInterface.OnClickListener() {
	               @Override
				public void onClick(final DialogInterface dialog, final int id) {
	                   moveConfigGPS();
	               }
	           })
	           .setNegativeButton("지금 안함", new DialogInterface.OnClickListener() {
	               @Override
				public void onClick(final DialogInterface dialog, final int id) {
	                    dialog.cancel();
	               }
	           });
	    final AlertDialog alert = builder.create();
	    alert.show();
	}
	private void moveConfigGPS() {
	    Intent gpsOptionsIntent = new Intent(  
	        android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);  
	    startActivity(gpsOptionsIntent);  
	}	



}
