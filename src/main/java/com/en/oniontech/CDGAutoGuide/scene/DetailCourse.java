/*
 * Shows one recorded tracking course. The summary fields and thumbnail path arrive as Intent
 * extras. The coordinate string is parsed, converted to the map's coordinate type, wrapped in a
 * Path overlay on a new layer, and drawn on a map centred on the start point. Buttons share a
 * screenshot of the map to Facebook or Twitter, attach the course thumbnail to an email, or delete
 * the course after confirmation. The map resources taken from MapManager are released in flush,
 * which both back navigation and deletion pass through before finishing.
 */
package com.en.oniontech.CDGAutoGuide.scene;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.en.oniontech.CDGAutoGuide.R;
import com.en.oniontech.CDGAutoGuide.module.map.MapManager;
import com.en.oniontech.CDGAutoGuide.module.map.TrackingManager;
import com.en.oniontech.CDGAutoGuide.module.sns.SNSContext;
import com.en.oniontech.CDGAutoGuide.module.sns.SNSManager;
import com.en.oniontech.common.lang.LOG;
import com.en.oniontech.common.ui.DefaultActivity;
import com.en.oniontech.common.util.FileFilter;
import com.selnevio.coord.Conversion;
import com.selnevio.coord.PointD;
import com.selnevio.map.MMap;
import com.selnevio.map.MapBoundaryListener;
import com.selnevio.overlay.Layer;
import com.selnevio.overlay.Overlay;
import com.selnevio.overlay.OverlayEventListener;
import com.selnevio.overlay.Path;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.LineString;

import java.io.File;
import java.util.Vector;

public class DetailCourse extends DefaultActivity implements OverlayEventListener, MapBoundaryListener, View.OnClickListener, SNSContext {

	private MMap m_Map;
	private MapManager m_MapMgr;
	private LinearLayout m_MainLayout;

	private String m_strThumImgPath;
	private int m_nCourseIndex;

	public DetailCourse() {
		super(DetailCourse.class.getSimpleName());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene_detail_course);

		setData();
		setUI();
	}

	/**
	 * Must run before setUI, which asks this manager for the line geometry and the map view.
	 */
	private void setData() {
		m_MapMgr = MapManager.getInstance();
		m_MapMgr.init();
	}

	private void setUI() {
		((TextView) findViewById(R.id.title_center_text)).setText(R.string.my_trace);
		findViewById(R.id.btn_title_search).setVisibility(View.GONE);
		findViewById(R.id.btn_title_top).setVisibility(View.GONE);
		
		Intent intent = getIntent();
		
		// COURSE_ID keys the tracking record for deletion and names the screenshot file
		// tracking_<id>.jpg.
		m_nCourseIndex = intent.getIntExtra("COURSE_ID", 0);
		m_strThumImgPath = intent.getStringExtra("COURSE_IMG_PATH");
		
		((ImageView)findViewById(R.id.imgview_list_mycourse_bar)).setImageBitmap(m_BitmapMgr.getBitmap(m_strThumImgPath));
		((TextView)findViewById(R.id.text_list_mycourse_bar_title)).setText(intent.getStringExtra("COURSE_DATE"));
		
		((TextView)findViewById(R.id.text_list_mycourse_bar_content1)).setText(intent.getStringExtra("COURSE_DIST"));
		((TextView)findViewById(R.id.text_list_mycourse_bar_content2)).setText(intent.getStringExtra("COURSE_TIME"));
		
		Layer layer = new Layer(1);
		
		String strCoordi = intent.getStringExtra("COURSE_COORDIS");
		LOG.Log_DEV(TAG, "COURSE_COORDIS : " + strCoordi);
		
		// COURSE_COORDIS is split on '|' into points, and each point is split on ','. A missing
		// extra makes split throw NullPointerException before the map is built.
		double[][] coordis = getCourseCoordis(strCoordi.split("\\|"));
		Coordinate[] coords = new Coordinate[coordis.length];
		
		// Map 좌표계 변환 설정
		Conversion AToB = new Conversion();
		AToB.SetSrcType(1, 0);
    	AToB.SetDstType(1, 7);
    	PointD gPoint = new PointD();
    	
		int len = coords.length;
		for (int i = 0; i < len; i++) {
			// Only the first two numbers of each point are read, as x and y. A point with fewer
			// than two values throws ArrayIndexOutOfBoundsException.
			gPoint.x = coordis[i][0];
			gPoint.y = coordis[i][1];
			
			LOG.Log_DEV(TAG, "b point x : " + gPoint.x + ", point y: " + gPoint.y);
			// The result of Conv replaces gPoint, and its x and y are copied into a new
			// Coordinate, so points already stored are not changed by later iterations.
			gPoint = AToB.Conv(gPoint);
			
			LOG.Log_DEV(TAG, "a point x : " + gPoint.x + ", point y: " + gPoint.y);
			coords[i] = new Coordinate(gPoint.x, gPoint.y);
		}
		
		LineString line = m_MapMgr.getLineString(coords);
		
		Path path = new Path();
		path.setGeometry(line);
		
		// COURSE_START is read as x at index 0 and y at index 1 and used only to centre the map.
		double[] start = intent.getDoubleArrayExtra("COURSE_START");
		
		layer.addObj(path);
		
		// The activity is passed as both listener arguments, and flush removes the same pair
		// before disposing the manager.
		m_Map = m_MapMgr.getMap(this, this);
		m_Map.addLayer(layer);
		m_Map.setMapCenter(start[0], start[1]);
		
		m_MainLayout = (LinearLayout) findViewById(R.id.layout_detail_course);
		m_MainLayout.addView(m_Map);
		
		Button btn = (Button) findViewById(R.id.gnb_depth3_my_info_btn1);
		btn.setOnClickListener(this);
		btn = (Button) findViewById(R.id.gnb_depth3_my_info_btn2);
		btn.setOnClickListener(this);
		btn = (Button) findViewById(R.id.gnb_depth3_my_info_btn3);
		btn.setOnClickListener(this);
		btn = (Button) findViewById(R.id.gnb_depth3_my_info_btn4);
		btn.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Drops the bitmap manager's entry for this course's screenshot file, the same path that
		// getScreenShot writes when sharing.
		m_BitmapMgr.flushBitmap("/sdcard/.com.en.oniontech.CDGAutoGuide/tracking/tracking_" + m_nCourseIndex + ".jpg");
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	    // Touches reach the map only by being forwarded from the activity. The base class still
	    // receives the event.
	    m_Map.onTouchEvent(event);
	    return super.onTouchEvent(event);
	}

	@Override
	public boolean changeBoundary(Envelope arg0, int arg1) {
		return false;
	}

	@Override
	public boolean onTouch(Vector<Overlay> arg0) {
		return false;
	}

	@Override
	public void onClick(View v) {
		 int id = v.getId();
		 
		 switch(id) {
		 case R.id.gnb_depth3_my_info_btn1:
		 case R.id.gnb_depth3_my_info_btn2:
			 try {
				 // Button 1 selects FACEBOOK and button 2 selects TWITTER. A fresh screenshot of
				 // the map is saved and its path is passed to the login call. Any exception is
				 // only printed.
				 SNSManager.getInstance().loginSNS((id == R.id.gnb_depth3_my_info_btn1) ? "FACEBOOK" : "TWITTER", 
						 													getScreenShot(m_Map, "tracking_" + m_nCourseIndex), this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			 break;
			 
		 case R.id.gnb_depth3_my_info_btn3:
			 final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			 emailIntent.setType("plain/text");
			 emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "" });
			 emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
			 emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
			 // The email attaches the thumbnail file named by COURSE_IMG_PATH, with an empty
			 // recipient, subject and body.
			 emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(new File(m_strThumImgPath)));
			 
			 startNewDepthPage(emailIntent);
			 break;
			 
		 case R.id.gnb_depth3_my_info_btn4:
			 // SDCard에 해당 사진 삭제
			 // DB에 해당 추적 정보 삭제
			 final AlertDialog.Builder builder = (new AlertDialog.Builder(this))
			 							.setMessage(R.string.is_delete)
			 							.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog, int which) {
												// On confirmation, the tracking record and thumbnail
												// file are removed and the dialog is dismissed. The
												// screen then closes through flush, so the map is
												// released.
												TrackingManager.getInstance().removeTrackingInfo(m_nCourseIndex);
												FileFilter.fileDelete(m_strThumImgPath);
												m_BitmapMgr.getBitmap(m_strThumImgPath);
												dialog.dismiss();
												
												flush();
											}
										})
			 							.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										});
			 
			 builder.show();
			 break;
		 }
	}
	
	/**
	 * View 에 대한 Capture를 수행한다.
	 * @param view
	 * @param filename 
	 * @return File Path;
	 */
	private static String getScreenShot(View view, String filename) {
		// This path is built from the same directory and file name passed to saveScreenShot, so
		// the caller gets the location of the file just written.
		String filepath = "/sdcard/.com.en.oniontech.CDGAutoGuide/tracking/" + filename + ".jpg";
		// With the drawing cache enabled, getDrawingCache returns a bitmap of the view's current
		// contents. The cache is turned off again after saving.
		view.setDrawingCacheEnabled(true);
		Bitmap bitmap = view.getDrawingCache();
		
		// Any earlier capture with this name is deleted first, so each share replaces the course's
		// previous screenshot.
		if(FileFilter.checkPath(false, filepath)) {
			FileFilter.fileDelete(filepath);
		}
		
		FileFilter.saveScreenShot(bitmap, "/sdcard/.com.en.oniontech.CDGAutoGuide/tracking/", filename + ".jpg");
		view.setDrawingCacheEnabled(false);
		bitmap.recycle();
		
		return filepath;
	}
	
	/**
	 * 좌표를 double 형식으로 반환한다.
	 * @param strcoordis
	 * @return double[][] coordis;
	 */
	private static double[][] getCourseCoordis(String[] strcoordis) {
		// Rows are jagged, each as long as its comma-separated part. For example,
		// "127.1,37.5|127.2,37.6" gives {{127.1,37.5},{127.2,37.6}}. An empty or non-numeric part
		// makes parseDouble throw NumberFormatException.
		double[][] coordis = new double[strcoordis.length][];
		int len = coordis.length;
		
		for(int i = 0; i < len; i++) {
			String[] strCoords = strcoordis[i].split(",");
			
			coordis[i] = new double[strCoords.length];
			
			int lenth = coordis[i].length;
			
			for(int j = 0; j < lenth; j++) {
				LOG.Log_DEV("getCourseCoordis", "coordis : " + strCoords[j]);
				
				coordis[i][j] = Double.parseDouble(strCoords[j]);
			}
		}
		
		return coordis;
	}

	@Override
	public void onBackPressed() {
		// Back goes through flush rather than finish alone, so the map listeners and manager are
		// released first.
		flush();
	}
	
	private void flush() {
		m_MapMgr.removeMapListener(this, this);
		m_MapMgr.dispose();
		// The map view is detached from the layout after the manager is disposed and before the
		// activity finishes.
		m_MainLayout.removeAllViews();
		
		finish();
	}
}
