/*
 * Adapter base that holds one fixed array of views, built ahead of time, instead of creating views
 * on demand. Call setType and setResourceSize first. Then initViewList(n) builds n views:
 * ImageViews with Gallery or AbsListView layout params for gallery and grid, and TextViews for
 * list. After that, setViewResource fills them with text or with bitmaps from BitmapManager.
 * getView hands back the stored view for a position. destroy calls the subclass dispose hook and
 * then clears the fields, after which getCount reports 0.
 */
package com.en.oniontech.common.ui.component;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.en.oniontech.common.resource.BitmapManager;

public abstract class DefaultAdapter extends BaseAdapter {
	public static final int ADAPTER_TYPE_GALLERY 	= 0;
	public static final int ADAPTER_TYPE_GRID 		= 1;
	public static final int ADAPTER_TYPE_LIST 		= 2;
	/**
	 * initViewList has no case for ADAPTER_TYPE_CUSTOM, so under this type every slot in the array
	 * stays null.
	 */
	public static final int ADAPTER_TYPE_CUSTOM		= 3;
	
	protected static final int RES_TYPE_INTEGER 	= 0;
	protected static final int RES_TYPE_STRING 		= 1;
	protected static final int RES_TYPE_URL 		= 2;
	
	protected int 	m_nAdapterType;
	protected int 	m_nResourceType;
	/**
	 * Width and height default to 0. They are read only when initViewList creates the layout
	 * params, so set them before that call.
	 */
	protected int 	m_nResWidth;
	protected int 	m_nResHeight;

	protected Context		m_Context;
	protected BitmapManager m_BitmapMgr;
	protected View[] 		m_arrViewDefault;

	public DefaultAdapter(Context context) {
		m_Context 	= context;
		m_BitmapMgr = BitmapManager.getInstance();		
	}
	
	protected void setType(int type) {
		m_nAdapterType = type;
	}

	protected void setResType(int type) {
		m_nResourceType = type;
	}
		
	
	protected void setResourceSize(int width, int height) {
		m_nResWidth 	= width;
		m_nResHeight 	= height;
	}
	
	/**
	 * Allocates a new array, dropping any views built earlier. An unmatched adapter type leaves
	 * the slots null.
	 */
	protected void initViewList(int length) {
		m_arrViewDefault = new View[length];
		
		for(int i=0 ; i<length ; i++) {
			switch (m_nAdapterType) {
				case ADAPTER_TYPE_GALLERY:
				{
					ImageView iview = new ImageView(m_Context);
					iview.setLayoutParams(new Gallery.LayoutParams(m_nResWidth, m_nResHeight));
					iview.setScaleType(ImageView.ScaleType.FIT_XY);
					m_arrViewDefault[i] = iview;
				}
				break;
				
				case ADAPTER_TYPE_GRID:  
				{
					ImageView iview = new ImageView(m_Context);
					iview.setLayoutParams(new AbsListView.LayoutParams(m_nResWidth, m_nResHeight));
					iview.setScaleType(ImageView.ScaleType.FIT_XY);
					m_arrViewDefault[i] = iview;
				}
				break;

				case ADAPTER_TYPE_LIST:
				{
					TextView tview = new TextView(m_Context); 
					tview.setLayoutParams(new AbsListView.LayoutParams(m_nResWidth, m_nResHeight));
					m_arrViewDefault[i] = tview;
				}
				break;
			}
		}
	}
	
	/**
	 * List adapters pass each int to TextView.setText(int), which treats it as a string resource
	 * id. A list longer than the view array throws ArrayIndexOutOfBoundsException. A shorter list
	 * leaves the later views unchanged.
	 */
	protected void setViewResource(int[] reslist) {
		int n = reslist.length;
		
		for(int i=0 ; i<n ; i++) {
			if( m_nAdapterType == ADAPTER_TYPE_LIST ) {
				((TextView)m_arrViewDefault[i]).setText(reslist[i]);
			} else {
				((ImageView)m_arrViewDefault[i]).setImageBitmap(m_BitmapMgr.getBitmap(reslist[i]));
			}
		}
	}
	
	protected void setViewResource(String[] reslist) {
		int n = reslist.length;
		
		for(int i=0 ; i<n ; i++) {
			if( m_nAdapterType == ADAPTER_TYPE_LIST ) {
				((TextView)m_arrViewDefault[i]).setText(reslist[i]);
			} else {
				((ImageView)m_arrViewDefault[i]).setImageBitmap(m_BitmapMgr.getBitmap(reslist[i]));
			}
		}
	}
	
	/**
	 * Always casts to ImageView, whatever the adapter type, and passes option through to
	 * BitmapManager.getBitmap.
	 */
	protected void setViewResource(String[] reslist, int option) {
		int n = reslist.length;
		
		for(int i=0 ; i<n ; i++) {
			((ImageView)m_arrViewDefault[i]).setImageBitmap(m_BitmapMgr.getBitmap(reslist[i], option));
		}
	}

	@Override
	public int getCount() {
		// The null check covers the time before initViewList and after destroy.
		return (m_arrViewDefault==null) ? 0 : m_arrViewDefault.length;
	}

	@Override
	public Object getItem(int position) {
		return (m_arrViewDefault==null) ? null : m_arrViewDefault[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * convertView is ignored. Each position always gets the same prebuilt view instance.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return m_arrViewDefault[position];
	}
	
	/**
	 * dispose runs first, while the bitmap manager, views and context are still set.
	 */
	public void destroy() {
		dispose();
		m_BitmapMgr 	= null;
		m_arrViewDefault = null;
		m_Context 		= null;
	}
	
	public abstract void dispose();
}
