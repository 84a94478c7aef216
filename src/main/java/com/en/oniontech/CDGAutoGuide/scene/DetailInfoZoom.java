/*
 * Pages through one brochure's images, each held in its own ZoomView inside a ViewFlipper. The
 * CONTENT_INDEX extra picks a row of BrochureResourceIds, and setUI builds one ZoomView per image
 * in that row. onTouchEvent splits each gesture between paging and the current ZoomView.
 * m_nZoomIndex mirrors the flipper's displayed child and drives the page counter in the title, and
 * pressing back releases the row's bitmaps through BitmapManager.
 */
package com.en.oniontech.CDGAutoGuide.scene;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.en.oniontech.CDGAutoGuide.R;
import com.en.oniontech.CDGAutoGuide.scene.component.ZoomView;
import com.en.oniontech.common.resource.BitmapManager;
import com.en.oniontech.common.ui.DefaultActivity;

/**
 * Pages through one brochure's images with horizontal swipes. A swipe only changes the page when
 * checkRatio is true; otherwise touches go to the current ZoomView.
 */
public class DetailInfoZoom extends DefaultActivity {
	
	/**
	 * Zero-based page shown, kept within 0..m_nListMaxNum-1 so it matches the flipper's current
	 * child.
	 */
	private int m_nZoomIndex;
	private int m_nListMaxNum;

	private TextView m_TitleText;
	
	private static final int [][] BrochureResourceIds = {
		{	// 서울 가이드 리스트
			R.drawable.di_seoul_p1
			, R.drawable.di_seoul_p2
			, R.drawable.di_seoul_p3
			, R.drawable.di_seoul_p4
		},

		{	// CDG 가이드 리스트
			R.drawable.di_cdg_p1
			, R.drawable.di_cdg_p2
			, R.drawable.di_cdg_p3
			, R.drawable.di_cdg_p4
			, R.drawable.di_cdg_p5
			, R.drawable.di_cdg_p6
			, R.drawable.di_cdg_p7
			, R.drawable.di_cdg_p8
		},

		{	// 투어가이드 리스트
			R.drawable.di_tourguide_p1,
			R.drawable.di_tourguide_p2
		}
	};

	// 0: 서울 가이드, 1: CDG가이드, 2: 투어가이드
	private int m_nSelectInfoIndex;
	private float m_fCurX;
	/**
	 * X position of the ACTION_DOWN. A move while zoomed sets it to -1, and the following
	 * ACTION_UP then skips paging because paging needs a non-negative start.
	 */
	private float m_fSavedX;

	private ZoomView m_CurrentView;
	
	private ViewFlipper m_Flipper;
	
	private int[] m_ZoomResIdList;
	
	public DetailInfoZoom() {
		super(DetailInfoZoom.class.getSimpleName());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene_img_detail_info);
		
		setUI();
	}
	
	private void setUI() {
		findViewById(R.id.btn_title_search).setVisibility(View.GONE);
		findViewById(R.id.btn_title_top).setVisibility(View.GONE);

		m_nZoomIndex = 0;
		// CONTENT_INDEX defaults to 0 and must be 0, 1 or 2 to index a row of BrochureResourceIds.
		m_nSelectInfoIndex = getIntent().getIntExtra("CONTENT_INDEX", 0);
		m_ZoomResIdList = BrochureResourceIds[m_nSelectInfoIndex];
		m_nListMaxNum = m_ZoomResIdList.length;
		
		m_TitleText = (TextView) findViewById(R.id.title_center_text);
		// The counter is one-based; for example, the first of the 8 CDG pages shows 1/8.
		m_TitleText.setText(String.valueOf(m_nZoomIndex + 1) + "/" + m_nListMaxNum);
		
		m_Flipper = (ViewFlipper) findViewById(R.id.flip_detail_info);
		
		for (int i = 0, n = m_ZoomResIdList.length; i < n; i++) {
			ZoomView zView = new ZoomView(m_AppContext, 2.0f);
			zView.setImageBitmap(m_BitmapMgr.getBitmap(m_ZoomResIdList[i]));
			m_Flipper.addView(zView);
		}
		
		m_CurrentView = (ZoomView) m_Flipper.getCurrentView();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		
		case MotionEvent.ACTION_DOWN :
			m_fSavedX = event.getX();
			m_CurrentView.onTouchActionEvent(event);
			break;

		case MotionEvent.ACTION_UP :
			// 확대되었을때는 slide를 사용하는게 아니기 때문에 return 시킨다.
			if (!m_CurrentView.checkRatio()) {
				m_CurrentView.onTouchActionEvent(event);
				break;
			}

			m_fCurX = event.getX();

			float move = m_fCurX - m_fSavedX;

			// A swipe needs at least 20 pixels of horizontal travel. A leftward swipe (negative
			// move) goes forward and a rightward one goes back. Example: down at x=300 and up at
			// x=250 give move=-50, so the next page is shown.
			if (Math.abs(move) >= 20.0f) {
				if (m_fSavedX >= 0.0f) {
					if (move < 0.0f) {
						m_nZoomIndex ++;
						
						// On the last page the index is stepped back and the break leaves the
						// switch, so neither the flipper nor the counter changes.
						if (m_nZoomIndex >= m_nListMaxNum) {
							m_nZoomIndex--;
							break;
						}

						m_Flipper.setInAnimation(AnimationUtils.loadAnimation(this,
								R.anim.push_right_in));
						m_Flipper.setOutAnimation(AnimationUtils.loadAnimation(this,
								R.anim.push_left_out));

						m_Flipper.showNext();
					} else {
						m_nZoomIndex --;
						// On the first page the index is clamped to 0 without calling
						// showPrevious, and the title is then rewritten with the same value.
						if (m_nZoomIndex < 0) m_nZoomIndex = 0;

						else {
							m_Flipper.setInAnimation(AnimationUtils.loadAnimation(this,
									R.anim.push_left_in));
							m_Flipper.setOutAnimation(AnimationUtils.loadAnimation(this,
									R.anim.push_right_out));

							m_Flipper.showPrevious();
						}
					}
					
					// The current view must be fetched again after each flip, because all later
					// touches are forwarded to it.
					m_CurrentView = (ZoomView) m_Flipper.getCurrentView();
					m_TitleText.setText(String.valueOf(m_nZoomIndex + 1) + "/" + m_nListMaxNum);
				}
			}
			break;

		case MotionEvent.ACTION_MOVE :
			// 확대된 상태에서 움직이면 slide가 되지 않도록 한다.
			if (!m_CurrentView.checkRatio()) m_fSavedX = -1.0f;
			m_CurrentView.onTouchActionEvent(event);
			break;
		default :
			m_CurrentView.onTouchActionEvent(event);
			break;
		}
		
		return true;
	}
	
	@Override
	public void onBackPressed() {
		flush();
	}
	
	private void flush() {
		// After the first call the list is null, so a repeated flush only finishes and does not
		// release the same bitmaps again.
		if ( m_ZoomResIdList != null ) {
			BitmapManager.getInstance().flushBitmap(m_ZoomResIdList);
			m_ZoomResIdList = null;
		}

		finish();
	}
}
