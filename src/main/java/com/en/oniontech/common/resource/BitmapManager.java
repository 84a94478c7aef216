/*
 * A process-wide singleton that caches decoded bitmaps in a Hashtable. The key is the string value
 * of a resource id, a file path, or a URL's text. Every loader checks the table first and stores
 * only successful decodes, so a failed load is retried on the next call. Tiles, crops and scaled
 * copies are made from cached sources but are not stored themselves. The flush methods remove
 * entries and recycle them, and destroy empties the table and drops the singleton. setContext must
 * be called before any method that takes a resource id.
 */
package com.en.oniontech.common.resource;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.en.oniontech.common.lang.LOG;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;

public class BitmapManager {
	private static final String TAG = BitmapManager.class.getSimpleName();
	
	private Context m_Context;
	
	private Hashtable<String,Bitmap> bitmapTable;
	
	private static BitmapManager Instance;
	
	private BitmapManager(){
		bitmapTable = new Hashtable<String, Bitmap>();
	}
	
	public static BitmapManager getInstance() {
		if(Instance == null)
			Instance = new BitmapManager();
		return Instance;
	}
	
	public void setContext(Context context) {
		m_Context = context;
	}
    public Bitmap getBitmap(int resource_id) {
    	Bitmap bitmap = null;
    	
    	// The cache key is the resource's string value, so two ids with the same string share one
    	// entry.
    	String path = m_Context.getString(resource_id);
    	LOG.Log_DEV(TAG,"Resource ID : "+resource_id+", path : "+path);
    	if(!bitmapTable.containsKey(path)) {
    		bitmap = BitmapFactory.decodeResource( m_Context.getResources(), resource_id );
    		if ( bitmap != null )
    			bitmapTable.put(path, bitmap);
    	} else {
    		bitmap = bitmapTable.get(path);
    	}
    	
    	// The result comes from the path overload, which finds the entry just cached. If decoding
    	// gave null, that overload tries the string as a file path.
    	return getBitmap(m_Context.getString(resource_id));
	}
    
	public Bitmap getBitmap(String path) {
		Bitmap bitmap = null;
		
		if(!bitmapTable.containsKey(path)) {
    		LOG.Log_DEV(TAG, "Resource PATH : "+path);
    		// A null result is not cached, so the next request decodes again.
    		bitmap = BitmapFactory.decodeFile(path) ;
    		if ( bitmap == null)
    		{
    			bitmap = null;
				LOG.Log_DEV(TAG, "Resource Load Fail ~~~!! PATH : "+path);
    		}
    		else
    		{
    			bitmapTable.put(path, bitmap);
    		}
    	} else {
    		bitmap = bitmapTable.get(path);
    	}
		
		return bitmap;
	}
	
	public Bitmap[] getBitmap(int[] id) {
		Bitmap[] bitmap = new Bitmap[id.length];
		for(int i=0;i<id.length;i++) {
			bitmap[i] = getBitmap( id[i] );
		}
		
		return bitmap;
	}
	
	public Bitmap getBitmap(URL url) throws IOException {
		Bitmap bitmap = null;
		String path = url.toString();
		LOG.Log_DEV(TAG,"Bitmap URL : "+path);
		
		if(!bitmapTable.containsKey(path)) {
    		// A connection or read failure throws IOException to the caller before anything is
    		// cached.
    		URLConnection connect = url.openConnection();
    		connect.connect();
    		InputStream is = connect.getInputStream();
    		bitmap = BitmapFactory.decodeStream(is) ;
    		is.close();
    		if ( bitmap == null)
    		{
    			
    			bitmap = null;
				LOG.Log_DEV(TAG, "Resource Load Fail ~~~!! PATH : "+path);
    		}
    		else
    		{
    			bitmapTable.put(path, bitmap);
    		}
    	} else {
    		bitmap = bitmapTable.get(path);
    	}
		return bitmap;
	}
	
	/**
	 * Shares the path key with the full-size load, so whichever decodes first is returned for
	 * both.
	 */
	public Bitmap getBitmap(String path, int sampleSize)
	{
		Bitmap bitmap = null;
		
    	if(!bitmapTable.containsKey(path)) {
    		LOG.Log_DEV(TAG, "Resource PATH : "+path);
    		BitmapFactory.Options option = new BitmapFactory.Options();
    		option.inSampleSize = sampleSize;
    		// With inSampleSize 4, each side is about a quarter of the original; values below 1
    		// act as 1.
    		bitmap = BitmapFactory.decodeFile(path, option);
    		if ( bitmap != null )
    			bitmapTable.put(path, bitmap);
    	} else {
    		bitmap = bitmapTable.get(path);
    	}
    	return bitmap;
	}
	
    public Bitmap[] getTempBitmap(int resource_id, int widthlen, int heightlen) {
    	return getTempBitmap(getBitmap(resource_id), widthlen,heightlen);
    }
    
    public Bitmap[] getTempBitmap(Bitmap res, int widthlen, int heightlen) {
    	int lenth = widthlen * heightlen;
    	Bitmap[] bitmap = new Bitmap[lenth];
    	
    	// Integer division drops any leftover edge pixels. For example, a 300x200 source with 3
    	// columns and 2 rows gives 100x100 tiles, and index 4 starts at x=(4%3)*100=100,
    	// y=(4/3)*100=100, in row-major order.
    	int width = res.getWidth() / widthlen;
    	int height = res.getHeight() / heightlen;
    	for(int i=0;i<lenth;i++) {
    		int x = (i%widthlen) * width;
    		int y = (i/widthlen) * height;
    		bitmap[i] =  Bitmap.createBitmap(res,x,y,width,height);
    	}
    	return bitmap;
    }
    /** Crop Bitmap 생성 **/
    public Bitmap getCropBitmap(int resid,int width, int height)
    {
    	return getCropBitmap(getBitmap(resid),width,height);
    }
    /** Crop Bitmap 생성 **/
    public Bitmap getCropBitmap(Bitmap res, int width, int height)
    {
    	// The crop starts at the top-left corner; createBitmap throws if width or height exceeds
    	// the source.
    	return Bitmap.createBitmap(res,0,0,width,height);
    }
    
    
    public Bitmap getSmallResizeBitmap(String path, int option)
    {
    	BitmapFactory.Options opts = new BitmapFactory.Options();
    	opts.inSampleSize = option;
    	// This decode bypasses the cache, so every call decodes again.
    	return BitmapFactory.decodeFile(path, opts);
    }
    /** 해당 경로로 부터 width, height 크기로 변환 **/
    public Bitmap getTempResizeBitmap(String path, int width, int height)
    {
    	// Only the full-size source is cached; each call returns a new scaled copy.
    	Bitmap res = getBitmap(path);
    	return res == null ? null : Bitmap.createScaledBitmap( res, width, height, true );
    }
    
    /** 해당 경로로 부터 width, height 크기로 변환 **/
    public Bitmap getTempResizeBitmap(String path, int option, int width, int height)
    {
    	Bitmap res = getBitmap(path, option);
    	return res == null ? null : Bitmap.createScaledBitmap( res, width, height, true );
    }
    
    /** 비트맵 메모리 해제**/
    public void flushBitmap(Bitmap[] res) {
    	if(res != null) {
	    	for(int i=0;i<res.length;i++) {
	    		flushBitmap(res[i]);
	    	}
    	}
    	res = null;
    }
    
    public void flushBitmap(Bitmap res) {
    	if(res != null) {
	    	// Hashtable.contains searches values, so a cached bitmap is found by scanning keys,
	    	// removed and recycled. A bitmap that is not in the table is recycled directly.
	    	if(bitmapTable.contains(res)) {
	    		String[] keys = new String[bitmapTable.size()]; 
	    		bitmapTable.keySet().toArray(keys);
	    		
	    		for(int i=0;i<keys.length;i++) {
	    			if(bitmapTable.get((keys[i])).equals(res)) {
	    				Bitmap recycled = bitmapTable.remove(keys[i]);
	    				recycled.recycle();
	    				return;
	    			}
	    		}
	    	}
	    	res.recycle();
    	}
    }
    
    
    public void flushBitmap(int[] res_id) {
    	for(int i=0;i<res_id.length;i++) {
    		flushBitmap(res_id[i]);
    	}
    }
    
    /** 비트맵 테이블에서 지움 **/
    public void flushBitmap(int res_id) {
    	String path = m_Context.getString(res_id);
    	flushBitmap(path);
    }
    
    public void flushBitmap(String[] path) {
    	int n = path.length;
    	for(int i=0; i < n; i++) {
    		flushBitmap(path[i]);
    	}
    }
    
    /** 만들어진 비트맵을 삭제 ,비트맵 테이블에서 지움 **/
    public void flushBitmap(String path) {
    	// Paths that are not cached are ignored.
    	if(bitmapTable.containsKey(path)) {
    		Bitmap res = bitmapTable.remove(path);
    		res.recycle();
    	}
    }
    
    /** 모두 삭제 **/
    public void flushAll() {
    	// Keys are copied out first because flushBitmap(String) removes entries, which would break
    	// a live iteration over keySet.
    	String[] keys = new String[bitmapTable.size()]; 
		bitmapTable.keySet().toArray(keys);
		
		flushBitmap(keys);
		keys = null;
		
		bitmapTable.clear();
    }
    
    public void destroy() {
    	flushAll();
    	bitmapTable = null;
    	
    	m_Context = null;
    	// Dropping the singleton makes the next getInstance build a fresh manager, which needs
    	// setContext again.
    	Instance = null;
    }
}
