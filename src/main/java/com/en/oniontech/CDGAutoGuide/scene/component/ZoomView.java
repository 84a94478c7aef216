/*
 * ZoomComponet whose layout, render, click and ready hooks do nothing, leaving zoom behaviour to
 * the base class with the given maximum scale.
 */
package com.en.oniontech.CDGAutoGuide.scene.component;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import com.en.oniontech.common.ui.component.ZoomComponet;

public class ZoomView extends ZoomComponet {
	
	
	public ZoomView(Context context, float max_scale) {
		super( ZoomView.class.getSimpleName(), context );
		setMaxScale(max_scale);
	}
	
	@Override
	public void onLayout(int W, int H) {
	}

	@Override
	public void onRender(Canvas canvas) {
	}

	@Override
	public void onClick(float x, float y) {
		
	}
	
	@Override
	public void onViewReady() {
		
	}
			
	
	public void onTouchActionEvent( MotionEvent event ) {
		
		// Masking drops the pointer index bits, so secondary-finger down and up events match their
		// constants; cancel and other actions are ignored.
		switch ( event.getAction() & MotionEvent.ACTION_MASK ) {
		case MotionEvent.ACTION_DOWN:
			onTouchDown(event);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			onTouchPointerDown(event);
			break;
		case MotionEvent.ACTION_MOVE:
			onTouchMove(event);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			onTouchUpAndPointerUp(event);
			break;
		}
		
	}
	
}
