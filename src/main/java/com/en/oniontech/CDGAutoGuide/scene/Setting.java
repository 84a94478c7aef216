/*
 * Settings screen: two checkboxes store a per-network auto-login flag, two buttons log in to or
 * out of Facebook or Twitter through the shared SNSManager, and three tab buttons open other
 * screens. The fourth tab is drawn pressed and made unclickable. Each login button's image follows
 * isLogin when built and again whenever the manager reports back through actionPerformed.
 */
package com.en.oniontech.CDGAutoGuide.scene;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.en.oniontech.CDGAutoGuide.R;
import com.en.oniontech.CDGAutoGuide.module.sns.SNSContext;
import com.en.oniontech.CDGAutoGuide.module.sns.SNSManager;
import com.en.oniontech.common.ui.DefaultActivity;
import com.en.oniontech.common.util.SharedPreperenceUtil;

public class Setting extends DefaultActivity implements SNSContext, View.OnClickListener, CompoundButton.OnCheckedChangeListener, SNSContext.SNSActionListener
{
	private CheckBox	m_CheckFacebook;
	private CheckBox	m_CheckTwitter;
	
	private Button		m_ButtonFacebook;
	private Button		m_ButtonTwitter;
	
	/**
	 * Obtained from SNSManager.getInstance, so login state is shared with the rest of the app.
	 */
	private SNSManager	m_SNSMgr;

	public Setting()
	{
		super(Setting.class.getSimpleName());
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene_setting);
		
		m_SNSMgr = SNSManager.getInstance();
		setUI();
	}
	
	private void setUI()
	{
		findViewById(R.id.btn_title_search).setVisibility(View.GONE);
		findViewById(R.id.btn_title_top).setVisibility(View.GONE);
		
		((TextView)findViewById(R.id.title_center_text)).setText(R.string.settings);
		
		m_CheckFacebook = (CheckBox)findViewById(R.id.check_setting_1);
		// The stored value is applied before the listener is attached, so this setChecked does not
		// write it back.
		m_CheckFacebook.setChecked(SharedPreperenceUtil.getInstance().getBooleanValue("FACEBOOK", "AUTO_LOGIN"));
		m_CheckFacebook.setOnCheckedChangeListener(this);
		m_CheckTwitter = (CheckBox)findViewById(R.id.check_setting_2);
		m_CheckTwitter.setChecked(SharedPreperenceUtil.getInstance().getBooleanValue("TWITTER", "AUTO_LOGIN"));
		m_CheckTwitter.setOnCheckedChangeListener(this);
		
		m_ButtonFacebook = (Button)findViewById(R.id.btn_setting_1);
		// Shows the logout image while logged in and the login image otherwise; actionPerformed
		// keeps it in step after later changes.
		m_ButtonFacebook.setBackgroundResource(m_SNSMgr.isLogin("FACEBOOK") ? R.drawable.logout_btn_selector : R.drawable.login_btn_selector);
		m_ButtonFacebook.setOnClickListener(this);
		m_ButtonTwitter = (Button)findViewById(R.id.btn_setting_2);
		// Same rule as the Facebook button, checked against "TWITTER".
		m_ButtonTwitter.setBackgroundResource(m_SNSMgr.isLogin("TWITTER") ? R.drawable.logout_btn_selector : R.drawable.login_btn_selector);
		m_ButtonTwitter.setOnClickListener(this);
		
		Button btn1 = (Button)findViewById(R.id.gnb_depth2_my_info_btn1);
		btn1.setOnClickListener(this);
		
		Button btn2 = (Button)findViewById(R.id.gnb_depth2_my_info_btn2);
		btn2.setOnClickListener(this);
		
		Button btn3 = (Button)findViewById(R.id.gnb_depth2_my_info_btn3);
		btn3.setOnClickListener(this);
		
		Button btn4 = (Button)findViewById(R.id.gnb_depth2_my_info_btn4);
		// Shown as the active tab and made unclickable, so it never reaches onClick.
		btn4.setPressed(true);
		btn4.setClickable(false);
	}
	
	/**
	 * Only calls super; the login buttons are not refreshed here.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onClick(View v)
	{
		Intent intent = null;
		
		switch(v.getId())
		{
			case R.id.gnb_depth2_my_info_btn1:
				intent = new Intent(m_AppContext, MyAlbum.class);
				break;
			case R.id.gnb_depth2_my_info_btn2:
				intent = new Intent(m_AppContext, MyCourse.class);
				break;
			case R.id.gnb_depth2_my_info_btn3:
				intent = new Intent(m_AppContext, MyBookmark.class);
				break;
			// Login and logout build no intent; the button image changes only when the SNS
			// callback reaches actionPerformed.
			case R.id.btn_setting_1:
				// Picks logout or login from the current state; this activity is passed as the
				// listener so actionPerformed hears the result.
				if(m_SNSMgr.isLogin("FACEBOOK"))
					m_SNSMgr.logoutSNS("FACEBOOK", this);
				else
					m_SNSMgr.loginSNS("FACEBOOK", this, this, false);
				break;
			case R.id.btn_setting_2:
				if(m_SNSMgr.isLogin("TWITTER"))
					m_SNSMgr.logoutSNS("TWITTER", this);
				else
					m_SNSMgr.loginSNS("TWITTER", this, this, false);
				break;
		}
		
		// Only the three tab buttons set an intent, and those open through startFootDepthPage.
		if(intent != null)
			startFootDepthPage(intent);
	}

	/**
	 * Each change is stored at once under the network name with key "AUTO_LOGIN".
	 */
	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
	{
		switch (compoundButton.getId())
		{
			case R.id.check_setting_1:
				SharedPreperenceUtil.getInstance().setBooleanValue("FACEBOOK", "AUTO_LOGIN", isChecked);
				break;
			case R.id.check_setting_2:
				SharedPreperenceUtil.getInstance().setBooleanValue("TWITTER", "AUTO_LOGIN", isChecked);
				break;
		}
	}
	
	/**
	 * action is not read; sub picks the button, and any value other than "FACEBOOK" updates the
	 * Twitter button.
	 */
	@Override
	public void actionPerformed(int action, final String sub)
	{
		// The view changes are posted to the UI thread, so they run there whichever thread
		// delivers the callback.
		this.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{	
				if(sub.equals("FACEBOOK"))
				{
					if(m_SNSMgr.isLogin("FACEBOOK"))
						m_ButtonFacebook.setBackgroundResource(R.drawable.logout_btn_selector);
					else
						m_ButtonFacebook.setBackgroundResource(R.drawable.login_btn_selector);
				}
				else
				{
					if(m_SNSMgr.isLogin("TWITTER"))
						m_ButtonTwitter.setBackgroundResource(R.drawable.logout_btn_selector);
					else
						m_ButtonTwitter.setBackgroundResource(R.drawable.login_btn_selector);
				}
			}
		});
		
	}

	/**
	 * Closes this screen by calling finish directly.
	 */
	@Override
	public void onBackPressed()
	{
		finish();
	}
}
