/*
 * Lists the user's recorded tracks and opens a tapped one in a detail screen. On each onResume,
 * setData asks TrackingManager for the current track ids and builds parallel arrays of display
 * strings, coordinates and thumbnail paths in that order. setUI then inflates one row per track
 * into a new adapter, so the list is rebuilt every time the screen comes back into view. A tapped
 * row's position indexes the same arrays to fill the DetailCourse intent, and the tab buttons
 * switch to the other personal screens.
 */
package com.en.oniontech.CDGAutoGuide.scene;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.en.oniontech.CDGAutoGuide.R;
import com.en.oniontech.CDGAutoGuide.module.map.TrackingInfo;
import com.en.oniontech.CDGAutoGuide.module.map.TrackingManager;
import com.en.oniontech.CDGAutoGuide.scene.component.adapter.CustomViewAdapter;
import com.en.oniontech.common.ui.DefaultActivity;

import java.util.Calendar;
import java.util.Date;

public class MyCourse extends DefaultActivity implements View.OnClickListener, AdapterView.OnItemClickListener{
	
	/**
	 * Parallel arrays with one slot per tracking id. All have the length of m_arrIdList and are
	 * indexed by list position.
	 */
	private RelativeLayout[] m_ListLayouts;
	private String[] m_arrTime;
	private String[] m_arrMoveDistance;
	private String[] m_arrViewTime;
	private String[] m_arrCourseCoordis;
	private String[] m_arrThumPath;
	private String[] m_arrStartCoordis;
	private int[] m_arrIdList;
	
	public MyCourse() {
		super(MyCourse.class.getSimpleName());
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Data and rows are built in onResume rather than here, so they are rebuilt each time the
		// screen resumes.
		setContentView(R.layout.scene_my_course);
		
	}

	@Override
	public void onResume() {
		super.onResume();
		
		Button myCourse = (Button)findViewById(R.id.gnb_depth2_my_info_btn2);
		myCourse.setPressed(true);
		myCourse.setClickable(false);
		
		setData();
		setUI();
		
	}
	
	private void setData(){
		
		TrackingManager tmpTrackingManager = TrackingManager.getInstance(); 
		
		// A zero-length id list gives zero-length arrays and an empty list.
		m_arrIdList = tmpTrackingManager.getTrackingList();
		int tmpNum = m_arrIdList.length;
		
		m_arrTime = new String[tmpNum];
		m_arrMoveDistance = new String[tmpNum];
		m_arrViewTime = new String[tmpNum];
		m_arrCourseCoordis = new String[tmpNum];
		m_arrThumPath = new String[tmpNum];
		m_arrStartCoordis = new String[tmpNum];
		
		for(int iLoop=0; iLoop<tmpNum; iLoop++){
			
			TrackingInfo tmpInfo = tmpTrackingManager.getTrackingInfo(m_arrIdList[iLoop]);
			
			// The date is wrapped in brackets. The distance gets "m" appended, and the tour time
			// shows start~end as hours:minutes.
			m_arrTime[iLoop] =  "[" + getDateString(tmpInfo.getStartTime()) + "]";
			m_arrMoveDistance[iLoop] =  getString(R.string.travel_distance) + " : " + String.valueOf(tmpInfo.getTrackingDistance()) + "m";
			m_arrViewTime[iLoop] =  getString(R.string.tour_time) + " : " + getTimeString(tmpInfo.getStartTime()) + "~" + getTimeString(tmpInfo.getEndTime());
			m_arrCourseCoordis[iLoop] = tmpInfo.getTrackingCoordis();
			// The thumbnail path is built from the tracking id alone and passed to getBitmap as it
			// is.
			m_arrThumPath[iLoop] = "/sdcard/.com.en.oniontech.CDGAutoGuide/thum_img//tracking/Tracking_Thum_" + tmpInfo.getTrackingId() + ".jpg";
			m_arrStartCoordis[iLoop] = tmpInfo.getTrackingStartCoordi();
		}
		
	}
	
	private void setUI(){
		
		((TextView)findViewById(R.id.title_center_text)).setText(R.string.my_trace);
		
		findViewById(R.id.btn_title_search).setVisibility(View.GONE);
		findViewById(R.id.btn_title_top).setVisibility(View.GONE);
		
		Button myAlbum = (Button)findViewById(R.id.gnb_depth2_my_info_btn1);
		myAlbum.setOnClickListener(this);
		
		Button myBookmark = (Button)findViewById(R.id.gnb_depth2_my_info_btn3);
		myBookmark.setOnClickListener(this);
		
		Button mySetting = (Button)findViewById(R.id.gnb_depth2_my_info_btn4);
		mySetting.setOnClickListener(this);
		
		ListView courseList = (ListView)findViewById(R.id.listview_my_course);
		CustomViewAdapter tmpAdapter = new CustomViewAdapter();
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Row i shows entry i of the arrays, so the position given to onItemClick matches them.
		m_ListLayouts = new RelativeLayout[m_arrTime.length];
		
		int Num = m_arrTime.length;
		for(int iLoop=0; iLoop<Num; iLoop++){
			
			m_ListLayouts[iLoop] = (RelativeLayout)inflater.inflate(R.layout.list_mycourse_bar, null);
			((ImageView)m_ListLayouts[iLoop].findViewById(R.id.imgview_list_mycourse_bar)).setImageBitmap(m_BitmapMgr.getBitmap(m_arrThumPath[iLoop]));
			((TextView)m_ListLayouts[iLoop].findViewById(R.id.text_list_mycourse_bar_title)).setText(m_arrTime[iLoop]);
			((TextView)m_ListLayouts[iLoop].findViewById(R.id.text_list_mycourse_bar_content1)).setText(m_arrMoveDistance[iLoop]);
			((TextView)m_ListLayouts[iLoop].findViewById(R.id.text_list_mycourse_bar_content2)).setText(m_arrViewTime[iLoop]);
		}
		
		// This adapter receives only the rows, since each thumbnail was already set on its image
		// view above.
		tmpAdapter.initAdapter(m_ListLayouts);
		
		courseList.setAdapter(tmpAdapter);
		courseList.setOnItemClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		
		int tmpId = v.getId();
		
		Intent intent = null;
		
		switch(tmpId){
		case R.id.gnb_depth2_my_info_btn1 :
			
			intent = new Intent(m_AppContext, MyAlbum.class);
			
			break;
		case R.id.gnb_depth2_my_info_btn3 :
			
			intent = new Intent(m_AppContext, MyBookmark.class);
			
			break;
		case R.id.gnb_depth2_my_info_btn4 :
			
			intent = new Intent(m_AppContext, Setting.class);
			
			break;
		}
		
		if(intent != null){
			
			this.startFootDepthPage(intent);
		}
		
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
		Intent intent = new Intent(m_AppContext, DetailCourse.class);
		
		// pos indexes the arrays built in setData, in the order getTrackingList returned the ids.
		intent.putExtra("COURSE_ID", m_arrIdList[pos]);
		intent.putExtra("COURSE_DATE", m_arrTime[pos]);
		intent.putExtra("COURSE_DIST", m_arrMoveDistance[pos]);
		intent.putExtra("COURSE_TIME", m_arrViewTime[pos]);
		intent.putExtra("COURSE_IMG_PATH", m_arrThumPath[pos]);
		intent.putExtra("COURSE_COORDIS", m_arrCourseCoordis[pos]);
		
		// The start coordinate is read as "lon|lat", e.g. "127.0|37.5", the order setMapCenter
		// takes. parseDouble throws on a part that is not a number.
		String[] startCoordi = m_arrStartCoordis[pos].split("\\|");
		double startLon =  Double.parseDouble(startCoordi[0]);
		double startLat =  Double.parseDouble(startCoordi[1]);
		intent.putExtra("COURSE_START", new double[] {startLon, startLat});
		
		this.startNewDepthPage(intent);
	}
	
	@Override
	public void onBackPressed() {
		
		// Ends the screen without calling super.onBackPressed.
		finish();
		
	}
	
	private static String getDateString(long time) {
		// Calendar.getInstance uses the device's default time zone, so the same time value can
		// fall on a different day elsewhere.
		Calendar tmpCalendar = Calendar.getInstance();
		tmpCalendar.setTime(new Date(time));

		String year = String.valueOf(tmpCalendar.get(Calendar.YEAR));
		// Calendar.MONTH counts from 0, so the +1 gives 1 to 12. Neither month nor day is padded,
		// so the third month's fifth day prints as ".3.5".
		String month = "." + String.valueOf(tmpCalendar.get(Calendar.MONTH) + 1);
		String day = "." + String.valueOf(tmpCalendar.get(Calendar.DAY_OF_MONTH));

		return (year + month + day);
	}

	/**
	 * Calendar.HOUR_OF_DAY is the 24-hour value from 0 to 23. Minutes are padded to two digits, so
	 * 14:05 stays "14:05".
	 */
	private static String getTimeString(long time) {
		Calendar tmpCalendar = Calendar.getInstance();
		tmpCalendar.setTime(new Date(time));

		// Hours are not padded, so 9:05 prints as "9:05".
		String hours = String.valueOf(tmpCalendar.get(Calendar.HOUR_OF_DAY));
		String min = ":" + (tmpCalendar.get(Calendar.MINUTE) < 10 ? "0" : "") + tmpCalendar.get(Calendar.MINUTE);

		return (hours + min);
	}
}
