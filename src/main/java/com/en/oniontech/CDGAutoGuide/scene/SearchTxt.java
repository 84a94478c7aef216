/*
 * Loads spot titles, with their ids and categories, from the "SPOT" database once at creation,
 * shows one row per title and narrows the rows as the user types. setData fills the title list and
 * two title-keyed tables, and setUI and updateList turn a list of titles into inflated rows whose
 * two buttons carry the row index as a tag. m_FindTitleList keeps the titles in the order of the
 * rows now shown, so onClick can turn a tag back into a content id and open DetailMap. setData
 * must run before setUI, which reads everything setData fills.
 */
package com.en.oniontech.CDGAutoGuide.scene;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.en.oniontech.CDGAutoGuide.R;
import com.en.oniontech.CDGAutoGuide.module.database.DBContentQuery;
import com.en.oniontech.CDGAutoGuide.module.database.DBContext;
import com.en.oniontech.CDGAutoGuide.scene.component.adapter.CustomViewAdapter;
import com.en.oniontech.common.lang.LOG;
import com.en.oniontech.common.ui.DefaultActivity;

import java.util.ArrayList;
import java.util.Hashtable;

public class SearchTxt extends DefaultActivity implements TextView.OnEditorActionListener, TextWatcher, DBContext, View.OnClickListener
{
	private LayoutInflater							m_Inflater;
	private EditText								m_EditText;
	private ListView								m_ListView;
	private CustomViewAdapter						m_Adapter;

	/**
	 * Every title the query returned, in title order; nothing changes it after setData, and it is
	 * the source for each search and for restoring the full list.
	 */
	private ArrayList<String>						m_ConTitleList;
	/**
	 * Titles in the order of the rows now shown; a button's tag is an index into this list.
	 */
	private ArrayList<String>						m_FindTitleList;
	/**
	 * Rows now handed to the adapter, one per shown title; updateList replaces the whole array.
	 */
	private RelativeLayout[]						m_Layouts;
	
	/**
	 * Maps a title to its CON_ID; because titles are the keys, two spots with the same title share
	 * the id of the last row read.
	 */
	private Hashtable<String, Integer>				m_SearchInfo;
	/**
	 * Maps a title to its CON_CATEGORY, used as a 1-based index into ThumResIdList.
	 */
	private Hashtable<String, Integer>				m_SearchCategoryInfo;

	/**
	 * Stays 0 until text is typed; set to 1 after a single-byte character or to the text length
	 * after a multi-byte one, so only a positive value lets a cleared field restore the list.
	 */
	private int										beforeLength;
	/**
	 * Thumbnail per category: category c picks entry c-1, so categories 1 to 11 are covered; for
	 * example category 3 picks pic10.
	 */
	private static final int[] ThumResIdList = new int[]{R.drawable.pic8, R.drawable.pic9, R.drawable.pic10, R.drawable.pic5, R.drawable.pic7, R.drawable.pic6, R.drawable.pic1, R.drawable.pic3, R.drawable.pic2, R.drawable.pic4, R.drawable.pic2}; 

	public SearchTxt()
	{
		super(SearchTxt.class.getSimpleName());
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene_search_txt);
		
		m_Inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		setData();
		setUI();
	}
	
	private void setData()
	{
		m_ConTitleList = new ArrayList<String>();
		m_SearchInfo = new Hashtable<String, Integer>();
		m_SearchCategoryInfo = new Hashtable<String, Integer>();
		m_FindTitleList = new ArrayList<String>();
		
		m_DBMgr.openDB("SPOT", true);
		// Keeps only rows whose CON_CATEGORY compares greater than the string '0', sorted by
		// title.
		DBContentQuery query = new DBContentQuery("CON_SPOT_CONTENT", new String[]{"CON_ID","CON_TITLE","CON_CATEGORY"}, "CON_CATEGORY>'0'", null);
		query.setOrderBy("CON_TITLE");
		
		Cursor cursor = m_DBMgr.DBQuery(query);
		// An empty result fails moveToFirst, leaving every list empty so the screen shows no rows;
		// the database is closed on both branches.
		if(cursor != null && cursor.moveToFirst())
		{
			int idColumn = cursor.getColumnIndex("CON_ID");
			int titleColumn = cursor.getColumnIndex("CON_TITLE");
			int categoryColumn = cursor.getColumnIndex("CON_CATEGORY");

			int cnt = cursor.getCount();
			// Each pass reads the current row and then advances, running getCount times.
			for (int i = 0; i < cnt; i++)
			{
				String title = cursor.getString(titleColumn);
				m_ConTitleList.add(title);
				
				// A repeated title is added to m_ConTitleList twice, but both tables keep only the
				// later row's values.
				m_SearchInfo.put(title, cursor.getInt(idColumn));
				m_SearchCategoryInfo.put(title,cursor.getInt(categoryColumn));
				cursor.moveToNext();
			}
			cursor.close();
			m_DBMgr.closeDB();
		}
		else
		{
			if(cursor != null) cursor.close();
			m_DBMgr.closeDB();
		}
	}
	
	private void setUI()
	{
		((TextView) findViewById(R.id.title_center_text)).setText(R.string.location_search);
		findViewById(R.id.btn_title_search).setVisibility(View.GONE);
		findViewById(R.id.btn_title_top).setVisibility(View.GONE);

		m_ListView = (ListView)findViewById(R.id.list_txt);
		m_Adapter = new CustomViewAdapter();
		
		// One row per loaded title; no titles gives an empty array and an empty list.
		m_Layouts = new RelativeLayout[m_ConTitleList.size()];
		for(int i = 0, cnt = m_ConTitleList.size(); i < cnt; i++)
		{
			String title = m_ConTitleList.get(i);
			m_Layouts[i] = (RelativeLayout) m_Inflater.inflate(R.layout.list_search_bar, null);
			Button btn1 = (Button)m_Layouts[i].findViewById(R.id.btn_list_search_bar_1);
			// The index is stored as a string tag and parsed back in onClick.
			btn1.setTag(""+i);
			btn1.setOnClickListener(this);
			Button btn2 = (Button)m_Layouts[i].findViewById(R.id.btn_list_search_bar_2);
			btn2.setTag(""+i);
			btn2.setOnClickListener(this);
			
			((TextView)m_Layouts[i].findViewById(R.id.text_list_search_bar)).setText(title);
			
			((ImageView)m_Layouts[i].findViewById(R.id.imgview_list_search_bar)).setImageBitmap(m_BitmapMgr.getBitmap(ThumResIdList[m_SearchCategoryInfo.get(title).intValue()-1]));
			
			// Built in the same order as the rows, so tag i names m_FindTitleList entry i.
			m_FindTitleList.add(title);
		}
		
		// The adapter receives the row array directly.
		m_Adapter.initAdapter(m_Layouts);
		m_ListView.setAdapter(m_Adapter);

		m_EditText = (EditText) findViewById(R.id.edit_search);
		m_EditText.setOnEditorActionListener(this);
		m_EditText.addTextChangedListener(this);
	}
	
	@Override
	public boolean onEditorAction(TextView textView, int i, KeyEvent keyevent)
	{
		LOG.Log_DEV(TAG, "onEditorAction textView : " + textView + ", i : " + i + ", keyevent : " + keyevent);
		if(keyevent != null)
		{
			// The keyboard hides on key release. Any non-null
			// event is consumed either way.
			if (keyevent.getAction() == KeyEvent.ACTION_UP)
			{
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(m_EditText.getWindowToken(), 0);
			}
			return true;
		}
		// A null event, as sent by soft-keyboard actions, is left unconsumed so default handling
		// still runs.
		return false;
	}

	@Override
	public void afterTextChanged(Editable editable)
	{
	}

	@Override
	public void beforeTextChanged(CharSequence charsequence, int i, int j, int k)
	{
	}

	@Override
	public void onTextChanged(CharSequence charsequence, int i, int j, int k)
	{
		// Clearing the field after text was present restores the full title list; beforeLength only
		// records whether text was there.
		if(charsequence.length() == 0 && beforeLength > 0)
		{
			// Copies every loaded title, bringing the view back to its starting state.
			String[] list = new String[m_ConTitleList.size()];
			m_ConTitleList.toArray(list);
			updateList(list);
			beforeLength = 0;
			return;
		}
		
		StringBuilder sb = new StringBuilder(charsequence);
		String lastChar = sb.substring(sb.length()-1);
		// The character is encoded with the platform default charset, and only its byte count and
		// first byte are checked below.
		byte[] buffer = lastChar.getBytes();
		
		// only a multi-byte last character triggers a search
		if(buffer.length < 2)
		{
			// Marks that text is present so a later clear restores the list, without searching on
			// this character.
			beforeLength = 1;
			return;
		}
		else
			LOG.Log_DEV(TAG, "TEXT : " + charsequence + ", buffer0 : " + buffer[0] + ", buffer1 : " + buffer[1]);
		
		// The first byte is signed. Only values above -29 run a search; other multi-byte
		// characters leave the list as it is but still update beforeLength.
		if(buffer[0] > -29)
			updateList(searchContent(charsequence.toString()));
			
		// A search with a first byte of -20 runs; one of -40 does not, yet both reach this line.
		beforeLength = charsequence.length();
	}
	
	/**
	 * Case-sensitive substring match over every loaded title, keeping the title order; an empty
	 * string would match all of them.
	 */
	private String[] searchContent(String find)
	{
		ArrayList<String> findList = new ArrayList<String>();
		
		for(int i = 0, cnt = m_ConTitleList.size(); i < cnt; i++)
		{
			String content = m_ConTitleList.get(i);
			LOG.Log_DEV(TAG, "searchContent content : " + content + ", find : " + find);
			if(content.indexOf(find) >= 0)
				findList.add(content);
		}
		
		String[] valuelist = new String[findList.size()];
		findList.toArray(valuelist);
		
		return valuelist;
	}
	
	/**
	 * Takes titles that must come from m_ConTitleList and replaces both the rows and
	 * m_FindTitleList with rows for them.
	 */
	private void updateList(String[] list)
	{
		// Rows are rebuilt from scratch so tags restart at 0 and line up with the new
		// m_FindTitleList. Every title passed in must be a key of m_SearchCategoryInfo, or the
		// thumbnail lookup fails.
		m_FindTitleList.clear();
		// Each old row's children are removed before the array is dropped.
		for(int i = 0; i < m_Layouts.length; i++)
			m_Layouts[i].removeAllViews();
		
		m_Layouts = null;
		m_Layouts = new RelativeLayout[list.length];
		
		for(int i = 0, cnt = list.length; i < cnt; i++)
		{
			m_Layouts[i] = (RelativeLayout) m_Inflater.inflate(R.layout.list_search_bar, null);
			Button btn1 = (Button)m_Layouts[i].findViewById(R.id.btn_list_search_bar_1);
			btn1.setTag(""+i);
			btn1.setOnClickListener(this);
			Button btn2 = (Button)m_Layouts[i].findViewById(R.id.btn_list_search_bar_2);
			btn2.setTag(""+i);
			btn2.setOnClickListener(this);
			
			((TextView)m_Layouts[i].findViewById(R.id.text_list_search_bar)).setText(list[i]);
			((ImageView)m_Layouts[i].findViewById(R.id.imgview_list_search_bar)).setImageBitmap(m_BitmapMgr.getBitmap(ThumResIdList[m_SearchCategoryInfo.get(list[i]).intValue()-1]));
			m_FindTitleList.add(list[i]);
		}
		
		// Passes the new rows to the adapter, then tells the list view to redraw.
		m_Adapter.updateAdapter(m_Layouts, true);
		m_Adapter.notifyDataSetChanged();
	}
	
	/**
	 * Both buttons turn their tag into a title and then a CON_ID; the first button adds route_page
	 * 1 with SINGLE_TOP, the second adds show_spot 1 with REORDER_TO_FRONT.
	 */
	@Override
	public void onClick(View v)
	{
		Intent intent = null;
		
		switch (v.getId())
		{
			case R.id.btn_list_search_bar_1:
				// Valid because updateList rebuilds tags and m_FindTitleList together.
				int position = Integer.parseInt((String) v.getTag());
				int ConID = m_SearchInfo.get(m_FindTitleList.get(position)).intValue();
				LOG.Log_DEV(TAG, "Search ConID = " + ConID);
				
				intent = new Intent(m_AppContext, DetailMap.class);
				intent.putExtra("route_id", ConID);
				intent.putExtra("route_page", 1);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// finish only schedules closing, so the method still reaches startNewDepthPage
				// below.
				finish();
				break;
			case R.id.btn_list_search_bar_2:
				int position2 = Integer.parseInt((String) v.getTag());
				int ConID2 = m_SearchInfo.get(m_FindTitleList.get(position2)).intValue();
				LOG.Log_DEV(TAG, "Search ConID = " + ConID2);
				
				intent = new Intent(m_AppContext, DetailMap.class);
				intent.putExtra("route_id", ConID2);
				intent.putExtra("show_spot", 1);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				finish();
				break;
		}
		if (intent != null)
			startNewDepthPage(intent);
	}
}
