/*
 * Shows a grid of 51 gallery thumbnails read from the app's download res folder, and opens the
 * full image list in DetailInfoGalleryPanorama at the tapped position. It also wires a row of four
 * navigation buttons. The first, third and fourth open Brochure, PuzzleSelect and PanoramaView,
 * while the second stands for this screen and is kept pressed and unclickable. onCreate calls
 * setUI, which sets the title and buttons and then calls setContent to build one framed cell per
 * thumbnail and attach the cells to a CustomViewAdapter.
 */
package com.en.oniontech.CDGAutoGuide.scene;

import android.content.Intent;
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
import com.en.oniontech.CDGAutoGuide.module.database.DBContext;
import com.en.oniontech.CDGAutoGuide.scene.component.adapter.CustomViewAdapter;
import com.en.oniontech.common.ui.DefaultActivity;

public class GalleryView extends DefaultActivity implements View.OnClickListener, AdapterView.OnItemClickListener, DBContext {

	/**
	 * Entry i is the thumbnail of m_ImgFileNameList[i]. Both arrays must keep the same length and
	 * order, because the tapped grid position is used as an index into m_ImgFileNameList.
	 */
	private final String [] m_ThumbFileNameList = {	// [51]
		"gallery_img1_s.png"
		, "gallery_img2_s.png"
		, "gallery_img3_s.png"
		, "gallery_img4_s.png"
		, "gallery_img5_s.png"
		, "gallery_img6_s.png"
		, "gallery_img7_s.png"
		, "gallery_img8_s.png"
		, "gallery_img9_s.png"
		, "gallery_img10_s.png"
		, "gallery_img11_s.png"
		, "gallery_img12_s.png"
		, "gallery_img13_s.png"
		, "gallery_img14_s.png"
		, "gallery_img15_s.png"
		, "gallery_img16_s.png"
		, "gallery_img17_s.png"
		, "gallery_img18_s.png"
		, "gallery_img19_s.png"
		, "gallery_img20_s.png"
		, "gallery_img21_s.png"
		, "gallery_img22_s.png"
		, "gallery_img23_s.png"
		, "gallery_img24_s.png"
		, "gallery_img25_s.png"
		, "gallery_img26_s.png"
		, "gallery_img27_s.png"
		, "gallery_img28_s.png"
		, "gallery_img29_s.png"
		, "gallery_img30_s.png"
		, "gallery_img31_s.png"
		, "gallery_img32_s.png"
		, "gallery_img33_s.png"
		, "gallery_img34_s.png"
		, "gallery_img35_s.png"
		, "gallery_img36_s.png"
		, "gallery_img37_s.png"
		, "gallery_img38_s.png"
		, "gallery_img39_s.png"
		, "gallery_img40_s.png"
		, "gallery_img41_s.png"
		, "gallery_img42_s.png"
		, "gallery_img43_s.png"
		, "gallery_img44_s.png"
		, "gallery_img45_s.png"
		, "gallery_img46_s.png"
		, "gallery_img47_s.png"
		, "gallery_img48_s.png"
		, "gallery_img49_s.png"
		, "gallery_img50_s.png"
		, "gallery_img51_s.png"
	};

	/**
	 * Full-size file names, passed whole to the detail screen together with the selected index.
	 */
	private final String [] m_ImgFileNameList = {  
		  "gallery_img1.png"
	    , "gallery_img2.png"
	    , "gallery_img3.png"
	    , "gallery_img4.png"
	    , "gallery_img5.png"
	    , "gallery_img6.png"
	    , "gallery_img7.png"
	    , "gallery_img8.png"
	    , "gallery_img9.png"
	    , "gallery_img10.png"
	    , "gallery_img11.png"
	    , "gallery_img12.png"
	    , "gallery_img13.png"
	    , "gallery_img14.png"
	    , "gallery_img15.png"
	    , "gallery_img16.png"
	    , "gallery_img17.png"
	    , "gallery_img18.png"
	    , "gallery_img19.png"
	    , "gallery_img20.png"
	    , "gallery_img21.png"
	    , "gallery_img22.png"
	    , "gallery_img23.png"
	    , "gallery_img24.png"
	    , "gallery_img25.png"
	    , "gallery_img26.png"
	    , "gallery_img27.png"
	    , "gallery_img28.png"
	    , "gallery_img29.png"
	    , "gallery_img30.png"
	    , "gallery_img31.png"
	    , "gallery_img32.png"
	    , "gallery_img33.png"
	    , "gallery_img34.png"
	    , "gallery_img35.png"
	    , "gallery_img36.png"
	    , "gallery_img37.png"
	    , "gallery_img38.png"
	    , "gallery_img39.png"
	    , "gallery_img40.png"
	    , "gallery_img41.png"
	    , "gallery_img42.png"
	    , "gallery_img43.png"
	    , "gallery_img44.png"
	    , "gallery_img45.png"
	    , "gallery_img46.png"
	    , "gallery_img47.png"
	    , "gallery_img48.png"
	    , "gallery_img49.png"
	    , "gallery_img50.png"
	    , "gallery_img51.png"
	};

	public GalleryView() {
		super(GalleryView.class.getSimpleName());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene_gallery);
		setUI();
	}

	private void setUI() {

		findViewById(R.id.btn_title_search).setVisibility(View.GONE);
		findViewById(R.id.btn_title_top).setVisibility(View.GONE);
		
		TextView title = (TextView) findViewById(R.id.title_center_text);
		title.setText(R.string.gallery);

		Button btnInfo1 = (Button) findViewById(R.id.gnb_depth2_info_btn1);
		btnInfo1.setOnClickListener(this);

		// btnInfo2 gets no click listener here; onResume sets its pressed look.
		Button btnInfo2 = (Button) findViewById(R.id.gnb_depth2_info_btn2);

		Button btnInfo3 = (Button) findViewById(R.id.gnb_depth2_info_btn3);
		btnInfo3.setOnClickListener(this);

		Button btnInfo4 = (Button) findViewById(R.id.gnb_depth2_info_btn4);
		btnInfo4.setOnClickListener(this);
		setContent();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// This runs on every resume, so the button shows this screen as selected and stays
		// unclickable each time the activity returns to the foreground.
		Button btnInfo2 = (Button) findViewById(R.id.gnb_depth2_info_btn2);
		btnInfo2.setClickable(false);
		btnInfo2.setPressed(true);
	}

	private void setContent() {
		GridView grid = (GridView) findViewById(R.id.grid_gallery);

		// Cells are built up front into a plain array, each holding a frame image with the
		// thumbnail on top of it.
		RelativeLayout [] frame = new RelativeLayout[m_ThumbFileNameList.length];
		
		// The 70dp square is converted to pixels with the screen density, for example 140px at a
		// density of 2.0. This one params object is shared by every thumbnail, and each thumbnail
		// is centred in its cell.
		RelativeLayout.LayoutParams imgParam = new RelativeLayout.LayoutParams(
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70.0f, getResources().getDisplayMetrics())
			,	(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70.0f, getResources().getDisplayMetrics()));
		
		imgParam.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		ImageView img, over;
		
		for (int i = 0; i < m_ThumbFileNameList.length; i++) {
			frame[i] = new RelativeLayout(m_AppContext);
			
			// Cells use AbsListView.LayoutParams because the GridView is their parent.
			// Wrap_content lets each cell take the size of its 80dp frame.
			frame[i].setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.WRAP_CONTENT
				,	AbsListView.LayoutParams.WRAP_CONTENT));
			
			over = new ImageView(m_AppContext);
			// The frame is 80dp square, 10dp larger than the thumbnail on each axis, so the
			// centred thumbnail leaves a 5dp border of frame on every side.
			over.setLayoutParams(new AbsListView.LayoutParams(
					(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80.0f, getResources().getDisplayMetrics())
				,	(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80.0f, getResources().getDisplayMetrics())));
			over.setScaleType(ImageView.ScaleType.FIT_XY);
			// The frame is added before the thumbnail, so the thumbnail is drawn on top of it.
			over.setImageBitmap(m_BitmapMgr.getBitmap(R.drawable.img_frame));
			frame[i].addView(over);
			
			img = new ImageView(m_AppContext);
			img.setLayoutParams(imgParam);
			// Each thumbnail is loaded by appending its file name to the fixed download res
			// folder, rather than from a drawable resource.
			img.setImageBitmap(m_BitmapMgr.getBitmap("/sdcard/.com.en.oniontech.CDGAutoGuide/download/res/" + m_ThumbFileNameList[i]));
			img.setScaleType(ImageView.ScaleType.FIT_XY);
			frame[i].addView(img);
		}
		
		CustomViewAdapter adapter = new CustomViewAdapter();
		// All 51 cells and their bitmaps exist before the grid is shown, and the adapter is given
		// only these views.
		adapter.initAdapter(frame);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(this);
	}

	@Override
	public void onBackPressed() {
		flush();

	}

	private void flush() {
		// flush only finishes the activity; no bitmaps are released here.
		finish();
	}

	@Override
	public void onClick(View view) {

		Intent intent = null;

		int id = view.getId();
		switch (id) {
		case R.id.gnb_depth2_info_btn1 :
		// Buttons 1 and 3 share one branch, where the check on id picks Brochure or PuzzleSelect.
		case R.id.gnb_depth2_info_btn3 : {
			intent = new Intent(m_AppContext,
					id == R.id.gnb_depth2_info_btn1 ? Brochure.class : PuzzleSelect.class);
			
			startFootDepthPage(intent);
		}	break;
		case R.id.gnb_depth2_info_btn4 :
			{
				intent = new Intent(m_AppContext,PanoramaView.class );
				// PanoramaView gets GALLERY_UI_INDEX set to 1, while Brochure and PuzzleSelect get
				// no extras.
				intent.putExtra("GALLERY_UI_INDEX", 1);
				startFootDepthPage(intent);
			}break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
		Intent intent = new Intent(m_AppContext, DetailInfoGalleryPanorama.class);
		// The grid position equals the array index, because the grid items are built in
		// m_ThumbFileNameList order.
		intent.putExtra("VIEW_TYPE", DetailInfoGalleryPanorama.VIEW_TYPE_GALLERY);
		intent.putExtra("VIEW_RES_ARRAY", m_ImgFileNameList);
		// The index comes straight from the grid, so it runs from 0 to 50 for these 51 items. For
		// example, tapping the first cell sends 0, which selects gallery_img1.png in the array
		// sent.
		intent.putExtra("SELECT_GALLERY_INDEX", index);

		// Plain startActivity is used here, whereas the navigation buttons go through
		// startFootDepthPage.
		startActivity(intent);
	}
}
