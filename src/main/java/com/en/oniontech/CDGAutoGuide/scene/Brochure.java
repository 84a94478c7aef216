/*
 * Shows the digital brochure menu and starts a screen for each button. setUI links five menu
 * buttons and three tab buttons to the one onClick. onResume marks the first tab as pressed and
 * unclickable, since it is the current page. Menu buttons open pages through startNewDepthPage,
 * while tab buttons use startFootDepthPage and return early.
 */
package com.en.oniontech.CDGAutoGuide.scene;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.en.oniontech.CDGAutoGuide.R;
import com.en.oniontech.common.ui.DefaultActivity;

/**
 * 디지털 브로셔에서 필요한 화면들을 보여주기위한 클래스<br>
 * <br>
 * @see DefaultActivity 
 * @see DetailInfoZoom 
 * @see GalleryView
 * @see PuzzleSelect
 */
public class Brochure extends DefaultActivity implements View.OnClickListener 
{
	/**
	 * 생성자 <br>
	 */
	public Brochure() { super(Brochure.class.getSimpleName()); }
	
	/**
	 * onCreate <br>
	 */
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene_brochure);
		setUI();	
	}
	
	/**
	 * onResume <br>
	 */
	public void onResume()
	{
		super.onResume();
		// Marks this tab as the selected one. It is done in onResume so the state comes back each
		// time the screen returns.
		Button btn = (Button)findViewById(R.id.gnb_depth2_info_btn1);
		btn.setClickable(false);
		btn.setPressed(true);
	}
	
	/**
	 * setUI <br>
	 */
	private void setUI()
	{
		((TextView)findViewById(R.id.title_center_text)).setText(R.string.digital_info);	
		findViewById(R.id.btn_title_search).setVisibility(View.GONE);	
		findViewById(R.id.btn_title_top).setVisibility(View.GONE);
		
		
		Button btn = (Button)findViewById(R.id.btn_brochure_menu1);
		btn.setOnClickListener(this);
		btn = (Button)findViewById(R.id.btn_brochure_menu2);
		btn.setOnClickListener(this);
		btn = (Button)findViewById(R.id.btn_brochure_menu3);
		btn.setOnClickListener(this);
		btn = (Button)findViewById(R.id.btn_brochure_menu4);
		btn.setOnClickListener(this);
		btn = (Button)findViewById(R.id.btn_brochure_menu5);
		btn.setOnClickListener(this);
		
		btn = (Button)findViewById(R.id.gnb_depth2_info_btn2);
		btn.setOnClickListener(this);
		btn = (Button)findViewById(R.id.gnb_depth2_info_btn3);
		btn.setOnClickListener(this);
		btn = (Button)findViewById(R.id.gnb_depth2_info_btn4);
		btn.setOnClickListener(this);
	}

	/**
	 * onClick <br>
	 */
	@Override
	public void onClick(View v) 
	{
		Intent intent = null;
		int id = v.getId();
		// Menu buttons 1 to 3 share DetailInfoZoom and differ only in CONTENT_INDEX; for example,
		// menu2 sends 1. Any id not listed leaves intent null, so nothing starts.
		switch(id)
		{
			case R.id.btn_brochure_menu1:	// 메뉴 버튼
			case R.id.btn_brochure_menu2:
			case R.id.btn_brochure_menu3:
				intent = new Intent(m_AppContext, DetailInfoZoom.class);	
				int index = 0;
				switch(id)
				{
					case R.id.btn_brochure_menu1: index = 0; break;
					case R.id.btn_brochure_menu2: index = 1; break;
					// Only menu3 can reach default here, because the outer cases let in just the
					// three menu ids.
					default: index = 2; break;
				}
				intent.putExtra("CONTENT_INDEX", index);
				break;
			case R.id.btn_brochure_menu4:
				intent = new Intent(m_AppContext, MovieSelect.class);	
				break;
			case R.id.btn_brochure_menu5:
				intent = new Intent(m_AppContext, AroundInfo.class);	
				break;
				
			// Tab buttons return before the new-depth start at the end, so each tab click starts
			// exactly one activity, through startFootDepthPage.
			case R.id.gnb_depth2_info_btn2:
			case R.id.gnb_depth2_info_btn3:
				intent = new Intent(m_AppContext, id == R.id.gnb_depth2_info_btn2 ? GalleryView.class : PuzzleSelect.class );
				startFootDepthPage(intent);
				return;
			case R.id.gnb_depth2_info_btn4:
				intent = new Intent(m_AppContext, PanoramaView.class);
				intent.putExtra("GALLERY_UI_INDEX", 1);
				startFootDepthPage(intent);
				return;
			default: break;
		}
		
		// Reached by menu buttons 1 to 5 only; the null check covers ids that matched no case.
		if(intent != null) startNewDepthPage(intent);
	}
	
	/**
	 * onBackPressed <br>
	 */
	@Override
	public void onBackPressed() 
	{
		finish();
	}
}
