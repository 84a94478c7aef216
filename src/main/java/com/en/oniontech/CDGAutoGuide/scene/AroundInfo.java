/*
 * Shows one transport-map image in a zoomable view and releases that bitmap when the screen
 * closes. onCreate inflates the layout and setUI adds the ZoomView; every touch on the activity is
 * then forwarded to it. Back runs flush, which hides the window, frees the bitmap through the
 * shared bitmap manager and finishes.
 */
package com.en.oniontech.CDGAutoGuide.scene;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.en.oniontech.CDGAutoGuide.R;
import com.en.oniontech.CDGAutoGuide.scene.component.ZoomView;
import com.en.oniontech.common.ui.DefaultActivity;

/**
 * 주변관광 이미지를 확대보기 위한 액티비티<br>
 * <br>
 * @see DefaultActivity 
 * @see ZoomView 
 * @see Brochure
 */
public class AroundInfo extends DefaultActivity {
	
	private ZoomView m_ZoomView;
	/**
	 * 생성자 <br>
	 */
	public AroundInfo() { super(AroundInfo.class.getSimpleName()); }
	
	/**
	 * onCreate <br>
	 */
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene_around_info);
		
		setUI();
	}
	
	/**
	 * setUI <br>
	 */
	private void setUI()
	{
		findViewById(R.id.btn_title_search).setVisibility(View.GONE);	
		findViewById(R.id.btn_title_top).setVisibility(View.GONE);	
		((TextView)findViewById(R.id.title_center_text)).setText(R.string.public_transportation);	
		
		m_ZoomView = new ZoomView(m_AppContext, 2.0f);
		m_ZoomView.setImageBitmap(m_BitmapMgr.getBitmap(R.drawable.an_transportation_map));
		
		((LinearLayout)findViewById(R.id.layout_around_info)).addView(m_ZoomView);
	}

	/**
	 * onTouchEvent <br>
	 */
	public boolean onTouchEvent(MotionEvent event) 
	{
		// Returns true, so every touch counts as consumed once the zoom view has handled it.
		m_ZoomView.onTouchActionEvent(event);
		return true;
	}

	/**
	 * onBackPressed <br>
	 */
	public void onBackPressed()
	{
		flush();
	}
	
	/**
	 * flush <br>
	 */
	private void flush() 
	{	
		// Hidden before the bitmap is freed, so the window stops showing the image first.
		setVisible(false);
		m_BitmapMgr.flushBitmap(R.drawable.an_transportation_map);
		finish();
	}
}
