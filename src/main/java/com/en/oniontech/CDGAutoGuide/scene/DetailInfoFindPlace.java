/*
 * Shows a map route from the device's position to one spot, whose coordinates are read from the
 * SPOT database by the CON_ID intent extra. Each resume starts GPS updates and a check that runs
 * once a second. The first fix, or a fixed fallback point after about five seconds without one,
 * sets the start point. It then starts a thread that calls m_NetMgr.connectServer with this
 * activity, whose getData returns START_POINT and END_POINT strings. The reply reaches
 * setResultData and is parsed into m_RouteList, and a handler message makes the main thread draw
 * it with both pins. A button toggles rotate mode, in which compass readings turn the map and
 * later fixes recenter it; back press releases everything before finishing.
 */
package com.en.oniontech.CDGAutoGuide.scene;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.en.oniontech.CDGAutoGuide.R;
import com.en.oniontech.CDGAutoGuide.module.communication.NetworkContext;
import com.en.oniontech.CDGAutoGuide.module.communication.NetworkErrorException;
import com.en.oniontech.CDGAutoGuide.module.database.DBContentQuery;
import com.en.oniontech.CDGAutoGuide.module.database.DBContext;
import com.en.oniontech.CDGAutoGuide.module.map.MapManager;
import com.en.oniontech.common.ui.DefaultActivity;
import com.selnevio.map.MMap;
import com.selnevio.map.MapBoundaryListener;
import com.selnevio.overlay.Layer;
import com.selnevio.overlay.Marker;
import com.selnevio.overlay.Overlay;
import com.selnevio.overlay.OverlayEventListener;
import com.selnevio.overlay.Trace;
import com.vividsolutions.jts.geom.Envelope;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 장소 찾기 상세 정보 화면 - 길찾기 모드
 */
public class DetailInfoFindPlace extends DefaultActivity implements OverlayEventListener, MapBoundaryListener, DBContext, NetworkContext, NetworkContext.NetworkDataController, Runnable, View.OnClickListener, SensorEventListener, LocationListener, Handler.Callback {
    /** 맵 */
    private MMap m_Map;
    /** 맵 레이아웃 */
    private LinearLayout m_MapLayout;

    /** 위치 관리자 객체 */
    private LocationManager m_LocationMgr;
    /** 맵관리자 객체 */
    private MapManager m_MapMgr;

    /** 앵글 시작 버튼 */
    private Button m_AngleButton;

    /** 센서 매니저 */
    private SensorManager m_SensorMgr;

    /** 위치정보 초기화 여부 */
    private boolean m_bInitLocation;
    /** 회전 모드 여부 */
    private boolean m_bAngle;
    /** 권역 범위내 존재 여부 */
    private boolean m_bInPlace;

    /** 핸들러 객체 */
    private Handler m_Handler;
    /** 콘텐츠 ID */
	private int m_nContentID;
    /** 현 위치 좌표 */
    private double[] m_arrCurrentCoordi;
    /** 시작 지점 좌표 */
    private double[] m_arrStartCoordi;
    /** 끝나는 지점 좌표 */
    private double[] m_arrFindCoordi;

    /** 시작 시간 */
    private long m_lStateGuideStartTime;

    /** 길찾기 데이터 */
    private ArrayList<double[]> m_RouteList;

    public DetailInfoFindPlace() {
        // Passes the simple class name, "DetailInfoFindPlace", to DefaultActivity.
        super(DetailInfoFindPlace.class.getSimpleName());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scene_detail_info_find);

        // Is -1 when the extra is absent; setData then skips the lookup and m_arrFindCoordi stays
        // null.
        m_nContentID = getIntent().getIntExtra("CON_ID", -1);

        m_LocationMgr = (LocationManager)getSystemService(LOCATION_SERVICE);
        m_MapMgr = MapManager.getInstance();
        m_MapMgr.init();

        // The Handler is built on onCreate's thread, the main thread, with this activity as
        // callback, so messages sent from any thread reach handleMessage there; run() is posted to
        // it as well.
        m_Handler = new Handler(this);

        // Order matters: setUI looks up views from the layout set above, and setMapData attaches
        // the map into that layout.
        setData();
        setUI();
        setMapData();
    }

    /**
     * 데이터 채우기
     */
    private void setData() {
        if(m_nContentID >= 0) {
            m_DBMgr.openDB("SPOT", true);

            String[] arrColumns = new String[] { "CON_POINT_LAT", "CON_POINT_LON" };
            // Only the first matching row is read.
            DBContentQuery query = new DBContentQuery("CON_SPOT_CONTENT", arrColumns, "CON_ID = '" + m_nContentID + "'", null);

            Cursor cursor = m_DBMgr.DBQuery(query);
            if(cursor != null && cursor.moveToFirst()) {
                // Stored longitude first, the reverse of the column list, matching the (lon, lat)
                // order passed to checkBoundary and the route markers.
                m_arrFindCoordi = new double[] { cursor.getDouble(cursor.getColumnIndex("CON_POINT_LON")),
                                         cursor.getDouble(cursor.getColumnIndex("CON_POINT_LAT"))};

                // The cursor is closed before the database in both branches; a null cursor or no
                // row leaves m_arrFindCoordi unset.
                cursor.close();
                m_DBMgr.closeDB();
            } else {
                if(cursor != null) {
                    cursor.close();
                }

                m_DBMgr.closeDB();
            }
        }
    }

    /**
     * 화면 UI 재구성 작업
     */
    private void setUI() {
        TextView sceneName = (TextView)findViewById(R.id.title_center_text);
        sceneName.setText(R.string.route_finder);

        findViewById(R.id.btn_title_search).setVisibility(View.GONE);
        findViewById(R.id.btn_title_top).setVisibility(View.GONE);

        m_AngleButton = (Button)findViewById(R.id.btn_detail_info_find_map);
        m_AngleButton.setOnClickListener(this);

    }

    /**
     * 맵 데이터를 채우고 설정하는
     */
    private void setMapData() {
        // The activity is passed as both arguments here; flush removes the same pair.
        m_Map = m_MapMgr.getMap(this, this);
        //맵 스케일 설정
    	m_Map.setScaleLevel(3);
        //맵 중심 설정
        m_Map.setMapCenter(126.9917122, 37.57967304);
        //화면에 맵 붙이기
        m_MapLayout = (LinearLayout)findViewById(R.id.layout_detail_info_find_map);
        // m_MapLayout is kept so flush can detach the map view.
        m_MapLayout.addView(m_Map);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clearing the flag makes every resume wait for a new first fix, so the start point and
        // route are requested again.
        m_bInitLocation = false;
        m_lStateGuideStartTime = System.currentTimeMillis();

        // Asks for GPS updates at most every 1000 ms and only after 2 m of movement.
        m_LocationMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 2, this);

        Toast.makeText(this, R.string.gps_receiving, Toast.LENGTH_LONG).show();

        // Starts the polling in run(); each pass reposts itself until a fix arrives or the timeout
        // is reached.
        m_Handler.postDelayed(this, 1000);

        // Rotate mode survives a pause, so the compass is restarted here; initMyLocation, reached
        // on the next first fix or timeout, switches it off again.
        if(m_bAngle) {
            initSensor();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // GPS, the timeout check and the compass stop while the screen is away; onResume starts
        // them again.
        m_LocationMgr.removeUpdates(this);
        m_Handler.removeCallbacks(this);
        stopSensor();
    }

    @Override
    public boolean changeBoundary(Envelope envelope, int nScaleLevel) {
        // Boundary changes are ignored; false is returned for every envelope and scale.
        return false;
    }

    @Override
    public boolean onTouch(Vector<Overlay> vOverlayList) {
        // Overlay touches are not handled; false is returned for every list.
        return false;
    }

    @Override
    public void run() {
        if(!m_bInitLocation) {
            // m_bInitLocation is set by onLocationChanged, which stops this polling once a real fix
            // arrives first. The fallback leaves it unset, so the first real fix still counts.
            if((System.currentTimeMillis() - m_lStateGuideStartTime) >= 5000) {
                // Timing example: with posts every 1000 ms, checks run about 1, 2, 3, 4 and 5 s
                // after onResume; the first with 5000 ms elapsed shows this toast and uses the
                // fixed point as both start and current position.
                Toast.makeText(this, R.string.map_outside, Toast.LENGTH_LONG).show();

                m_arrStartCoordi = new double[2];
                m_arrCurrentCoordi = new double[2];

                m_arrStartCoordi[0] = m_arrCurrentCoordi[0] = 126.989911;
                m_arrStartCoordi[1] = m_arrCurrentCoordi[1] = 37.577836;
                
                m_bInPlace = false;
                
                // Nothing is reposted after this, so the fallback runs at most once per resume.
                initMyLocation();
            } else {
                m_Handler.postDelayed(this, 1000);
            }
        }

    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btn_detail_info_find_map) {
            clickAngleBtnAction();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        //Do nothing
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        //Rotate motion
        float fAngle = event.values[0];

        // TYPE_ORIENTATION gives the azimuth in degrees from 0 to under 360; this maps it to its
        // negative within -180 to under 180: 270 becomes 90, 90 becomes -90, 180 becomes -180.
        if(fAngle > 180) {
            fAngle = 360.0f - fAngle;
        } else {
            fAngle = -fAngle;
        }

        // Runs only while this listener is registered, that is while rotate mode is on or being
        // restored by onResume.
        m_Map.setAngle(fAngle);
    }

    @Override
    public void onProviderDisabled(String arg0) {
        //Do nothing
    }

    @Override
    public void onProviderEnabled(String arg0) {
        //Do nothing
    }

    @Override
    public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
        //Do nothing
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only the first fix since the resume, also one after the timeout fallback, picks the start
        // point and requests the route. Later fixes only move the current position.
        if(!m_bInitLocation) {
            m_bInitLocation = true;
            m_arrCurrentCoordi = new double[2];

            m_arrCurrentCoordi[0] = location.getLongitude();
            m_arrCurrentCoordi[1] = location.getLatitude();

            // Outside the map area the GPS position still becomes the current position, but the
            // start point falls back to the fixed point; inside, the start copies the fix.
            if(!m_MapMgr.checkBoundary(m_arrCurrentCoordi[0], m_arrCurrentCoordi[1])) {
                Toast.makeText(this, R.string.map_outside, Toast.LENGTH_LONG).show();

                m_arrStartCoordi = new double[2];
                m_arrStartCoordi[0] = 126.989911;
                m_arrStartCoordi[1] = 37.577836;
                m_bInPlace = false;
            } else {
            	m_arrStartCoordi = new double[2];
                m_arrStartCoordi[0] = m_arrCurrentCoordi[0];
                m_arrStartCoordi[1] = m_arrCurrentCoordi[1];
                
                m_bInPlace = true;
            }

            initMyLocation();
        } else {
            // Reuses the array made on the first fix or by the timeout fallback, so getData and
            // the button check see the newest position.
            m_arrCurrentCoordi[0] = location.getLongitude();
            m_arrCurrentCoordi[1] = location.getLatitude();
        }

        if(m_bAngle) {
            // Only rotate mode keeps the map centred on the moving position.
            m_Map.setMapCenter(m_arrCurrentCoordi[0], m_arrCurrentCoordi[1]);
        }
    }

    @Override
    public int getMessageId() {
        return MESSAGE_ROUTE;
    }

    @Override
    public Hashtable<String, String> getData() {
        Hashtable<String, String> table = new Hashtable<String, String>();

        // The boundary is checked again against the current position, so outside it START_POINT is
        // the fixed fallback. Example: current {127.0, 37.58} inside the area gives "127.0,37.58".
        if(m_MapMgr.checkBoundary(m_arrCurrentCoordi[0], m_arrCurrentCoordi[1])) {
            table.put("START_POINT", new StringBuilder().append(m_arrCurrentCoordi[0]).append(",").append(m_arrCurrentCoordi[1]).toString());
        } else {
            table.put("START_POINT", "126.989911,37.577836");
        }

        // END_POINT is the destination from setData in the same lon,lat form.
        table.put("END_POINT", new StringBuilder().append(m_arrFindCoordi[0]).append(",").append(m_arrFindCoordi[1]).toString());

        return table;
    }

    @Override
    public void setResultData(int msg_code, int state, Object outdata) {
        // A fresh list for each reply; the old route stays drawn until the message below triggers
        // addMapLines.
        m_RouteList = new ArrayList<double[]>();

        try {
            JSONObject jo = new JSONObject(outdata.toString());
            JSONArray lineInfo = jo.getJSONArray("LineInfo");
            int i = 0;
            int l = lineInfo.length();
            for(;i < l;i++) {
                jo = lineInfo.getJSONObject(i);

                // Each "lines" string is a flat comma list read two values at a time; the first of
                // a pair goes to index 1, the second to index 0. Example: "37.5,126.9,37.6,127.0"
                // gives {126.9, 37.5} then {127.0, 37.6}.
                String[] arr = jo.getString("lines").split("\\,");

                int j = 0;
                int n = arr.length;

                for(; j < n;j += 2) {
                    double[] dCoordi = new double[2];
                    dCoordi[1] = (Double.parseDouble(arr[j]));
                    dCoordi[0] = (Double.parseDouble(arr[j + 1]));

                    m_RouteList.add(dCoordi);
                }
            }

            // Drawing is handed to m_Handler's thread, the main thread, through message 0 instead
            // of being done here; a JSONException skips this, so the map keeps its previous route.
            Message msg = m_Handler.obtainMessage();
            msg.what = 0;
            msg.sendToTarget();

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * 맵에 경로선을 그리는 작업
     */
    private void addMapLines() {
        Trace trace = new Trace();

        int j = 0;
        int n = m_RouteList.size();

        for(; j < n;j++) {
            double[] dCoordi = m_RouteList.get(j);
            // Points are passed through getConvertCoordinate and added in list order, so the line
            // follows the reply's sequence.
            trace.addPoint(m_MapMgr.getConvertCoordinate(dCoordi[0], dCoordi[1]));
        }

        // The start pin uses m_arrStartCoordi, which may be the fixed fallback point rather than
        // the GPS position.
        Marker startMarker = MapManager.getMarker(10, m_arrStartCoordi, m_BitmapMgr.getBitmap(R.drawable.pin_start));
        Marker endMarker = MapManager.getMarker(20, m_arrFindCoordi, m_BitmapMgr.getBitmap(R.drawable.pin_end));

        // Each result replaces the previous route's layer with one holding the trace and both pins.
        m_Map.removeLayer(0);
        Layer lineLayer = new Layer(0);
        lineLayer.addObj(trace);
        lineLayer.addObj(startMarker);
        lineLayer.addObj(endMarker);
        m_Map.addLayer(lineLayer);
        m_Map.invalidate();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch(msg.what) {
            case 0 :
                addMapLines();
                break;
        }

        // Returning false lets the Handler's own handleMessage run as well.
        return false;
    }

    /**
     * 센서 매니저 초기화
     * @return 초기화 성공 여부
     */
    public boolean initSensor() {
        // Stays false if getting the service or registering throws; the callers in this class
        // ignore the result.
        boolean bReturnFlag = false;

        try {
            m_SensorMgr = (SensorManager)getSystemService(SENSOR_SERVICE);
            // Orientation readings go to onSensorChanged at the normal delay.
            m_SensorMgr.registerListener(this, m_SensorMgr.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_NORMAL);
            bReturnFlag = true;

        } catch(Exception ex) {
            ex.printStackTrace();
        }

        return bReturnFlag;
    }

    /**
     * 센서 감지 중단 작업
     */
    public void stopSensor() {
        try {
            if(m_SensorMgr != null)
                m_SensorMgr.unregisterListener(this);
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        // Cleared so a later call, such as from onPause after flush, does nothing.
        m_SensorMgr = null;
    }

    /**
     * 앵글버튼 클릭 작업
     */
    private void clickAngleBtnAction() {
        // Rotate mode needs a known current position inside the area; both failures show the same
        // map_available_service dialog and leave the mode unchanged.
        if(m_arrCurrentCoordi == null) {
            //현 위치 정보가 없음을 안내
            new AlertDialog.Builder(DetailInfoFindPlace.this)
                    .setMessage(R.string.map_available_service)
                    .setPositiveButton(R.string.okey, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
            return;
        } else if(!m_MapMgr.checkBoundary(m_arrCurrentCoordi[0], m_arrCurrentCoordi[1])) {
            //권역 영억을 벗어났음을 안내
            new AlertDialog.Builder(DetailInfoFindPlace.this)
                    .setMessage(R.string.map_available_service)
                    .setPositiveButton(R.string.okey, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
            return;
        }

        // The compass starts when the mode is turning on and stops when it is turning off, so the
        // sensor and m_bAngle stay in step.
        if(!m_bAngle) {
            initSensor();
        } else {
            stopSensor();
        }

        m_bAngle = !m_bAngle;

        m_Map.setRotateMode(m_bAngle);
        // onmap_here_s marks rotate mode on, onmap_here_p marks it off.
        m_AngleButton.setBackgroundResource(m_bAngle ? R.drawable.onmap_here_s : R.drawable.onmap_here_p);
    }

    /**
     * 위치설정 초기화
     */
    private void initMyLocation() {
        // Each route request leaves rotate mode off, its compass stopped. An out-of-area position
        // gets the onmap_here_n background instead.
        stopSensor();
        m_bAngle = false;
        m_Map.setRotateMode(m_bAngle);

        if(m_bInPlace) {
            // m_bAngle was just set to false, so this picks onmap_here_p every time.
            m_AngleButton.setBackgroundResource(m_bAngle ? R.drawable.onmap_here_s : R.drawable.onmap_here_p);
        } else {
            m_AngleButton.setBackgroundResource(R.drawable.onmap_here_n);
        }

        //경로 요청
        new Thread() {
        	@Override
        	public void run() {
        		try {
					// connectServer runs on this new thread, off the main thread; a
					// NetworkErrorException is only printed.
					m_NetMgr.connectServer(DetailInfoFindPlace.this);
				} catch (NetworkErrorException e) {
					e.printStackTrace();
				}
        	}
        }.start();
    }

    @Override
    public void onBackPressed() {
        // Back press goes through flush, which finishes the activity itself, in place of the
        // default handling.
        flush();
    }

    /**
     * 화면에서 할당한 데이터 및 자원 Flush
     */
    private void flush() {
        // Location updates and the compass stop before the map is disposed, because
        // onLocationChanged and onSensorChanged may still use m_Map.
        m_LocationMgr.removeUpdates(this);
        stopSensor();
        m_MapMgr.removeMapListener(this, this);
        // The map is disposed only here, not in onPause, so a paused screen keeps its map.
        m_MapMgr.dispose();

        // Detaches the map view from the layout before finishing.
        m_MapLayout.removeAllViewsInLayout();
        finish();
    }
}
