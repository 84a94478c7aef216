/*
 * Shows either a swipeable image gallery or a web page, chosen by the VIEW_TYPE intent extra that
 * onCreate reads before calling setUI. In gallery mode, the file names from VIEW_RES_ARRAY are
 * decoded from a fixed directory on external storage into pages of a ViewFlipper. The flipper is
 * filled in the order current, next, previous, so the three pages form a ring. onTouchEvent turns
 * a horizontal swipe into an index change and flips the ViewFlipper with slide animations. It then
 * calls flipperNext or flipperPre, which read the newly displayed child and rebuild the one slot
 * that now holds a stale neighbour. The two web modes load PANORAMA_URL into the shared WebView,
 * one under the title bar and one with it hidden.
 */
package com.en.oniontech.CDGAutoGuide.scene;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.en.oniontech.CDGAutoGuide.R;
import com.en.oniontech.common.lang.LOG;
import com.en.oniontech.common.ui.DefaultActivity;

/**
 * An activity built on the scene_detail_info layout; gallery mode and both web modes share that
 * layout, and each mode hides the parts it does not use.
 */
public class DetailInfoGalleryPanorama extends DefaultActivity {

	/**
	 * Values accepted in the VIEW_TYPE extra. Any negative value, including the -1 default when
	 * the extra is absent, closes the activity. Any other unknown value leaves the layout with
	 * only the two title buttons hidden.
	 */
	public static final int VIEW_TYPE_GALLERY	= 0;
	public static final int VIEW_TYPE_WEB		= 1;
	public static final int VIEW_TYPE_WEBFULL	= 2;

	/**
	 * Absolute directory that is prefixed to every gallery file name, so entries in VIEW_RES_ARRAY
	 * are resolved relative to it.
	 */
	private static final String RESOURCE_DIRECTORY_PATH = "/sdcard/.com.en.oniontech.CDGAutoGuide/download/res/";

	// Animation  
	private Animation m_PushLeftIn;  
	/**
	 * Swiping to the next image pairs m_PushRightIn with m_PushLeftOut, and swiping back pairs
	 * m_PushLeftIn with m_PushRightOut; each pair is set just before its flip.
	 */
	private Animation m_PushLeftOut;  
	private Animation m_PushRightIn;  
	private Animation m_PushRightOut;  

	/**
	 * With d as the displayed child, slot d holds the current image, slot (d+1)%3 the next one and
	 * slot (d+2)%3 the previous one. showNext and showPrevious move d, and flipperNext and
	 * flipperPre then refill the single slot that went stale.
	 */
	private ViewFlipper m_Flipper;
	private int m_nViewTypeIndex;
	/**
	 * Zero-based position in m_arrImgFileName of the image on screen. onTouchEvent keeps it within
	 * 0..m_nGalleryMaxNum-1, and the neighbour builders read it only after it has been moved.
	 */
	private int m_nGalleryCurrentIndex;
	/**
	 * Length of m_arrImgFileName, used as the upper bound when paging and as the total in every
	 * "n/total" label.
	 */
	private int m_nGalleryMaxNum;
	private String[] m_arrImgFileName;
	private TextView m_TitleText;

	/**
	 * X of the last ACTION_DOWN in pixels; ACTION_UP measures the swipe distance from this value.
	 */
	private float m_fSavedX;

	public DetailInfoGalleryPanorama() {
		super(DetailInfoGalleryPanorama.class.getSimpleName());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene_detail_info);

		// The default -1 applies when the extra is missing, and setUI treats it as a request to
		// close.
		m_nViewTypeIndex = getIntent().getIntExtra("VIEW_TYPE", -1);
		
		// slide animations for gallery paging
		m_PushLeftIn = AnimationUtils.loadAnimation(this, R.anim.push_left_in); 
		m_PushLeftOut = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
		m_PushRightIn = AnimationUtils.loadAnimation(this, R.anim.push_right_in); 
		m_PushRightOut = AnimationUtils.loadAnimation(this, R.anim.push_right_out);

		// setUI branches on m_nViewTypeIndex, so the extra has to be read before this call.
		setUI();
	}

	private void setUI(){

		// finish() only schedules closing, so the method simply returns without touching any view.
		if( m_nViewTypeIndex < 0 )
		{
			finish();
		}
		else
		{
			findViewById(R.id.btn_title_search).setVisibility(View.GONE);
			findViewById(R.id.btn_title_top).setVisibility(View.GONE);

			switch (m_nViewTypeIndex) {
			case VIEW_TYPE_GALLERY:
				findViewById(R.id.title_bar).setVisibility(View.GONE);

				// Requires VIEW_RES_ARRAY to be present and SELECT_GALLERY_INDEX to be a valid
				// index into it, because both are used below to measure and index the array.
				m_arrImgFileName = null;
				m_arrImgFileName = getIntent().getStringArrayExtra("VIEW_RES_ARRAY");
				m_nGalleryCurrentIndex = getIntent().getIntExtra("SELECT_GALLERY_INDEX", -1);
				m_nGalleryMaxNum = m_arrImgFileName.length;

				m_TitleText = (TextView)findViewById(R.id.title_center_text);
				// Labels are one-based: index 2 of 5 images shows "3/5".
				m_TitleText.setText((m_nGalleryCurrentIndex + 1)+"/"+m_nGalleryMaxNum);
				
				findViewById(R.id.webview_detail_info).setVisibility(View.GONE);
				m_Flipper = (ViewFlipper)findViewById(R.id.flip_detail_info_gallery);

				// 이미지 번호 위치
				RelativeLayout.LayoutParams params;
				// Places the position label 275dp from the left and 465dp from the top of each
				// page. applyDimension converts dp to pixels using the screen density, so at
				// density 2.0 these become 550 and 930 px, truncated by the int cast.
				params = new RelativeLayout.LayoutParams(LayoutParams. WRAP_CONTENT,
						LayoutParams. WRAP_CONTENT);
				params.setMargins(
						(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 275, getResources().getDisplayMetrics()), 
						(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 465, getResources().getDisplayMetrics()), 
						0, 0);

				// The current page is added before the two pages from addFlipperView, giving the
				// slot order current, next, previous that flipperNext and flipperPre rely on.
				RelativeLayout layout = new RelativeLayout(m_AppContext);
				layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				layout.setGravity(Gravity.CENTER);

				ImageView view = new ImageView(m_AppContext);
				view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				view.setScaleType( ScaleType.FIT_XY );
				// decodeFile returns null when the file is missing or cannot be decoded, and
				// setImageBitmap(null) then shows an empty page.
				view.setImageBitmap(BitmapFactory.decodeFile(RESOURCE_DIRECTORY_PATH+m_arrImgFileName[m_nGalleryCurrentIndex]));

				TextView txtView = new TextView(m_AppContext);
				txtView.setLayoutParams(params);
				txtView.setTextColor(Color.BLACK);
				txtView.setText((m_nGalleryCurrentIndex+1)+"/"+m_nGalleryMaxNum);

				layout.addView(view);
				layout.addView(txtView);

				// The order matters here: addFlipperView appends its next and previous pages after
				// this one.
				m_Flipper.addView(layout);
				addFlipperView();

				break;
			// Shows the panorama page under the normal title bar, whose centre text comes from
			// PANORAMA_TITLE.
			case VIEW_TYPE_WEB:
				findViewById(R.id.flip_detail_info_gallery).setVisibility(View.GONE);
				String url = getIntent().getStringExtra("PANORAMA_URL");

				((TextView)findViewById(R.id.title_center_text)).setText(getIntent().getStringExtra("PANORAMA_TITLE"));

				WebView webView = (WebView)findViewById(R.id.webview_detail_info);

				webView.getSettings().setJavaScriptEnabled(true); 
				webView.getSettings().setPluginsEnabled(true); 
				// LOAD_NO_CACHE, together with the disabled app cache below, makes every load
				// fetch the page from the network again.
				webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);		
				webView.getSettings().setSupportZoom(false);

				webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
				webView.getSettings().setLoadsImagesAutomatically(true);
				webView.getSettings().setLightTouchEnabled(true);

				// Database and DOM storage are turned on so that scripts in the loaded page can
				// use web storage.
				webView.getSettings().setDatabaseEnabled(true);
				webView.getSettings().setDomStorageEnabled(true);
				webView.getSettings().setAppCacheEnabled(false);

				webView.loadUrl(url);
				break;

			// Uses the same WebView with the title bar hidden. Only JavaScript is enabled; none of
			// the other settings from the previous case are applied.
			case VIEW_TYPE_WEBFULL:

				findViewById(R.id.title_bar).setVisibility(View.GONE);
				String urlFull = getIntent().getStringExtra("PANORAMA_URL");
				WebView webFullView = (WebView)findViewById(R.id.webview_detail_info);
				webFullView.getSettings().setJavaScriptEnabled(true);
				webFullView.loadUrl(urlFull);
				break;	

			default:

				break;
			}

		}
	}

	Boolean isFirst	= true;
	/**
	 * Activity.onTouchEvent receives only touches that no view consumed, and returning true marks
	 * them handled in every mode. A gallery swipe is judged only from one ACTION_DOWN and
	 * ACTION_UP pair; the moves in between are ignored.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{	
		LOG.Log_DEV(TAG, "OnTouchEvent Action : " + event.getAction());

		/* VIEW_TYPE_GALLERY */  
		if(m_nViewTypeIndex == VIEW_TYPE_GALLERY) {  

			switch(event.getAction()) { 

			case MotionEvent.ACTION_DOWN:

				m_fSavedX = event.getX();
				break; 

			case MotionEvent.ACTION_UP:


				// Negative when the finger travelled left. For example, down at 300 and up at 120
				// gives -180, a swipe to the next image. Up at 310 gives 10, which is below the
				// threshold, so nothing happens.
				float dist = event.getX() - m_fSavedX;

				// Movements under 20 pixels in either direction are ignored, as is a press that
				// started at a negative x.
				if(Math.abs(dist) < 20 || m_fSavedX < 0 )
					break;

				if(dist < 0){
					// The index is moved first and undone if it passes the end. At index 4 of 5
					// images it becomes 5, is reset to 4, and the break skips both the flip and
					// the title update.
					m_nGalleryCurrentIndex++;
					if(m_nGalleryCurrentIndex >= m_nGalleryMaxNum){
						m_nGalleryCurrentIndex--;
						break;
					}

					// The flip has to happen before flipperNext, which reads the newly displayed
					// child to decide which slot to refill.
					m_Flipper.setInAnimation(m_PushRightIn);
					m_Flipper.setOutAnimation(m_PushLeftOut);
					m_Flipper.showNext();
					flipperNext();

				}
				else{ 
					// At index 0 this gives -1, which is clamped back to 0, again leaving the
					// flipper and the title untouched.
					m_nGalleryCurrentIndex--;
					if(m_nGalleryCurrentIndex < 0){
						m_nGalleryCurrentIndex = 0;
						break;
					}

					m_Flipper.setInAnimation(m_PushLeftIn);
					m_Flipper.setOutAnimation(m_PushRightOut);
					// showPrevious runs first so that flipperPre sees the new displayed child.
					m_Flipper.showPrevious();
					flipperPre();
				}

				// Reached only after a real page change, so the title follows
				// m_nGalleryCurrentIndex.
				m_TitleText.setText((m_nGalleryCurrentIndex+1)+"/"+m_nGalleryMaxNum); 
				break;
			}
		}

		return true;
	}

	/**
	 * Appends the next page (image index+1) and then the previous page (image index-1) after the
	 * current one. With 5 images and index 2, the first shows file 3 labelled "4/5" and the second
	 * shows file 1 labelled "2/5".
	 */
	void addFlipperView(){

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams. WRAP_CONTENT,
				LayoutParams. WRAP_CONTENT);
		params.setMargins(
				(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 275, getResources().getDisplayMetrics()), 
				(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 465, getResources().getDisplayMetrics()), 
				0, 0);

		RelativeLayout layout = new RelativeLayout(m_AppContext);
		layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		layout.setGravity(Gravity.CENTER);

		ImageView view = new ImageView(m_AppContext);
		view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		view.setScaleType( ScaleType.FIT_XY );

		// Neighbours wrap around even though paging does not. With 5 images at index 4, the next
		// slot holds m_arrImgFileName[0] labelled "1/5", and that page is never reached by swiping.
		if(m_nGalleryCurrentIndex+1<m_arrImgFileName.length)
			view.setImageBitmap(BitmapFactory.decodeFile(RESOURCE_DIRECTORY_PATH+m_arrImgFileName[m_nGalleryCurrentIndex+1]));
		else
			view.setImageBitmap(BitmapFactory.decodeFile(RESOURCE_DIRECTORY_PATH+m_arrImgFileName[0]));

		TextView txtView = new TextView(m_AppContext);
		txtView.setLayoutParams(params);
		txtView.setTextColor(Color.BLACK);

		if(m_nGalleryCurrentIndex+1<m_arrImgFileName.length)
			txtView.setText((m_nGalleryCurrentIndex+2)+"/"+m_nGalleryMaxNum);
		else
			txtView.setText("1/"+m_nGalleryMaxNum);

		layout.addView(view);
		layout.addView(txtView);

		m_Flipper.addView(layout);

		RelativeLayout layout1 = new RelativeLayout(m_AppContext);
		layout1.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		layout1.setGravity(Gravity.CENTER);

		view = new ImageView(m_AppContext);
		view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		view.setScaleType( ScaleType.FIT_XY );
		// At index 0 the previous page wraps to the last file, labelled "5/5" for 5 images;
		// swiping back from index 0 is clamped, so that page is not reached.
		if(m_nGalleryCurrentIndex>0)
			view.setImageBitmap(BitmapFactory.decodeFile(RESOURCE_DIRECTORY_PATH+m_arrImgFileName[m_nGalleryCurrentIndex-1]));
		else
			view.setImageBitmap(BitmapFactory.decodeFile(RESOURCE_DIRECTORY_PATH+m_arrImgFileName[m_arrImgFileName.length-1]));

		txtView = new TextView(m_AppContext);
		txtView.setLayoutParams(params);
		txtView.setTextColor(Color.BLACK);

		// The previous image's one-based number equals the current zero-based index, so no one is
		// added: index 3 gives "3/n" for file 2.
		if(m_nGalleryCurrentIndex>0)
			txtView.setText(m_nGalleryCurrentIndex+"/"+m_nGalleryMaxNum);
		else
			txtView.setText(m_arrImgFileName.length+"/"+m_nGalleryMaxNum);

		layout1.addView(view);
		layout1.addView(txtView);

		m_Flipper.addView(layout1);
	}
	/**
	 * Called after showNext, with m_nGalleryCurrentIndex already advanced. The slot after the
	 * displayed one, (d+1)%3, still holds the old previous image, so it gets a new page for
	 * index+1. The new page is inserted at that slot, and the stale one, pushed one place right by
	 * the insert, is removed.
	 */
	void flipperNext(){

		// Expected to be 0, 1 or 2; any other value matches no case, and then nothing is refilled.
		int flipperid = m_Flipper.getDisplayedChild();

		RelativeLayout.LayoutParams params;
		params = new RelativeLayout.LayoutParams(LayoutParams. WRAP_CONTENT,
				LayoutParams. WRAP_CONTENT);
		params.setMargins(
				(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 275, getResources().getDisplayMetrics()), 
				(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 465, getResources().getDisplayMetrics()), 
				0, 0);
		RelativeLayout layout;
		ImageView view;
		TextView txtView;

		switch (flipperid) {
		case 0:
			layout = new RelativeLayout(m_AppContext);
			layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			layout.setGravity(Gravity.CENTER);

			view = new ImageView(m_AppContext);
			view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			view.setScaleType( ScaleType.FIT_XY );

			if(m_nGalleryCurrentIndex+1<m_arrImgFileName.length)
				view.setImageBitmap(BitmapFactory.decodeFile(RESOURCE_DIRECTORY_PATH+m_arrImgFileName[m_nGalleryCurrentIndex+1]));
			else
				view.setImageBitmap(BitmapFactory.decodeFile(RESOURCE_DIRECTORY_PATH+m_arrImgFileName[0]));

			txtView = new TextView(m_AppContext);
			txtView.setLayoutParams(params);
			txtView.setTextColor(Color.BLACK);

			if(m_nGalleryCurrentIndex+1<m_arrImgFileName.length)
				txtView.setText((m_nGalleryCurrentIndex+2)+"/"+m_nGalleryMaxNum);
			else
				txtView.setText("1/"+m_nGalleryMaxNum);

			layout.addView(view);
			layout.addView(txtView);

			// Inserting at 1 shifts the stale page to 2, so removing index 2 leaves the displayed
			// child 0 in place.
			m_Flipper.addView(layout,1);
			m_Flipper.removeViewAt(2);
			break;

		case 1:
			layout = new RelativeLayout(m_AppContext);
			layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			layout.setGravity(Gravity.CENTER);

			view = new ImageView(m_AppContext);
			view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			view.setScaleType( ScaleType.FIT_XY );

			if(m_nGalleryCurrentIndex+1<m_arrImgFileName.length)
				view.setImageBitmap(BitmapFactory.decodeFile(RESOURCE_DIRECTORY_PATH+m_arrImgFileName[m_nGalleryCurrentIndex+1]));
			else
				view.setImageBitmap(BitmapFactory.decodeFile(RESOURCE_DIRECTORY_PATH+m_arrImgFileName[0]));

			txtView = new TextView(m_AppContext);
			txtView.setLayoutParams(params);
			txtView.setTextColor(Color.BLACK);

			if(m_nGalleryCurrentIndex+1<m_arrImgFileName.length)
				txtView.setText((m_nGalleryCurrentIndex+2)+"/"+m_nGalleryMaxNum);
			else
				txtView.setText("1/"+m_nGalleryMaxNum);

			layout.addView(view);
			layout.addView(txtView);

			// The same pattern one slot later: the stale page moves from 2 to 3 and is removed,
			// while slots 0 and 1 keep their positions.
			m_Flipper.addView(layout,2);
			m_Flipper.removeViewAt(3);
			break;

		case 2:
			layout = new RelativeLayout(m_AppContext);
			layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			layout.setGravity(Gravity.CENTER);

			view = new ImageView(m_AppContext);
			view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			view.setScaleType( ScaleType.FIT_XY );

			if(m_nGalleryCurrentIndex+1<m_arrImgFileName.length)
				view.setImageBitmap(BitmapFactory.decodeFile(RESOURCE_DIRECTORY_PATH+m_arrImgFileName[m_nGalleryCurrentIndex+1]));
			else
				view.setImageBitmap(BitmapFactory.decodeFile(RESOURCE_DIRECTORY_PATH+m_arrImgFileName[0]));

			txtView = new TextView(m_AppContext);
			txtView.setLayoutParams(params);
			txtView.setTextColor(Color.BLACK);

			if(m_nGalleryCurrentIndex+1<m_arrImgFileName.length)
				txtView.setText((m_nGalleryCurrentIndex+2)+"/"+m_nGalleryMaxNum);
			else
				txtView.setText("1/"+m_nGalleryMaxNum);

			layout.addView(view);
			layout.addView(txtView);

			// The page after slot 2 wraps to slot 0. The stale page, pushed to 1 by the insert, is
			// removed, and the display is pinned back to the current page at index 2.
			m_Flipper.addView(layout,0);
			m_Flipper.removeViewAt(1);
			m_Flipper.setDisplayedChild(2);
			break;	
		}
	}

	/**
	 * Mirror of flipperNext for showPrevious. With the index already decreased, the slot before
	 * the displayed one, (d+2)%3, holds the old next image and is replaced by a page for index-1.
	 * For example, displayed child 1 means slot 0 is refilled.
	 */
	void flipperPre(){

		int flipperid = m_Flipper.getDisplayedChild();

		LOG.Log_DEV(TAG,"+++++++++++++++++++  m_Flipper.getDisplayedChild() : "+flipperid);

		RelativeLayout.LayoutParams params;
		params = new RelativeLayout.LayoutParams(LayoutParams. WRAP_CONTENT,
				LayoutParams. WRAP_CONTENT);
		params.setMargins(
				(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 275, getResources().getDisplayMetrics()), 
				(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 465, getResources().getDisplayMetrics()), 
				0, 0);
		RelativeLayout layout;
		ImageView view;
		TextView txtView;

		switch (flipperid) {
		case 0:
			layout = new RelativeLayout(m_AppContext);
			layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			layout.setGravity(Gravity.CENTER);

			view = new ImageView(m_AppContext);
			view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			view.setScaleType( ScaleType.FIT_XY );

			if(m_nGalleryCurrentIndex>0)
				view.setImageBitmap(BitmapFactory.decodeFile(RESOURCE_DIRECTORY_PATH+m_arrImgFileName[m_nGalleryCurrentIndex-1]));
			else
				view.setImageBitmap(BitmapFactory.decodeFile(RESOURCE_DIRECTORY_PATH+m_arrImgFileName[m_arrImgFileName.length-1]));

			txtView = new TextView(m_AppContext);
			txtView.setLayoutParams(params);
			txtView.setTextColor(Color.BLACK);

			if(m_nGalleryCurrentIndex>0){
				txtView.setText((m_nGalleryCurrentIndex)+"/"+m_nGalleryMaxNum);
				LOG.Log_DEV(TAG,"+++++++++++++++++++  m_Flipper.getDisplayedChild() : "+m_nGalleryCurrentIndex+"/"+m_nGalleryMaxNum);
			}
			else{
				txtView.setText(m_arrImgFileName.length+"/"+m_nGalleryMaxNum);
				LOG.Log_DEV(TAG,"+++++++++++++++++++  m_Flipper.getDisplayedChild() : "+m_arrImgFileName.length+"/"+m_nGalleryMaxNum);
			}

			layout.addView(view);
			layout.addView(txtView);

			// Case 0 refills slot 2. The insert pushes the stale page to 3, and removing it keeps
			// slots 0 and 1, including the displayed page, where they were.
			m_Flipper.addView(layout,2,new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			m_Flipper.removeViewAt(3);

			break;

		case 1:
			layout = new RelativeLayout(m_AppContext);
			layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			layout.setGravity(Gravity.CENTER);

			view = new ImageView(m_AppContext);
			view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			view.setScaleType( ScaleType.FIT_XY );

			if(m_nGalleryCurrentIndex>0)
				view.setImageBitmap(BitmapFactory.decodeFile(RESOURCE_DIRECTORY_PATH+m_arrImgFileName[m_nGalleryCurrentIndex-1]));
			else
				view.setImageBitmap(BitmapFactory.decodeFile(RESOURCE_DIRECTORY_PATH+m_arrImgFileName[m_arrImgFileName.length-1]));

			txtView = new TextView(m_AppContext);
			txtView.setLayoutParams(params);
			txtView.setTextColor(Color.BLACK);

			if(m_nGalleryCurrentIndex>0){
				txtView.setText((m_nGalleryCurrentIndex)+"/"+m_nGalleryMaxNum);
				LOG.Log_DEV(TAG,"+++++++++++++++++++  m_Flipper.getDisplayedChild() : "+m_nGalleryCurrentIndex+"/"+m_nGalleryMaxNum);
			}
			else{
				txtView.setText(m_arrImgFileName.length+"/"+m_nGalleryMaxNum);
				LOG.Log_DEV(TAG,"+++++++++++++++++++  m_Flipper.getDisplayedChild() : "+m_arrImgFileName.length+"/"+m_nGalleryMaxNum);
			}
			layout.addView(view);
			layout.addView(txtView);

			// Slot 0 is refilled. The insert shifts every page right, the stale one lands at 1 and
			// is removed, and setDisplayedChild(1) points the display back at the current page.
			m_Flipper.addView(layout,0,new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			LOG.Log_DEV(TAG,"+++++++++++++++++++  m_Flipper.addView() : "+m_Flipper.getDisplayedChild());
			m_Flipper.removeViewAt(1);
			m_Flipper.setDisplayedChild(1);
			LOG.Log_DEV(TAG,"+++++++++++++++++++  m_Flipper.removeViewAt() : "+m_Flipper.getDisplayedChild());
			break;

		case 2:
			layout = new RelativeLayout(m_AppContext);
			layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			layout.setGravity(Gravity.CENTER);

			view = new ImageView(m_AppContext);
			view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			view.setScaleType( ScaleType.FIT_XY );

			if(m_nGalleryCurrentIndex>0)
				view.setImageBitmap(BitmapFactory.decodeFile(RESOURCE_DIRECTORY_PATH+m_arrImgFileName[m_nGalleryCurrentIndex-1]));
			else
				view.setImageBitmap(BitmapFactory.decodeFile(RESOURCE_DIRECTORY_PATH+m_arrImgFileName[m_arrImgFileName.length-1]));

			txtView = new TextView(m_AppContext);
			txtView.setLayoutParams(params);
			txtView.setTextColor(Color.BLACK);

			if(m_nGalleryCurrentIndex>0){
				txtView.setText((m_nGalleryCurrentIndex)+"/"+m_nGalleryMaxNum);
				LOG.Log_DEV(TAG,"+++++++++++++++++++  m_Flipper.getDisplayedChild() : "+m_nGalleryCurrentIndex+"/"+m_nGalleryMaxNum);
			}
			else{
				txtView.setText(m_arrImgFileName.length+"/"+m_nGalleryMaxNum);
				LOG.Log_DEV(TAG,"+++++++++++++++++++  m_Flipper.getDisplayedChild() : "+m_arrImgFileName.length+"/"+m_nGalleryMaxNum);
			}
			layout.addView(view);
			layout.addView(txtView);

			// Slot 1 is refilled. The stale page moves to 2 and is removed, which leaves the
			// displayed page at 2, where it already was.
			m_Flipper.addView(layout,1,new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			LOG.Log_DEV(TAG,"+++++++++++++++++++  m_Flipper.addView() : "+m_Flipper.getDisplayedChild());
			m_Flipper.removeViewAt(2);
			LOG.Log_DEV(TAG,"+++++++++++++++++++  m_Flipper.removeViewAt() : "+m_Flipper.getDisplayedChild());

			break;	
		}
	}


	/**
	 * Back closes the activity in every view type, without first stepping back through the
	 * WebView's history.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}
}
