/*
 * Shows the castle information hub. Four menu buttons open the brochure, gallery, panorama and
 * puzzle screens, and two top-bar buttons switch to the guide and personal sections. Each resume
 * rotates the gallery and panorama thumbnails: it reads a saved index from shared preferences,
 * shows that image and stores the next index, so the thumbnails change on each visit. onClick maps
 * the tapped id to an Intent and passes it to one of two navigation helpers inherited from
 * DefaultActivity.
 */
package com.en.oniontech.CDGAutoGuide.scene;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.en.oniontech.CDGAutoGuide.R;
import com.en.oniontech.common.lang.LOG;
import com.en.oniontech.common.ui.DefaultActivity;
import com.en.oniontech.common.util.SharedPreperenceUtil;

public class CastleInfo extends DefaultActivity implements View.OnClickListener {
	/**
	 * onResume cycles through these thumbnail drawables. The stored index is wrapped against each
	 * array's length, so adding or removing an entry changes the rotation with no other edits.
	 */
	private final int[] m_GalleryThumIds = { R.drawable.gallery_main_img1, R.drawable.gallery_main_img2, R.drawable.gallery_main_img3 };
	private final int[] m_PanoramaThumIds = { R.drawable.panorama_main_img1, R.drawable.panorama_main_img2, R.drawable.panorama_main_img3 };
	
	public CastleInfo() {
		super(CastleInfo.class.getSimpleName());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene_castle_info);

		setUI();
	}

	/**
	 * User Interface를 설정한다.
	 */
	private void setUI() {
		Button btn = (Button) findViewById(R.id.btn_castleinfo_menu1);
		btn.setOnClickListener(this);
		btn = (Button) findViewById(R.id.btn_castleinfo_menu2);
		btn.setOnClickListener(this);
		btn = (Button) findViewById(R.id.btn_castleinfo_menu3);
		btn.setOnClickListener(this);
		btn = (Button) findViewById(R.id.btn_castleinfo_menu4);
		btn.setOnClickListener(this);

		btn = (Button) findViewById(R.id.gnb_depth1_btn2);
		btn.setOnClickListener(this);
		btn = (Button) findViewById(R.id.gnb_depth1_btn3);
		btn.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		SharedPreperenceUtil spMgr = SharedPreperenceUtil.getInstance();
		SharedPreferences pref = spMgr.getSharedPreference("SWAP_BUTTON_ID");
		
		int galleryIndex = pref.getInt("GALLERY_INDEX", 0);
		int panoramaIndex = pref.getInt("PANORAMA_INDEX", 0);
		
		LOG.Log_DEV(TAG, "galleryIndex : " + galleryIndex + ", panoramaIndex : " + panoramaIndex);
		
		// The first top-bar button stands for this screen, so it is held pressed and made
		// unclickable.
		Button btn = (Button) findViewById(R.id.gnb_depth1_btn1);
		btn.setPressed(true);
		btn.setClickable(false);
		
		SharedPreferences.Editor edite = pref.edit();
		
		// The stored value is one past the last image shown, so it can equal the array length. For
		// example, after image index 2 the stored 3 wraps here to 0, img1 is shown and 1 is saved.
		if(galleryIndex >= m_GalleryThumIds.length) {
			galleryIndex = 0;
		}
		((ImageView)findViewById(R.id.imgview_castle_info_gallery)).setImageBitmap(m_BitmapMgr.getBitmap(m_GalleryThumIds[galleryIndex]));
		
		// Saving index + 1 is what advances the rotation for the next resume. The panorama index
		// below follows the same pattern.
		edite.putInt("GALLERY_INDEX", galleryIndex + 1);
		edite.commit();
		
		if(panoramaIndex >= m_PanoramaThumIds.length) {
			panoramaIndex = 0;
		}
		((ImageView)findViewById(R.id.imgview_castle_info_panorama)).setImageBitmap(m_BitmapMgr.getBitmap(m_PanoramaThumIds[panoramaIndex]));
	
		edite.putInt("PANORAMA_INDEX", panoramaIndex + 1);
		edite.commit();
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		int id = v.getId();

		switch (id) {
		/*
		 * Depth 1 GNB Button
		 */
		case R.id.gnb_depth1_btn2:
			intent = new Intent(m_AppContext, CastleGuide.class);
			break;

		/*
		 * Depth 1 GNB Button
		 */
		case R.id.gnb_depth1_btn3:
			intent = new Intent(m_AppContext, MyCastle.class);
			break;

		/*
		 * CastleInfo Menu
		 */
		case R.id.btn_castleinfo_menu1:
			intent = new Intent(m_AppContext, Brochure.class);
			break;

		case R.id.btn_castleinfo_menu2:
		case R.id.btn_castleinfo_menu3:
			// Both buttons share one case. The gallery view gets GALLERY_UI_INDEX 0 and the
			// panorama view gets 1.
			if (id == R.id.btn_castleinfo_menu2) {
				intent = new Intent(m_AppContext, GalleryView.class);
				intent.putExtra("GALLERY_UI_INDEX", 0);
			} else {
				intent = new Intent(m_AppContext, PanoramaView.class);
				intent.putExtra("GALLERY_UI_INDEX", 1);
			}
			break;
		case R.id.btn_castleinfo_menu4:
			intent = new Intent(m_AppContext, PuzzleSelect.class);
			break;
		}

		// Top-bar destinations open through startFootDepthPage, and menu destinations open through
		// startNewDepthPage.
		if (id == R.id.gnb_depth1_btn2 || id == R.id.gnb_depth1_btn3) {
			startFootDepthPage(intent);
		} else {
			startNewDepthPage(intent);
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}
}
