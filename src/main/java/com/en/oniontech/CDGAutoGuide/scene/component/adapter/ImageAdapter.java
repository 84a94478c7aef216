/*
 * Sets up a DefaultAdapter. The constructor fixes type and item size, and each initAdapter sets
 * resource type 0 for ids or 1 for URLs, sizes the view list, then fills it. dispose() does
 * nothing.
 */
package com.en.oniontech.CDGAutoGuide.scene.component.adapter;

import android.content.Context;

import com.en.oniontech.common.ui.component.DefaultAdapter;

public class ImageAdapter extends DefaultAdapter {
	
	
	public ImageAdapter( Context context, int type, int width, int height ) {
		super( context );
		setType( type );
		setResourceSize( width, height );
	}
	
	public void initAdapter( int[] nResourceId ) {
		setResType( 0 );
		initViewList( nResourceId.length );
		
		setViewResource( nResourceId );
	}
	
	public void initAdapter( String[] urlList, int nId ) {
		setResType( 1 );
		initViewList( urlList.length );
		
		setViewResource( urlList, nId );
	}

	@Override
	public void dispose() {
		
	}
	
}
