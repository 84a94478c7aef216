/*
 * Shows the saved bookmarks as a list and lets the user open, read or delete each one. The
 * bookmark ids live in shared preferences as one "|"-separated string. setData turns that string
 * into parallel arrays indexed by list position, looking up each id's title, guide text and
 * thumbnail in the SPOT database. setUI then builds one row per entry from those arrays. Each row
 * button carries its position as a tag, so onClick maps a tap back to the same index in
 * m_arrConIds; deleting rewrites the stored string and runs setData then setUI again.
 */
package com.en.oniontech.CDGAutoGuide.scene;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.en.oniontech.common.lang.LOG;
import com.en.oniontech.common.ui.DefaultActivity;
import com.en.oniontech.common.util.SharedPreperenceUtil;

public class MyBookmark extends DefaultActivity implements DBContext, View.OnClickListener{
	
	/**
	 * Built anew on each setUI call that has data; flush disposes it and sets the field back to
	 * null.
	 */
	private CustomViewAdapter m_Adapter;
	/**
	 * Parallel arrays with one slot per stored id, in stored order. They stay null if no list was
	 * stored when the screen was created, which setUI uses to skip building the list.
	 */
	private String[] m_arrTitle;
	private String[] m_arrContent;
	private String[] m_arrThumImgURL;
	private int[] m_arrConIds;
	private String[] m_arrThumFileNames;
	
	public MyBookmark() {
		super(MyBookmark.class.getSimpleName());
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene_my_bookmark);
		
		setData();
		setUI();
	}
	
	private void setData(){
		
		// Null when no bookmark list has been stored; then the arrays keep their previous values,
		// which are null on first create.
		String strIndexs = SharedPreperenceUtil.getInstance().getStringValue("BOOK_MARK_ID", "MARK_LIST");
		
		if(strIndexs != null){
			
			// split takes a regular expression, so the bar is escaped; "12|34" yields two entries.
			String[] arrIndex = strIndexs.split("\\|");
			int Num = arrIndex.length;
			
			m_arrTitle = new String[Num];
			m_arrContent = new String[Num];
			m_arrThumImgURL = new String[Num];
			m_arrConIds = new int[Num];
			m_arrThumFileNames = new String[Num];
			
			// The database is opened once for the whole loop and closed only after it.
			m_DBMgr.openDB("SPOT", true);
			
			DBContentQuery tmpQuery;
			
			Cursor tmpCursor;
			
			for(int iLoop=0; iLoop < Num; iLoop++ ){
				
				// parseInt throws NumberFormatException on an entry that is not a whole number,
				// which ends setData at that entry.
				m_arrConIds[iLoop] = Integer.parseInt(arrIndex[iLoop]);
				// The id is quoted into the selection string, and only the first returned row is
				// read.
				tmpQuery = new DBContentQuery("CON_SPOT_CONTENT", new String[] {"CON_ID", "CON_TITLE"}, 
						"CON_ID='" + arrIndex[iLoop] + "'", null);
				
				tmpCursor = m_DBMgr.DBQuery(tmpQuery);
				
				// A slot whose id matches no row keeps its stored id and a null title, text and
				// thumbnail.
				if(tmpCursor != null && tmpCursor.moveToFirst()){
					
					int iColumnIndex_id = tmpCursor.getColumnIndex("CON_ID");
					int iColumnIndex_title = tmpCursor.getColumnIndex("CON_TITLE");
					
					// Replaces the parsed id with the value stored in the matching row.
					m_arrConIds[iLoop] = tmpCursor.getInt(iColumnIndex_id);
					m_arrTitle[iLoop] = tmpCursor.getString(iColumnIndex_title);
					
					// Each cursor is closed before tmpCursor is reassigned to the next query, so
					// no earlier cursor is left open.
					tmpCursor.close();
					
					// The guide text is queried only when the title row exists, and the thumbnail
					// only when the guide text row exists. A missing guide text therefore leaves
					// both text and thumbnail null for that slot.
					tmpQuery = new DBContentQuery("CON_SPOT_CONTENT_TEXT", new String[] {"CON_GUIDE_TITLE"}, 
							"CON_ID='" + m_arrConIds[iLoop] + "'", null);
					
					tmpCursor = m_DBMgr.DBQuery(tmpQuery);
					
					if(tmpCursor != null && tmpCursor.moveToFirst()){
						
						int iColumnIndex = tmpCursor.getColumnIndex("CON_GUIDE_TITLE");
						
						m_arrContent[iLoop] = tmpCursor.getString(iColumnIndex);
						
						tmpCursor.close();
						
						// Only the first gallery row for the id supplies the thumbnail URL and
						// file name.
						tmpQuery = new DBContentQuery("CON_IMAGE_GALLERY", new String[] {"CON_IMG_THUMB_URL_PATH", "CON_IMG_THUMB_FILENAME"}, 
								"CON_ID='" + m_arrConIds[iLoop] + "'", null);
						
						tmpCursor = m_DBMgr.DBQuery(tmpQuery);
						
						if(tmpCursor != null && tmpCursor.moveToFirst()){
							
							int iColumnIndex_url = tmpCursor.getColumnIndex("CON_IMG_THUMB_URL_PATH");
							int iColumnIndex_fileName = tmpCursor.getColumnIndex("CON_IMG_THUMB_FILENAME");
							
							m_arrThumImgURL[iLoop] = tmpCursor.getString(iColumnIndex_url);
							m_arrThumFileNames[iLoop] = tmpCursor.getString(iColumnIndex_fileName);
							tmpCursor.close();
							
						}else if(tmpCursor != null){
							
							tmpCursor.close();
						}
						
					}else if(tmpCursor != null){
						
						tmpCursor.close();
					}
					
				}else if(tmpCursor != null){
					
					tmpCursor.close();
				}
			}
			
			m_DBMgr.closeDB();
		}
		
	}
	
	/**
	 * Sets the title bar and wires tab buttons 1, 2 and 4; tab 3 is this screen and is handled in
	 * onResume. When setData produced arrays, it inflates one row per bookmark and hands the rows
	 * to a new CustomViewAdapter.
	 */
	private void setUI(){
		
		((TextView)findViewById(R.id.title_center_text)).setText(R.string.my_bookmark);
		
		findViewById(R.id.btn_title_search).setVisibility(View.GONE);
		findViewById(R.id.btn_title_top).setVisibility(View.GONE);
		
		Button myAlbum = (Button)findViewById(R.id.gnb_depth2_my_info_btn1);
		myAlbum.setOnClickListener(this);
		
		Button myTrace = (Button)findViewById(R.id.gnb_depth2_my_info_btn2);
		myTrace.setOnClickListener(this);
		
		Button mySetting = (Button)findViewById(R.id.gnb_depth2_my_info_btn4);
		mySetting.setOnClickListener(this);
		
		// Null only when no list was stored on the first load; then no adapter is set.
		if(m_arrTitle != null){
			
			ListView listView = (ListView)findViewById(R.id.listview_my_bookmark);
			m_Adapter = new CustomViewAdapter();
			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			RelativeLayout[] tmpListLayout = new RelativeLayout[m_arrTitle.length];
			
			int Num = m_arrTitle.length;
			for(int iLoop=0; iLoop<Num; iLoop++){
				tmpListLayout[iLoop] = (RelativeLayout)inflater.inflate(R.layout.list_bookmark_bar, null);
				
				((TextView)tmpListLayout[iLoop].findViewById(R.id.text_list_bookmark_bar_title)).setText(m_arrTitle[iLoop]);
				((TextView)tmpListLayout[iLoop].findViewById(R.id.text_list_bookmark_bar_content)).setText(m_arrContent[iLoop]);
				
				Button BM_NavInfo_Bar_Btn1 = (Button)tmpListLayout[iLoop].findViewById(R.id.btn_list_bookmark_bar_1);
				// The tag is the row's index into the parallel arrays. All three buttons of a row
				// share it, and onClick reads it back.
				BM_NavInfo_Bar_Btn1.setTag(iLoop);
				BM_NavInfo_Bar_Btn1.setOnClickListener(this);
				
				Button BM_NavInfo_Bar_Btn2 = (Button)tmpListLayout[iLoop].findViewById(R.id.btn_list_bookmark_bar_2);
				BM_NavInfo_Bar_Btn2.setTag(iLoop);
				BM_NavInfo_Bar_Btn2.setOnClickListener(this);
				
				Button BM_NavInfo_Bar_Btn3 = (Button)tmpListLayout[iLoop].findViewById(R.id.btn_list_bookmark_bar_3);
				BM_NavInfo_Bar_Btn3.setTag(iLoop);
				BM_NavInfo_Bar_Btn3.setOnClickListener(this);
			}
			
			// Passes the rows with the thumbnail URL and file name arrays, a fixed local directory
			// and the image view id. Slots left null in setData are passed as null.
			m_Adapter.initAdapter(tmpListLayout, R.id.imgview_list_bookmark_bar, m_arrThumImgURL, "/sdcard/.com.en.oniontech.CDGAutoGuide/download/thum/spot/", m_arrThumFileNames);
			
			listView.setAdapter(m_Adapter);

		}
		
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Shows the bookmark tab as selected and makes it unclickable, since this screen is that
		// tab.
		Button myBookmark = (Button)findViewById(R.id.gnb_depth2_my_info_btn3);
		myBookmark.setPressed(true);
		myBookmark.setClickable(false);
		
	}
	
	/**
	 * Removes the entry at pos and rewrites the stored list. With ids [12, 34, 56] and pos 1 the
	 * new value is "12|56", the form StoryInfo appends to. The screen is then rebuilt from preferences.
	 */
	private void deleteBookmark(int pos){
		
		// With one entry left, the stored list becomes null and the current adapter is emptied in
		// place instead of being rebuilt. The arrays still hold the removed id.
		if(m_arrConIds.length == 1){
			SharedPreperenceUtil.getInstance().setStringValue("BOOK_MARK_ID", "MARK_LIST", null);
			m_Adapter.resetAdapter();
			m_Adapter.notifyDataSetChanged();
			
		}else{
			
			StringBuilder tmpStringBuilder = new StringBuilder();
			
			for(int iLoop=0; iLoop<m_arrConIds.length; iLoop++){
				
				if(iLoop != pos){
					// A bar is added before every entry except the first one written. Skipping pos
					// 0 in [12, 34, 56] therefore still gives "34|56", with no leading bar.
					tmpStringBuilder.append((tmpStringBuilder.length() == 0 ? "" : "|") + m_arrConIds[iLoop]);
				}
				
			}
			
			SharedPreperenceUtil.getInstance().setStringValue("BOOK_MARK_ID", "MARK_LIST", tmpStringBuilder.length() != 0? tmpStringBuilder.toString():null);
			
			// Rebuilds the arrays and rows from the rewritten preference, so the tags match the
			// new positions again.
			setData();
			setUI();
		}
	}

	@Override
	public void onClick(View v) {
		
		// Tab buttons only set intent and are opened through startFootDepthPage at the end. Row
		// buttons start their page directly and leave intent null.
		Intent intent = null;
		
		switch(v.getId()){
		case R.id.gnb_depth2_my_info_btn1 :
			
			intent = new Intent(m_AppContext, MyAlbum.class);
			
			break;
		case R.id.gnb_depth2_my_info_btn2 :
			
			intent = new Intent(m_AppContext, MyCourse.class);
			
			break;
		case R.id.gnb_depth2_my_info_btn4 :
			
			intent = new Intent(m_AppContext, Setting.class);
			
			break;
		case R.id.btn_list_bookmark_bar_1 :
			
			// The tag is the row index set in setUI. For example, the second row gives 1 and opens
			// m_arrConIds[1].
			final int Index1 = (Integer)v.getTag();
			LOG.Log_DEV(TAG, "onClick call  R.id.btn_list_bookmark_bar_1 Index : " + Index1);
			Intent intent1 = new Intent(m_AppContext, DetailInfoFindPlace.class);
			intent1.putExtra("CON_ID", m_arrConIds[Index1]);
			this.startNewDepthPage(intent1);
			
			break;
		case R.id.btn_list_bookmark_bar_2 :
			
			final int Index2 = (Integer)v.getTag();
			LOG.Log_DEV(TAG, "onClick call  R.id.btn_list_bookmark_bar_2 Index : " + Index2);
			
			Intent intent2 = new Intent(m_AppContext, StoryInfo.class);
			intent2.putExtra("con_id", m_arrConIds[Index2]);
			// StoryInfo also receives the full id array in list order, along with the chosen id.
			intent2.putExtra("con_ids", m_arrConIds);
			intent2.putExtra("call_page", 1);
			this.startNewDepthPage(intent2);
			
			break;
		case R.id.btn_list_bookmark_bar_3 :
			
			// Declared final so the dialog's listener can use it when Yes is tapped, after onClick
			// has returned.
			final int Index3 = (Integer)v.getTag();
			
			
			new AlertDialog.Builder(this).setMessage(R.string.is_delete).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					LOG.Log_DEV(TAG, "onClick call  R.id.btn_list_bookmark_bar_3 Index : " + Index3);
					deleteBookmark(Index3);
					dialog.dismiss();
					
				}
			}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();
			
			break;
		}
		
		if(intent != null){
			
			this.startFootDepthPage(intent);
		}
		
	}
	
	@Override
	public void onBackPressed() {
		
		// Does not call super.onBackPressed; flush ends the activity itself.
		flush();
		
	}
	
	private void flush(){
		
		// The null check lets flush run when no adapter was built, and clearing the field keeps
		// dispose from running twice.
		if(m_Adapter != null){
			m_Adapter.dispose();
			m_Adapter = null;
		}
		
		finish();
		
	}

}
