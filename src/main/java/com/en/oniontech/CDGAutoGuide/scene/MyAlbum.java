/*
 * Album screen built from the files in a fixed photo directory. setUI runs on every onResume, so
 * the grid is rebuilt from the directory's current listing each time the screen returns. Each grid
 * cell stacks a frame image under the photo, and tapping a cell passes the whole path list and the
 * tapped index to the album detail screen. The bottom tab buttons switch to the other "my info"
 * screens, and onBackPressed flushes the loaded photo bitmaps by their paths.
 */
package com.en.oniontech.CDGAutoGuide.scene;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.en.oniontech.CDGAutoGuide.R;
import com.en.oniontech.CDGAutoGuide.scene.component.adapter.CustomViewAdapter;
import com.en.oniontech.common.ui.DefaultActivity;

import java.io.File;

public class MyAlbum extends DefaultActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Full paths of the listed files, in the order File.list returned them; grid positions match
	 * these indices.
	 */
	private String[] m_arrImagePathList;

	/** Constructor */
	public MyAlbum() {
		super(MyAlbum.class.getSimpleName());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene_my_album);
	}

	/**
	 * Rebuilds the path list, the grid adapter and the tab listeners on each call.
	 */
	private void setUI() {
		((TextView) findViewById(R.id.title_center_text)).setText(R.string.my_album);
		findViewById(R.id.btn_title_search).setVisibility(View.GONE);
		findViewById(R.id.btn_title_top).setVisibility(View.GONE);

		String[] list = new File("/sdcard/.com.en.oniontech.CDGAutoGuide/photo/").list();

		// File.list returns null when the path is not a readable directory; an empty array then
		// yields an empty grid.
		if (list == null) {
			list = new String[0];
		}

		m_arrImagePathList = new String[list.length];
		for (int i = 0, nLength = list.length; i < nLength; i++) {
			m_arrImagePathList[i] = "/sdcard/.com.en.oniontech.CDGAutoGuide/photo/" + list[i];
		}

		GridView grid = (GridView) findViewById(R.id.grid_my_album);

		RelativeLayout[] component = new RelativeLayout[list.length];

		// This single centered 106x106 params object is shared by every photo view.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(106, 106);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);

		for (int i = 0; i < list.length; i++) {
			component[i] = new RelativeLayout(m_AppContext);
			component[i].setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));

			// Frame
			ImageView imgView = new ImageView(m_AppContext);
			imgView.setLayoutParams(new AbsListView.LayoutParams(120, 120));
			imgView.setScaleType(ImageView.ScaleType.FIT_XY);
			imgView.setImageBitmap(m_BitmapMgr.getBitmap(R.drawable.img_frame));
			component[i].addView(imgView);

			// Content
			imgView = new ImageView(m_AppContext);
			imgView.setLayoutParams(lp);
			// Loaded by full path; the second argument is passed through to BitmapManager
			// unchanged.
			imgView.setImageBitmap(m_BitmapMgr.getBitmap(m_arrImagePathList[i], 6));
			imgView.setScaleType(ImageView.ScaleType.FIT_XY);
			component[i].addView(imgView);
		}

		CustomViewAdapter adapter = new CustomViewAdapter();
		adapter.initAdapter(component);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(this);

		findViewById(R.id.gnb_depth2_my_info_btn2).setOnClickListener(this);
		findViewById(R.id.gnb_depth2_my_info_btn3).setOnClickListener(this);
		findViewById(R.id.gnb_depth2_my_info_btn4).setOnClickListener(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onResume() {
		super.onResume();

		View target = findViewById(R.id.gnb_depth2_my_info_btn1);
		// Marks the album tab as the current tab and stops it from being clicked again.
		target.setPressed(true);
		target.setClickable(false);

		setUI();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		Intent intent = null;
		switch (id) {
		case R.id.gnb_depth2_my_info_btn2:
			intent = new Intent(m_AppContext, MyCourse.class);
			break;
		case R.id.gnb_depth2_my_info_btn3:
			intent = new Intent(m_AppContext, MyBookmark.class);
			break;
		case R.id.gnb_depth2_my_info_btn4:
			intent = new Intent(m_AppContext, Setting.class);
			break;
		}

		if (intent != null) {
			startFootDepthPage(intent);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
		Intent intent = new Intent(m_AppContext, DetailInfoAlbum.class);
		// Passes the complete path array, so the detail screen can page through all photos
		// starting from the tapped index.
		intent.putExtra("ALBUM_RES_LIST", m_arrImagePathList);
		intent.putExtra("ALBUM_SELECT_INDEX", index);
		startNewDepthPage(intent);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onBackPressed() {
		finish();

		// Flushes the bitmaps by the same path strings that setUI used to load them, then drops
		// the list.
		m_BitmapMgr.flushBitmap(m_arrImagePathList);

		m_arrImagePathList = null;
	}
}
