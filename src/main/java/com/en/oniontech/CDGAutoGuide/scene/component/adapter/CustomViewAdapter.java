/*
 * Adapter over a list of prebuilt ViewGroups that getView hands back unchanged, ignoring
 * convertView. One initAdapter overload also starts a worker thread. For each view, it downloads
 * the image file if it is missing from savePath plus its name, decodes it through BitmapManager
 * and posts it to m_Handler. handleMessage then sets it on the child ImageView with the given id,
 * on the thread that created the adapter. dispose() and stopThread() interrupt that worker, and
 * dispose() also empties and drops the list.
 */
package com.en.oniontech.CDGAutoGuide.scene.component.adapter;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.en.oniontech.common.resource.BitmapManager;
import com.en.oniontech.common.util.FileFilter;

import java.io.IOException;
import java.util.ArrayList;

public class CustomViewAdapter extends BaseAdapter implements Handler.Callback {
	
	private ArrayList<ViewGroup> m_ViewList;
	private Thread m_Thread;
	private Handler m_Handler = new Handler(this);
	
	/* Downloads missing images into savePath, then posts each bitmap to its view */
	public void initAdapter( ViewGroup[] views, final int imgId, final String[] imgUrlList, final String savePath, final String[] saveFileName ) {
		m_ViewList = new ArrayList<ViewGroup>();
		
		int size = views.length;
		for ( int i=0; i<size; i++ ) {
			m_ViewList.add( views[i] );
		}
		
		m_Thread = new Thread() {
			@Override
			public void run() {
				String filePath;
				try {
					int count = m_ViewList.size();
					
				    // imgUrlList and saveFileName need at least as many entries as views; what
				    // carries the view index and arg1 the ImageView id.
				    for ( int i=0; i<count; i++ ) {
				    	Message message = m_Handler.obtainMessage();
				    	message.what = i;
				    	message.arg1 = imgId;
				    	filePath = savePath + saveFileName[i];
				    	
				    	
				    	if ( !FileFilter.checkPath(false, filePath) ) {
				    		
				    		try {
				    			FileFilter.saveFile(imgUrlList[i], savePath, saveFileName[i], null);
				    		} catch ( IOException e ) {
				    			// A failed download deletes any partial file; the path is still
				    			// decoded and sent below.
				    			if ( FileFilter.checkPath(false, savePath+saveFileName[i]))
				    				FileFilter.fileDelete(savePath + saveFileName[i]);
				    			e.printStackTrace();
				    		}
				    	}
				    	
				    	message.obj = BitmapManager.getInstance().getBitmap( filePath );
				    	message.sendToTarget();
				    	
				    	// The 50 ms pause spaces out UI updates and is where an interrupt is seen,
				    	// ending the whole loop.
				    	sleep(50);
				    }
				} catch ( InterruptedException e ) {
					e.printStackTrace();
				}
			}
		};
		m_Thread.start();
	}
	
	
	
	
	public void initAdapter( ViewGroup[] views ) {
		m_ViewList = new ArrayList<ViewGroup>();
		
		int size = views.length;
		for ( int i=0; i<size; i++ ) {
			m_ViewList.add( views[i] );
		}
	}
	
	public void initAdapter() {
		m_ViewList = new ArrayList<ViewGroup>();
	}
	
	/**
	 * Positions that isEnabled reports as disabled; null means all are enabled.
	 */
	private int[] m_arrNotEnable;
	
	public void initAdapter( ViewGroup[] views , int[] disabledPositions ) {
		m_ViewList = new ArrayList<ViewGroup>();
		
		int size = views.length;
		for ( int i=0; i<size; i++ ) {
			m_ViewList.add( views[i] );
		}
		
		m_arrNotEnable = disabledPositions;
	}
	
	/**
	 * Needs a non-null list, so it cannot run after dispose().
	 */
	public void resetAdapter() {
		int parentCount = m_ViewList.size();
		
		for ( int i=0; i<parentCount; i++ ) {
			ViewGroup view = m_ViewList.get( i );
			int childCount = view.getChildCount();
			// Removing shifts later children down, so getChildAt returns null once j passes the
			// shrinking count; removeAllViews detaches whatever is left.
			for ( int j=0; j<childCount; j++ ) {
				View nChild = view.getChildAt( j );
				if ( nChild != null ) {
					view.removeView( nChild );
					nChild.destroyDrawingCache();
				}
			}
			view.removeAllViews();
		}
		m_ViewList.clear();
	}
	
	public void updateAdapter( ViewGroup[] views, boolean blnReset ) {
		// Without reset, the new views are appended after the existing ones.
		if ( blnReset ) resetAdapter();
		
		int size = views.length;
		for ( int i=0; i<size; i++ ) {
			m_ViewList.add( views[i] );
		}
	}

	
	@Override
	public int getCount() {
		return m_ViewList != null ? m_ViewList.size() : 0;
	}

	@Override
	public Object getItem( int position ) {
		// With no list, this returns the boxed Integer 0 rather than null.
		return m_ViewList != null ? m_ViewList.get( position ) : 0;
	}

	@Override
	public long getItemId( int position ) {
		return position;
	}
	
	@Override
	public boolean isEnabled( int position ) {
		if ( m_arrNotEnable != null ) {
			int count = m_arrNotEnable.length;
			for ( int i=0; i<count; i++ ) {
				if ( m_arrNotEnable[i] == position ) {
					return false;
				}
			}
			return true;
		} else {
			return true;
		}
		
	}

	@Override
	public View getView( int position, View convertView, ViewGroup parent ) {
		return m_ViewList.get( position );
	}
	
	
	
	
	/* Thread Control */
	@Override
	public boolean handleMessage( Message msg ) {
		// Messages still queued after dispose() arrive with a null list and are dropped.
		if ( m_ViewList != null ) {
			((ImageView)m_ViewList.get( msg.what ).findViewById( msg.arg1 )).setImageBitmap( (Bitmap)msg.obj );
		}
		return false;
	}
	
	public void dispose() {
		m_Handler.removeCallbacks( m_Thread );
		if ( m_Thread != null && m_Thread.isAlive() ) {
			m_Thread.interrupt();
		}
		
		resetAdapter();
		m_ViewList = null;
	}
	public void stopThread()
	{
		m_Handler.removeCallbacks( m_Thread );
		if ( m_Thread != null && m_Thread.isAlive() ) {
			m_Thread.interrupt();
		}
	}
	
}
