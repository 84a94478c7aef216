/*
 * Plays one guide spot. setData loads the spot's images, title, guide text, tag, voice file and
 * course name from the "SPOT" and "COUR" databases, and initUI then rebuilds the bookmark button,
 * the related-spot and panorama popups, the text pane, the page dots and the image flipper before
 * starting the voice. Voice audio goes through the shared SoundManager singleton: a local file is
 * prepared in LoadMedia, and a voice with no local copy is streamed from m_VoiceURL by
 * LoadMediaAsync. Missing images are downloaded on m_Thread, which posts what 1 and what 2
 * messages to m_Handler so that handleMessage and flipperView run on the UI thread. The prev, next
 * and related-spot buttons switch spots through con_ids and call setData before initUI, because
 * initUI reads the fields setData fills. mProgressHandler polls the player once a second to drive
 * the seek bar.
 */
package com.en.oniontech.CDGAutoGuide.scene;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.en.oniontech.CDGAutoGuide.R;
import com.en.oniontech.CDGAutoGuide.module.database.DBContentQuery;
import com.en.oniontech.CDGAutoGuide.module.database.DBContext;
import com.en.oniontech.CDGAutoGuide.module.download.DownloadManager;
import com.en.oniontech.common.lang.LOG;
import com.en.oniontech.common.resource.SoundManager;
import com.en.oniontech.common.ui.DefaultActivity;
import com.en.oniontech.common.util.FileFilter;
import com.en.oniontech.common.util.SharedPreperenceUtil;

import java.io.IOException;
import java.io.InputStream;

/**
 * Serves as its own touch listener for the flipper and the text pane. It is also the
 * Handler.Callback behind m_Handler, which is the only route the download thread uses to reach the
 * UI.
 */
public class StoryInfo extends DefaultActivity implements DBContext, View.OnTouchListener, Handler.Callback{
	public StoryInfo() {super(StoryInfo.class.getSimpleName());}

	TextView startText,remainText, conTitle,imgTitle;

	Button mPlayBtn,text_tap,btn_bookmark,btn_more;
	/**
	 * Index into con_ids of the spot on screen. prev and next step it, and setData sets it again
	 * by searching con_ids for the loaded con_id.
	 */
	int current_Point;
	/**
	 * more_ids holds the CON_IDs of related spots found by initMore, and each related button's tag
	 * indexes it. con_ids is the ordered spot list that prev and next walk.
	 */
	int[] more_ids,con_ids;
	RelativeLayout relative_btn,relative_media;

	LinearLayout linear_more,linear_pano,linear_point_title, linear_point_page;
	SeekBar mProgress;
	ImageView point_page[];
	private SoundManager soundMng;
	ScrollView scr_text;
	ViewFlipper flipper;
	LoadMediaAsync loadMediaAsync;
	
	/**
	 * Read from the "call_page" extra. When it is 1, onBackPressed releases the sound player.
	 */
	private int callPageFlag=0;
	/**
	 * Set to 1 while LoadMediaAsync is running. Cancelling or going back clears it, which
	 * suppresses the retry dialog when the stream fails.
	 */
	private int loadAsyncFlag=0;
	/**
	 * Becomes 1 once the voice has played to the end, which lets onBackPressed release the player.
	 * It is reset to 0 whenever playback starts.
	 */
	private int iscomplete=0;
	
	/**
	 * COURSE_INDEX of the current spot, counted from 1. A value of 1 leaves the title as it is,
	 * and any other value prefixes the course name.
	 */
	private int m_CourseIndex;
	boolean wasPlaying;
	float xAtDown, xAtUp;
	float yAtDown, yAtUp;

	/**
	 * When nonzero, onPostExecute starts the streamed voice and pauses it at once. Nothing in this
	 * class assigns it.
	 */
	int pauseflag=0;
	private String m_PanoTitle[], m_PanoURL[];
	private Thread m_Thread;
	private Handler m_Handler;
	private String m_VoiceURL, m_VoiceFilename,m_Text,m_Tag;
	private String m_arrImgURL[],m_arrImgFilename[],m_arrImgPath[],m_Title,m_arrImgTitle[],strBookMarks;
	private String m_MoreTitle[];
	int con_id,img_cnt;
	private String[] m_arrCourseName;
	private int[] m_MoreIndex;
	public Context context;
	/**
	 * Read from the intent, default 1. It is added to the text, voice and related-spot queries, so
	 * only the rows with this flag value are used.
	 */
	private int CON_IS_ADULT=1;
	private PhoneStateListener phoneListener;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.scene_my_storyinfo);
		context = this;
		soundMng = SoundManager.getInstance();
		// The first poll runs 1000 ms from now, by which point initUI later in onCreate has
		// assigned mProgress, which handleMessage reads.
		mProgressHandler.sendEmptyMessageDelayed(0, 1000);
		// The handler is bound to the main looper with this activity as its callback, so messages
		// from the download thread run handleMessage on the UI thread.
		m_Handler = new Handler(this);
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// con_id is expected to appear in con_ids; setData only sets current_Point when it finds a
		// match.
		con_id = bundle.getInt("con_id");
		con_ids = bundle.getIntArray("con_ids");

		callPageFlag=bundle.getInt("call_page",0);
		
		CON_IS_ADULT=bundle.getInt("con_is_adult",1);
		
		// 동영상
		startText = (TextView) findViewById(R.id.starttime);
		remainText = (TextView) findViewById(R.id.remaintime);
		mPlayBtn = (Button) findViewById(R.id.play);
		conTitle = (TextView) findViewById(R.id.title_center_text);
		imgTitle = (TextView) findViewById(R.id.text_imgtitle);
		text_tap = (Button) findViewById(R.id.text_tap);
		btn_bookmark = (Button) findViewById(R.id.bookmark_btn);
		btn_more = (Button) findViewById(R.id.more_btn);
		relative_media=(RelativeLayout)findViewById(R.id.rl_mediaplay);
		findViewById(R.id.btn_title_search).setVisibility(View.GONE);
		findViewById(R.id.btn_title_top).setVisibility(View.GONE);
		findViewById(R.id.btn_title_pano).setOnClickListener(mClick);
		// 텍스트
		scr_text = (ScrollView) findViewById(R.id.scrollview_main_text);
		scr_text.setVisibility(View.INVISIBLE);
		scr_text.setOnTouchListener(this);

		
		// 뷰 플리퍼(이미지 넘어가기)
		flipper = (ViewFlipper) findViewById(R.id.viewFlipper);
		flipper.setOnTouchListener(this);
		flipper.setVisibility(View.VISIBLE);

		linear_point_page = (LinearLayout) findViewById(R.id.ll_point_page);
		linear_point_page.setVisibility(View.VISIBLE);

		linear_point_title = (LinearLayout) findViewById(R.id.ll_title_page);
		linear_point_title.setVisibility(View.VISIBLE);
		
		// 인포메이션 팝업
		linear_more = (LinearLayout) findViewById(R.id.ll_more);
		linear_pano = (LinearLayout) findViewById(R.id.ll_pano);
		relative_btn = (RelativeLayout) findViewById(R.id.mainlayout_btn);
		relative_btn.setVisibility(View.VISIBLE);
		mPlayBtn.setOnClickListener(mClickPlay);
		
		
		findViewById(R.id.prev).setOnClickListener(mClick);
		findViewById(R.id.next).setOnClickListener(mClick);
		text_tap.setOnClickListener(mClick);
		btn_bookmark.setOnClickListener(mClick);
		btn_more.setOnClickListener(mClick);
		
		// Pauses and resumes the voice around phone calls; onDestroy unregisters it.
		phoneListener = new MyPhoneStateListener();
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
		// setData has to run before initUI, which reads the arrays and strings it fills.
		setData(con_id);
		initUI();
	}
	
	
	/**
	 * Loads in stages: image rows from CON_IMAGE_GALLERY, the title from CON_SPOT_CONTENT, text,
	 * tag and voice for each content row, and then, in the COUR database, the course names and
	 * this spot's course. Each stage runs only if the one before returned rows, and every failing
	 * branch closes the database before it ends.
	 */
	private void setData(int con_id)
	{
		// A non-null image array marks data from an earlier spot, which is cleared before prev,
		// next or a related-spot jump loads new data.
		if(m_arrImgURL!=null){
			m_arrImgURL=null;
			m_arrImgFilename=null;
			m_arrImgTitle = null;
			m_Title=null;
			m_Text=null;
			m_Tag=null;
			m_VoiceURL=null;
			m_VoiceFilename=null;
			m_CourseIndex=0;
		}
		
		m_DBMgr.openDB("SPOT", true);
		// Image 뷰 정보 획득
		Cursor cursor = null;
		DBContentQuery dbQuery = null;
		// Image 갯수
		dbQuery = new DBContentQuery("CON_IMAGE_GALLERY", new String[] {
				"CON_ID",
				"CON_IMG_FILENAME",
				"CON_IMG_URL_PATH",
				"CON_IMG_NAME",
		}, "CON_ID" + "=" + "'" + con_id + "'", null);
		cursor = m_DBMgr.DBQuery(dbQuery);

		int iColum;
		// Everything else is nested under this check. A spot with no image rows loads no title,
		// text or voice, and any fields the reset above cleared stay null.
		if (cursor != null && cursor.moveToFirst())
		{
			// img_cnt drives pointImgGet's dot and download arrays and the swipe bounds in
			// onTouch.
			img_cnt = cursor.getCount();

			m_arrImgURL = new String[img_cnt];
			m_arrImgFilename = new String[img_cnt];
			m_arrImgTitle = new String[img_cnt];
			//image filename, URL 얻어와야 함!!
			for(int i=0;i<img_cnt;i++){

				iColum = cursor.getColumnIndex("CON_IMG_FILENAME");
				m_arrImgFilename[i] = cursor.getString(iColum);

				iColum = cursor.getColumnIndex("CON_IMG_URL_PATH");
				m_arrImgURL[i] = cursor.getString(iColum);

				iColum = cursor.getColumnIndex("CON_IMG_NAME");
				m_arrImgTitle[i] = cursor.getString(iColum);
				cursor.moveToNext();
			}

			cursor.close();
			
			cursor = null;
			dbQuery = new DBContentQuery("CON_SPOT_CONTENT", 
					new String[]{
					"CON_ID",
					"CON_TITLE"
					},
					new StringBuilder("CON_ID")
					.append("=")
					.append("'")
					.append(con_id)
					.append("'")
					.toString(), null);
			cursor = m_DBMgr.DBQuery(dbQuery);
		
			if (cursor != null && cursor.moveToFirst())
			{
		
				int count = cursor.getCount();
		
				int iColum_id = cursor.getColumnIndex("CON_ID");
				int iColum_title = cursor.getColumnIndex("CON_TITLE");
		
				// If several content rows match, each pass overwrites the title, text, tag and
				// voice fields, so the last row's values are kept.
				for(int i=0; i<count; i++)
				{
					m_Title     = cursor.getString(iColum_title);
					
					Cursor temp_cursor = null;
					DBContentQuery temp_dbQuery = null;
					
					temp_dbQuery = new DBContentQuery("CON_SPOT_CONTENT_TEXT", 
							new String[]{
								"CON_GUIDE_TEXT",
								"CON_TAG"
								}, 
							"CON_ID" + "='" + cursor.getInt(iColum_id) + "' AND " + "CON_IS_ADULT"+"="+CON_IS_ADULT, null);

					temp_cursor = m_DBMgr.DBQuery(temp_dbQuery);

					// Without a matching text row, m_Tag and m_Text keep the values they had.
					// After a reset both are null, so the text pane is empty and initMore hides
					// the more button.
					if (temp_cursor != null && temp_cursor.moveToFirst())
					{
						iColum = temp_cursor.getColumnIndex("CON_TAG");
						m_Tag = temp_cursor.getString(iColum);
					
						iColum = temp_cursor.getColumnIndex("CON_GUIDE_TEXT");
						m_Text = temp_cursor.getString(iColum);
						temp_cursor.close();
						
					}
					
					temp_cursor = null;
					temp_dbQuery = null;

					temp_dbQuery = new DBContentQuery("CON_VOICE_MNG", 
							new String[]{
								"CON_VOICE_URL_PATH",
								"CON_VOICE_FILENAME"
								}, 
							"CON_ID" + "='" + cursor.getInt(iColum_id) + "' AND " + "CON_IS_ADULT" + "=" + CON_IS_ADULT, null);
					
					temp_cursor = m_DBMgr.DBQuery(temp_dbQuery);
					if (temp_cursor != null && temp_cursor.moveToFirst())
					{
						iColum = temp_cursor.getColumnIndex("CON_VOICE_URL_PATH");
						m_VoiceURL = temp_cursor.getString(iColum);
					
						iColum = temp_cursor.getColumnIndex("CON_VOICE_FILENAME");
						m_VoiceFilename = temp_cursor.getString(iColum);
						temp_cursor.close();
					}
					
					temp_cursor=null;
					temp_dbQuery=null;

					cursor.moveToNext();
				}
		
				cursor.close();
		
				cursor = null;
				dbQuery = null;
			
				// The SPOT database is closed before the same manager opens COUR below.
				m_DBMgr.closeDB();

				if (m_arrCourseName != null) {
					m_arrCourseName = null;
				}

				m_DBMgr.openDB("COUR", true);
				// Course names are read in table order. Both setData and initMore use
				// m_arrCourseName[index - 1], which treats row k as COURSE_INDEX k + 1, so names
				// {A, B, C} give C for index 3.
				dbQuery = new DBContentQuery("SVR_COURSE_MNG", new String[] {
						"COURSE_NAME",
				}, null, null);

				cursor = m_DBMgr.DBQuery(dbQuery);
				//코스이름 얻기
				if (cursor != null && cursor.moveToFirst()) {
					//코스인덱스 카운트 변수
					int cour_cnt = cursor.getCount();
					m_arrCourseName = new String[cour_cnt];

					for (int i = 0; i < cour_cnt; i++) {

						int iCurColum = cursor
								.getColumnIndex("COURSE_NAME");
						m_arrCourseName[i] = cursor.getString(iCurColum);

						cursor.moveToNext();

					}

					cursor.close();

					// SVR_COURSE_SPOT_INFO

					DBContentQuery query = new DBContentQuery("SVR_COURSE_SPOT_INFO", 
							new String[]{ 
							"COURSE_INDEX",
						}, 
						new StringBuilder("CON_ID")
						.append("=").append(con_id)
						.append(" AND ")
						.append("COURSE_SPOT_ZONE_INDEX")
						.append("=")
						.append(1).toString(), null);
					
					// Finds the course this spot belongs to through its COURSE_SPOT_ZONE_INDEX 1
					// row.
					cursor = m_DBMgr.DBQuery(query);
					
					if (cursor != null && cursor.moveToFirst()) {
						int iCurColum = cursor.getColumnIndex("COURSE_INDEX");
						m_CourseIndex = cursor.getInt(iCurColum);
						
						cursor.close();
						cursor = null;

						m_DBMgr.closeDB();
						
						// Sets current_Point to the position of con_id in con_ids. For con_ids {7,
						// 12, 30} and con_id 12 it becomes 1. With no match it keeps its previous
						// value.
						for (int i = 0; i < con_ids.length; i++) {

							if (con_id == con_ids[i]) {

								current_Point = i;
								this.con_id = con_ids[i];
							}
						}

						// Course 1 shows the plain title. For course 3 with names {A, B, C}, a
						// title T becomes "C_T".
						if (m_CourseIndex == 1) {

							conTitle.setText(m_Title);

						} else {

							m_Title = m_arrCourseName[m_CourseIndex - 1]
									+ "_" + m_Title;
							conTitle.setText(m_Title);
						}

					} else {
						m_DBMgr.closeDB();
					}

				} else {
					m_DBMgr.closeDB();
				}
			} else {
				m_DBMgr.closeDB();
			}
			
		}else{
			m_DBMgr.closeDB();
		}

	}
	
	/**
	 * Clears the old popups and flipper pages, rebuilds bookmark, related-spot and panorama state,
	 * registers the spot ids with SoundManager, and fills the text and images. It then starts this
	 * spot's voice, unless a player is already playing, in which case it reattaches this screen's
	 * listeners to that player and refreshes its duration.
	 */
	public void initUI(){
		imageFree();
		
		initBookmark();
		initMore();
		initPanorama();
		findViewById(R.id.img_status).setVisibility(View.INVISIBLE);
		soundMng.setCurrentConId(con_id);
		soundMng.setCurrentConIds(con_ids);
		
		mProgress = (SeekBar) findViewById(R.id.progress);
		mProgress.setOnSeekBarChangeListener(mOnSeek);

		viewText(m_Text);
		pointImgGet(m_arrImgURL);
		
		// If a voice is still playing, the existing player is kept. The spot-switch handlers
		// therefore call stopSound before initUI so that the new spot's voice gets loaded.
		if (!soundMng.checkPlaying()) {
			mediaPlay(m_VoiceFilename);
		} else {
			soundMng.getMedia().setOnCompletionListener(mOnComplete);
			soundMng.getMedia().setOnSeekCompleteListener(mOnSeekComplete);
			soundMng.getMedia().setOnErrorListener(mOnError);
			soundMng.getMedia().setOnPreparedListener(mOnPrepared);
			soundMng.getMedia().setOnBufferingUpdateListener(mOnBuffering);
			initRemainTimer();
		}
	}
	
	/**
	 * 파노라마가 있는지 확인해서 타이틀 버튼을 갱신한다.
	 */
	public void initPanorama(){
		// Clearing the arrays first means a spot with no panorama leaves m_PanoTitle null.
		if(m_PanoTitle!=null){
			m_PanoTitle=null;
			m_PanoURL=null;
		}
		
		m_DBMgr.openDB("SPOT", true);
		
		Cursor cursor = null;
		DBContentQuery dbQuery = null;

		dbQuery = new DBContentQuery("SVC_PANORAMA",new String[] {
				"PANO_SVC_URL_PATH",
				"PANO_NAME"},
				"PANO_SVC_SPOT_CODE" + " = " + "'" + con_id + "'", null);
		cursor = m_DBMgr.DBQuery(dbQuery);
		
		int iColum;
		
		// Panorama rows are matched by PANO_SVC_SPOT_CODE equal to con_id.
		if (cursor != null && cursor.moveToFirst()) {

			int pano_count = cursor.getCount();
			
			m_PanoTitle = new String[pano_count];
			m_PanoURL = new String[ pano_count];
			
			for (int i = 0; i < pano_count; i++) {
				
				iColum = cursor.getColumnIndex("PANO_SVC_URL_PATH");
				m_PanoURL[i] = cursor.getString(iColum);
				

				iColum = cursor.getColumnIndex("PANO_NAME");
				m_PanoTitle[i] = cursor.getString(iColum);
				
				cursor.moveToNext();
			}
			
			cursor.close();
			cursor = null;
			
			m_DBMgr.closeDB();

			findViewById(R.id.btn_title_pano).setVisibility(View.VISIBLE);
			linear_pano.removeAllViewsInLayout();
			linear_pano.removeAllViews();
			
			RelativeLayout morelayout = new RelativeLayout(m_AppContext);
			Button morebtn = new Button(m_AppContext);

			LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// With one panorama no popup buttons are built, and the title button opens it
			// directly. With two or more, each gets a popup button whose tag is its index.
			if(pano_count>1)
			{
				for (int i = 0; i < m_PanoTitle.length; i++) {
					// Prefixes each name with the localized panorama label, which the popup and
					// the opened panorama screen both display.
					m_PanoTitle[i] = getString(R.string.panorama)+"_"+m_PanoTitle[i];
					morelayout = (RelativeLayout) li.inflate(R.layout.popup_pano, null);
	
					morebtn = (Button) morelayout.findViewById(R.id.btn_pano);
					morebtn.setTag("" + i);
	
					morebtn.setText(m_PanoTitle[i]);
					morebtn.setOnClickListener(mClick);
	
					linear_pano.addView(morelayout);
				}
			}
			
			linear_pano.setVisibility(View.INVISIBLE);
		} else {
			cursor.close();
			cursor = null;
			
			m_DBMgr.closeDB();
			
			// No panorama rows: the title button is hidden and its click case cannot be reached.
			findViewById(R.id.btn_title_pano).setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Builds the related-spot popup. The tag is split on ';' into OR-ed LIKE clauses, the current
	 * spot is excluded, titles come from CON_SPOT_CONTENT and course indexes from COUR, and one
	 * button is inflated per match. It relies on setData having filled m_arrCourseName.
	 */
	public void initMore(){

		if(m_Tag!=null && m_Tag.length()!=0)
		{
			Cursor cursor=null;
			DBContentQuery dbQuery=null;

			String[] more_tag=null;
			String likeClause="CON_TAG LIKE '%";
			
			// Tag "sea;temple" gives "(CON_TAG LIKE '%sea%' OR CON_TAG LIKE '%temple%')", while
			// the single tag "sea" gives "CON_TAG LIKE '%sea%'".
			more_tag=m_Tag.split("\\;");
			
			if(more_tag.length!=1)
			{// a OR b OR c
				for(int i=0;i<more_tag.length;i++)
				{
					if(i==0)
						likeClause="("+likeClause+more_tag[i]+"%'";
					else
						likeClause+=" OR "+"CON_TAG"+" LIKE '%"+more_tag[i]+"%'";
				}
				likeClause+=")";
			}
			else
				likeClause+=more_tag[0]+"%'";
			
			if(m_MoreTitle!=null){
				m_MoreTitle=null;
				m_MoreIndex=null;
				more_ids=null;
			}
			
			m_DBMgr.openDB("SPOT", true);

			dbQuery = new DBContentQuery("CON_SPOT_CONTENT_TEXT", new String[] {
					"CON_ID",
			}, "CON_ID" + " != " + "'" + con_id + "' AND CON_IS_ADULT = "+CON_IS_ADULT+" AND "+likeClause, null);
		
			cursor = m_DBMgr.DBQuery(dbQuery);

			// No related spots: the database is closed and the more button is hidden.
			if (cursor != null && cursor.moveToFirst()) {

				int count = cursor.getCount();
				m_MoreTitle = new String[count];
				m_MoreIndex = new int[count];
				more_ids = new int[count];
				
				
				for (int i = 0; i < count; i++) {

					int iCurColum = cursor.getColumnIndex("CON_ID");
					more_ids[i] = cursor.getInt(iCurColum);
					cursor.moveToNext();
				}
				
				cursor.close();
			} else {
				m_DBMgr.closeDB();
				btn_more.setVisibility(View.INVISIBLE);
				return;
			}
				
			// If any title or course lookup finds no row, the method closes the database and
			// returns without building buttons, so btn_more keeps its earlier visibility.
			for (int j = 0; j < more_ids.length; j++) {
				
				dbQuery = new DBContentQuery("CON_SPOT_CONTENT", new String[] {
						"CON_TITLE"
				}, "CON_ID" + "=" + "'" + more_ids[j] + "'", null);
				
				cursor = m_DBMgr.DBQuery(dbQuery);

				if (cursor != null && cursor.moveToFirst()) {
					int iCurColum = cursor .getColumnIndex("CON_TITLE");
					m_MoreTitle[j] = cursor.getString(iCurColum);
					cursor.close();
				} else {

					m_DBMgr.closeDB();

					return;
				}
			}
			
			m_DBMgr.closeDB();

			// 코스인덱스 얻어오기

			m_DBMgr.openDB("COUR", true);

			for (int i = 0; i < more_ids.length; i++) {
				dbQuery = new DBContentQuery("SVR_COURSE_SPOT_INFO",
						new String[] { "COURSE_INDEX" },
						"CON_ID" + "=" + more_ids[i]
								+ " AND "
								+ "COURSE_SPOT_ZONE_INDEX" + "="
								+ "1", null);

				cursor = m_DBMgr.DBQuery(dbQuery);

				if (cursor != null && cursor.moveToFirst()) {

					int iCurColum = cursor
							.getColumnIndex("COURSE_INDEX");
					m_MoreIndex[i] = cursor.getInt(iCurColum);

					cursor.moveToNext();
					cursor.close();

				} else {

					m_DBMgr.closeDB();

					return;
				}
			}
			
			m_DBMgr.closeDB();

			
			linear_more.removeAllViewsInLayout();
			linear_more.removeAllViews();
			
			RelativeLayout morelayout = new RelativeLayout(m_AppContext);
			Button morebtn = new Button(m_AppContext);
			
			LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			for (int i = 0; i < more_ids.length; i++) {

				// Prefixes the course name. A related spot with course index 2 uses
				// m_arrCourseName[1].
				m_MoreTitle[i] = m_arrCourseName[m_MoreIndex[i] - 1] + "_"+ m_MoreTitle[i];
				morelayout = (RelativeLayout) li.inflate(R.layout.popup_more, null);
				morebtn = (Button) morelayout.findViewById(R.id.Btn_more);
				// The index is stored as a string tag, and mClick parses it back to pick from
				// more_ids.
				morebtn.setTag("" + i);

				morebtn.setText(m_MoreTitle[i]);
				morebtn.setOnClickListener(mClick);

				linear_more.addView(morelayout);
			}

			btn_more.setVisibility(View.VISIBLE);
		}
		else{
			btn_more.setVisibility(View.INVISIBLE);
		}
		linear_more.setVisibility(View.INVISIBLE);

	}
	
	/**
	 * Bookmarks are stored as one "|"-separated string of CON_IDs, for example "3|17|42". The add
	 * button is shown only when con_id is not in that list.
	 */
	public void initBookmark(){
		strBookMarks=SharedPreperenceUtil.getInstance().getStringValue("BOOK_MARK_ID", "MARK_LIST");
		int bookmarkflag=0;
		if(strBookMarks==null)
			bookmarkflag=0;
		else
		{
			String[] state = null;
			state = strBookMarks.split("\\|");
			
			for(int i=0;i<state.length;i++){
				
				if(con_id==Integer.parseInt(state[i]))
					bookmarkflag=1;
			}
		}
		
		if(bookmarkflag==0)
			btn_bookmark.setVisibility(View.VISIBLE);
		else{
			btn_bookmark.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * 스크롤뷰에 텍스트를 추가한다.
	 * @param text
	 */
	public void viewText(String text){
		// Replaces any text from the previous spot with a fresh white TextView.
		scr_text.removeAllViews();
		TextView textv=new TextView(this);
		textv.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));
		textv.setTextColor(Color.WHITE);
		if(text!=null)
			textv.setText(text.substring(0, text.length()));
		scr_text.addView(textv);
	}
	
	/**
	 * 보이스 재생한다.
	 * @param voiceFileName
	 */
	public void  mediaPlay(String voiceFileName){
		
		// Voice files are kept on external storage, so without it the activity finishes.
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){//외부저장소가 사용가능한지
			finish();//현재 액티비티 종료.
		}else{
			
			// The first argument is 1 for voice here and 0 for images in pointImgGet. The result
			// chooses between streaming (0), an already downloaded file (1) and a copy bundled in
			// assets (2).
			int check=DownloadManager.getInstance().checkDownloadFile(1, voiceFileName);

			switch(check)
			{
			case 0://다운로드필요.
				// The stream uses m_VoiceURL; the file name argument is passed to the task but not
				// read there.
				loadMediaAsync=new LoadMediaAsync(); 
				loadMediaAsync.execute(voiceFileName);
				break;
			case 1://다운로드 받은 후		
				if(!LoadMedia("/sdcard/.com.en.oniontech.CDGAutoGuide/download/voice/"+voiceFileName)){//시나리오 사운드.
					finish();//현재 액티비티 종료.
				}else{
					iscomplete=0;
					mPlayBtn.setBackgroundResource(R.drawable.play_stop_btn);
					soundMng.startSound();
				}
				break;
			case 2://assets에서 불러올때.	

				// Copies the bundled file into the voice folder and plays it from there. A copy
				// error is only printed, and if the file is then unusable, LoadMedia fails and the
				// activity finishes.
				InputStream assets=FileFilter.getAssetsFileInputStream(m_AppContext.getAssets(), "download/"+voiceFileName);
				try {
					FileFilter.saveFile(assets, "/sdcard/.com.en.oniontech.CDGAutoGuide/download/voice/", voiceFileName, null);
				} catch (IOException e) {
					e.printStackTrace();
				}

				if(!LoadMedia("/sdcard/.com.en.oniontech.CDGAutoGuide/download/voice/"+voiceFileName)){//시나리오 사운드.
					finish();//현재 액티비티 종료.
				}else{
					iscomplete=0;
					mPlayBtn.setBackgroundResource(R.drawable.play_stop_btn);
					soundMng.startSound();
				}
				
				break;
			}
		}
	}
	
	/**
	 * 버튼의 색이 변하고 사운드 매니저로 사운드 플레이 or pause한다.
	 */
	 View.OnClickListener mClickPlay = new View.OnClickListener() {

		  // With a loaded player, toggles play and pause and swaps the button image. With no
		  // player yet, loads the voice through mediaPlay.
		  public void onClick(View v) {
			  if(soundMng.getMedia()!=null)
			  {
			   if(soundMng.checkPlaying()==false)
			   {
				   iscomplete=0;
				   soundMng.startSound();
				   mPlayBtn.setBackgroundResource(R.drawable.play_stop_btn);
			   }
			   else{
				   soundMng.pauseSound();
				   mPlayBtn.setBackgroundResource(R.drawable.paly_play_btn);
			   }
			  }
			  else
				  mediaPlay(m_VoiceFilename);
		  }

		 };
	
	/**
	 * 클릭 action 제어
	 */
	View.OnClickListener mClick = new View.OnClickListener() {
		
		// The related-spot index from the last click, kept as a field of this listener.
		int moreIndex;

		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.Btn_more://							더보기 팝업 버튼

				moreIndex = Integer.parseInt((String) v.getTag());

				/* 미디어 서비스 중지 */
				soundMng.stopSound();

				/* 스레드 종료 */
				m_Handler.removeCallbacks(m_Thread);

				if (m_Thread != null && m_Thread.isAlive()) {
					m_Thread.interrupt();
					findViewById(R.id.pb_pointpage).setVisibility(View.INVISIBLE);
				}
				m_Thread=null;

				con_id = more_ids[moreIndex];
				// The related list becomes the prev/next list, and setData's scan sets
				// current_Point to moreIndex. initMore later assigns a new array to more_ids, so
				// con_ids keeps this list.
				con_ids = more_ids;

				setData(more_ids[moreIndex]);
				soundMng.setCurrentConId(con_id);
				initUI();

				break;
			case R.id.btn_pano:
				linear_pano.setVisibility(View.INVISIBLE);
				final int position = Integer.parseInt((String) v.getTag());
				Intent intent = new Intent(m_AppContext,DetailInfoGalleryPanorama.class);
				intent.putExtra("VIEW_TYPE",DetailInfoGalleryPanorama.VIEW_TYPE_WEB);
				// position indexes the arrays that initPanorama built, in the same order as the
				// buttons.
				intent.putExtra("PANORAMA_URL",m_PanoURL[position]);
				intent.putExtra("PANORAMA_TITLE",  m_PanoTitle[position]);
				startActivity(intent);
				
				break;
				
			case R.id.prev:
				int minute = 0;
				int second = 0;

				if (soundMng.getMedia() != null) {

					int currentDuration = soundMng.getMedia().getCurrentPosition();
					currentDuration = currentDuration / 1000;
					minute = currentDuration / 60;
					second = currentDuration % 60;

				}
				// Within the first 3 seconds of the track, prev moves to the previous content, and
				// later it restarts the track. At 2500 ms this gives 2 s, so minute 0 and
				// second 2, and it goes back; 65000 ms gives minute 1, so it restarts. With no
				// media both stay 0, which counts as under 3 s.
				if (minute == 0) {
					if (second < 3) {// 3초전이면
						// 앞 곡
						if(current_Point>0)
						{
							current_Point--;

							/* 미디어 서비스 중지 */
							soundMng.stopSound();
								
							/* 스레드 종료 */
							m_Handler.removeCallbacks(m_Thread);
								
							if (m_Thread != null && m_Thread.isAlive()) {
								m_Thread.interrupt();
								findViewById(R.id.pb_pointpage).setVisibility(View.INVISIBLE);
							}
							m_Thread=null;
								
							setData(con_ids[current_Point]);
							initUI();
							
						
						}
						else if(soundMng.getMedia()!=null){ //처음부터 다시 재생 !!
							soundMng.getMedia().seekTo(0);
							soundMng.startSound();
						}
					} else {
						soundMng.getMedia().seekTo(0);
						soundMng.startSound();
					}
				} else {
					soundMng.getMedia().seekTo(0);
					soundMng.startSound();
				}
				break;
			case R.id.next:
				// next does nothing on the last spot. Sound is stopped before initUI so the next
				// spot's voice loads.
				if (current_Point < con_ids.length - 1) {
					// 뒷 곡
					soundMng.stopSound();
					current_Point++;
	    			
					/* 스레드 종료 */
					
					m_Handler.removeCallbacks(m_Thread);
						
					if (m_Thread != null && m_Thread.isAlive()) {
						m_Thread.interrupt();
						findViewById(R.id.pb_pointpage).setVisibility(View.INVISIBLE);
					}
					m_Thread=null;
					
					setData(con_ids[current_Point]);
					initUI();
					
				}

				break;
			case R.id.text_tap:
				// Shows the text pane and hides the images and buttons. A plain tap on the text
				// (onTouch) switches back.
				scr_text.setVisibility(View.VISIBLE);
				linear_point_title.setVisibility(View.INVISIBLE);
				relative_btn.setVisibility(View.INVISIBLE);
				flipper.setVisibility(View.INVISIBLE);
				text_tap.setVisibility(View.INVISIBLE);
				
				
				break;
			case R.id.bookmark_btn:
				
				boolean result=false;
				// With no saved list the value becomes "5" for spot 5; with "3|17" it becomes
				// "3|17|5". strBookMarks is not updated here, because initBookmark reads the list
				// again on the next initUI.
				if(strBookMarks==null)
					result=SharedPreperenceUtil.getInstance().setStringValue("BOOK_MARK_ID", "MARK_LIST",con_id+"");
				else
				{
					StringBuilder sb = new StringBuilder(strBookMarks);
					sb.append("|"+con_id);
					result=SharedPreperenceUtil.getInstance().setStringValue("BOOK_MARK_ID", "MARK_LIST",sb.toString());
				}
				
				if(result){
					btn_bookmark.setVisibility(View.INVISIBLE);
					Toast.makeText(m_AppContext, R.string.story_info_bookmark, Toast.LENGTH_LONG).show();
				}
				
				break;
			case R.id.more_btn:
				// The more and panorama popups exclude each other: opening one hides the other.
				linear_pano.setVisibility(View.INVISIBLE);
				if (linear_more.getVisibility() == View.VISIBLE)
					linear_more.setVisibility(View.INVISIBLE);
				else {
					linear_more.setVisibility(View.VISIBLE);
				}
				
				break;
				
			case R.id.btn_title_pano:
				
				// One panorama opens directly, and several toggle the popup. The button is only
				// visible when m_PanoTitle is non-null.
				if(m_PanoTitle.length==1)//파노라마가 한개면
				{
					Intent intent1 = new Intent(m_AppContext,DetailInfoGalleryPanorama.class);
					intent1.putExtra("VIEW_TYPE",DetailInfoGalleryPanorama.VIEW_TYPE_WEB);
					intent1.putExtra("PANORAMA_URL",m_PanoURL[0]);
					intent1.putExtra("PANORAMA_TITLE",  m_PanoTitle[0]);
					startActivity(intent1);
				}
				else{
					linear_more.setVisibility(View.INVISIBLE);
					if (linear_pano.getVisibility() == View.VISIBLE)
						linear_pano.setVisibility(View.INVISIBLE);
					else {
						linear_pano.setVisibility(View.VISIBLE);
					}
				}
				break;
			}
		}
	};
	
	/**
	 * seekbar onSeekCompleted 이벤트 실행시 재생 상태에 따라, 일시정지 or 플레이 한다.
	 */
	MediaPlayer.OnSeekCompleteListener mOnSeekComplete = new MediaPlayer.OnSeekCompleteListener() {

		public void onSeekComplete(MediaPlayer mp) {
			// After a seek, playback resumes if the player reports it is still playing.
			wasPlaying = soundMng.checkPlaying();
			if (wasPlaying)
				soundMng.startSound();
		}
	};

	/**
	 * 사운드 재생 중 에러 Listener
	 */
	android.media.MediaPlayer.OnErrorListener mOnError = new android.media.MediaPlayer.OnErrorListener() {

		public boolean onError(MediaPlayer mp, int what, int extra) {
			// Returning false means MediaPlayer treats the error as unhandled and calls the
			// completion listener, which resets the play button and progress.
			return false;
		}
	};

	/**
	 * 사운드 준비 Listener
	 */
	android.media.MediaPlayer.OnPreparedListener mOnPrepared = new android.media.MediaPlayer.OnPreparedListener() {

		public void onPrepared(MediaPlayer mp) {
		}
	};

	/**
	 * 사운드 재생 종료 시 플레이 버튼 이미지 변경
	 */
	android.media.MediaPlayer.OnCompletionListener mOnComplete = new android.media.MediaPlayer.OnCompletionListener() {
		
		public void onCompletion(MediaPlayer mp) {
			// Marks playback finished so onBackPressed releases the player, and rewinds the seek
			// bar.
			mPlayBtn.setBackgroundResource(R.drawable.paly_play_btn);
			mProgress.setProgress(0);
			iscomplete=1;
		}
	};

	/**
	 * 버퍼링 업데이트 listener
	 */
	android.media.MediaPlayer.OnBufferingUpdateListener mOnBuffering = new android.media.MediaPlayer.OnBufferingUpdateListener() {

		public void onBufferingUpdate(MediaPlayer mp, int percent) {
		}
	};

	/**
	 * seekBar 이동 시 리스너 역할. 
	 */
	SeekBar.OnSeekBarChangeListener mOnSeek = new SeekBar.OnSeekBarChangeListener() {

		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		// Only user drags seek the player. Every change, including the one-second updates from
		// mProgressHandler, refreshes startText. Progress 75000 gives "1:15", 65000 gives "1:05",
		// exactly 60000 gives "1:00", and 3725000 gives "1:2:5" because the hour form has no zero
		// padding.
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			String timer = null;
			if (fromUser == true) {
				soundMng.getMedia().seekTo(progress);
			}
			int time = progress / 1000;
			if (time > 60) {
				if (time > 3600) {
					int h = time / 3600;
					int m = time % 3600;
					int s = m % 60;
					m = m / 60;
					timer = String.format("%d:%d:%d", h, m, s);
				} else {
					int s = time % 60;
					int m = time / 60;
					if (s >= 10)
						timer = String.format("%d:%d", m, s);
					else
						timer = String.format("%d:0%d", m, s);
				}
			} else {
				int s = time % 60;
				int m = time / 60;
				if (s >= 10)
					timer = String.format("%d:%d", m, s);
				else
					timer = String.format("%d:0%d", m, s);
			}
			startText.setText(timer);

		}
	};

	/**
	 * 실시간 재생 시간 표시
	 */
	Handler mProgressHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (soundMng.checkPlaying() == true) {
				// Progress is in milliseconds, matching the setMax(duration) call in
				// initRemainTimer.
				mProgress.setProgress(soundMng.getMedia().getCurrentPosition());
			}
			// The timer re-posts itself every 1000 ms whether or not sound is playing, until onDestroy.
			mProgressHandler.sendEmptyMessageDelayed(0, 1000);
		}
	};

	/**
	 * 포인트페이지 이미지 파일을 받아오고 다운로드 받아야하는 파일을 찾는다.
	 * @param m_img
	 */
	public void pointImgGet(String[] m_img) {

		// Expects at least one image: it reads index 0 of the title and dot arrays, which setData
		// fills only when image rows exist.
		imgTitle.setText(m_arrImgTitle[0]);
		// Each page dot is 12 by 12 px with a 3 px right margin. The first dot uses page_p, the
		// selected style, and the others use page_n.
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(12, 12);
		findViewById(R.id.pb_pointpage).setVisibility(View.GONE);
		
		int add=0;
		if (point_page != null) {

			for (int j = 0; j < point_page.length; j++) {
				linear_point_page.removeView(point_page[j]);
				point_page[j].destroyDrawingCache();
				point_page[j].getResources().flushLayoutCache();
				point_page[j].destroyDrawingCache();
				point_page[j] = null;
			}
		}

		point_page = null;
		
		linear_point_page.removeAllViews();
	
		// One dot per image, so dot index i matches flipper child i in onTouch.
		point_page = new ImageView[img_cnt];

		add=0;
		point_page[0] = new ImageView(this);
		point_page[0].setLayoutParams(lp);
		ViewGroup.MarginLayoutParams mp = new ViewGroup.MarginLayoutParams(
				point_page[add].getLayoutParams());
		mp.setMargins(0, 0, 3,0);
		// Each dot gets its own LinearLayout.LayoutParams built from mp, so reusing mp for later
		// dots is fine.
		point_page[0].setLayoutParams(new LinearLayout.LayoutParams(mp));
		point_page[0].setBackgroundResource(R.drawable.page_p);
	
		linear_point_page.addView(point_page[0]);
		
		
		if(img_cnt>1)
		{
			for (int i = ++add; i < img_cnt; i++) {
	
				point_page[i] = new ImageView(this);
				point_page[i].setLayoutParams(lp);
				mp.setMargins(0, 0, 3, 0);
				point_page[i].setLayoutParams(new LinearLayout.LayoutParams(mp));
				point_page[i].setBackgroundResource(R.drawable.page_n);
	
				linear_point_page.addView(point_page[i]);
			}
		}
			
		// img 다운로드~
		
		if (m_arrImgPath != null) {
			m_arrImgPath = null;
		}
		
		
		
		String[] temp_imgUrl = new String[img_cnt];
		String[] temp_imgFileName = new String[img_cnt];
		
		m_arrImgPath = new String[img_cnt];
		int count = 0;

		// Every image gets its local path, whether or not it is present yet. Missing ones are also
		// packed at the front of the temp arrays. With three images and only the second missing,
		// count is 1 and imgUrl holds that one URL.
		for (int k = 0; k < img_cnt; k++) {
		
			int check = DownloadManager.getInstance().checkDownloadFile(0, m_arrImgFilename[k]);
			if (check == 1) {// 이미 있다면 실행
				m_arrImgPath[k] = "/sdcard/.com.en.oniontech.CDGAutoGuide/download/image/" + m_arrImgFilename[k];
			} else {//없다면 실행
				m_arrImgPath[k] = "/sdcard/.com.en.oniontech.CDGAutoGuide/download/image/" + m_arrImgFilename[k];
				temp_imgUrl[count] = m_arrImgURL[k];
				temp_imgFileName[count] = m_arrImgFilename[k];

				count++;
			}
		}
		
		String[] imgUrl = new String[count];
		String[] imgFileName = new String[count];		

		for (int m = 0; m < count; m++) {
			imgUrl[m] = temp_imgUrl[m];
			imgFileName[m] = temp_imgFileName[m];
		}
		
		// With every file present the flipper is filled at once. Otherwise the download thread
		// fills it later through message 2.
		if (count == 0) {// 다운 받을 놈 없음
			flipperView(m_arrImgPath);
		} else {
			startDownload(imgUrl,imgFileName);
		}
	}
	
	/**
	 * 포인트페이지 이미지 다운로드 스레드.
	 * @param imgUrl
	 * @param imgFileName
	 */
	private void startDownload(final String[] imgUrl,final String[] imgFileName) {
		// Downloads the missing files one after another. Every progress callback posts what 1,
		// which shows the spinner, and finishing all files posts what 2, which builds the flipper.
		// fileName tracks the file in progress so the catch blocks can delete it.
		m_Thread = new Thread() {

			@Override
			public void run() {
				String fileName = null;
				try {
					for (int i = 0, len = imgFileName.length; i < len; i++) {
						fileName = imgFileName[i];
						DownloadManager.getInstance().downloadFile(con_id, imgUrl[i],imgFileName[i],new DownloadManager.DownLoadActionListener() {
						@Override
						public void downloadAction(
								final int type,
								final int index,
								final int size) {
							LOG.Log_DEV(TAG,"downloadAction type : " +
											type + ", index : " + index +
											", size : " + size);
							
							if (m_Handler!=null) {

								Message mainHandlerMsg = m_Handler .obtainMessage();
								mainHandlerMsg.what = 1;
								mainHandlerMsg.arg1 = index;
								mainHandlerMsg.arg2 = size;
								mainHandlerMsg.sendToTarget();
							}
						}
					});
					
					  // An interrupt from the spot-switch code arrives here as
					  // InterruptedException. That catch posts nothing, so no flipper pages are
					  // built for a spot that was left.
					  Thread.sleep(10);
				 }

					// m_Handler is null after dispose or back, and the thread then exits without
					// posting.
					if (m_Handler == null) {
						return;
					}

					Message mainHandlerMsg2 = m_Handler.obtainMessage();
					mainHandlerMsg2.what = 2;
					mainHandlerMsg2.sendToTarget();
				} catch (IOException e) {
					e.printStackTrace();
					FileFilter.fileDelete("/sdcard/.com.en.oniontech.CDGAutoGuide/download/image/" + fileName);
					// The images at hand are still shown; a failed one stays blank.
					if (m_Handler != null && !isInterrupted())
						m_Handler.sendEmptyMessage(2);
				} catch (InterruptedException e) {
					e.printStackTrace();
				FileFilter.fileDelete(	"/sdcard/.com.en.oniontech.CDGAutoGuide/download/image/" + fileName);
				}
			}
		};
		m_Thread.start();
	}
	
	/**
	 * 메세지를 받고 실행 이미지가 준비가 되면 flipperView 실행하여 보여지게한다.
	 * @param msg
	 * @return boolean
	 */
	@Override
	public boolean handleMessage(Message msg) {

		// Returning false lets Handler also run its own handleMessage after this callback.
		ProgressBar loadbar=(ProgressBar) findViewById(R.id.pb_pointpage);
		
		switch (msg.what) {

		case 1:
			loadbar.setVisibility(View.VISIBLE);
			break;
		case 2:
			// 로딩 창 없애주기
			loadbar.setVisibility(View.GONE);

			// m_arrImgPath lists every image, downloaded earlier or just now, in gallery order.
			flipperView(m_arrImgPath);

			linear_point_title.setVisibility(View.VISIBLE);
			break;
		}

		return false;
	}

	/**
	 * 뷰 플리퍼에 이미지를 붙여서 보여준다.
	 * @param img
	 */
	public void flipperView(String[] img) {
		// Adds one full-size page per path, in order, so page indexes line up with the dots.
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		for (int i = 0; i < img.length; i++) {
			ImageView picture = new ImageView(this);
			picture.setLayoutParams(lp);
			picture.setScaleType(ImageView.ScaleType.FIT_XY);
			
			Bitmap decoded	=BitmapFactory.decodeFile(img[i]);
			
			// 디코딩이 안 되는 파일은 삭제
			if(decoded==null)
				FileFilter.fileDelete(img[i]);
				
			picture.setImageBitmap(BitmapFactory.decodeFile(img[i]));
			flipper.addView(picture);
		}
	}

	/**
	 * 미디어를 실행하기 위한 생성을 위한 매서드
	 * @param filePath 보이스 파일 경로
	 * @return boolean 생성 성공여부
	 */
	boolean LoadMedia(String filePath) {
		// Resets the shared player, attaches this screen's listeners, sets the file and prepares
		// it. Any failure returns false, and mediaPlay then finishes the activity. The duration is
		// read only after a successful prepare.
		boolean result = false;
		soundMng.initSoundManager(m_AppContext);
		soundMng.setIsStream(false);
		soundMng.getMedia().setOnCompletionListener(mOnComplete);
		soundMng.getMedia().setOnSeekCompleteListener(mOnSeekComplete);
		soundMng.getMedia().setOnErrorListener(mOnError);
		soundMng.getMedia().setOnPreparedListener(mOnPrepared);
		soundMng.getMedia().setOnBufferingUpdateListener(mOnBuffering);

		try {
			soundMng.getMedia().setDataSource(filePath);
		} catch (IllegalArgumentException e) {
			return result;
		} catch (IllegalStateException e) {
			return result;
		} catch (IOException e) {
			return result;
		}
		if (Prepare()) {
			initRemainTimer();
		}
		else
			return result;
		result = true;
		return result;
	}

	/**
	 * 음원재생을 위한 Prepare
	 * @return boolean
	 */
	boolean Prepare() {
		// Any exception from prepare is reported as false instead of being thrown.
		boolean result	= false;
		try {
			soundMng.getMedia().prepare();
			result = true;
		} catch (IllegalStateException e) {
			return result;
		} catch (IOException e) {
			return result;
		}catch (Exception e) {
			return result;
		}
		return result;
	}
	
	/**
	 * 플레이버튼 옆 시간 보여주기 재생 끝난 시간 표시
	 */
	public void initRemainTimer() {
		String timer = null;
		// Duration formats the same way as onProgressChanged; 59000 ms gives "0:59". The seek bar
		// maximum is set to the duration in milliseconds.
		int time = soundMng.getMedia().getDuration() / 1000;
		if (time > 60) {
			if (time > 3600) {
				int h = time / 3600;
				int m = time % 3600;
				int s = m % 60;
				m = m / 60;
				timer = String.format("%d:%d:%d", h, m, s);
			} else {
				int s = time % 60;
				int m = time / 60;
				if (s >= 10)
					timer = String.format("%d:%d", m, s);
				else
					timer = String.format("%d:0%d", m, s);
			}
		} else {
			int s = time % 60;
			int m = time / 60;
			if (s >= 10)
				timer = String.format("%d:%d", m, s);
			else
				timer = String.format("%d:0%d", m, s);
		}
		mProgress.setMax(soundMng.getMedia().getDuration());
		remainText.setText(timer);
	}

	/**
	 * ViewFlipper와 ScrollView 보여지는 이벤트 정의
	 * @param v 해당(터치)될 뷰,event 해당(터치)될 이벤트
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		// A release left of the press shows the next image, and one to the right shows the
		// previous. Swipes are allowed only when m_Thread is null or finished, so pages do not
		// move while images download. With img_cnt 3 and child 2 shown, a left swipe does nothing.
		switch (v.getId()) {
		case R.id.viewFlipper:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				xAtDown = event.getX();
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				xAtUp = event.getX();
				// ---when the image is moved from right to left---
				int flipperid = flipper.getDisplayedChild();

				if (xAtUp < xAtDown) {
					if (m_Thread != null && !m_Thread.isAlive() && flipperid < img_cnt - 1) {
						
							flipper.setInAnimation(AnimationUtils.loadAnimation(this,R.anim.push_right_in));
							flipper.setOutAnimation(AnimationUtils.loadAnimation(this,R.anim.push_right_out));
							flipper.showNext();

							point_page[flipperid].setBackgroundResource(R.drawable.page_n);
							point_page[flipperid + 1].setBackgroundResource(R.drawable.page_p);
							imgTitle.setText(m_arrImgTitle[flipperid + 1]);
					}else if(m_Thread == null && flipperid < img_cnt - 1){
						flipper.setInAnimation(AnimationUtils.loadAnimation(this,R.anim.push_right_in));
						flipper.setOutAnimation(AnimationUtils.loadAnimation(this,R.anim.push_right_out));
						flipper.showNext();

						point_page[flipperid].setBackgroundResource(R.drawable.page_n);
						point_page[flipperid + 1].setBackgroundResource(R.drawable.page_p);
						imgTitle.setText(m_arrImgTitle[flipperid + 1]);
					}
				}

				// ---when the image is moved from left to right---
				if (xAtUp > xAtDown)
					if (m_Thread != null && !m_Thread.isAlive() && flipperid > 0) {
						
							flipper.setInAnimation(AnimationUtils.loadAnimation(this,R.anim.push_left_in));
							flipper.setOutAnimation(AnimationUtils.loadAnimation(this,R.anim.push_left_out));
							flipper.showPrevious();

							point_page[flipperid].setBackgroundResource(R.drawable.page_n);
							point_page[flipperid - 1].setBackgroundResource(R.drawable.page_p);
							imgTitle.setText(m_arrImgTitle[flipperid - 1]);
					}else if(m_Thread == null && flipperid > 0){
							
							flipper.setInAnimation(AnimationUtils.loadAnimation(this,R.anim.push_left_in));
							flipper.setOutAnimation(AnimationUtils.loadAnimation(this,R.anim.push_left_out));
							flipper.showPrevious();

							point_page[flipperid].setBackgroundResource(R.drawable.page_n);
							point_page[flipperid - 1].setBackgroundResource(R.drawable.page_p);
							imgTitle.setText(m_arrImgTitle[flipperid - 1]);
					}

				// A release at exactly the press position counts as a tap and switches to the text
				// pane.
				if (xAtUp == xAtDown) {
					flipper.setVisibility(View.INVISIBLE);
					linear_point_title.setVisibility(View.INVISIBLE);
					relative_btn.setVisibility(View.INVISIBLE);
					scr_text.setVisibility(View.VISIBLE);

					relative_media.setVisibility(View.VISIBLE);
					text_tap.setVisibility(View.INVISIBLE);
				}
			}
			break;
		case R.id.scrollview_main_text:
			// 터치(누를때)
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				yAtDown = event.getY();
			}// 안 누를 때
			else if (event.getAction() == MotionEvent.ACTION_UP) {
				yAtUp = event.getY();
				// 스크롤 없이 탭만 했을 때
				if (yAtUp == yAtDown) {
					scr_text.setVisibility(View.INVISIBLE);
					linear_point_title.setVisibility(View.VISIBLE);
					relative_btn.setVisibility(View.VISIBLE);
					flipper.setVisibility(View.VISIBLE);
					relative_media.setVisibility(View.VISIBLE);
					text_tap.setVisibility(View.VISIBLE);
				}
			}
			break;
		}

		// The flipper consumes its events so it receives ACTION_UP. The scroll view returns false
		// and so keeps scrolling.
		return v.getId() == R.id.viewFlipper;
	}

	/**
	 * 생성시 intent로 호출되는 매서드
	 * @param intent
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		// Reloads the same activity with the new extras, repeating setData and then initUI without
		// binding the views again.
		super.onNewIntent(intent);
		soundMng = SoundManager.getInstance();
		
		Bundle bundle = intent.getExtras();
		con_id = bundle.getInt("con_id");
		con_ids = bundle.getIntArray("con_ids");
		callPageFlag=bundle.getInt("call_page",0);
		CON_IS_ADULT=bundle.getInt("con_is_adult",1);
		
		setData(con_id);
		initUI();
	}
	
	/**
	 * 스레드와 핸들러 종료, soundmanager 해제 
	 */
	public void dispose() {
		
		// Order: stop the download thread and null m_Handler so its later posts are skipped,
		// release the player, then cancel the stream task. Clearing loadAsyncFlag suppresses the
		// failure dialog.
		if (m_Handler != null) {
			/* 스레드 종료 */
			m_Handler.removeCallbacks(m_Thread);

			if (m_Thread != null && m_Thread.isAlive()) {
				m_Thread.interrupt();
				findViewById(R.id.pb_pointpage).setVisibility(View.INVISIBLE);
			}
			m_Thread=null;
			
			m_Handler = null;
		}

		if(soundMng.getMedia()!=null){
			soundMng.destroy();
		}
		
		if(loadMediaAsync!=null){
			loadMediaAsync.cancel(true);
			if(loadMediaAsync.getStatus()!=AsyncTask.Status.FINISHED){
				loadAsyncFlag=0;
			}
		}
	}
	
	/**
	 * onPreExecute disables prev, play and next and shows a network icon. doInBackground builds
	 * the player from m_VoiceURL. onPostExecute starts it or, on failure, shows a retry notice,
	 * and re-enables the buttons on every path.
	 */
	class LoadMediaAsync extends AsyncTask<String, Integer, Integer>{
		ProgressBar pb;
		TextView text_buffer;
		ImageView img_status;
		String fileName;
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			loadAsyncFlag=0;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadAsyncFlag=1;
			pb=(ProgressBar)findViewById(R.id.pb_stream);
			pb.setVisibility(View.VISIBLE);
			text_buffer=(TextView)findViewById(R.id.text_buffer);
			text_buffer.setVisibility(View.VISIBLE);
			
			img_status=(ImageView)findViewById(R.id.img_status);
			img_status.setVisibility(View.VISIBLE);
			
			findViewById(R.id.prev).setClickable(false);
			findViewById(R.id.play).setClickable(false);
			findViewById(R.id.next).setClickable(false);
			
			ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			boolean isWifi = wifi != null && wifi.isAvailable();
			boolean is3G = mobile != null && mobile.isAvailable();
			
			// Mobile only shows the 3G icon, and any available Wi-Fi shows the Wi-Fi icon. With
			// neither, the icon is left as it was.
			if(is3G==true && isWifi==false){
				img_status.setBackgroundResource(R.drawable.threegs_icon);
			}else{
				if((is3G==true && isWifi==true) || (is3G==false&&isWifi==true))
				img_status.setBackgroundResource(R.drawable.wifi_icon);
			}
			
			soundMng.initSoundManager(m_AppContext);
			soundMng.setIsStream(true);
		}

		@Override
		protected Integer doInBackground(String... voiceFileName) {
			//전역변수 기준
			Uri mp3 = Uri.parse(m_VoiceURL);
			// MediaPlayer.create returns a player that is already prepared, or null if creation
			// fails.
			soundMng.setMediaPlayer(MediaPlayer.create(m_AppContext, mp3));
			return 0;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Integer result) {
			pb.setVisibility(View.GONE);
			text_buffer.setVisibility(View.GONE);
			//에러확인
			
			if(soundMng.getMedia()!=null){
				
				// A player from MediaPlayer.create is already prepared, so Prepare normally
				// returns false here. The method stops early only if sound is already playing;
				// otherwise it goes on to start the voice.
				if (!Prepare()){
					if (soundMng.checkPlaying()) {
						findViewById(R.id.prev).setClickable(true);
						findViewById(R.id.play).setClickable(true);
						findViewById(R.id.next).setClickable(true);
						return;
					}
				}
				
				if(pauseflag==0)
				soundMng.startSound();
				else{
					soundMng.startSound();
					soundMng.pauseSound();
				}
				
				//완료
				iscomplete=0;
				
				mPlayBtn.setBackgroundResource(R.drawable.play_stop_btn);
				// 리스너 재설정
				soundMng.getMedia().setOnCompletionListener(mOnComplete);
				soundMng.getMedia().setOnSeekCompleteListener(mOnSeekComplete);
				soundMng.getMedia().setOnErrorListener(mOnError);
				soundMng.getMedia().setOnPreparedListener(mOnPrepared);
				soundMng.getMedia().setOnBufferingUpdateListener(mOnBuffering);
				
				
				initRemainTimer();
				findViewById(R.id.prev).setClickable(true);
				findViewById(R.id.play).setClickable(true);
				findViewById(R.id.next).setClickable(true);
				
			}else{
				//실패
				findViewById(R.id.prev).setClickable(true);
				findViewById(R.id.play).setClickable(true);
				findViewById(R.id.next).setClickable(true);
				// The notice appears only if the task was not cancelled or left through the back
				// button in the meantime.
				if(loadAsyncFlag==1){
				new AlertDialog.Builder(StoryInfo.this)
				.setTitle(getString(R.string.notice))
				.setMessage(getString(R.string.map_data_retry))
				.setNegativeButton(getString(R.string.okey),null)
				.show();
				}
			}
			super.onPostExecute(result);
		}
		
		
	}

	public class MyPhoneStateListener extends PhoneStateListener {
		/*
		 * 통화 상태에 따라 사운드를 재생 또는 일시정지한다.
		 */
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// Idle resumes the voice, and off-hook or ringing pauses it.
			if (state == TelephonyManager.CALL_STATE_IDLE) {
				soundMng.startSound();
			} else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
				soundMng.pauseSound();
			} else if (state == TelephonyManager.CALL_STATE_RINGING) {
				soundMng.pauseSound();
			}
		}

	}
	/**
	 * Clears popup buttons and flipper pages before initUI rebuilds them. Without it, pages from
	 * earlier spots would pile up and stop matching the dots.
	 */
	public void imageFree(){
		linear_pano.removeAllViewsInLayout();
		linear_pano.removeAllViews();
		
		linear_more.removeAllViewsInLayout();
		linear_more.removeAllViews();
		
		flipper.removeAllViews();
		flipper.onFinishTemporaryDetach();
		flipper.invalidate();
	}
	
	
	@Override public void onBackPressed() {
		super.onBackPressed();
		
		loadAsyncFlag=0;
		
		// The player is released only when the screen was opened with call_page 1 or the voice has
		// finished. Otherwise the sound keeps playing in SoundManager after leaving, and initUI
		// reattaches to it on return.
		if(callPageFlag==1||iscomplete==1)
			dispose();

		
			if (m_Handler != null) {
				/* 스레드 종료 */
				m_Handler.removeCallbacks(m_Thread);

				if (m_Thread != null && m_Thread.isAlive()) {
					m_Thread.interrupt();
					findViewById(R.id.pb_pointpage).setVisibility(View.INVISIBLE);
				}
				m_Thread=null;
				
				m_Handler = null;
				
			}
			
		imageFree();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Seeking is turned off for streamed audio and on for local files.
		if (soundMng.getIsStream()) {
			mProgress.setEnabled(false);
		} else {
			mProgress.setEnabled(true);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the one-second progress poll and unregisters the call-state listener.
		mProgressHandler.removeMessages(0);
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneListener, PhoneStateListener.LISTEN_NONE);
	}

}
