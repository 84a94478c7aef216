/*
 * DefaultAdapter that fills its image views from a background thread. Each loader decodes one
 * bitmap per index through m_BitmapMgr, either straight from a URL or from a local file that is
 * downloaded first when absent. It posts the bitmap to m_Handler, whose handleMessage sets it on
 * m_arrViewDefault at that index. initViewList runs before the thread starts. dispose() interrupts
 * the loader and drops the handler, so initAdapter must not be called after it.
 */
package com.en.oniontech.CDGAutoGuide.scene.component.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.en.oniontech.common.ui.component.DefaultAdapter;
import com.en.oniontech.common.util.FileFilter;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class ImageURLAdapter extends DefaultAdapter implements Handler.Callback {

	private Thread m_Thread;
	private Handler m_Handler;
	
	
	public ImageURLAdapter( Context context, int type, int width, int height ) {
		super( context );
		setType( type );
		setResourceSize( width, height );

		// Created here so messages are handled on the constructing thread's looper.
		m_Handler = new Handler( this );
	}
	
	/**
	 * Failures are caught per item, so a bad URL or an IO error skips only that item's remaining
	 * work and the loop goes on to the next path; an interrupt from dispose() ends the loop.
	 */
	public void initAdapter( final String[] paths ) {
		initViewList( paths.length );
		
		m_Thread = new Thread() {
			@Override
			public void run() {
				int count = paths.length;				
				for ( int i=0; i<count; i++ ) {
			    	Message message = m_Handler.obtainMessage();
			    	try {
				    	message.what = i;
				    	message.obj = m_BitmapMgr.getBitmap( new URL( paths[i] ) );
				    	message.sendToTarget();
				    	
				    	sleep(50);
			    	} catch ( MalformedURLException e ) {
			    		e.printStackTrace();
			    	} catch ( IOException e ) {
			    		e.printStackTrace();
			    	} catch ( InterruptedException e ) {
			    		e.printStackTrace();
			    		return;
					}
			    }
			}
		};
		m_Thread.start();
	}
	
	public void initAdapter( final String[] urlList, final String savePath, final String[] saveFileName ) {
		initViewList( urlList.length );
		
		m_Thread = new Thread() {
			@Override
			public void run() {
				String filePath;
				try {
					int count = urlList.length;
					
				    for ( int i=0; i<count; i++ ) {
				    	Message message = m_Handler.obtainMessage();
				    	message.what = i;
				    	filePath = savePath + saveFileName[i];
				    	
				    	// Download errors are only logged; the path is decoded and sent either
				    	// way.
				    	if ( !FileFilter.checkPath(false, filePath) ) {
				    		try {
				    			FileFilter.saveFile(urlList[i], savePath, saveFileName[i], null);
				    		} catch ( IOException e ) {
				    			e.printStackTrace();
				    		}
				    	}
				    	
				    	message.obj = m_BitmapMgr.getBitmap( filePath );
				    	message.sendToTarget();
				    	
				    	// An interrupt here ends the whole loop, unlike the per-item catches of
				    	// the URL loader.
				    	sleep(50);
				    }
				} catch ( InterruptedException e ) {
					e.printStackTrace();
				}
			}
		};
		m_Thread.start();
	}
	
	
	
	
	@Override
	public boolean handleMessage( Message msg ) {
		((ImageView)m_arrViewDefault[msg.what]).setImageBitmap( (Bitmap)msg.obj );
		// Returning false lets Handler's own handleMessage run after this callback.
		return false;
	}


	@Override
	public void dispose() {
		m_Handler.removeCallbacks( m_Thread );
		
		if ( m_Thread !=null && m_Thread.isAlive() ) {
			m_Thread.interrupt();
		}
		m_Thread = null;
		m_Handler = null;
	}

}
