/*
 * Shows a grid of panorama thumbnails read from the SPOT database and opens the chosen panorama in
 * DetailInfoGalleryPanorama. onCreate fills four parallel arrays from the SVC_PANORAMA table
 * first, because setUI and then setContent size the grid from m_arrContentTitle. Each grid cell is
 * a prebuilt frame handed to CustomViewAdapter together with thumbnail URLs, file names and a
 * local folder. A tap uses its position to pick the URL and title at the same index. Three footer
 * buttons switch to sibling screens, while the fourth stays pressed for this screen.
 */
package com.en.oniontech.CDGAutoGuide.scene;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.en.oniontech.CDGAutoGuide.R;
import com.en.oniontech.CDGAutoGuide.module.database.DBContentQuery;
import com.en.oniontech.CDGAutoGuide.module.database.DBContext;
import com.en.oniontech.CDGAutoGuide.scene.component.adapter.CustomViewAdapter;
import com.en.oniontech.common.ui.DefaultActivity;

public class PanoramaView extends DefaultActivity implements View.OnClickListener, AdapterView.OnItemClickListener, DBContext
{
	/**
	 * Filled in the cursor's row order. Both branches of setPanoramaData give all four arrays the
	 * same length, so one position selects one panorama across them.
	 */
	private String[] m_arrContentTitle;
	private String[] m_arrPanoramaURL;
	private String[] m_arrThumImgURL;
	private String[] m_arrThumImgName;
	
	
	public PanoramaView()
	{
		super(PanoramaView.class.getSimpleName());
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene_panorama);
		setPanoramaData();
		setUI();
	}
	
	private void setUI()
	{
		findViewById(R.id.btn_title_search).setVisibility(View.GONE);
		findViewById(R.id.btn_title_top).setVisibility(View.GONE);
		
		((TextView)findViewById(R.id.title_center_text)).setText(R.string.panorama);
		Button btn = (Button)findViewById(R.id.gnb_depth2_info_btn1);
		btn.setOnClickListener(this);
		btn = (Button)findViewById(R.id.gnb_depth2_info_btn2);
		btn.setOnClickListener(this);
		btn = (Button)findViewById(R.id.gnb_depth2_info_btn3);
		btn.setOnClickListener(this);
		btn = (Button)findViewById(R.id.gnb_depth2_info_btn4);
		setContent();
	}
	@Override
	public void onResume()
	{
		super.onResume();
		// This runs on every resume, so the fourth footer button is shown pressed and ignores taps
		// each time the screen returns to the front.
		Button btn = (Button)findViewById(R.id.gnb_depth2_info_btn4);
		btn.setClickable(false);
		btn.setPressed(true);
	}
	
	private void setContent()
	{
	
		GridView grid = (GridView)findViewById(R.id.grid_panarama);
		
		// One cell is built per title up front, not by the adapter. Each cell stacks an 80dp frame
		// image under a centred 70dp loading image and a centred 70dp image with id 1000, the same
		// id passed to initAdapter below.
		RelativeLayout[] frame = new RelativeLayout[m_arrContentTitle.length];
		// applyDimension scales dp by screen density and the cast truncates, so at density 1.5,
		// 70dp gives 105 px and 80dp gives 120 px. This one params object is shared by the loading
		// and thumbnail views in every cell.
		final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, getResources().getDisplayMetrics()), 
				(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, getResources().getDisplayMetrics()));
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		for(int i=0; i<m_arrContentTitle.length; i++)
		{
			frame[i] = new RelativeLayout(m_AppContext);
			frame[i].setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
			ImageView over = new ImageView(m_AppContext);
			over.setLayoutParams(new AbsListView.LayoutParams(
					(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics()),
					(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics())));
			over.setScaleType(ImageView.ScaleType.FIT_XY);
			over.setImageBitmap(m_BitmapMgr.getBitmap(R.drawable.img_frame));
			frame[i].addView(over);
			
			ImageView imgloading = new ImageView(m_AppContext);
			imgloading.setLayoutParams(params);
			imgloading.setImageBitmap(m_BitmapMgr.getBitmap(R.drawable.sum_loding));
			imgloading.setScaleType(ImageView.ScaleType.FIT_XY);
			frame[i].addView(imgloading);
			
			ImageView img = new ImageView(m_AppContext);
			img.setLayoutParams(params);
			img.setId(1000);
			img.setScaleType(ImageView.ScaleType.FIT_XY);
			frame[i].addView(img);
		}
		CustomViewAdapter adapter = new CustomViewAdapter();
		// The URL and file-name arrays are index-aligned with frame, so grid positions match the
		// arrays read in onItemClick.
		adapter.initAdapter(frame, 1000, m_arrThumImgURL, "/sdcard/.com.en.oniontech.CDGAutoGuide/download/thum/pano/", m_arrThumImgName);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(this);
	}
	
	private void setPanoramaData()
	{
		//Spot DB Open
		m_DBMgr.openDB("SPOT", true);
		
		// An empty selection with null arguments selects every row. PANO_INDEX is requested but
		// not read below.
		Cursor cursor = m_DBMgr.DBQuery(new DBContentQuery("SVC_PANORAMA", new String[]{"PANO_INDEX",
				"PANO_SVC_URL_PATH", "PANO_THUMB_IMG_URL", "PANO_THUMB_IMG_FILENAME", "PANO_NAME"}, "", null));
		// Both branches close the cursor and the database before leaving.
		if ((cursor == null) ||!cursor.moveToFirst()) 
		{
			if (cursor != null)
				cursor.close();
			m_DBMgr.closeDB();
			// No rows: keep the arrays empty so the grid can still be built
			m_arrThumImgURL = new String[0];
			m_arrPanoramaURL = new String[0];
			m_arrContentTitle = new String[0];
			m_arrThumImgName = new String[0];
			return;
		}	
		else
		{
			// The loop reads exactly getCount rows and advances after each one, so it does not
			// need to check the result of moveToNext.
			int rowCount = cursor.getCount();
			int urlPathColumn = cursor.getColumnIndex("PANO_SVC_URL_PATH");
			int thumbUrlColumn = cursor.getColumnIndex("PANO_THUMB_IMG_URL");
			int thumbNameColumn = cursor.getColumnIndex("PANO_THUMB_IMG_FILENAME");
			int nameColumn = cursor.getColumnIndex("PANO_NAME");
			
			m_arrThumImgURL = new String[rowCount];
			m_arrPanoramaURL = new String[rowCount];
			m_arrContentTitle = new String[rowCount];
			m_arrThumImgName = new String[rowCount];
			
			for(int i=0; i<rowCount; i++)
			{
				m_arrPanoramaURL[i] = cursor.getString(urlPathColumn);
				m_arrThumImgURL[i] = cursor.getString(thumbUrlColumn);
				m_arrThumImgName[i] = cursor.getString(thumbNameColumn);
				m_arrContentTitle[i] = cursor.getString(nameColumn);
				cursor.moveToNext();
			}
			
			cursor.close();
			
			m_DBMgr.closeDB();
		}
	}
	
	
	@Override
	public void onBackPressed()
	{
		flush();
	}
	
	private void flush()
	{
		finish();
	}
	
	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.gnb_depth2_info_btn1:
		case R.id.gnb_depth2_info_btn3:
			// Buttons 1 and 3 share one case and choose Brochure or PuzzleSelect by id. The intent
			// declared here is reused by the next case, which assigns it before use.
			Intent intent = new Intent(m_AppContext, (v.getId()==R.id.gnb_depth2_info_btn1 ? Brochure.class : PuzzleSelect.class));
			startFootDepthPage(intent);
			break;
		case R.id.gnb_depth2_info_btn2:
			intent = new Intent(m_AppContext, GalleryView.class);
			startFootDepthPage(intent);
			break;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
			// position indexes the arrays filled in setPanoramaData. With three rows, positions 0
			// to 2 map to rows 0 to 2 in cursor order.
			Intent intent = new Intent(m_AppContext, DetailInfoGalleryPanorama.class);
			intent.putExtra("VIEW_TYPE", DetailInfoGalleryPanorama.VIEW_TYPE_WEB);
			intent.putExtra("PANORAMA_URL", m_arrPanoramaURL[position]);
			intent.putExtra("PANORAMA_TITLE", m_arrContentTitle[position]);
			startActivity(intent);
	}

	

}
