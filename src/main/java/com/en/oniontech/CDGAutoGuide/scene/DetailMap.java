/*
 * Runs a guided-tour map screen. It loads the course list and spot points from local databases and
 * draws them on layers of a map view: the chosen course's route line, spot pins with tooltips,
 * saved photo pins, a route-search line and the user's position. onCreate must call setData,
 * setCourseData, initUiMap, setUI and setSpotUi in that order, because each later step reads
 * arrays or layers the earlier ones create. Each GPS fix recentres the map while following is on,
 * extends an active tracking trace, and in auto mode opens StoryInfo for spots the user walks
 * into. Route search runs on a worker thread and reports back through handler messages, so drawing
 * happens on the main thread.
 */
package com.en.oniontech.CDGAutoGuide.scene;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.en.oniontech.CDGAutoGuide.R;
import com.en.oniontech.CDGAutoGuide.module.communication.NetworkContext;
import com.en.oniontech.CDGAutoGuide.module.communication.NetworkErrorException;
import com.en.oniontech.CDGAutoGuide.module.database.DBContentQuery;
import com.en.oniontech.CDGAutoGuide.module.database.DBContext;
import com.en.oniontech.CDGAutoGuide.module.map.MapManager;
import com.en.oniontech.CDGAutoGuide.module.map.TrackingInfo;
import com.en.oniontech.CDGAutoGuide.module.map.TrackingManager;
import com.en.oniontech.CDGAutoGuide.scene.component.adapter.CustomViewAdapter;
import com.en.oniontech.common.lang.LOG;
import com.en.oniontech.common.resource.BitmapManager;
import com.en.oniontech.common.resource.SoundManager;
import com.en.oniontech.common.ui.DefaultActivity;
import com.en.oniontech.common.util.FileFilter;
import com.en.oniontech.common.util.SharedPreperenceUtil;
import com.selnevio.coord.Conversion;
import com.selnevio.map.MMap;
import com.selnevio.map.MapBoundaryListener;
import com.selnevio.overlay.Layer;
import com.selnevio.overlay.Marker;
import com.selnevio.overlay.Overlay;
import com.selnevio.overlay.OverlayEventListener;
import com.selnevio.overlay.Tooltip;
import com.selnevio.overlay.Trace;
import com.google.zxing.client.android.CaptureActivity;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Point;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity itself is the listener for clicks, GPS fixes, the orientation sensor, overlay
 * touches, map boundary changes, layout animations, the tracking checkbox and handler messages. It
 * also acts as both the network context and the data controller for route search. All of these
 * callbacks read and write the fields below.
 */
public class DetailMap extends DefaultActivity implements DBContext, View.OnClickListener, LocationListener, SensorEventListener, OverlayEventListener,
     MapBoundaryListener, Animation.AnimationListener, NetworkContext.NetworkDataController, NetworkContext, CompoundButton.OnCheckedChangeListener, Handler.Callback {

    /**
     * Map view created by MapManager in initUiMap. Every layer below is added to it, and a course
     * change clears them all together.
     */
    private MMap m_Map;
    private RelativeLayout m_MapLayout;
    private MapManager m_MapMgr;
    private Marker m_CenterMarker;
    /**
     * Index 0 holds longitude and index 1 latitude, as written by onLocationChanged. Until the
     * first fix it holds the 0 and 1 set in onCreate, and every boundary check runs against those
     * values.
     */
    private double[] m_CurrentLocation;
    private LocationManager m_LocationMgr;
    private SensorManager m_SensorMgr;
    /**
     * Holds the live tracking trace. updateTrackingInfo adds the trace again on each accepted
     * point, so it reappears after the layers are cleared.
     */
    private Layer m_TrackingLayer;
    /**
     * Holds the course line built by drawRouteMap from the vertex blob of the selected course.
     */
    private Layer m_RouteLayer;
    
    /**
     * Both popups are built once in setUI. Their buttons send clicks to onClick, where the start
     * and end cases switch m_bTracking.
     */
    private Dialog m_TrackingStartPopup;
    private Dialog m_TrackingEndPopup;
    
    /**
     * One Trace is reused across tracking sessions; startTracking empties it instead of making a
     * new one.
     */
    private Trace m_TrackingTrace;
    /**
     * Made new by each startTracking and handed to TrackingManager by endTracking. It stays null
     * until tracking is first started, so photo code touches it only while m_bTracking is set.
     */
    private TrackingInfo m_TrackingInfo;
    
    /**
     * The tooltip currently on show. onTouch hides it before showing another one, and
     * changeBoundary hides it when the map moves.
     */
    private Tooltip         tooltip;
    private CustomViewAdapter m_Adapter;
    
    private LinearLayout   m_CoursePop;
    /**
     * The in controller plays when the course popup opens and the out controller when it closes.
     * onAnimationEnd compares against the out one to know when to hide the popup.
     */
    private LayoutAnimationController   m_LayoutAniIn, m_LayoutAniOut;
    /**
     * m_bClosing stops the close animation from restarting while it runs, and m_bTrackingPhoto
     * mirrors the start popup's checkbox.
     */
    private boolean         m_bClosing, m_bTracking, m_bTrackingPhoto;
    /**
     * Parallel arrays filled by setData: position i in each array is the i-th row of
     * SVR_COURSE_MNG in cursor order, and the course list rows are built in that same order.
     */
    private String[]        m_arrTitle, m_arrDst, m_arrTime, m_arrCourse, m_arrThumImgURL, m_arrThumImgName;
    /**
     * Course index of each row. setUI uses it as the list row's view id, and the item click reads
     * it back as the course to load.
     */
    private int[]        m_arrIndex; 
    
    /**
     * Content ids of every spot in the current course, parallel with m_arrLat, m_arrLon and
     * m_arrBoundary. Auto-play walks these four arrays together.
     */
    private int[]           m_arrConId;
    /**
     * Only the course's zone-1 spot ids. They choose which pins setSpotUi draws and are passed to
     * StoryInfo as con_ids.
     */
    private int[]           m_arrConIdSingle;
    private double[]        m_arrLat, m_arrLon;
    /**
     * Raw COURSE_VERTEX blob of the current course. drawRouteMap reads it as a run of 4-byte
     * floats.
     */
    private byte[] m_bVertex;
    /**
     * Trigger radius of each spot. onLocationChanged compares it against the metre distance from
     * Location.distanceBetween.
     */
    private int[] m_arrBoundary;
    
    private double m_courseStartX = 0.0, m_courseStartY = 0.0, m_courseEndX = 0.0, m_courseEndY = 0.0;
    
    /**
     * Created in onCreate, so its messages are handled on the main thread. setResultData and the
     * network thread post here instead of touching views themselves.
     */
    private Handler m_Handler;
    /**
     * Index of the selected course, starting at FREE_COURSE_INDEX. The list click toasts look up
     * m_arrTitle[m_nCurrentIndex-1], which assumes course n is the row at position n-1.
     */
    private int m_nCurrentIndex;
    
    /**
     * Route search points, one {longitude, latitude} pair per entry. This is the same
     * first-longitude order that getConvertCoordinate receives elsewhere from m_CurrentLocation.
     */
    private ArrayList<double[]> m_RouteList;
    
    private int LAYER_COURSE_LINE;
    /**
     * Holds the route-search line and its start and end markers added by addMapLines.
     */
    private Layer lineLayer;
    
    /**
     * Passed to the Layer constructor for the spot layer. The route, tracking and line layers use
     * 10, and the photo layer uses 20.
     */
    private int LAYER_SPOT_INDEX=1;
    private Layer m_SpotLayer;
    /**
     * Used by setSpotUi when the current fix lies outside the map boundary. getData sends the same
     * pair as a literal string, so both places must change together.
     */
    double fallback_lon = 126.989911;
    double fallback_lat = 37.577836;
    
    /**
     * When true, each fix recentres the map and moves the centre marker. changeBoundary clears it
     * when the user moves the map in follow mode, and the timer thread sets it again ten seconds
     * later.
     */
    private boolean m_bRunAngle = true;
    
    /**
     * Course 1 is the free course. It gets spot pins but no node row and no drawn route line.
     */
    private int     FREE_COURSE_INDEX = 1;
    
    //call from other
    private int				DETAILMAP_CALL = 0;
    /**
     * Read from the launch extras with default 1 and passed on to StoryInfo, DownLoad and
     * GuidePopUp.
     */
    private int				CON_IS_ADULT = 1;
    
    /**
     * Content id of the spot used as the route-search destination or as the spot to focus on. It
     * is refreshed by onNewIntent.
     */
    private int             route_id = 0;
    /**
     * One-shot requests from the launching intent. onResume acts on them through setRouteSpot and
     * showSpot, and they are reset to 0 once handled or when a course is chosen.
     */
    private int             SEARCH_ROUTE = 0;
    private int             SHOW_SPOT = 0;
    /**
     * is_auto is 1 when spots should open by themselves as the user walks in. is_pause set to 1
     * holds that back while a dialog's target screen or a phone call is active.
     */
    private int                 is_auto = 0, is_pause = 0;
    private int LAYER_ROUTE_LINE;
    /**
     * Second-counting thread made once by startTimerThread. It drives the ten-second return to
     * following the GPS position.
     */
    private Thread                  m_timerThread;
    /**
     * Destination of the route search, read from CON_SPOT_CONTENT by setRouteSpot and sent by
     * getData as END_POINT.
     */
    private double route_lat = 0, route_lon = 0;
    /**
     * Starts in follow mode. clickAngleBtnAction cycles it, and changeBoundary drops compass mode
     * back to 1.
     */
    private int                     gps_state = 1;
    //0 :off, 1:on off, 2:angle
    private double m_timer = 0;
    /**
     * File name of the photo most recently requested from the camera. onActivityResult uses it to
     * delete a cancelled capture.
     */
    private String strPhotoPath;
    //photo
    private Layer photoLayer;
    
    // set before TelephonyManager.listen, which may report the call state before onResume runs
    private SoundManager soundMng = SoundManager.getInstance();
    /**
     * Registered for call-state changes in onCreate and unregistered with LISTEN_NONE in
     * onDestroy.
     */
    private MyPhoneStateListener phoneListener;
    
    /**
     * Passes the class's simple name to the base constructor. The log calls here use the inherited
     * TAG.
     */
    public DetailMap() {
        super(DetailMap.class.getSimpleName());
    }
    
    /**
     * Extras must be present, because getExtras is dereferenced without a check. route_id and
     * is_auto default to 0 when absent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.scene_temp_guide);
        
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        CON_IS_ADULT 	    = extras.getInt("con_is_adult", 1);
        SEARCH_ROUTE = extras.getInt("route_page", 0);
        SHOW_SPOT = extras.getInt("show_spot", 0);
        route_id = extras.getInt("route_id");
        is_auto = extras.getInt("is_auto");
        m_MapMgr = MapManager.getInstance();
        // Must run before initUiMap asks MapManager for the map view.
        m_MapMgr.init();
        
        // Loads the free course first, so the screen opens with spot pins but no route line.
        m_nCurrentIndex = FREE_COURSE_INDEX;
        
        phoneListener=new MyPhoneStateListener();
        TelephonyManager telephonyManager =(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneListener,PhoneStateListener.LISTEN_CALL_STATE);
        
        m_LocationMgr = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        
        // On a fresh create this is always null, so the location starts as 0 and 1 until a fix
        // arrives.
        if (m_CurrentLocation == null) {
            m_CurrentLocation = new double[2];
            m_CurrentLocation[0] = 0;
            m_CurrentLocation[1] = 1;
        }
        
        // Id "200" sets the centre marker apart from spot markers, whose ids are row positions.
        // Offsetting by half the width and the full height puts the bottom centre of the pin on
        // the point.
        m_CenterMarker = new Marker();
        m_CenterMarker.setId("200");
        m_CenterMarker.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.location));
        m_CenterMarker.setVisible(true);
        m_CenterMarker.setDrawBitmapOffset(BitmapFactory.decodeResource(getResources(), R.drawable.location).getWidth() / 2, BitmapFactory.decodeResource(getResources(), R.drawable.location).getHeight());
        
        // setData and setCourseData fill the arrays that setUI and setSpotUi read, and initUiMap
        // creates the layers setSpotUi adds to. This order cannot change.
        setData();
        setCourseData(m_nCurrentIndex);
        initUiMap();
        setUI();        
        setSpotUi();
        
        m_bTracking = false;
        Toast.makeText(m_AppContext, R.string.gps_receiving, Toast.LENGTH_LONG).show();
        // Created last, but route search only starts from onResume, which runs after onCreate
        // returns, so the handler always exists by the time the network thread posts to it.
        m_Handler = new Handler(this);
    }
    
    /**
     * Reads every course row into the parallel course arrays, then every category-0 spot into the
     * spot arrays. The spot query runs only when the course query returned rows, and the column
     * indexes are looked up once before the loop.
     */
    private void setData() {
        m_DBMgr.openDB("COUR", true);
        DBContentQuery query = new DBContentQuery("SVR_COURSE_MNG");
        Cursor cur = m_DBMgr.DBQuery(query);
        if (cur == null || !cur.moveToFirst()) {
            m_DBMgr.closeDB();
        } else {
            int cursor_cnt = cur.getCount();
            
            m_arrTitle = new String[cursor_cnt];
            m_arrDst = new String[cursor_cnt];
            m_arrTime = new String[cursor_cnt];
            m_arrCourse = new String[cursor_cnt];
            m_arrThumImgURL = new String[cursor_cnt];
            m_arrThumImgName = new String[cursor_cnt];
            m_arrIndex = new int[cursor_cnt];
            
            int colum0 = cur.getColumnIndex("COURSE_INDEX");
            int colum1 = cur.getColumnIndex("COURSE_NAME");
            int colum2 = cur.getColumnIndex("COURSE_DESC");
            int colum3 = cur.getColumnIndex("COURSE_IMG_URL_PATH");
            int colum4 = cur.getColumnIndex("COURSE_DISTANCE");
            int colum5 = cur.getColumnIndex("COURSE_TIME");
            int colum6 = cur.getColumnIndex("COURSE_IMG_FILENAME");
            
            for (int i=0;i<cursor_cnt;i++) {
                m_arrIndex[i] = cur.getInt(colum0);
                m_arrTitle[i] = cur.getString(colum1);
                m_arrCourse[i] = cur.getString(colum2);
                m_arrThumImgURL[i] = cur.getString(colum3);
                m_arrDst[i] = cur.getString(colum4);
                m_arrTime[i] = cur.getString(colum5);
                m_arrThumImgName[i] = cur.getString(colum6);
                
                cur.moveToNext();
            }
            cur.close();
            
            //setting spot data.
            m_DBMgr.openDB("SPOT", true);
            // Only CON_CATEGORY=0 rows become spot candidates, and setSpotUi pins just those that
            // match the course's zone-1 ids.
            DBContentQuery query_spot = new DBContentQuery("CON_SPOT_CONTENT", new String[]{"CON_ID", "CON_POINT_LAT", "CON_POINT_LON", "CON_TITLE"}, "CON_CATEGORY=0", null);
            Cursor cur_spot = m_DBMgr.DBQuery(query_spot);
            if (cur_spot == null || !cur_spot.moveToFirst()) {
                m_DBMgr.closeDB();
            } else {
                int spot_cnt = cur_spot.getCount();
                
                m_arrSpotId = new int[spot_cnt];
                m_arrSpotLat = new double[spot_cnt];
                m_arrSpotLon = new double[spot_cnt];
                m_arrSpotTitle = new String[spot_cnt];
                
                for (int i=0;i<spot_cnt;i++) {
                    m_arrSpotId[i] = cur_spot.getInt(cur_spot.getColumnIndex("CON_ID"));
                    m_arrSpotLat[i] = cur_spot.getDouble(cur_spot.getColumnIndex("CON_POINT_LAT"));
                    m_arrSpotLon[i] = cur_spot.getDouble(cur_spot.getColumnIndex("CON_POINT_LON"));
                    m_arrSpotTitle[i] = cur_spot.getString(cur_spot.getColumnIndex("CON_TITLE"));
                    
                    cur_spot.moveToNext();
                }
                cur_spot.close();
                
                m_DBMgr.closeDB();
            }
        }
    }
    
    private double[] m_arrSpotLat, m_arrSpotLon;
    private int[] m_arrSpotId;
    private String[] m_arrSpotTitle;
    
    private void setCourseData(int index) {
        // Clears the previous course so that a query returning no rows leaves the arrays null, and
        // the line empty, rather than holding the last course's values.
        if (m_arrConId != null) {
            m_bVertex = new byte[0];
            m_arrConId = null;
            m_arrConIdSingle = null;
            m_arrLat = null;
            m_arrLon = null;
            m_arrBoundary = null;
        }

        // The first query collects the zone-1 ids. The second collects every spot of the course
        // with its point and trigger distance. A third, for non-free courses only, reads the node
        // row with the line vertices.
        m_DBMgr.openDB("COUR", true);
        DBContentQuery query = new DBContentQuery("SVR_COURSE_SPOT_INFO", new String[]{"CON_ID"}, "COURSE_INDEX=" + index + " AND " + "COURSE_SPOT_ZONE_INDEX" + "=" + 1, null);
        Cursor cur = m_DBMgr.DBQuery(query);
        if (cur == null || !cur.moveToFirst()) {
            m_DBMgr.closeDB();
        } else {
            int cur_cnt = cur.getCount();
            
            m_arrConIdSingle = new int[cur_cnt];
            for (int i=0;i<cur_cnt;i++) {
                m_arrConIdSingle[i] = cur.getInt(cur.getColumnIndex("CON_ID"));
                
                cur.moveToNext();
            }
            cur.close();
            
            // The database is opened again after the first cursor closes, so the next query runs
            // on an open handle.
            m_DBMgr.openDB("COUR", true);
            DBContentQuery query2 = new DBContentQuery("SVR_COURSE_SPOT_INFO", new String[]{"CON_ID", "COURSE_SPOT_POINT_X", "COURSE_SPOT_POINT_Y", "COURSE_PLAY_DISTANCE"}, "COURSE_INDEX=" + index, null);
            Cursor cur2 = m_DBMgr.DBQuery(query2);
            if (cur2 == null || !cur2.moveToFirst()) {
                m_DBMgr.closeDB();
            } else {
                int cursor_cnt2 = cur2.getCount();
                
                m_arrConId = new int[cursor_cnt2];
                m_arrLat = new double[cursor_cnt2];
                m_arrLon = new double[cursor_cnt2];
                m_arrBoundary = new int[cursor_cnt2];
                
                int colum0 = cur2.getColumnIndex("CON_ID");
                int colum1 = cur2.getColumnIndex("COURSE_SPOT_POINT_X");
                int colum2 = cur2.getColumnIndex("COURSE_SPOT_POINT_Y");
                int colum3 = cur2.getColumnIndex("COURSE_PLAY_DISTANCE");
                
                for (int i=0;i<cursor_cnt2;i++) {
                    m_arrConId[i] = cur2.getInt(colum0);
                    // The Y column becomes latitude and the X column longitude, matching how
                    // onLocationChanged passes them to distanceBetween.
                    m_arrLat[i] = cur2.getDouble(colum2);
                    m_arrLon[i] = cur2.getDouble(colum1);
                    m_arrBoundary[i] = cur2.getInt(colum3);
                    
                    cur2.moveToNext();
                }
                cur2.close();
                
                // The free course has no node row to read, so it keeps the empty vertex array set
                // above.
                if (index != FREE_COURSE_INDEX) {
                	m_DBMgr.openDB("COUR", true);
                    DBContentQuery curnode = new DBContentQuery("SVR_COURSE_NODE", new String[]{"COURSE_START_POINT_X", "COURSE_START_POINT_Y",
                            "COURSE_END_POINT_X", "COURSE_END_POINT_Y", "COURSE_VERTEX"}, "COURSE_INDEX=" + index, null);
                    Cursor curnode_cursor = m_DBMgr.DBQuery(curnode);

                    // With no node row, m_bVertex stays empty and no line is drawn.
                    if (curnode_cursor == null || !curnode_cursor.moveToFirst()) {
                    	m_DBMgr.closeDB();
                    	return;
                    } else {
                        int curnode_cnt = curnode_cursor.getCount();

	                    // If several node rows match, the values from the last row are the ones
	                    // kept.
	                    for (int i = 0; i < curnode_cnt; i++) {
	                    	m_courseStartX = curnode_cursor.getDouble(curnode_cursor.getColumnIndex("COURSE_START_POINT_X"));
	                    	m_courseStartY = curnode_cursor.getDouble(curnode_cursor.getColumnIndex("COURSE_START_POINT_Y"));
	                    	m_courseEndX = curnode_cursor.getDouble(curnode_cursor.getColumnIndex("COURSE_END_POINT_X"));
	                    	m_courseEndY = curnode_cursor.getDouble(curnode_cursor.getColumnIndex("COURSE_END_POINT_Y"));
	                    	m_bVertex = curnode_cursor.getBlob(curnode_cursor.getColumnIndex("COURSE_VERTEX"));
	                    	
	                    	curnode_cursor.moveToNext();
	                    }
	                    
	                    curnode_cursor.close();
                    }
                }
                
                m_DBMgr.closeDB();
            }
        }
    }
    
    /**
     * Sets up the title bar, button listeners, the course list and the two tracking popups.
     * m_arrTitle must already be filled by setData, because its length sizes the list.
     */
    private void setUI() {
        TextView title = (TextView)findViewById(R.id.title_center_text);
        title.setText(R.string.main_castleinfo);
        
        findViewById(R.id.btn_title_top).setVisibility(View.GONE);
        
        Button btn_search = (Button)findViewById(R.id.btn_title_search);
        btn_search.setOnClickListener(this);
        
        m_LayoutAniIn = AnimationUtils.loadLayoutAnimation(m_AppContext, R.anim.layout_animation_guide_pop_in);
        m_LayoutAniOut = AnimationUtils.loadLayoutAnimation(m_AppContext, R.anim.layout_animation_guide_pop_out);
        
        m_CoursePop = (LinearLayout)findViewById(R.id.layout_ani_guide_popup);
        m_CoursePop.setLayoutAnimationListener(this);
        m_CoursePop.setVisibility(View.GONE);
        
        Button btn = (Button)findViewById(R.id.toursetting_btn_open);
        btn.setOnClickListener(this);
        btn = (Button)findViewById(R.id.toursetting_btn_close);
        btn.setOnClickListener(this);
        
        btn = (Button)findViewById(R.id.gnb_depth2_guide_btn1);
        btn.setOnClickListener(this);
        btn =(Button)findViewById(R.id.gnb_depth2_guide_btn2);
        btn.setOnClickListener(this);
        btn =(Button)findViewById(R.id.gnb_depth2_guide_btn3);
        btn.setOnClickListener(this);
        btn =(Button)findViewById(R.id.gnb_depth2_guide_btn4);
        btn.setOnClickListener(this);
        
        findViewById(R.id.btn_gps).setOnClickListener(this);
        findViewById(R.id.btn_ar).setOnClickListener(this);
        
        ListView list = (ListView)findViewById(R.id.list_guide_course);
        
        m_Adapter = new CustomViewAdapter();
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int n = m_arrTitle.length;
        LinearLayout[] layout = new LinearLayout[n];
        for (int i=0;i<n;i++) {
            layout[i] = (LinearLayout)inflater.inflate(R.layout.row_story_guide, null);
            // The row's view id carries the course index, which the item click uses to load that
            // course.
            layout[i].setId(m_arrIndex[i]);
            ((TextView)layout[i].findViewById(R.id.text_name)).setText(m_arrTitle[i]);
            ((TextView)layout[i].findViewById(R.id.text_dst)).setText(m_arrDst[i]);
            ((TextView)layout[i].findViewById(R.id.text_time)).setText(m_arrTime[i]);
            ((TextView)layout[i].findViewById(R.id.text_course)).setText(m_arrCourse[i]);
        }
        // The adapter gets the thumbnail URLs, the local cache folder and the file names in the
        // same order as the rows.
        m_Adapter.initAdapter(layout, R.id.icon, m_arrThumImgURL, "/sdcard/.com.en.oniontech.CDGAutoGuide/download/thum/course/", m_arrThumImgName);
        
        list.setAdapter(m_Adapter);
        // Choosing a course wipes every layer, loads the new course, redraws its pins and the
        // photo pins, closes the popup, draws the line for non-free courses, announces the choice
        // and stops any playing audio.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
                // clear all layers
            	Vector<Layer> layers = m_Map.getLayers();
                int n = layers.size();
                for (int i=0;i<n;i++) {
                    Layer layer = layers.get(i);
                    layer.removeAll();
                }
                
                m_Map.postInvalidate();
                
                // Must come before setSpotUi, which pins the zone-1 ids this call loads.
                setCourseData(v.getId());
                setSpotUi();
                setPhotoSpot();
                
                m_nCurrentIndex = v.getId();
                
                // Marks the popup as closing, so onAnimationEnd hides it when the out animation
                // ends and the close button does not restart it.
                m_bClosing = true;
                m_CoursePop.setLayoutAnimation(m_LayoutAniOut);
                m_CoursePop.invalidate();
                
                if (m_nCurrentIndex != FREE_COURSE_INDEX) {
                    // Draws from the m_bVertex loaded by setCourseData just above.
                    drawRouteMap(m_arrLat, m_arrLon);
                    
                    // Each non-free course opens at the same fixed scale and centre that
                    // addMapLines also uses.
                    m_Map.setScaleLevel(3);
                    m_Map.setMapCenter(126.9917122, 37.57967304);
                    m_Map.postInvalidate();
                    
                    if (!m_MapMgr.checkBoundary(m_CurrentLocation[0], m_CurrentLocation[1])) {
                        Toast.makeText(m_AppContext, R.string.map_outside, Toast.LENGTH_LONG).show();
                    } else {
                        // Course index 3, for example, reads the title at position 2.
                        Toast.makeText(m_AppContext, m_arrTitle[m_nCurrentIndex-1] + " " + getString(R.string.map_smartguide_start1), Toast.LENGTH_LONG).show();
                    }
                } else {
                	if (!m_MapMgr.checkBoundary(m_CurrentLocation[0], m_CurrentLocation[1])) {
                        Toast.makeText(m_AppContext, R.string.map_outside, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(m_AppContext, m_arrTitle[m_nCurrentIndex-1] + " " + getString(R.string.map_smartguide_start2), Toast.LENGTH_LONG).show();
                    }
                }
                
                // Choosing a course cancels a pending route search or spot focus, so the next
                // onResume does not redo them.
                SEARCH_ROUTE = 0;
                SHOW_SPOT = 0;
                
                // destroy ends any playback, and the player bar is hidden to match.
                SoundManager soundMng = SoundManager.getInstance();
                soundMng.destroy();
                findViewById(R.id.mediaplay_layout).setVisibility(View.GONE);
            }
        });
        
     // Tracking start
        RelativeLayout dlgArea = (RelativeLayout)inflater.inflate(R.layout.popup_tracking_start, null);
        // Both popups drop the title bar and use a transparent window, so the inflated layout
        // supplies the whole look.
        m_TrackingStartPopup = new Dialog(this);
        m_TrackingStartPopup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        m_TrackingStartPopup.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        m_TrackingStartPopup.setContentView(dlgArea);
        Button mBtnStart = (Button)dlgArea.findViewById(R.id.btn_popup_tracking_start);
        mBtnStart.setOnClickListener(this);
        
        // Its state becomes m_bTrackingPhoto, which decides whether photos taken during tracking
        // join the record.
        CheckBox checkBox = (CheckBox)dlgArea.findViewById(R.id.checkbox_popup_tracking_start);
        checkBox.setOnCheckedChangeListener(this);
        
     // Tracking end
        dlgArea = (RelativeLayout)inflater.inflate(R.layout.popup_tracking_end, null);
        m_TrackingEndPopup = new Dialog(this);
        m_TrackingEndPopup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        m_TrackingEndPopup.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        m_TrackingEndPopup.setContentView(dlgArea);
        Button mBtnEnd = (Button)dlgArea.findViewById(R.id.btn_popup_tracking_end);
        mBtnEnd.setOnClickListener(this);
    }
    
    /**
     * MapManager is given this activity twice, the same pair flush later passes to
     * removeMapListener. The photo layer is made with 20, the number setPhotoSpot passes to
     * getMapLayer to find it again.
     */
    private void initUiMap() {
    	m_Map = m_MapMgr.getMap(this, this);
        
        m_MapLayout = (RelativeLayout)findViewById(R.id.layout_main);
        m_MapLayout.addView(m_Map, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
        
        m_RouteLayer = new Layer(10);
        m_Map.addLayer(m_RouteLayer);
        
        m_TrackingLayer = new Layer(10);
        m_Map.addLayer(m_TrackingLayer);

        lineLayer = new Layer(10);
        m_Map.addLayer(lineLayer);
    
	   	 m_SpotLayer = new Layer(LAYER_SPOT_INDEX);
	   	 m_Map.addLayer(m_SpotLayer);
   	 
	   	 photoLayer = new Layer(20);
	   	 m_Map.addLayer(photoLayer);
    }
    
    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }
    
    /**
     * values[0] is the compass heading in degrees from 0 to 360, turned into a signed angle for
     * the map. A heading of 90 gives -90, 270 gives 90, and 180 gives -180.
     */
    @Override
    public void onSensorChanged(SensorEvent sensorevent) {
    	float fAngle = sensorevent.values[0];
        
        if (fAngle > 180.0f)
            fAngle = 360 - fAngle;
        else
            fAngle = -fAngle;
        
        m_Map.setAngle(fAngle);
    }
    
    /**
     * The thread is made only once. It is started only when not already running, so calling this
     * again on each onResume does not add threads.
     */
    private void startTimerThread() {
    	if (m_timerThread == null) {
            m_timerThread = new Thread() {
                
                @Override
                public void run() {
                    try {
                        while (true) {
                            // The count goes up before the sleep, so m_timer reaches 10 about ten
                            // seconds after changeBoundary resets it.
                            m_timer++;
                            // Timer Thread 타이머.
                            Thread.sleep(1000);
                            
                            // Turns GPS following back on ten seconds after the user last moved
                            // the map.
                            if (m_timer == 10) {
                                m_bRunAngle = true;
                            }
                            
                            // Wrapping to 15 keeps the counter finite and above 10, so the wrap
                            // alone never turns following back on.
                            if (m_timer == 1000000) {
                                m_timer = 15;
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            };
        }
        
        if (m_timerThread != null && !m_timerThread.isAlive()) {
            m_timerThread.start();
        }
    }
    
    /**
     * Runs when the shown map area changes. The tooltip is hidden. In follow mode, following
     * pauses and the ten-second count restarts. In compass mode, the sensor stops and the screen
     * drops back to follow mode with its button image.
     */
    @Override
    public boolean changeBoundary(Envelope envelope, int i) {
        LOG.Log_DEV(TAG, "changeBoundary envelope : " + envelope + ", i : " + i);
        // envelope - 변경된 Boundary
        if (tooltip != null) {
            tooltip.setVisible(false);
        }
        if (gps_state == 1) {
    		m_bRunAngle = false;
			m_timer = 0;
    	}
        if (gps_state == 2) {
			stopSensor();
			m_bRunAngle = true;
			gps_state = 1;
			findViewById(R.id.btn_gps).setBackgroundResource(R.drawable.onmap_here_n);
    	}
        return false;
    }
    
    /**
     * A touch on a tooltip opens that item's page and ends the handling. If no tooltip was hit,
     * the first marker touched shows its tooltip in place of the previous one.
     */
    @Override
    public boolean onTouch(Vector<Overlay> overlayList) {
        LOG.Log_DEV(TAG, "OverlayEventListener onTouch");
       boolean bCheck = false;
        
        int n = overlayList.size();
        
        for (int i=0;i<n;i++) {
            Overlay obj = overlayList.get(i);
            if (obj instanceof Tooltip) {
                bCheck = true;
                
                String id = obj.getId();
                
                Intent intent = null;
                // This code expects a photo tooltip's id to be its file name, which begins with
                // "Photo" as onClick builds it. Spot tooltips carry numeric content ids.
                if ( id.indexOf("Photo")>=0) {
                	intent = new Intent(m_AppContext, DetailInfoAlbum.class);
                	String[] temp ={"/sdcard/.com.en.oniontech.CDGAutoGuide/photo/" + id};
        			intent.putExtra("ALBUM_RES_LIST", temp);
                }else {
	                //Page Link
	                SoundManager soundMng = SoundManager.getInstance();
	                soundMng.stopSound();
	                intent = new Intent(m_AppContext, StoryInfo.class);
	                // Spot tooltip ids are the CON_ID values that setSpotUi wrote, so parseInt
	                // receives digits only.
	                intent.putExtra("con_id", Integer.parseInt(obj.getId()));
	            	intent.putExtra("con_ids", m_arrConIdSingle);
	            	intent.putExtra("call_page", DETAILMAP_CALL);
	            	intent.putExtra("con_is_adult", CON_IS_ADULT);
                }
                startNewDepthPage(intent);
                break;
            } else {
                continue;
            }
        }
        
        // Only touches that hit no tooltip reach marker handling.
        if (!bCheck) {
            for (int i=0;i<n;i++) {
                Overlay obj = overlayList.get(i);
                if (obj instanceof Marker) {
                    if (tooltip != null) {
                        tooltip.setVisible(false);
                    }
                    
                    // A marker may have no tooltip, as with the centre marker, in which case
                    // nothing is shown.
                    tooltip = ((Marker)obj).getTooltip();
                    if (tooltip != null)
                        tooltip.setVisible(true);
                    
                    m_Map.invalidate();
                    break;
                }
            }
        }
        return false;
    }
    
    /**
     * Every fix updates the stored position. It recentres the map only while following is on and
     * the fix is inside the boundary, extends tracking while active, and opens spots in auto mode.
     */
    @Override
    public void onLocationChanged(Location location) {
    	m_CurrentLocation[0] = location.getLongitude();
        m_CurrentLocation[1] = location.getLatitude();
        
        if (m_bRunAngle) {
            if (m_MapMgr.checkBoundary(m_CurrentLocation[0], m_CurrentLocation[1])) {
                m_Map.setMapCenter(m_CurrentLocation[0], m_CurrentLocation[1]);
                Point coordi = m_MapMgr.getMapCoordi(m_CurrentLocation[0], m_CurrentLocation[1]);
                m_CenterMarker.setGeometry(coordi);
                m_Map.postInvalidate();
            }
        }
        
        if (m_bTracking) {
            updateTrackingInfo(m_CurrentLocation);
        }

        // Auto-play needs auto mode, no pause and a loaded course. Every spot in range that has
        // not been opened yet starts StoryInfo, so one fix can open more than one.
        if (is_auto == 1 && is_pause == 0 && m_arrConId != null) {
        	boolean bContinue = false; 
        	float dist[] = new float[2];
            for (int i = 0; i < m_arrConId.length; i++) {
                Location.distanceBetween(m_arrLat[i], m_arrLon[i], location.getLatitude(), location.getLongitude(), dist);
                Log.i("GPSDATA", String.format("lat : [%f] lon : [%f] rad : [%f], [%d]", location.getLatitude(), location.getLongitude(), dist[0], m_arrBoundary[i]));
        		// The metre distance is truncated before the strict comparison. A boundary of 30
        		// fires at 29.8 m, which becomes 29, but not at 30.4 m, which becomes 30.
        		if ((int)dist[0] < m_arrBoundary[i]) {
        			
                    // With no history yet, the spot counts as not played.
                    if (playedConIds == null) {
                    	bContinue = false;
                	} else {
                		// playedConIds holds the spot ids already opened in this screen's
                		// lifetime, for example "12|15|20". A spot listed there is not opened
                		// again even if the user walks back into its boundary.
                		bContinue = false;
                		final String[] tokens = playedConIds.split("\\|");
                		for (int j = 0; j < tokens.length; j++) {
                			if (m_arrConId[i] == Integer.parseInt(tokens[j])) {
                    			bContinue = true;
                    		}
	    	         	}
	                }
                    
                    if (!bContinue) {
                    	SoundManager soundMng = SoundManager.getInstance();
		                soundMng.stopSound();
		                
                        Intent intent = new Intent(m_AppContext, StoryInfo.class);
                        intent.putExtra("con_id", m_arrConId[i]);
                        intent.putExtra("con_ids", m_arrConIdSingle);
                        intent.putExtra("call_page", DETAILMAP_CALL);
                        intent.putExtra("con_is_adult", CON_IS_ADULT);
                        // SINGLE_TOP makes a StoryInfo already on top of the task receive the new
                        // spot instead of being stacked again.
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                        
                        // The id is recorded only after the screen is started, so each spot opens
                        // at most once while this activity lives.
                        if (playedConIds == null) {
                        	playedConIds = Integer.toString(m_arrConId[i]);
                        } else {
                        	playedConIds += "|" + m_arrConId[i];
                        }
                    }
                }
            }
        }
    }
    
    // ids of spots already played automatically, separated by "|"
    private String playedConIds;
    
    @Override
    public void onProviderDisabled(String provider) {
    }
    
    @Override
    public void onProviderEnabled(String provider) {
    }
    
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
    
    /**
     * Branches that need no confirmation put their target in intent, which is started once at the
     * end. Branches that show a pause dialog leave it null and start the screen from the dialog's
     * Yes button.
     */
    @Override
    public void onClick(View view) {
    	Intent intent = null;
    	
	    switch (view.getId()) {
	        case R.id.btn_gps: {
	            //Press GPS on Off
	        	clickAngleBtnAction();
	        }
	            break;
	            
	        // While tracking, the button offers the end popup. Otherwise tracking may start only
	        // inside the map boundary, and outside it a notice is shown.
	        case R.id.gnb_depth2_guide_btn1: {
	            //Press GPS tracking
	            if (m_bTracking) {
	                m_TrackingEndPopup.show();
	                break;
	            }
	            
	            if (m_CurrentLocation == null) {
                    m_CurrentLocation = new double[2];
                    m_CurrentLocation[0] = 0;
                    m_CurrentLocation[1] = 1;
                }
	            
                if (m_MapMgr.checkBoundary(m_CurrentLocation[0], m_CurrentLocation[1])) {
                    m_TrackingStartPopup.show();
                    break;
                } else {
                    new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.notice))
                    .setMessage(getString(R.string.map_available_service))
                    .setPositiveButton(getString(R.string.okey), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
                }
            }
            break;
            
            // In auto mode inside the boundary, the user is first asked to pause auto-play. Yes
            // sets is_pause before the camera opens, and onResume clears it again on return.
            case R.id.gnb_depth2_guide_btn2: {
                //Photo Memory
            	if (is_auto == 1 && m_MapMgr.checkBoundary(m_CurrentLocation[0], m_CurrentLocation[1])){
        			new AlertDialog.Builder(this)
            		.setTitle(getString(R.string.notice))
            		.setMessage(getString(R.string.map_auto_ispause))
            		.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            			@Override
            			public void onClick(DialogInterface dialog, int which) {
            				is_pause = 1;
            				dialog.dismiss();
            				
            				FileFilter.checkPath(true, "/sdcard/.com.en.oniontech.CDGAutoGuide/photo/");
            				double temp[] = m_CurrentLocation;
            				
            				// Save
            				long time = System.currentTimeMillis();
            				// The millisecond time makes each photo name unique. The name is also
            				// the preference key for the photo's location.
            				strPhotoPath = "Photo_"+ time +".jpg";
            				
            				if (temp != null) {
            					LOG.Log_DEV(TAG, "Photo Save file : " + strPhotoPath + ", Location x : " + temp[0] + ", y : " + temp[1]);
                	            // The value is stored as "longitude,latitude", which setPhotoSpot
                	            // splits back into a pin position.
                	            SharedPreperenceUtil.getInstance()
                	                                .setStringValue("Photo", strPhotoPath, temp[0] + "," + temp[1]);
                	        }
                	        
                	        // The photo joins the tracking record only while tracking with the
                	        // checkbox ticked. onActivityResult takes it back out if the capture
                	        // is cancelled.
                	        if (m_bTracking && m_bTrackingPhoto) {
                	            m_TrackingInfo.addTrackingPhoto(strPhotoPath, temp[0], temp[1]);
                	        }
                            
                	        Intent i = new Intent("android.media.action.IMAGE_CAPTURE");
                	        i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File("/sdcard/.com.en.oniontech.CDGAutoGuide/photo/"+ strPhotoPath)));
                	        startActivityForResult(i, 0);
            			}
    	            })
    	            .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
    	            	@Override
    	            	public void onClick(DialogInterface dialog, int which) {
    	            		is_pause = 0;
    	            		dialog.dismiss();
    	            	}
    	            })
    	            .show();
        		} else {
        			// Same steps as the dialog's Yes branch, taken directly when no pause question
        			// is needed.
        			FileFilter.checkPath(true, "/sdcard/.com.en.oniontech.CDGAutoGuide/photo/");
    				double temp[] = m_CurrentLocation;
    				
    				// Save
    				long time = System.currentTimeMillis();
    				strPhotoPath = "Photo_"+ time +".jpg";
    				
    				if (temp != null) {
    					LOG.Log_DEV(TAG, "Photo Save file : " + strPhotoPath + ", Location x : " + temp[0] + ", y : " + temp[1]);
        	            SharedPreperenceUtil.getInstance()
        	                                .setStringValue("Photo", strPhotoPath, temp[0] + "," + temp[1]);
        	        }
        	        
        	        if (m_bTracking && m_bTrackingPhoto) {
        	            m_TrackingInfo.addTrackingPhoto(strPhotoPath, temp[0], temp[1]);
        	        }
                    
        	        // Started here for its result, which onActivityResult checks for a cancelled
        	        // camera, instead of by the shared startActivity at the end of onClick.
        	        intent = new Intent("android.media.action.IMAGE_CAPTURE");
        	        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File("/sdcard/.com.en.oniontech.CDGAutoGuide/photo/"+ strPhotoPath)));
        	        startActivityForResult(intent, 0);
        	        intent = null;
        		}
	        }
	        break;
	        // The scanner screen opens straight away unless auto mode inside the boundary first
	        // asks to pause.
	        case R.id.gnb_depth2_guide_btn3: {
	            //QR Scan
	        	if (is_auto == 1 && m_MapMgr.checkBoundary(m_CurrentLocation[0], m_CurrentLocation[1])) {
	        		new AlertDialog.Builder(this)
		    		.setTitle(getString(R.string.notice))
		    		.setMessage(getString(R.string.map_auto_ispause))
		    		.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
		    			
		    			@Override
		    			public void onClick(DialogInterface dialog, int which) {
		    				is_pause = 1;
		    				dialog.dismiss();
		    				
		    				Intent i = new Intent(m_AppContext, CaptureActivity.class);
		    				startActivity(i);
		    			}
	    		})
		            .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
		            	
		            	@Override
		            	public void onClick(DialogInterface dialog, int which) {
		            		is_pause = 0;
		            		dialog.dismiss();
		            	}
		            })
		            .show();
	        	} else {
	        		intent = new Intent(m_AppContext, CaptureActivity.class);
	        	}
	        	break;
	        }
	        case R.id.gnb_depth2_guide_btn4: {
                //download
	        	if (is_auto == 1 && m_MapMgr.checkBoundary(m_CurrentLocation[0], m_CurrentLocation[1])) {
		        	new AlertDialog.Builder(this)
		    		.setTitle(getString(R.string.notice))
		    		.setMessage(getString(R.string.map_auto_ispause))
		    		.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
		    			
		    			@Override
		    			public void onClick(DialogInterface dialog, int which) {
		    				is_pause = 1;
		    				dialog.dismiss();
		    				
		    				Intent i = new Intent(m_AppContext, DownLoad.class);
		                	i.putExtra("IS_ADULT", CON_IS_ADULT);
		    				startActivity(i);
		    			}
		    		})
		            .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
		            	
		            	@Override
		            	public void onClick(DialogInterface dialog, int which) {
		            		is_pause = 0;
		            		dialog.dismiss();
		            	}
		            })
		            .show();
		        	} else {
		        		intent = new Intent(m_AppContext, DownLoad.class);
		            	intent.putExtra("IS_ADULT", CON_IS_ADULT);
		        	}
	            break;
	        }
	        
	        // The flag and button image are reset before endTracking saves the record.
	        case R.id.btn_popup_tracking_end: {
	            m_bTracking = false;
	            findViewById(R.id.gnb_depth2_guide_btn1).setBackgroundResource(R.drawable.g_f_tracking_btn_selector);
	            m_TrackingEndPopup.dismiss();
	            endTracking();
	        }
	            break;
            // The flag is set before startTracking, so fixes arriving right after already extend
            // the new trace.
            case R.id.btn_popup_tracking_start: {
                m_bTracking = true;
                findViewById(R.id.gnb_depth2_guide_btn1).setBackgroundResource(R.drawable.g_f_tracking_btn_s);
                m_TrackingStartPopup.dismiss();
                startTracking();
            }
	            break;
	            
	        // Clearing m_bClosing lets the close button run the out animation later.
	        case R.id.toursetting_btn_open: {
	            m_bClosing = false;
	            m_CoursePop.setVisibility(View.VISIBLE);
	            m_CoursePop.setLayoutAnimation(m_LayoutAniIn);
	        }
	            break;
	            
	        case R.id.btn_ar: {
	        	if (is_auto == 1 && m_MapMgr.checkBoundary(m_CurrentLocation[0], m_CurrentLocation[1])) {
		        	new AlertDialog.Builder(this)
		    		.setTitle(getString(R.string.notice))
		    		.setMessage(getString(R.string.map_auto_ispause))
		    		.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
		    			
		    			@Override
		    			public void onClick(DialogInterface dialog, int which) {
		    				is_pause = 1;
		    				dialog.dismiss();
		    				
		    				Intent i = new Intent(m_AppContext, com.en.oniontech.CDGAutoGuide.scene.AR.class);
		                	startActivity(i);
		    			}
		    		})
		            .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
		            	
		            	@Override
		            	public void onClick(DialogInterface dialog, int which) {
		            		is_pause = 0;
		            		dialog.dismiss();
		            	}
		            })
		            .show();
		            } else {
		        	intent = new Intent(m_AppContext, com.en.oniontech.CDGAutoGuide.scene.AR.class);
		            }
		            break;
		        }
	        // The guard keeps a second tap from restarting a close that is already running.
	        case R.id.toursetting_btn_close: {
	            if(!m_bClosing){
	                m_bClosing = true;
	                m_CoursePop.setLayoutAnimation(m_LayoutAniOut);
	                m_CoursePop.invalidate();
	            }
	        }
	            break;
	        case R.id.btn_title_search: {
	        	if (is_auto == 1 && m_MapMgr.checkBoundary(m_CurrentLocation[0], m_CurrentLocation[1])) {
		        	new AlertDialog.Builder(this)
		    		.setTitle(getString(R.string.notice))
		    		.setMessage(getString(R.string.map_auto_ispause))
		    		.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
		    			
		    			@Override
		    			public void onClick(DialogInterface dialog, int which) {
		    				is_pause = 1;
		    				dialog.dismiss();
		    				
		    				Intent i = new Intent(m_AppContext, GuidePopUp.class);
		                	i.putExtra("con_is_adult", CON_IS_ADULT);
		    				startActivity(i);
		    			}
		    		})
		            .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
		            	
		            	@Override
		            	public void onClick(DialogInterface dialog, int which) {
		            		is_pause = 0;
		            		dialog.dismiss();
		            	}
		            })
		            .show();
		            } else {
		        	intent = new Intent(m_AppContext, GuidePopUp.class);
		            intent.putExtra("con_is_adult", CON_IS_ADULT);
		        	}
		            break;
		        }
	    }
	    if (intent != null)
	    	startActivity(intent);
    }
    /**
     * GPS (on off ,angel) into Action....
     */
    
    private void clickAngleBtnAction() {
    	// Only works inside the map boundary. Each tap moves through follow (1), then compass (2:
    	// sensor on, map rotation on), then off (0: no sensor, no rotation, no following), then
    	// back to follow.
    	if(m_CurrentLocation == null){
    		 new AlertDialog.Builder(this)
             .setMessage(getString(R.string.map_available_service))
             .setPositiveButton(getString(R.string.okey), new DialogInterface.OnClickListener() {
                 @Override
                 public void onClick(DialogInterface dialog, int which) {
                     dialog.dismiss();
                 }
             })
             .show();
    	}else if(!m_MapMgr.checkBoundary(m_CurrentLocation[0], m_CurrentLocation[1])) {
            new AlertDialog.Builder(this)
            .setMessage(getString(R.string.map_available_service))
            .setPositiveButton(getString(R.string.okey), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            })
            .show();
    	}else {
	        switch (gps_state) {
	        	case 0 : {
		        	// Leaving the off state turns following back on. The sensor is not running
		        	// here; stopSensor catches the failure from its null manager.
		        	stopSensor();
		    		m_bRunAngle = true;
		    		gps_state = 1;
		    		findViewById(R.id.btn_gps).setBackgroundResource(R.drawable.onmap_here_p);
	        	}
	               break;		
	        	case 1 : {
		        	initSensor();
		    		m_bRunAngle = true;
		    		m_Map.setRotateMode(true);
		    		gps_state = 2;
		    		findViewById(R.id.btn_gps).setBackgroundResource(R.drawable.onmap_here_s);
	        	}
	        	break;
	        	case 2 : {
	        		stopSensor();
		    		m_Map.setRotateMode(false);
		    		m_bRunAngle = false;
		    		gps_state = 0;
		    		findViewById(R.id.btn_gps).setBackgroundResource(R.drawable.onmap_here_n);
	        	}
	        	break;
	        }        	
    	}
    }
    
    /**
     * The value is read only when a photo is taken while tracking.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        m_bTrackingPhoto = isChecked;
    }
    
    /**
     * Only the end of the out animation hides the popup. The in animation leaves it visible.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        if (m_LayoutAniOut.getAnimation().equals(animation)) {
            m_CoursePop.setVisibility(View.GONE);
        }
    }
    
    @Override
    public void onAnimationRepeat(Animation animation) {
        }
    
    @Override
    public void onAnimationStart(Animation animation) {
    }
    
    /**
     * Registers this activity for orientation readings at normal rate. It returns true only if the
     * registration call did not throw.
     */
    public boolean            initSensor() {
        boolean bReturnFlag = false;
        
        try {
            m_SensorMgr =  (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            m_SensorMgr.registerListener(this, m_SensorMgr.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_NORMAL);
            bReturnFlag = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bReturnFlag;
    }
    
    /**
     * Clearing the manager means the next initSensor fetches and registers afresh.
     */
    public void stopSensor() {
        try {
            m_SensorMgr.unregisterListener(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        m_SensorMgr = null;
    }
    
    /**
     * Adds a point only when isDistanceOver(coordi, 1) accepts it. Adding the trace to the layer
     * each time brings it back after a layer clear.
     */
    private void updateTrackingInfo(double[] coordi) {
        if (m_TrackingInfo.isDistanceOver(coordi, 1)) {
            m_TrackingInfo.addTrackingPoint(coordi[0], coordi[1]);
            
            m_TrackingTrace.addPoint(m_MapMgr.getConvertCoordinate(coordi[0], coordi[1]));
            m_TrackingLayer.addObj(m_TrackingTrace);
        }
    }
    
    /**
     * Starts with an empty trace on the layer, a fresh record numbered by TrackingManager, and the
     * current fix as the first point.
     */
    private void startTracking() {
        if (m_TrackingTrace == null) {
             m_TrackingTrace = new Trace();
        } else {
            m_TrackingLayer.removeAll();
            m_TrackingTrace.removeAllPoint();
        }
        
        m_TrackingLayer.addObj(m_TrackingTrace);
        
        TrackingManager trackingMgr = TrackingManager.getInstance();
        int id = trackingMgr.getNewTrackingIndex();
        
        m_TrackingInfo = new TrackingInfo(id);
        m_TrackingInfo.startTracking();
        // The trace starts at the current fix, so every record has a start point.
        updateTrackingInfo(m_CurrentLocation);
    }
    
    /**
     * Centres on the current fix before the screenshot, so the saved thumbnail shows the trace
     * around the end point. The trace is removed only after the image is saved.
     */
    private void endTracking() {
        m_Map.setMapCenter(m_CurrentLocation[0], m_CurrentLocation[1]);
        m_Map.postInvalidate();
        MapManager.saveScreenShot(m_Map, "/sdcard/.com.en.oniontech.CDGAutoGuide/thum_img/tracking/", "Tracking_Thum_" + m_TrackingInfo.getTrackingId() + ".jpg");
        
        m_TrackingLayer.removeAll();
        // The end point closes the path, so a record without movement still has the two points
        // DetailCourse's line needs.
        m_TrackingInfo.addTrackingPoint(m_CurrentLocation[0], m_CurrentLocation[1]);
        m_TrackingInfo.endTracking();
        
        TrackingManager trackingMgr = TrackingManager.getInstance();
        // The finished record passes to TrackingManager, and this screen keeps no further use of
        // it.
        trackingMgr.addTrackingInfo(m_TrackingInfo);
    }
    
    /**
     * Tears the screen down before finish: map listeners and map, the map view, GPS updates, the
     * sensor, the list adapter, audio and the timer thread.
     */
    private void flush() {
    	if (m_MapMgr != null) {
            m_MapMgr.removeMapListener(this, this);
            m_MapMgr.dispose();
        }
        
        // Detaches the map view from the layout it was added to in initUiMap.
        m_MapLayout.removeAllViewsInLayout();
        
        m_LocationMgr.removeUpdates(this);
        // stopSensor tolerates a manager that was never registered, because it catches the
        // failure.
        if (m_bRunAngle) {
            stopSensor();
        }
        
        if (m_Adapter != null) {
        	m_Adapter.dispose();
        	m_Adapter = null;
        }
        soundMng.destroy();
        if (m_timerThread != null && m_timerThread.isAlive()) {
            m_timerThread.interrupt();
        }
        
        m_timerThread = null;
        // Nulling the thread first lets a later startTimerThread build a new one.
        finish();
    }
    
    @Override
    public void onBackPressed() {
        // While tracking, back only asks the user to end tracking first. Leaving the screen needs
        // tracking to be stopped.
        if (m_bTracking) {
            new AlertDialog.Builder(this)
            .setMessage(getString(R.string.map_trackingfinish_retry))
            .setPositiveButton(getString(R.string.okey), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            })
            .show();
        } else {
            flush();
        }
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle extras = intent.getExtras();
        SEARCH_ROUTE = extras.getInt("route_page", 0);
        SHOW_SPOT = extras.getInt("show_spot", 0);
        route_id = extras.getInt("route_id");
        
    }
    
    /**
     * Pins each zone-1 spot found among the loaded spots and adds a hidden dark tooltip with its
     * title and an arrow. The centre marker is added last.
     */
    private void setSpotUi() {
    	Conversion conv = new Conversion();
        conv.SetSrcType(1, 0);
        conv.SetDstType(1, 7);
        
        // The null check lets a course with no zone-1 rows skip the pins but still place the
        // centre marker.
        for (int i=0;m_arrConIdSingle != null && i<m_arrConIdSingle.length;i++) {
            for (int j=0;j<m_arrSpotId.length;j++) {
                if (m_arrConIdSingle[i] == m_arrSpotId[j]) {
                    Point coordi = m_MapMgr.getMapCoordi(m_arrSpotLon[j], m_arrSpotLat[j]);
                    
                    Marker marker = new Marker();
                    // The marker id is the row position j, but the tooltip id is the spot's
                    // CON_ID, which onTouch parses to open the page.
                    marker.setId(Integer.toString(j));
                    marker.setGeometry(coordi);
                    marker.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.purpin));
                    marker.setVisible(true);
                    marker.setDrawBitmapOffset(BitmapFactory.decodeResource(getResources(), R.drawable.purpin).getWidth() / 2, BitmapFactory.decodeResource(getResources(), R.drawable.purpin).getHeight());
                    
                    Tooltip tooltip = new Tooltip();
                    tooltip.setId(Integer.toString(m_arrSpotId[j]));
                    
                    Paint textP = new Paint();
                    textP.setAntiAlias(true);
                    textP.setTextSize(13);
                    float textWidth = textP.measureText(m_arrSpotTitle[j]);
                    // Sized to the title: a title measuring 100 px gives a 145 by 35 tooltip, with
                    // the arrow drawn at x 110 and the text starting at x 8, baseline 20.
                    float toolTipW = textWidth + 45;
                    float toolTipH = 35;
                    
                    Canvas can = tooltip.setSize(toolTipW, toolTipH);
                    can.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.location_arrow), textWidth + 10, 3, null);
                    
                    textP.setColor(Color.WHITE);
                    can.drawText(m_arrSpotTitle[j], 8, 20, textP);
                    
                    Paint toolTipBack = new Paint();
                    toolTipBack.setStyle(Paint.Style.FILL);
                    toolTipBack.setColor(Color.DKGRAY);
                    toolTipBack.setAlpha(220);
                    tooltip.SetBackPaint(toolTipBack);
                    // Stays hidden until onTouch shows it for a touched marker.
                    tooltip.setVisible(false);
                     
                    marker.setTooltip(tooltip);
                    
                    // Both marker and tooltip go on the layer, because the map delivers touches on
                    // either to onTouch.
                    m_SpotLayer.addObj(marker);
                    m_SpotLayer.addObj(tooltip);
                }
            }
        }
	
	    // The centre marker goes to the current fix only inside the map boundary. Otherwise it
	    // goes to the fixed fallback_lon, fallback_lat fields.
	    Point coordi;
	    if (!m_MapMgr.checkBoundary(m_CurrentLocation[0], m_CurrentLocation[1])) {
	    	coordi = m_MapMgr.getMapCoordi(fallback_lon, fallback_lat);
	    } else
	    	coordi = m_MapMgr.getMapCoordi(m_CurrentLocation[0], m_CurrentLocation[1]);
	    
	    m_CenterMarker.setGeometry(coordi);
	    m_SpotLayer.addObj(m_CenterMarker);
    }  
    
    /**
     * Rebuilds the photo pins from the files in the photo folder. A file becomes a pin only if a
     * "longitude,latitude" entry was saved under its name when it was taken.
     */
    private void setPhotoSpot() {
    	// The layer is fetched from MapManager by its number, matching the one initUiMap created
    	// with 20.
    	photoLayer = m_MapMgr.getMapLayer(20);
	    if (photoLayer != null) 
	    	photoLayer.removeAll();
	    
	    Paint textP = new Paint();
        textP.setStyle(Paint.Style.FILL);
        textP.setColor(Color.GRAY);
        textP.setAlpha(220);
        
        String[] files = FileFilter.getFileList("/sdcard/.com.en.oniontech.CDGAutoGuide/photo/");
        SharedPreferences preference = SharedPreperenceUtil.getInstance().getSharedPreference("Photo");
        
        if (files != null) {
		    for(int i = 0; i < files.length; i++){
	    	    if(FileFilter.checkPath(false, "/sdcard/.com.en.oniontech.CDGAutoGuide/photo/" + files[i])){
	            	// Files without a saved location are skipped, so photos copied into the folder
	            	// by other means get no pin.
	            	String coordi = preference.getString(files[i], null);
	            	
	            	if(coordi != null){
	            		LOG.Log_DEV(TAG, "Files Name : " + files[i]);
	            		double[] temp = new double[2];
	            		String[] tempcoordi = coordi.split("\\,");
	            		
	            		temp[0] = Double.parseDouble(tempcoordi[0]);
	            		temp[1] = Double.parseDouble(tempcoordi[1]);
	            		
	            		// The marker id is the file's position in the listing, and the tooltip
	            		// holds a resized copy of the photo.
	            		Marker marker = MapManager.getMarker(i, temp, BitmapManager.getInstance().getBitmap(R.drawable.redpin));
	            		
	            		Tooltip tooltip = MapManager.getTooltip(files[i], m_BitmapMgr.getTempResizeBitmap("/sdcard/.com.en.oniontech.CDGAutoGuide/photo/" + files[i], 8, 30, 40), textP, null);                    
	            		
	                    marker.setTooltip(tooltip);
	            		
	                    photoLayer.addObj(tooltip);
	                    photoLayer.addObj(marker);
	            	} 
	            }
	    	}
        }
	    
	    m_Map.invalidate();
    }
 
    /**
     * The camera is the only screen started for a result. When it is cancelled, the empty file
     * that the platform made for EXTRA_OUTPUT is deleted and the photo leaves the tracking record.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Because of the order of the conditions, the file is deleted only for a non-OK result.
        // The tracking record is changed only when that delete succeeded while tracking with
        // photos.
        if (resultCode != RESULT_OK && new File("/sdcard/.com.en.oniontech.CDGAutoGuide/photo/" + strPhotoPath).delete()
                && m_bTracking && m_bTrackingPhoto)
            m_TrackingInfo.removeTrackingPhoto(strPhotoPath);
    }

    @Override
    public void onResume() {
        super.onResume();
        preperenceGPS();
        
        // Asks for GPS fixes about every 2000 ms with no minimum distance. flush and onDestroy
        // remove them.
        m_LocationMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0, this);
        startTimerThread();
        // Matches onPause, which stops the sensor in compass mode.
        if (gps_state == 2)
            initSensor();
        mediaPlayControl();
        setPhotoSpot();
        setRouteSpot();
        showSpot();
        // Returning to this screen ends the pause set by any dialog or call, so auto-play starts
        // again.
        if (is_auto == 1) {
        	is_pause = 0;
        }
    }
    
    /**
     * The compass serves only the shown map, so it stops while the screen is away; GPS fixes go on
     * for tracking and auto-play.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (gps_state == 2)
            stopSensor();
    }
    
    /**
     * Also reached without flush, as when the system recreates the screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Also unregisters the phone listener with LISTEN_NONE, which stops further call-state
        // callbacks.
        m_LocationMgr.removeUpdates(this);
        if (m_timerThread != null)
            m_timerThread.interrupt();
        ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneListener, PhoneStateListener.LISTEN_NONE);
    }
    
    /**
     * Once the user agrees to GPS checks, each resume offers the settings when GPS is off. Until
     * then, and after Cancel stores false, the question is asked again on every resume.
     */
    private void preperenceGPS() {
        if (SharedPreperenceUtil.getInstance()
                                .getBooleanValue("GPS", "CHECK")) {
            if (!m_LocationMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                alertCheckGPS();
            }
        } else {
            new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.notice))
                            .setMessage(getString(R.string.pop_gps_check))
                            .setPositiveButton(getString(R.string.pop_btn_check), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    SharedPreperenceUtil.getInstance()
                                                        .setBooleanValue("GPS", "CHECK", true);
                                    
                                    if (!m_LocationMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                        alertCheckGPS();
                                    }
                                }
                            })
                            .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    SharedPreperenceUtil.getInstance()
                                                        .setBooleanValue("GPS", "CHECK", false);
                                    
                                    dialog.dismiss();
                                }
                            })
                            .show();
        }
    }
    
    /*
     * Check GPS. 
     */
    private void alertCheckGPS() {
        // Cannot be dismissed by back or an outside touch, so the user must choose between opening
        // the location settings or not.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.pop_gps_setting))
               .setCancelable(false)
               .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       moveConfigGPS();
                   }
               })
               .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                   }
               });
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    private void moveConfigGPS() {
        Intent gpsOptionsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(gpsOptionsIntent);
    }
    
    void showSpot() {
    	 
		Cursor cur_spot;
		double spot_lat = 0; 
		double spot_lon = 0;
		
    	if (SHOW_SPOT != 0) {
    		m_DBMgr.openDB("SPOT", true);
    		
            cur_spot = m_DBMgr.DBQuery(new DBContentQuery("CON_SPOT_CONTENT", new String[] { "CON_POINT_LAT", "CON_POINT_LON" }, "CON_ID=" + route_id, null));
    		if (cur_spot != null && cur_spot.moveToFirst()) {
	     		int cnt = cur_spot.getCount();
	     		
	     		for (int i = 0; i < cnt; i++) {
	     			spot_lat = cur_spot.getDouble(cur_spot.getColumnIndex("CON_POINT_LAT"));
	     			spot_lon = cur_spot.getDouble(cur_spot.getColumnIndex("CON_POINT_LON"));
		    		cur_spot.moveToNext();
	     		}

		    	cur_spot.close();
	    		m_DBMgr.closeDB();
	    		
	    		m_Map.setScaleLevel(1);
	            m_Map.setMapCenter(spot_lon, spot_lat);
	            m_Map.postInvalidate();
	            
	            SHOW_SPOT = 0;
    		}
    		else {
        		m_DBMgr.closeDB();
        	}
    	}
    }
    
    void setRouteSpot() {
    	 
		Cursor cur_spot;
		
    	if (SEARCH_ROUTE != 0) {
    		m_DBMgr.openDB("SPOT", true);
    		
            cur_spot = m_DBMgr.DBQuery(new DBContentQuery("CON_SPOT_CONTENT", new String[] { "CON_POINT_LAT", "CON_POINT_LON" }, "CON_ID=" + route_id, null));
    		if (cur_spot != null && cur_spot.moveToFirst()) {
	     		int cnt = cur_spot.getCount();
	     		
	     		for (int i = 0; i < cnt; i++) {
	     			route_lat = cur_spot.getDouble(cur_spot.getColumnIndex("CON_POINT_LAT"));
	     			route_lon = cur_spot.getDouble(cur_spot.getColumnIndex("CON_POINT_LON"));
		    		cur_spot.moveToNext();
	     		}

		    	cur_spot.close();
	    		m_DBMgr.closeDB();
	    		
	            Vector<Layer> layers = m_Map.getLayers();
	            int n = layers.size();
	            for (int i = 0; i < n; i++) {
	                Layer layer = layers.get(i);
	                layer.removeAll();
	            }
	            
	            Toast.makeText(m_AppContext, R.string.map_wait_roadsearch, Toast.LENGTH_LONG).show();
	            
	            // networking
	            new Thread() {
	                @Override
	                public void run() {
	                    try {
	                        // connectServer reads the request from getData and hands the reply to
	                        // setResultData, both on this activity.
	                        m_NetMgr.connectServer(DetailMap.this);
	                    } catch (NetworkErrorException e) {
	                        e.printStackTrace();
	                        // Message 1 makes handleMessage report the failure and redraw the pins
	                        // that were cleared above.
	                        Message msg = m_Handler.obtainMessage();
	                        msg.what = 1;
	                        msg.sendToTarget();
	                    }
	                }
	            }.start();

    		}
    		else {
        		m_DBMgr.closeDB();
        	}
    	}
    }
    
    @Override
    public Hashtable<String, String> getData() {
        Hashtable<String, String> dataList = new Hashtable<String, String>();
        if (m_MapMgr.checkBoundary(m_CurrentLocation[0], m_CurrentLocation[1])) {
            dataList.put("START_POINT", m_CurrentLocation[0] + "," + m_CurrentLocation[1]);
        } else {
            dataList.put("START_POINT", "126.989911,37.577836");
        }
        dataList.put("END_POINT", route_lon + "," + route_lat);
        return dataList;
    }
    
    @Override
    public int getMessageId() {
        // Route search is the only request this screen makes, so every call returns MESSAGE_ROUTE.
        return MESSAGE_ROUTE;
    }
    
    @Override
    public void setResultData(int messageCode, int resultCode, Object data) {
        Log.i(TAG, data.toString());
        // The list is reused, so earlier results are cleared before the new points are added.
        if (m_RouteList == null) {
            m_RouteList = new ArrayList<double[]>();
        } else {
            m_RouteList.clear();
        }
        
        try {
            JSONObject json = new JSONObject(data.toString());
            JSONArray line = json.getJSONArray("LineInfo");
            int n = line.length();
            double[] temp;
            for (int i = 0; i < n; i++) {
                String[] location = line.getJSONObject(i).getString("lines").split("\\,");
                for (int j = 0; j < location.length / 2; j++) {
                    temp = new double[] { Double.parseDouble(location[j * 2 + 1]), Double.parseDouble(location[j * 2]) };
                    m_RouteList.add(temp);
                }
            }
            // Drawing is handed to the main-thread handler, because this callback may run on the
            // network thread.
            Message msg = m_Handler.obtainMessage();
            msg.what = 0;
            msg.sendToTarget();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Draws the route line through all points, with a start pin on the first point and an end pin
     * on the last. A one-point route puts both pins on the same spot.
     */
    private void addMapLines() {
        Trace trace = new Trace();
        Marker marker = null;
        Marker marker2 = null;
        double[] temp;
        int n = m_RouteList.size();
        for (int i = 0; i < n; i++) {
            temp = m_RouteList.get(i);
            trace.addPoint(m_MapMgr.getConvertCoordinate(temp[0], temp[1]));
            if (i == 0) {
	    		marker = MapManager.getMarker(10, temp, m_BitmapMgr.getBitmap(R.drawable.pin_start));
	    	}
	    	if (i == m_RouteList.size() - 1){
	    		marker2 = MapManager.getMarker(20, temp, m_BitmapMgr.getBitmap(R.drawable.pin_end));
	    	}
        }
        
        lineLayer.addObj(trace);
        lineLayer.addObj(marker);
        lineLayer.addObj(marker2);
        
        // Uses the same fixed scale and centre as choosing a non-free course.
        m_Map.setScaleLevel(3);
        m_Map.setMapCenter(126.9917122, 37.57967304);
        m_Map.postInvalidate();
        
        // Marks the route request as done, so later resumes do not search again.
        SEARCH_ROUTE = 0;
        
        if (!m_MapMgr.checkBoundary(m_CurrentLocation[0], m_CurrentLocation[1])){        
            Toast.makeText(m_AppContext, R.string.map_outside, Toast.LENGTH_LONG).show();
        }
    }
    
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                addMapLines();
                setSpotUi();
                setPhotoSpot();
                break;
            case 1:
                Toast.makeText(m_AppContext, R.string.map_network_retry, Toast.LENGTH_LONG)
                     .show();
                
                // On a network failure the cleared map is rebuilt with the course spots and photos.
                Vector<Layer> layers = m_Map.getLayers();
                int n = layers.size();
                for (int i = 0; i < n; i++) {
                    Layer layer = layers.get(i);
                    layer.removeAll();
                }
                
                setSpotUi();
                setPhotoSpot();
                break;
        }
        return false;
    }
    
  //Draw GuideMap
    void drawRouteMap(double[] lat, double[] lon) {
        Trace routeTrace = null;
        
        if (routeTrace == null) {
             routeTrace = new Trace();
        } else {
            m_RouteLayer.removeAll();
            routeTrace.removeAllPoint();
        }
        
        // ByteBuffer reads big-endian unless told otherwise, so the blob's floats must be stored
        // in that order.
        ByteBuffer byteBuffer = ByteBuffer.wrap(m_bVertex);
        
        // vertex blob holds alternating lon/lat floats
        int nLoopCnt = m_bVertex.length / 4;
        ArrayList<Double> mArrayLat = new ArrayList<Double>();
        ArrayList<Double> mArrayLon = new ArrayList<Double>();
        
        for (int i=0; i<nLoopCnt; i++) {
        	if (i % 2 == 0)
        		mArrayLon.add((double)byteBuffer.getFloat());
        	else
        		mArrayLat.add((double)byteBuffer.getFloat());
        }
        
        for (int i=0; i<mArrayLat.size(); i++) {
        	routeTrace.addPoint(m_MapMgr.getConvertCoordinate(mArrayLon.get(i), mArrayLat.get(i)));
        }
	
        m_RouteLayer.addObj(routeTrace);
        m_Map.invalidate();
    }
    
    /**
     * When a clip ends, the bar is reset and hidden, and the sound is released.
     */
    MediaPlayer.OnCompletionListener mOnComplete = new MediaPlayer.OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer arg0) {
			findViewById(R.id.play).setBackgroundResource(R.drawable.paly_play_btn);
			((SeekBar) findViewById(R.id.progress)).setProgress(0);
			
			soundMng.releaseSound();
			findViewById(R.id.mediaplay_layout).setVisibility(View.GONE);
		}
	};
	
	/**
	 * Returning false makes MediaPlayer call the completion listener after an error, so the bar
	 * closes the same way as at the end of a clip.
	 */
	MediaPlayer.OnErrorListener mOnError = new MediaPlayer.OnErrorListener() {
		
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			return false;
		}
	};
	
	/**
	 * Resumes playback after a seek only if the manager still reports playing.
	 */
	MediaPlayer.OnSeekCompleteListener mOnSeekComplete = new MediaPlayer.OnSeekCompleteListener() {
		
		@Override
		public void onSeekComplete(MediaPlayer mp) {
			if(soundMng.checkPlaying())
				soundMng.getMedia().start();
		}
	};
	
	/**
	 * Refreshes the bar once a second while a media player exists. When the player is gone, it
	 * hides the bar and stops rescheduling.
	 */
	Handler mProgressHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (soundMng.getMedia() == null) {
				findViewById(R.id.mediaplay_layout).setVisibility(View.GONE);
			} else {
				if (soundMng.checkPlaying()) {
					// The first tick that finds a player hides the buffering indicator that
					// mediaPlayControl showed.
					findViewById(R.id.pb_stream).setVisibility(View.GONE);
					findViewById(R.id.text_buffer).setVisibility(View.GONE);
	
					mediaPlayUi();
					
					((SeekBar) findViewById(R.id.progress)).setProgress(soundMng.getMedia().getCurrentPosition());
					
					findViewById(R.id.play).setBackgroundResource(R.drawable.play_stop_btn);
					
				} else {
					findViewById(R.id.pb_stream).setVisibility(View.GONE);
					findViewById(R.id.text_buffer).setVisibility(View.GONE);
					
					mediaPlayUi();
					
					((SeekBar) findViewById(R.id.progress)).setProgress(soundMng.getMedia().getCurrentPosition());
					
					
					findViewById(R.id.play).setBackgroundResource(R.drawable.paly_play_btn);
				}

				
				mProgressHandler.sendEmptyMessageDelayed(0, 1000);
			}
				
		}
	};
	
	/**
	 * Progress is in milliseconds, because mediaPlayUi sets the bar's maximum to the clip
	 * duration. Only drags by the user seek the player.
	 */
	SeekBar.OnSeekBarChangeListener  mOnSeek = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			String timer;
			
			if (fromUser) {
				soundMng.getMedia().seekTo(progress);
			}
			
			// 125000 ms gives 125 s and "2:05". Exactly 60 s takes the else branch and gives
			// "1:00". 3725 s gives hour 1 and remainder 125, so "1:2:5", because the hour form
			// adds no zero padding.
			int time = progress/1000;
			if (time>60) {
				if (time>3600) {
					int nHour 	= time/3600;
					int nMinute	= time%3600;
					int nSecond = nMinute%60;
					nMinute 	= nMinute/60;
					timer = String.format("%d:%d:%d", nHour, nMinute, nSecond);
				} else {
					int nSecond = time%60;
					int nMinute = time/60; 
					if(nSecond>=10) {
						timer = String.format("%d:%d", nMinute, nSecond);
					}else {
						timer = String.format("%d:0%d", nMinute, nSecond);
					}
				}
			}else {
				int nSecond = time%60;
				int nMinute = time/60; 
				if(nSecond>=10) {
					timer = String.format("%d:%d", nMinute, nSecond);
				}else {
					timer = String.format("%d:0%d", nMinute, nSecond);
				}
			}
			((TextView) findViewById(R.id.starttime)).setText(timer);
		}
	};
	
	/**
	 * Switches between start and pause and swaps the button image to match.
	 */
	View.OnClickListener mClickPlay = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!soundMng.checkPlaying()) {
				soundMng.getMedia().start();
				findViewById(R.id.play).setBackgroundResource(R.drawable.play_stop_btn);
			} else {
				soundMng.getMedia().pause();
				findViewById(R.id.play).setBackgroundResource(R.drawable.paly_play_btn);
			}
		}
	};
	
	/**
	 * Finds the current story's position in the manager's id list, where the last match wins and a
	 * missing id gives 0. It then closes the bar, moves between stories or opens the current one.
	 */
	View.OnClickListener mMediaClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int current_Point=0;
			for(int i=0; i<soundMng.getCurrentConIds().length;i++) {
				if(soundMng.getCurrentConId()==soundMng.getCurrentConIds()[i]) {
					current_Point=i;
				}
			}
			
			switch (v.getId()) {
			case R.id.btn_close:
				soundMng.destroy();
				findViewById(R.id.mediaplay_layout).setVisibility(View.GONE);
				break;
			case R.id.prev:
				// 2500 ms becomes 2 s, so within the first 3 seconds the previous story opens,
				// unless this is the first one. At 3100 ms or more, the clip restarts from 0.
				int time = soundMng.getMedia().getCurrentPosition()/1000;
				int nMinute = time/60;
				int nSecond = time%60;
				
				 // 3초가 지나기 전에만 이전 클립으로 이동, 지났으면 위치 0으로
					if(!(nMinute == 0 && nSecond<3)) {
						soundMng.getMedia().seekTo(0);
					}else if(current_Point>0) {
						current_Point--;
						
						soundMng.stopSound();
						
						Intent intent = new Intent(m_AppContext, StoryInfo.class);
	             		intent.putExtra("con_id", soundMng.getCurrentConIds()[current_Point]);
	             		intent.putExtra("con_ids", soundMng.getCurrentConIds());
	             		intent.putExtra("call_page", DETAILMAP_CALL);
	             		intent.putExtra("con_is_adult", CON_IS_ADULT);
	             		startActivity(intent);		
					}else {
						soundMng.getMedia().seekTo(0);
					}
				break;
			case R.id.next:
				
				// On the last story, next does nothing.
				if(current_Point < soundMng.getCurrentConIds().length -1) {
					current_Point++;
					
					soundMng.stopSound();
					
					Intent intent = new Intent(m_AppContext, StoryInfo.class);
             		intent.putExtra("con_id", soundMng.getCurrentConIds()[current_Point]);
             		intent.putExtra("con_ids", soundMng.getCurrentConIds());
             		intent.putExtra("call_page", DETAILMAP_CALL);
             		intent.putExtra("con_is_adult", CON_IS_ADULT);
             		startActivity(intent);
					
				}
				break;
			case R.id.btn_go:
				Intent intent = new Intent(m_AppContext, StoryInfo.class);
         		intent.putExtra("con_id", soundMng.getCurrentConId());
         		intent.putExtra("con_ids", soundMng.getCurrentConIds());
         		intent.putExtra("call_page", DETAILMAP_CALL);
         		intent.putExtra("con_is_adult", CON_IS_ADULT);
         		startActivity(intent);
				break;
			default:
				break;
			}
			
		}
	};
	
	/**
	 * Shows the player bar only when the shared sound manager holds a player. It binds the
	 * controls and listeners, starts the once-a-second refresh, and shows the buffering indicator
	 * until the first refresh.
	 */
	void mediaPlayControl() {
		
		soundMng = SoundManager.getInstance();
		
		if (soundMng.getMedia() == null) {
			findViewById(R.id.mediaplay_layout).setVisibility(View.GONE);
		} else {
			findViewById(R.id.mediaplay_layout).setVisibility(View.VISIBLE);
			
			findViewById(R.id.play).setOnClickListener(mClickPlay);
			findViewById(R.id.prev).setOnClickListener(mMediaClick);
			findViewById(R.id.next).setOnClickListener(mMediaClick);
			findViewById(R.id.btn_close).setOnClickListener(mMediaClick);
			findViewById(R.id.btn_go).setOnClickListener(mMediaClick);
			
			soundMng.getMedia().setOnCompletionListener(mOnComplete);
			soundMng.getMedia().setOnSeekCompleteListener(mOnSeekComplete);
			soundMng.getMedia().setOnErrorListener(mOnError);
	
			((SeekBar) findViewById(R.id.progress)).setOnSeekBarChangeListener(mOnSeek);
			
			mProgressHandler.sendEmptyMessageDelayed(0, 1000);

			findViewById(R.id.pb_stream).setVisibility(View.VISIBLE);
			findViewById(R.id.text_buffer).setVisibility(View.VISIBLE);
			
			// A streamed clip cannot be dragged, because the seek bar is disabled for it.
			if (soundMng.getIsStream()) {
				findViewById(R.id.progress).setEnabled(false);
			} else {
				findViewById(R.id.progress).setEnabled(true);
			}
		}
	}
	
	/**
	 * The seek bar's maximum is set to the duration in milliseconds, so progress values match
	 * player positions. The total is shown in the same format as mOnSeek.
	 */
	void mediaPlayUi() {
		String timerMax;
		
		int time = soundMng.getMedia().getDuration()/1000;
		if (time>60) {
			if (time>3600) {
				int nHour 	= time/3600;
				int nMinute	= time%3600;
				int nSecond = nMinute%60;
				nMinute 	= nMinute/60;
				timerMax = String.format("%d:%d:%d", nHour, nMinute, nSecond);
			} else {
				int nSecond = time%60;
				int nMinute = time/60; 
				if(nSecond>=10) {
					timerMax = String.format("%d:%d", nMinute, nSecond);
				}else {
					timerMax = String.format("%d:0%d", nMinute, nSecond);
				}
			}
		}else {
			int nSecond = time%60;
			int nMinute = time/60; 
			if(nSecond>=10) {
				timerMax = String.format("%d:%d", nMinute, nSecond);
			}else {
				timerMax = String.format("%d:0%d", nMinute, nSecond);
			}
		}
		((SeekBar) findViewById(R.id.progress)).setMax(soundMng.getMedia().getDuration());
		((TextView) findViewById(R.id.remaintime)).setText(timerMax);
	}
	
	// pauses playback while a call is ringing or active
	public class MyPhoneStateListener extends PhoneStateListener{
		/**
		 * Ringing and off-hook both pause the sound and auto-play. Back to idle, the sound starts
		 * again and is_pause is cleared, even if a dialog had set it.
		 */
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// CALL_STATE_IDLE = 0 , CALL_STATE_RINGING = 1, CALL_STATE_OFFHOOK = 2
			if (state == TelephonyManager.CALL_STATE_IDLE) {
				soundMng.startSound();
				is_pause = 0;
			} else if (state == TelephonyManager.CALL_STATE_RINGING) {
				soundMng.pauseSound();
				is_pause = 1;
			} else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
				soundMng.pauseSound();
				is_pause = 1;
			}
		}
	}
}
