/*
 * Activity that lists story spots from a local database under two tabs, a free course and themed
 * courses. onCreate reads the adult flag, loads the spot arrays and then the course arrays, and
 * builds the free list. The tab buttons go through setContent, which stops the adapter threads and
 * rebuilds the list for the chosen tab. Each row's map and detail buttons carry their row position
 * as a tag. onClick uses it to index the free or theme id array, based on m_nUIIndex, and opens
 * DetailMap or StoryInfo. flush disposes both adapters and finishes the activity.
 */
package com.en.oniontech.CDGAutoGuide.scene;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.en.oniontech.CDGAutoGuide.R;
import com.en.oniontech.CDGAutoGuide.module.database.DBContentQuery;
import com.en.oniontech.CDGAutoGuide.module.database.DBContext;
import com.en.oniontech.CDGAutoGuide.scene.component.adapter.CustomViewAdapter;
import com.en.oniontech.common.resource.SoundManager;
import com.en.oniontech.common.ui.DefaultActivity;

/**
 * Acts as the click listener for the two tab buttons and for the map and detail buttons of every
 * row it builds.
 */
public class SearchStory extends DefaultActivity implements DBContext, View.OnClickListener
{
    private Button m_left_freebtn;	//좌측상단 무료 버튼
    private Button m_right_themebtn;	//우측상단 테마 버튼

	private CustomViewAdapter m_Adapter_free;
	private CustomViewAdapter m_Adapter_thema;
	
	/**
	 * 0 means the free tab and 1 the theme tab; onClick uses it to choose which id array a row tag
	 * indexes, and setContent uses it to choose which list to build.
	 */
	private int m_nUIIndex;	//화면 인덱스
	/**
	 * setCourseData puts rows whose COURSE_INDEX equals this value in the free list, and all other
	 * rows in the theme list.
	 */
	private int FREE_COURSE_INDEX = 1;	//무료 코스 인덱스
	private int SEARCH_CALL = 1;	//상세페이지 불려진 화면 인덱스
	private int SEARCH_ROUTE = 1;	//상세페이지 불려진 화면 인덱스
	/**
	 * Replaced in onCreate by the "con_is_adult" extra; it filters the guide text query and is
	 * passed on to StoryInfo.
	 */
	private int CON_IS_ADULT = 1;
	
	/**
	 * The spot arrays are parallel: the same index j refers to the same spot in each. setSpotData
	 * gives them all the length of the spot query's row count.
	 */
	private int[] m_arrSpotId;	//스팟 아이디, open db 
	private double[] m_arrSpotLat;	//스팟 위도, open db 
	private double[] m_arrSpotLon;	//스팟 경도, open db 
	private String[] m_arrSpotTitle;	//스팟 타이틀, open db 
	private String[] m_arrSpotThumImgUrl;	//스팟 썸네일이미지 경로, open db 
	private String[] m_arrSpotThumImgFileNames;	//스팟 썸네일이미지 파일명, open db 
	private String[] m_arrSpotText;	//스팟 즐길거리, open db 
	
	private String[] m_arrCourseName;	//테마 이름, open db 
	private int[] m_arrFreeConId;	//무료 아이디, open db 
	/**
	 * Parallel to m_arrthemeIndex, which holds each theme row's COURSE_INDEX; setThemeListUi reads
	 * the course name at that index minus one.
	 */
	private int[] m_arrthemeConId;	//테마 아이디, open db 
	private int[] m_arrthemeIndex;	//테마 인덱스, open db
	
	SoundManager soundMng;
    
	public SearchStory()
	{
		super(SearchStory.class.getSimpleName());
	}
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView(R.layout.scene_search_story);
		
		Intent intent = getIntent();
		
		// The launching intent must carry an extras bundle; if the key is absent, Bundle.getInt
		// yields 0.
		CON_IS_ADULT = intent.getExtras().getInt("con_is_adult");	//어린이, 어른 화면 분류
		
		// Starts on the free tab; the button and list states below match what setContent sets for
		// index 0.
		m_nUIIndex	= 0;
		
		soundMng	= SoundManager.getInstance();
		
		TextView title_text = (TextView)findViewById(R.id.title_center_text);//center title
		title_text.setText(R.string.changdeok_story);
		findViewById(R.id.btn_title_search).setVisibility(View.GONE);	//검색버튼 삭제
		findViewById(R.id.btn_title_top).setVisibility(View.GONE);	//탑버튼 삭제
		
		m_left_freebtn = (Button)findViewById(R.id.btn_story_free);
		m_left_freebtn.setOnClickListener(this);
		
		m_right_themebtn = (Button)findViewById(R.id.btn_story_theme);
		m_right_themebtn.setOnClickListener(this);
	
		// The disabled button marks the active tab, so pressing the tab that is already shown does
		// nothing.
		m_left_freebtn.setEnabled(false);
		m_right_themebtn.setEnabled(true);
		
		m_left_freebtn.setTextColor(Color.WHITE);
		m_right_themebtn.setTextColor(Color.BLACK);
		
		findViewById(R.id.list_story_free).setVisibility(View.VISIBLE);
		findViewById(R.id.list_story_theme).setVisibility(View.GONE);
		
		// Spot data must be loaded before the list is built, because setFreeListUi matches course
		// ids against m_arrSpotId.
		setSpotData();	//오픈db 스팟 데이터 입력
		setCourseData();	//오픈db 코스 데이터 입력
		
		setFreeListUi();	//무료 데이터 입력
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onClick( View view )
	{
		Button btn;
		Intent intent;
		Intent routeintent;
		int nIdx;
		
		int id = view.getId();
		
        switch( id )
        {
		case R.id.btn_story_free:	// 무료 눌렀을 때
		case R.id.btn_story_theme:	// 테마 눌렀을 때
			// Both tab buttons share one case, and the view id picks the tab index.
			m_nUIIndex = ( id == R.id.btn_story_free ? 0 : 1 );
			setContent();
			break;			
			
		case R.id.btn_route:		// 지도 버튼 눌렀을 때
			btn		= (Button)view;
			// The tag is the row position string set when the list was built. For example, "3"
			// becomes 3 and selects the fourth id of the current tab's array.
			nIdx	= Integer.parseInt( (String)btn.getTag() );
			if( m_nUIIndex == 0 )
			{
				routeintent	= new Intent(m_AppContext, DetailMap.class);
				routeintent.putExtra("route_id", m_arrFreeConId[nIdx]);	//장소 아이디 전달
				routeintent.putExtra("route_page", SEARCH_ROUTE);	//전달된 화면 인덱스
				routeintent.addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
				
			}
			else
			{
				routeintent	= new Intent(m_AppContext, DetailMap.class);
				routeintent.putExtra("route_id", m_arrthemeConId[nIdx]);	//장소 아이디 전달
				routeintent.putExtra("route_page", SEARCH_ROUTE);	//전달된 화면 인덱스
				routeintent.addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
			}
			startActivity( routeintent );
			
			// Finishing after the map is launched means the back stack no longer returns to this
			// list; flush also disposes the adapters.
			flush();
		
			break;
		case R.id.btn_detail:		// 여정보기 눌렀을 때
			btn		= (Button)view;
			nIdx	= Integer.parseInt( (String)btn.getTag() );
			// Sound is stopped before StoryInfo opens; unlike the map path, this activity stays
			// open.
			soundMng.stopSound();
			
			if( m_nUIIndex == 0 )
			{
				intent	= new Intent(m_AppContext, StoryInfo.class);
				intent.putExtra("con_id", m_arrFreeConId[nIdx]);	//장소 아이디 전달
				// The whole id array of the current tab is sent along with the selected id.
				intent.putExtra("con_ids", m_arrFreeConId);	//장소 아이디 배열 값 전달
				intent.putExtra("call_page", SEARCH_CALL);	//전달된 화면 인덱스
				intent.putExtra("con_is_adult", CON_IS_ADULT);
			}
			else
			{
				intent	= new Intent(m_AppContext, StoryInfo.class);
				intent.putExtra("con_id", m_arrthemeConId[nIdx]);	//장소 아이디 전달
				intent.putExtra("con_ids", m_arrthemeConId);	//장소 아이디 배열 값 전달
				intent.putExtra("call_page", SEARCH_CALL);	//전달된 화면 인덱스
				intent.putExtra("con_is_adult", CON_IS_ADULT);
			}
			
			startActivity( intent );

			break;
        }
    } 
	
	private void setSpotData()
	{
		// Drops any earlier arrays so that a reload starts from null.
		if( m_arrSpotId != null )
		{
			m_arrSpotId = null;
			m_arrSpotLat = null;
			m_arrSpotLon = null;
			m_arrSpotTitle = null;
			m_arrSpotThumImgUrl = null;
			m_arrSpotThumImgFileNames = null;
			m_arrSpotText = null;
		}
		
		// Every branch below closes the SPOT database again.
		m_DBMgr.openDB( "SPOT", true  );
			
		DBContentQuery dbQuery = new DBContentQuery(	"CON_SPOT_CONTENT", 
				 												new String[]{"CON_ID", "CON_POINT_LAT", "CON_POINT_LON", "CON_TITLE" },
				 												"CON_CATEGORY=0", null );
		
		Cursor cursor = m_DBMgr.DBQuery( dbQuery );
		
		// No rows, or no cursor: the cursor and the DB are closed and every spot array stays null.
		if( cursor == null || cursor.moveToFirst() == false )
		{
			if( cursor != null ) cursor.close();
			m_DBMgr.closeDB();
		}

		else
		{
			// All spot arrays are sized to the row count, and the loop advances the cursor once
			// per pass.
			int spot_cnt	= cursor.getCount();
			m_arrSpotId = new int[spot_cnt];
			m_arrSpotLat = new double[spot_cnt];
			m_arrSpotLon = new double[spot_cnt];
			m_arrSpotTitle = new String[spot_cnt];
			m_arrSpotThumImgUrl	= new String[spot_cnt];
			m_arrSpotThumImgFileNames = new String[spot_cnt];
			m_arrSpotText = new String[spot_cnt];
	        
			for( int i = 0; i < spot_cnt; i++ )
			{
				m_arrSpotId[i] = cursor.getInt( cursor.getColumnIndex( "CON_ID" ) );
				m_arrSpotLat[i] = cursor.getDouble( cursor.getColumnIndex( "CON_POINT_LAT" ) );
				m_arrSpotLon[i] = cursor.getDouble( cursor.getColumnIndex( "CON_POINT_LON" ) );
				m_arrSpotTitle[i] = cursor.getString( cursor.getColumnIndex( "CON_TITLE" ) );
				
				// One gallery query runs per spot, and only its first row is used. With no row,
				// that spot's thumbnail URL and file name stay null.
				dbQuery = new DBContentQuery( "CON_IMAGE_GALLERY",	new String[]{"CON_IMG_THUMB_URL_PATH", "CON_IMG_THUMB_FILENAME"},
				 		 																				"CON_ID='"+m_arrSpotId[i]+"'", null );

				Cursor galleryCursor = m_DBMgr.DBQuery( dbQuery );

				if( galleryCursor != null && galleryCursor.moveToFirst() )
				{
					m_arrSpotThumImgUrl[i] = galleryCursor.getString( galleryCursor.getColumnIndex( "CON_IMG_THUMB_URL_PATH" ) );
					m_arrSpotThumImgFileNames[i] = galleryCursor.getString( galleryCursor.getColumnIndex( "CON_IMG_THUMB_FILENAME" ) );
				}
		       
				if( galleryCursor != null )
				{
			    	galleryCursor.close();
			    }
				
				// Guide text is filtered by the adult flag; a spot with no matching row gets the
				// placeholder "없음".
				DBContentQuery query = new DBContentQuery(	"CON_SPOT_CONTENT_TEXT", new String[]{"CON_GUIDE_TITLE" },
				 												"CON_ID=" + m_arrSpotId[i] + " AND CON_IS_ADULT=" + CON_IS_ADULT, null );
				
				Cursor textCursor	= m_DBMgr.DBQuery( query );
				if( textCursor.getCount()  != 0 )
				{
					textCursor.moveToFirst();
					m_arrSpotText[i] = textCursor.getString( textCursor.getColumnIndex( "CON_GUIDE_TITLE" ) );
				}
				else
				{
					m_arrSpotText[i] = "없음";
				}
				textCursor.close();
				cursor.moveToNext();
			}
			cursor.close();

			m_DBMgr.closeDB();
			
		}
		
	}
	
	/**
	 * Runs three queries in order, and each later one runs only if the earlier one returned rows.
	 * Every exit path closes the COUR database. For example, if the free query is empty, the theme
	 * and course name arrays stay null.
	 */
	private void setCourseData()
	{
		//전역변수 데이터 초기화
		if( m_arrFreeConId != null )
		{
			m_arrFreeConId = null;
		}
		
		if( m_arrthemeConId != null )
		{
			m_arrthemeConId = null;
			m_arrthemeIndex = null;
		}
		
		if( m_arrCourseName != null )
		{
			m_arrCourseName = null;
		}
		
		m_DBMgr.openDB( "COUR", true );
			
		DBContentQuery dbQuery = new DBContentQuery(	"SVR_COURSE_SPOT_INFO", 
				 												new String[]{ "CON_ID" },
				 												"COURSE_INDEX="+FREE_COURSE_INDEX+" AND COURSE_SPOT_ZONE_INDEX=1", null );
		
		Cursor cur = m_DBMgr.DBQuery( dbQuery );

		if( cur == null || cur.moveToFirst() == false )
		{
			if( cur != null ) cur.close();
			m_DBMgr.closeDB();
		}
		else
		{
			int cur_cnt	= cur.getCount();
			m_arrFreeConId	= new int[cur_cnt];
			for( int i = 0; i < cur_cnt; i++ )
			{
				m_arrFreeConId[i] = cur.getInt( cur.getColumnIndex( "CON_ID" ) );
				cur.moveToNext();
			}
			cur.close();

			DBContentQuery dbQuery2 = new DBContentQuery(	"SVR_COURSE_SPOT_INFO", 
					 																 new String[]{ "CON_ID", "COURSE_INDEX" },
					 																 "COURSE_INDEX!="+FREE_COURSE_INDEX+" AND COURSE_SPOT_ZONE_INDEX=1", null );
			// Ordering by COURSE_INDEX keeps the theme rows grouped by course.
			dbQuery2.setOrderBy("COURSE_INDEX");
			Cursor cur2 = m_DBMgr.DBQuery( dbQuery2 );

			if( cur2 == null || cur2.moveToFirst() == false )
			{
				if( cur2 != null ) cur2.close();
				m_DBMgr.closeDB();
			}
			else
			{
				int cur_cnt2	= cur2.getCount();
				m_arrthemeConId	= new int[cur_cnt2];
				m_arrthemeIndex	= new int[cur_cnt2];
				for( int i = 0; i < cur_cnt2; i++ )
				{
					m_arrthemeConId[i] = cur2.getInt( cur2.getColumnIndex( "CON_ID" ) );
					m_arrthemeIndex[i] = cur2.getInt( cur2.getColumnIndex( "COURSE_INDEX" ) );
					cur2.moveToNext();
				}
				cur2.close();

				// Names are read unfiltered and in query order. setThemeListUi takes the name for
				// COURSE_INDEX k from position k-1.
				DBContentQuery dbQuery3 = new DBContentQuery(	"SVR_COURSE_MNG", 
						 																 new String[]{ "COURSE_NAME" }, null, null );
				
				Cursor cur3 = m_DBMgr.DBQuery( dbQuery3 );

				if( cur3 == null || cur3.moveToFirst() == false  )
				{
					if( cur3 != null ) cur3.close();
					m_DBMgr.closeDB();
				}
				else
				{
					int cur_cnt3	= cur3.getCount();
					m_arrCourseName	= new String[cur_cnt3];
					for( int i = 0; i < cur_cnt3; i++ )
					{
						m_arrCourseName[i] = cur3.getString( cur3.getColumnIndex( "COURSE_NAME" ) );
						cur3.moveToNext();
					}
					cur3.close();
					m_DBMgr.closeDB();
				}
			}
		}
	}
	
	/**
	 * Builds one row per free id by searching m_arrSpotId for the matching spot. For example, free
	 * ids {12, 7} and spot ids {7, 9, 12} give row 0 from spot 2 and row 1 from spot 0. The
	 * adapter is created once and reused on later calls.
	 */
	private void setFreeListUi()
	{
		ListView listview	= (ListView)findViewById( R.id.list_story_free );

		if( m_Adapter_free == null )
		{
			m_Adapter_free	= new CustomViewAdapter();
		}

		LayoutInflater li	= (LayoutInflater)this.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		// The row view and thumbnail arrays are parallel to m_arrFreeConId, so row i lines up with
		// free id i.
		LinearLayout view[]	= new LinearLayout[m_arrFreeConId.length];

		String freeThumbUrls[] = new String[m_arrFreeConId.length];
		String freeThumbFileNames[] = new String[m_arrFreeConId.length];
		
		TextView text;
		Button btn;
		
		for( int i=0, n=m_arrFreeConId.length; i < n; i++ )
		{
			for( int j = 0; j < m_arrSpotId.length; j++ )
			{
				if( m_arrFreeConId[i] == m_arrSpotId[j] )
				{
					view[i]	= (LinearLayout)li.inflate( R.layout.row_search_story, null );	//row layout 붙이기.
						
					text	= (TextView)view[i].findViewById( R.id.text_name );	//장소 타이틀
					text.setText( "[" + m_arrSpotTitle[j] + "]" );
						
					text	= (TextView)view[i].findViewById( R.id.text_text );	//즐길거리 text
					text.setText( m_arrSpotText[j] );
						
					btn	= (Button)view[i].findViewById( R.id.btn_route );	//버튼. 지도 버튼
					// The tag is the row position i, not the spot index j, because onClick looks
					// up m_arrFreeConId[i].
					btn.setTag( ""+i );
					btn.setOnClickListener( this );
					
					btn	= (Button)view[i].findViewById( R.id.btn_detail );	//버튼. 여정 버튼
					btn.setTag( ""+i );
					btn.setOnClickListener( this );
					
					freeThumbUrls[i] = m_arrSpotThumImgUrl[j];
					freeThumbFileNames[i] = m_arrSpotThumImgFileNames[j];
				}
			}
		}

		// The adapter receives the row views, the icon view id, the thumbnail URLs, a local
		// directory path and the thumbnail file names, all indexed by row.
		m_Adapter_free.initAdapter( view, R.id.icon, freeThumbUrls, "/sdcard/.com.en.oniontech.CDGAutoGuide/download/thum/spot/", freeThumbFileNames);
		listview.setAdapter( m_Adapter_free );
	}
	
	/**
	 * Works the same way as setFreeListUi over the theme ids, but prefixes each title with its
	 * course name.
	 */
	private void setThemeListUi()
	{
		ListView listview	= (ListView)findViewById( R.id.list_story_theme );

		if( m_Adapter_thema == null )
		{
			m_Adapter_thema	= new CustomViewAdapter();
		}

		LayoutInflater li	= (LayoutInflater)this.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		LinearLayout view[]	= new LinearLayout[m_arrthemeConId.length];

		String themeThumbUrls[] = new String[m_arrthemeConId.length];
		String themeThumbFileNames[] = new String[m_arrthemeConId.length];
		
		TextView text;
		Button btn;
       
		for( int i=0, n=m_arrthemeConId.length; i < n; i++ )
		{
			for( int j = 0; j < m_arrSpotId.length; j++ )
			{
				if( m_arrthemeConId[i] == m_arrSpotId[j] )
				{
					view[i]	= (LinearLayout)li.inflate( R.layout.row_search_story, null );	//row layout 붙이기.
						
					text	= (TextView)view[i].findViewById( R.id.text_name );	//장소 타이틀
					// For example, m_arrthemeIndex[i] = 3 shows m_arrCourseName[2], followed by
					// "_" and the spot title.
					text.setText( "[" + m_arrCourseName[ m_arrthemeIndex[i]-1 ] + "_" + m_arrSpotTitle[j] + "]" );
						
					text	= (TextView)view[i].findViewById( R.id.text_text );	//즐길거리 text
					text.setText( m_arrSpotText[j] );
						
					btn	= (Button)view[i].findViewById( R.id.btn_route );	//버튼. 지도 버튼
					btn.setTag( ""+i );
					btn.setOnClickListener( this );
					
					btn	= (Button)view[i].findViewById( R.id.btn_detail );	//버튼. 여정 버튼
					btn.setTag( ""+i );
					btn.setOnClickListener( this );
					
					themeThumbUrls[i] = m_arrSpotThumImgUrl[j];
					themeThumbFileNames[i] = m_arrSpotThumImgFileNames[j];
				}
			}
		}

		m_Adapter_thema.initAdapter( view, R.id.icon, themeThumbUrls, "/sdcard/.com.en.oniontech.CDGAutoGuide/download/thum/spot/", themeThumbFileNames);
		listview.setAdapter( m_Adapter_thema );
	}
	
	/**
	 * Switches the button states and list visibility for the chosen tab. It stops both adapters'
	 * threads before the list is rebuilt, and a rebuild happens on every switch.
	 */
	private void setContent()
	{
		if( m_nUIIndex == 0 )	//무료 눌렀을 때
		{
			m_left_freebtn.setEnabled(false);
			m_right_themebtn.setEnabled(true);
			
			m_left_freebtn.setTextColor(Color.WHITE);
			m_right_themebtn.setTextColor(Color.BLACK);
			
			findViewById(R.id.list_story_free).setVisibility(View.VISIBLE);
			findViewById(R.id.list_story_theme).setVisibility(View.GONE);
			
			stopAdapter();
			setFreeListUi();			
		}
		else	//테마 눌렀을 때
		{
			m_left_freebtn.setEnabled(true);
			m_right_themebtn.setEnabled(false);
			
			m_left_freebtn.setTextColor(Color.BLACK);
			m_right_themebtn.setTextColor(Color.WHITE);
			
			findViewById(R.id.list_story_free).setVisibility(View.GONE);
			findViewById(R.id.list_story_theme).setVisibility(View.VISIBLE);
			
			stopAdapter();
			setThemeListUi();
		}
	}
	

	/**
	 * Back goes through flush, so both adapters are disposed before the activity finishes.
	 */
	@Override
	public void onBackPressed()
	{
		flush();
	}
	
	/**
	 * Disposes both adapters and sets them to null, then finishes; it is called from back and from
	 * the map button.
	 */
	private void flush()
	{
		//리스트 닫을 때 삭제되도록 함.
		if( m_Adapter_free != null )
		{
			m_Adapter_free.dispose();
			m_Adapter_free = null;
		}
		if( m_Adapter_thema != null )
		{
			m_Adapter_thema.dispose();
			m_Adapter_thema = null;
		}

		finish();
	}
	
	/**
	 * Only stops the adapters' threads; the adapters themselves are kept and reused by the next
	 * list build.
	 */
	private void stopAdapter()
	{
		if( m_Adapter_free != null )
		{
			m_Adapter_free.stopThread();
		}
		
		if( m_Adapter_thema != null )
		{
			m_Adapter_thema.stopThread();
		}
	}
}
