/*
 * Lists the category 0 spot contents from the SPOT database, giving each row a title, a number and
 * a thumbnail, and opens StoryInfo for the tapped row. onCreate first loads the parallel arrays in
 * setDBData. setUI then inflates one row layout per content id and hands the rows and thumbnail
 * data to CustomViewAdapter. The IS_ADULT extra is read once and forwarded unchanged, and pressing
 * back disposes the adapter before finishing.
 */
package com.en.oniontech.CDGAutoGuide.scene;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.en.oniontech.CDGAutoGuide.R;
import com.en.oniontech.CDGAutoGuide.module.database.DBContentQuery;
import com.en.oniontech.CDGAutoGuide.module.database.DBContext;
import com.en.oniontech.CDGAutoGuide.scene.component.adapter.CustomViewAdapter;
import com.en.oniontech.common.resource.SoundManager;
import com.en.oniontech.common.ui.DefaultActivity;

public class DownLoad extends DefaultActivity implements View.OnClickListener, DBContext {

	private String[] m_arrFileNames;
	private String[] m_arrTitle;
	private String[] m_arrThumUrl;
	/**
	 * Defaults to 1 when the IS_ADULT extra is absent.
	 */
	private int m_nAdultValue;

	/**
	 * Starts as an empty array rather than null, so setUI can size its row array from it even when
	 * the query found nothing.
	 */
	private int[] m_arrConId = new int[0];
	
	private CustomViewAdapter m_Adapter;
	private RelativeLayout[] m_ListLayout;
	
	public DownLoad() {
		super(DownLoad.class.getSimpleName());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene_down_load);
		m_nAdultValue = getIntent().getIntExtra("IS_ADULT", 1);

		setDBData();
		setUI();
	}
	
	/**
	 * Fills four parallel arrays in cursor row order, so index i refers to the same content in
	 * each one. The arrays are only allocated when the query returns at least one row; until then
	 * m_arrConId is empty, so the list shows no rows.
	 */
	private void setDBData() {
		m_DBMgr.openDB("SPOT", true);
		// Only CON_ID and CON_TITLE are selected, for rows whose CON_CATEGORY is the string '0'.
		Cursor cursor =  m_DBMgr.DBQuery(new DBContentQuery("CON_SPOT_CONTENT"
				,	new String[] { "CON_ID", "CON_TITLE"}
				,	"CON_CATEGORY='0'"
				, null));
		
		if (cursor != null && cursor.moveToFirst()) {
			int nIndexConId = cursor.getColumnIndex("CON_ID");
			int nIndexTitle = cursor.getColumnIndex("CON_TITLE");
			
			m_arrThumUrl = new String[cursor.getCount()];
			m_arrTitle = new String[cursor.getCount()];
			m_arrConId = new int[cursor.getCount()];
			m_arrFileNames = new String[cursor.getCount()];
			
			for (int i = 0, n = cursor.getCount(); i < n; i++) {
				m_arrConId[i] = cursor.getInt(nIndexConId);
				m_arrTitle[i] = cursor.getString(nIndexTitle);
				
				// One gallery query runs per content row. Only the first gallery row's thumbnail
				// path and file name are kept, and a content with no gallery row leaves both
				// entries null.
				Cursor subCursor = m_DBMgr.DBQuery(new DBContentQuery("CON_IMAGE_GALLERY"
						,	new String[] { "CON_IMG_THUMB_URL_PATH", "CON_IMG_THUMB_FILENAME"}
						, "CON_ID='" + m_arrConId[i] + "'"
						, null));
				
				if (subCursor != null && subCursor.moveToFirst()) {
					m_arrThumUrl[i] = subCursor.getString(subCursor.getColumnIndex("CON_IMG_THUMB_URL_PATH"));
					m_arrFileNames[i] = subCursor.getString(subCursor.getColumnIndex("CON_IMG_THUMB_FILENAME"));
				}
				
				if ( subCursor != null ) {
					subCursor.close();
					subCursor = null;
				}
				
				cursor.moveToNext();
			}
			
			if ( cursor != null ) {
				cursor.close();
				cursor = null;
			}
		} else {
			if ( cursor != null ) {
				cursor.close();
				cursor = null;
			}
		}

		// The database is closed before setUI runs, so everything the list needs has already been
		// copied into the arrays.
		m_DBMgr.closeDB();
	}
	
	private void setUI() {
		findViewById(R.id.btn_title_top).setVisibility(View.GONE);
		findViewById(R.id.btn_title_search).setVisibility(View.GONE);
		
		TextView title = (TextView) findViewById(R.id.title_center_text);
		title.setText(R.string.list);
		
		ListView listView = (ListView) findViewById(R.id.listview_down_load);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		m_Adapter = new CustomViewAdapter();
		// One inflated row per content id, so the row count follows the length of m_arrConId.
		m_ListLayout = new RelativeLayout[m_arrConId.length];
		Button listBtn;
		
		for (int i = 0, n = m_ListLayout.length; i < n; i++) {
			m_ListLayout[i] = (RelativeLayout) inflater.inflate(R.layout.list_down_load_bar, null);
			listBtn= (Button) m_ListLayout[i].findViewById(R.id.btn_list_down_load_bar);
			// The row index is stored as the tag so onClick can map the button back to its entry
			// in m_arrConId.
			listBtn.setTag(i);
			listBtn.setOnClickListener(this);
			
			((TextView) m_ListLayout[i].findViewById(R.id.text_list_down_load_bar_title)).setText(m_arrTitle[i]);
			((TextView) m_ListLayout[i].findViewById(R.id.text_list_down_load_bar_num)).setText(i + 1 + "");
		}
		
		// The adapter receives the image view id, the URL array, the local thumbnail folder and
		// the file names. Index i of each array belongs to row i.
		m_Adapter.initAdapter(m_ListLayout
				,	R.id.imgview_list_down_load_bar_content
				,	m_arrThumUrl
				,	"/sdcard/.com.en.oniontech.CDGAutoGuide/download/thum/spot/"
				,	m_arrFileNames);
		
		listView.setAdapter(m_Adapter);
		
	}

	@Override
	public void onClick(View view) {

		int id = view.getId();
		switch (id) {
		case R.id.btn_list_down_load_bar : {
			int nIndex = (Integer) view.getTag();
			
			SoundManager sound = SoundManager.getInstance();
			// Any sound that is playing is stopped before moving to the story page.
			sound.stopSound();

			Intent intent = new Intent(m_AppContext, StoryInfo.class);
			// StoryInfo gets the chosen content id, an empty id list, call_page 1 and the adult
			// flag read in onCreate.
			intent.putExtra("con_id", m_arrConId[nIndex]);
			intent.putExtra("con_ids", new int[] { });
			intent.putExtra("call_page", 1);
			intent.putExtra("con_is_adult", m_nAdultValue);
			
			startNewDepthPage(intent);
		}	break;
		}
	}
	
	@Override
	public void onBackPressed() {
		flush();
	}

	private void flush() {
		// The window is hidden first. The adapter is then disposed and set to null, so it is
		// disposed at most once even if flush runs again.
		setVisible(false);

		if (m_Adapter != null) {
			m_Adapter.dispose();
			m_Adapter = null;
		}
		finish();
	}
}
