/*
 * Popup offering three search screens and a close button. onCreate reads the "con_is_adult" extra
 * into a field, and onClick turns the pressed button into an Intent for the matching search
 * screen, forwarding that value only to the story search. After starting the next screen it
 * finishes itself.
 */
package com.en.oniontech.CDGAutoGuide.scene;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.en.oniontech.CDGAutoGuide.R;

public class GuidePopUp extends Activity implements View.OnClickListener {
	
	
	/**
	 * Holds the "con_is_adult" value from the launching Intent; the default of 1 is always
	 * overwritten in onCreate.
	 */
	private int CON_IS_ADULT = 1;
	
	/**
	* @method : onCreate
	* @params : Bundle savedInstanceState
	* @return : void
	*/
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scen_guide_popup);
		
		
		Intent intent = getIntent();
		CON_IS_ADULT = intent.getExtras().getInt("con_is_adult");
		Button btn;
		
		btn = (Button)findViewById(R.id.btn_close);
		btn.setOnClickListener(this);
		
		btn = (Button)findViewById(R.id.btn_story);
		btn.setOnClickListener(this);
		
		btn = (Button)findViewById(R.id.btn_amenity);
		btn.setOnClickListener(this);
		
		btn = (Button)findViewById(R.id.btn_txt);
		btn.setOnClickListener(this);
	}

	/**
	* @method : onClick
	* @params : View v
	* @return : void
	*/
	@Override
	public void onClick(View v) {
		// Stays null for the close button, so only the three search buttons reach startActivity
		// below.
		Intent intent = null;
		switch (v.getId())
		{
		case R.id.btn_close:
			finish();
			break;
		case R.id.btn_story: // 스토리 검색
			intent = new Intent(GuidePopUp.this, SearchStory.class);
			intent.putExtra("con_is_adult", CON_IS_ADULT);
			break;
		case R.id.btn_amenity: // 편의시설 검색
			intent = new Intent(GuidePopUp.this, SearchConvenience.class);
			break;
		case R.id.btn_txt: // 글자 검색
			intent = new Intent(GuidePopUp.this, SearchTxt.class);
			break;
		}
		
		if( intent != null )
		{
			startActivity(intent);
			// Finishing right after startActivity means pressing back on the search screen skips
			// this popup.
			finish();
		}
	}

}
