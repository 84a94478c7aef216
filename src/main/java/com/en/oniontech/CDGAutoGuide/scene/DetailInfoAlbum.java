/*
 * Shows album images in a swipeable ViewFlipper, starting at the image the caller chose. The file
 * paths arrive as an Intent string array. Each path becomes an ImageView child in the same order
 * as m_AlbumList, and m_nSelectedIndex indexes both, so every change to one must be mirrored in
 * the other. Horizontal swipes move the selection one step and update the "current/total" title.
 * Buttons share or email the selected file, or delete it after confirmation.
 */
package com.en.oniontech.CDGAutoGuide.scene;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.en.oniontech.CDGAutoGuide.R;
import com.en.oniontech.CDGAutoGuide.module.sns.SNSContext;
import com.en.oniontech.CDGAutoGuide.module.sns.SNSManager;
import com.en.oniontech.common.lang.LOG;
import com.en.oniontech.common.ui.DefaultActivity;
import com.en.oniontech.common.util.FileFilter;

import java.io.File;
import java.util.ArrayList;

public class DetailInfoAlbum extends DefaultActivity implements View.OnClickListener, SNSContext {
	
	private ViewFlipper m_Flipper;
	private ArrayList<String> m_AlbumList;
	private Animation m_PushLeftIn;
	private Animation m_PushLeftOut;
	private Animation m_PushRightIn;
	private Animation m_PushRightOut;
	/**
	 * Kept equal to the list size, and both the swipe bounds and the title read it.
	 */
	private int m_nMaxContentNum;
	private int m_nSelectedIndex;
	/**
	 * Holds the X position of the last ACTION_DOWN, which is compared with the ACTION_UP position
	 * to detect a swipe.
	 */
	private float m_fSavedX;
	private TextView m_TitleText;

	public DetailInfoAlbum() {
		super(DetailInfoAlbum.class.getSimpleName());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene_detail_info_album);
		
		m_PushLeftIn = AnimationUtils.loadAnimation(this, R.anim.push_left_in);
		m_PushLeftOut = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
		m_PushRightIn = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
		m_PushRightOut = AnimationUtils.loadAnimation(this, R.anim.push_right_out);
		
		setUI();
	}

	/**
	 * Setup Visual User Interface
	 */
	private void setUI() {
		m_AlbumList = new ArrayList<String>();
		// ALBUM_SELECT_INDEX is zero-based, and the title shows it plus one. For example, index 2
		// of 5 images displays "3/5".
		m_nSelectedIndex = getIntent().getIntExtra("ALBUM_SELECT_INDEX", 0);
		String[] albumPaths = getIntent().getStringArrayExtra("ALBUM_RES_LIST");
		
		// A missing ALBUM_RES_LIST extra makes this line throw NullPointerException.
		m_nMaxContentNum = albumPaths.length;
		
		for(int i=0; i < m_nMaxContentNum; i++) {
			m_AlbumList.add(albumPaths[i]);
		}
		
		findViewById(R.id.btn_title_search).setVisibility(View.GONE);
		findViewById(R.id.btn_title_top).setVisibility(View.GONE);
		m_TitleText = (TextView) findViewById(R.id.title_center_text);
		m_TitleText.setText((m_nSelectedIndex+1) + "/" + m_nMaxContentNum);
		
		m_Flipper = (ViewFlipper) findViewById(R.id.filp_detail_info_album);
		
		for (int i = 0; i < m_nMaxContentNum; i++) {
			ImageView iv = new ImageView(m_AppContext);
			// Each image gets a fixed 480 by 600 layout and is stretched with FIT_XY to fill it.
			iv.setLayoutParams(new ViewGroup.LayoutParams(480, 600));
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			iv.setImageBitmap(m_BitmapMgr.getBitmap(albumPaths[i]));
			m_Flipper.addView(iv);
		}
		
		// The flipper starts at its first child, so it is stepped forward once per index to reach
		// the selected image. No flip animation has been set at this point.
		for(int i = 0; i < m_nSelectedIndex; i++) {
			m_Flipper.showNext();
		}
		
		Button btn = (Button) findViewById(R.id.gnb_depth3_my_info_btn1);
		btn.setOnClickListener(this);
		btn = (Button) findViewById(R.id.gnb_depth3_my_info_btn2);
		btn.setOnClickListener(this);
		btn = (Button) findViewById(R.id.gnb_depth3_my_info_btn3);
		btn.setOnClickListener(this);
		btn = (Button) findViewById(R.id.gnb_depth3_my_info_btn4);
		btn.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		switch (id) {
		case R.id.gnb_depth3_my_info_btn1:
		case R.id.gnb_depth3_my_info_btn2:
			try {
				// The selected image's file path is passed directly. Button 1 selects FACEBOOK and
				// button 2 selects TWITTER, and any exception is only printed.
				SNSManager.getInstance().loginSNS((id == R.id.gnb_depth3_my_info_btn1) ? "FACEBOOK" : "TWITTER", 
																			m_AlbumList.get(m_nSelectedIndex), this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		case R.id.gnb_depth3_my_info_btn3:
			final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("plain/text");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "" });
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
			emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(new File(m_AlbumList.get(m_nSelectedIndex))));
			
			startNewDepthPage(emailIntent);
			break;

		case R.id.gnb_depth3_my_info_btn4:
			// SDCard에 해당 사진 삭제
			// bitmap image 삭제
			final AlertDialog.Builder builder = (new AlertDialog.Builder(this))
					.setMessage(R.string.is_delete)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							deleteAlbum();
							dialog.dismiss();
						}
					}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			builder.show();
			break;
		}
	}

	/**
	 * 해당 앨범을 삭제한다.
	 */
	private void deleteAlbum() {
		// The same position is removed from the flipper and the list to keep them aligned. The
		// file is then deleted and its cached bitmap dropped.
		m_Flipper.removeViewAt(m_nSelectedIndex);
		String deletePath = m_AlbumList.remove(m_nSelectedIndex);

		FileFilter.fileDelete(deletePath);
		m_BitmapMgr.flushBitmap(deletePath);
		
		// Deleting the last remaining image closes the screen.
		if(m_AlbumList.size() < 1) {
			finish();
		} else {
			m_nMaxContentNum = m_AlbumList.size();
			
			// Only removing the final item leaves the index past the end. For example, with 3
			// images and index 2 deleted, the size becomes 2 and the index steps back to 1,
			// showing "2/2". Otherwise the same index now points at the image that followed the
			// deleted one.
			if(m_nSelectedIndex == m_nMaxContentNum) {
				--m_nSelectedIndex;
			}
			
			m_TitleText.setText((m_nSelectedIndex+1) + "/" + m_nMaxContentNum);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		LOG.Log_DEV(TAG, "OnTouchEvent Action : " + event.getAction());
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			m_fSavedX = event.getX();
			break;

		case MotionEvent.ACTION_UP:
			float deltaX = event.getX() - m_fSavedX;
			
			// A swipe needs at least 20 pixels of horizontal travel, and shorter moves are
			// ignored. For example, down at 300 and up at 250 gives -50, which moves to the next
			// image.
			if(Math.abs(deltaX) >= 20 && m_fSavedX >= 0) {
				// 좌로 swipe: 다음 항목으로 이동
				if(deltaX < 0) {
					++m_nSelectedIndex;
					// At either end the index is restored, and break leaves the switch without
					// flipping or updating the title.
					if(m_nSelectedIndex >= m_nMaxContentNum) {
						--m_nSelectedIndex;
						break;
					}
					
					// Animations are set for each direction before the flip, so forward and
					// backward swipes slide opposite ways.
					m_Flipper.setInAnimation(m_PushRightIn);
					m_Flipper.setOutAnimation(m_PushLeftOut);
					m_Flipper.showNext();
				} else {
					--m_nSelectedIndex;
					if(m_nSelectedIndex < 0) {
						m_nSelectedIndex = 0;
						break;
					}
					
					m_Flipper.setInAnimation(m_PushLeftIn);
					m_Flipper.setOutAnimation(m_PushRightOut);
					m_Flipper.showPrevious();
				}
				
				m_TitleText.setText((m_nSelectedIndex+1) + "/" + m_nMaxContentNum);
			}
			break;
			
		default:
			break;
		}
		
		// Every touch event is reported as consumed, including those outside the swipe cases.
		return true;
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}
}
