/*
 * Gallery that ignores flings and limits dragging to items 1 through count-2. Move direction is
 * taken from the down point: a rightward drag is dropped at position 1, and a leftward one reaches
 * the stock Gallery only below count-2 (with 6 items, positions 0 to 3).
 */
package com.en.oniontech.CDGAutoGuide.scene.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

public class CustomGallery extends Gallery {
	private float m_fSavedX;

	public CustomGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	/**
	 * Flings are consumed without scrolling.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean bResult = false;
		
		switch(event.getAction()){
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			bResult = true;
			super.onTouchEvent(event);			
			break;
		case MotionEvent.ACTION_DOWN:
			super.onTouchEvent(event);
			m_fSavedX = event.getX();
			bResult = true;
			break;
		case MotionEvent.ACTION_MOVE:
			bResult = true;
			if( (m_fSavedX - event.getX()) < 0 ){
				if( getSelectedItemPosition() == 1 ) break;
				super.onTouchEvent(event);			
			}
			if( (m_fSavedX - event.getX()) > 0 ){
				if( getSelectedItemPosition() < (getAdapter().getCount() - 2) ) super.onTouchEvent(event);
			}
			break;
		}
		
		return bResult;
	}
	
	
}
