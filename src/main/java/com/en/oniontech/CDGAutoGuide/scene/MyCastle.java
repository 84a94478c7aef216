/*
 * Hub screen for the personal section: onCreate loads the layout and wires six buttons, and
 * onClick turns each tap into a page change. The four menu buttons open the album, course,
 * bookmark and settings screens through startNewDepthPage. The first two top-bar buttons open the
 * castle info and guide screens through startFootDepthPage. The third top-bar button stands for
 * this screen and is shown pressed and disabled in onResume.
 */
package com.en.oniontech.CDGAutoGuide.scene;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.en.oniontech.CDGAutoGuide.R;
import com.en.oniontech.common.lang.LOG;
import com.en.oniontech.common.ui.DefaultActivity;

public class MyCastle extends DefaultActivity implements View.OnClickListener{

	public MyCastle() {
		super(MyCastle.class.getSimpleName());
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene_my_castle);
		setUI();
		
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// This screen is the third top-bar tab, so that button is shown selected and cannot be
		// tapped.
		Button myInfo = (Button) findViewById(R.id.gnb_depth1_btn3);
		myInfo.setPressed(true);
		myInfo.setClickable(false);
		
	}
	
	private void setUI() {
		Button myAlbum = (Button) findViewById(R.id.btn_mycastle_menu1);
		myAlbum.setOnClickListener(this);
		Button myTrace = (Button) findViewById(R.id.btn_mycastle_menu2);
		myTrace.setOnClickListener(this);
		Button myBookmark = (Button) findViewById(R.id.btn_mycastle_menu3);
		myBookmark.setOnClickListener(this);
		Button mySetting = (Button) findViewById(R.id.btn_mycastle_menu4);
		mySetting.setOnClickListener(this);
		
		Button castleInfoBtn = (Button) findViewById(R.id.gnb_depth1_btn1);
		castleInfoBtn.setOnClickListener(this);
		Button castleGuideBtn = (Button) findViewById(R.id.gnb_depth1_btn2);
		castleGuideBtn.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		
		// Only the menu cases set intent. The top-bar cases start their page inside the switch, so
		// the check below skips them.
		Intent intent = null;
		LOG.Log_DEV(TAG, "Click Action Button ID : " + v.getId());
		int id = v.getId();
		
		Intent newIntent;
		switch(id) {
		case R.id.gnb_depth1_btn1 :
		case R.id.gnb_depth1_btn2 :
			// Both top-bar ids share one case, and the ternary picks the target screen by id.
			newIntent = new Intent(m_AppContext, ((id == R.id.gnb_depth1_btn1) ? CastleInfo.class : CastleGuide.class));
			this.startFootDepthPage(newIntent);
			break;
		case R.id.btn_mycastle_menu1:
			intent = new Intent(m_AppContext, MyAlbum.class);
			break;
		case R.id.btn_mycastle_menu2:
			intent = new Intent(m_AppContext, MyCourse.class);
			break;
		case R.id.btn_mycastle_menu3:
			intent = new Intent(m_AppContext, MyBookmark.class);
			break;
		case R.id.btn_mycastle_menu4:
			intent = new Intent(m_AppContext, Setting.class);
			break;
		}
		
		if(intent != null) {
			
			this.startNewDepthPage(intent);
		}
		
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}
}
