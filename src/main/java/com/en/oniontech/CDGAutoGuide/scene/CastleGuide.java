/*
 * Shows the castle guide menu with a checkbox whose state is kept in shared preferences under
 * AUTO_CHECK and AUTO_LOGIN. IS_CHECKED mirrors that checkbox as 1 or 0: setUI sets it from the
 * stored value and each change updates it. The castle-map button passes it to DetailMap as
 * is_auto, together with con_is_adult 1. Tab buttons 1 and 3 open the other tabs through
 * startFootDepthPage, and tab 2, this screen, is kept pressed and unclickable.
 */
package com.en.oniontech.CDGAutoGuide.scene;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.en.oniontech.CDGAutoGuide.R;
import com.en.oniontech.common.ui.DefaultActivity;
import com.en.oniontech.common.util.SharedPreperenceUtil;

/**
 * 고성가이드 목록화면을 보여주기위한 클래스<br>
 * <br>
 * @see DefaultActivity 
 * @see CastleInfo 
 * @see MyCastle
 * @see DetailMap
 */
public class CastleGuide extends DefaultActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener 
{
	public static final String AUTO_CHECK = "AUTOCHECK";
	private int	CON_ADULT_TRUE = 1;
	private int CON_ADULT_FALSE= 2;
	/**
	 * 1 or 0 copy of the checkbox; the starting 1 is overwritten in setUI before any click can
	 * read it.
	 */
	private int IS_CHECKED = 1;
	
	/**
	 * 생성자 <br>
	 */
	public CastleGuide() { super(CastleGuide.class.getSimpleName()); }
	
	/**
	 * onCreate <br>
	 */
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene_castle_guide);
		
		setUI();

	}
	
	@Override
	protected void onResume(){
		super.onResume();
		
		Button btn = (Button)findViewById(R.id.gnb_depth1_btn2);
		btn.setPressed(true);
		btn.setClickable(false);
	}
	
	/**
	 * onBackPressed <br>
	 */
	public void onBackPressed()
	{
		finish();
	}
	
	/**
	 * setUI <br>
	 */
	private void setUI()
	{
		Button btn = (Button)findViewById(R.id.btn_castleguide_menu1);
		btn.setOnClickListener(this);

		CheckBox btn_check = (CheckBox)findViewById(R.id.check_castleguide);
		
		// The saved value is applied before the listener is attached, so restoring it does not
		// write back to preferences.
		btn_check.setChecked(SharedPreperenceUtil.getInstance().getBooleanValue(AUTO_CHECK, "AUTO_LOGIN"));
		btn_check.setOnCheckedChangeListener(this);
		
		btn_check.setOnCheckedChangeListener(this);
		if(SharedPreperenceUtil.getInstance().getBooleanValue(AUTO_CHECK, "AUTO_LOGIN"))
			IS_CHECKED = 1;
		else
			IS_CHECKED = 0;
		
		btn = (Button)findViewById(R.id.gnb_depth1_btn1);
		btn.setOnClickListener(this);
		btn = (Button)findViewById(R.id.gnb_depth1_btn2);
		btn.setClickable(false);
		btn = (Button)findViewById(R.id.gnb_depth1_btn3);
		btn.setOnClickListener(this);
	}

	/**
	 * onCheckedChanged <br>
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
	{
		SharedPreperenceUtil.getInstance().setBooleanValue(AUTO_CHECK, "AUTO_LOGIN", isChecked);
		if(isChecked)
			IS_CHECKED = 1;
		else
			IS_CHECKED = 0;
	}

	/**
	 * onClick <br>
	 */
	@Override
	public void onClick(View v) 
	{
		Intent intent = null;
		
		int id = v.getId();
		switch(id)
		{
			case R.id.gnb_depth1_btn1:
			case R.id.gnb_depth1_btn3:
				intent = new Intent(m_AppContext, id == R.id.gnb_depth1_btn1 ? CastleInfo.class : MyCastle.class );
				startFootDepthPage(intent);
				return;
				
			// Falls through to default, which only breaks, so the intent with both extras reaches
			// startNewDepthPage.
			case R.id.btn_castleguide_menu1:	// 고성지도 버튼
				intent = new Intent(m_AppContext, DetailMap.class);
				intent.putExtra("con_is_adult", CON_ADULT_TRUE);
				intent.putExtra("is_auto", IS_CHECKED);
			default: break;
		}
		
		if(intent != null) startNewDepthPage(intent);
	}
}
