/*
 * Base activity that logs the start and end of each lifecycle callback under a tag given by the
 * subclass, and asks the VM for garbage collection after each super call. The constructor fetches
 * the network, bitmap and database managers before any callback runs. onCreate then fills the
 * application context and the ApplicationManager, so those two fields stay null until onCreate has
 * run. The navigation helpers wrap startActivity: one keeps this screen on the back stack, the
 * foot-depth pair finish it and set the transition, and the result variant routes the answer back
 * through onActivityResult.
 */
package com.en.oniontech.common.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Debug;

import com.en.oniontech.CDGAutoGuide.ApplicationContext;
import com.en.oniontech.CDGAutoGuide.ApplicationManager;
import com.en.oniontech.CDGAutoGuide.module.communication.NetworkManager;
import com.en.oniontech.CDGAutoGuide.module.database.DatabaseManager;
import com.en.oniontech.common.lang.LOG;
import com.en.oniontech.common.resource.BitmapManager;

public abstract class DefaultActivity extends Activity implements ApplicationContext {
	/**
	 * Assigned once in the constructor, so a subclass must pass its tag up through super(tag).
	 */
	protected final String 		TAG;

	protected Context 			m_AppContext;
	protected ApplicationManager m_appMgr;

	protected BitmapManager 	m_BitmapMgr;
	protected NetworkManager 	m_NetMgr;
	protected DatabaseManager	m_DBMgr;

	protected long				m_lTotalMemory;

	public DefaultActivity(String tag) {
		TAG = tag;

		m_NetMgr 	= NetworkManager.getInstance();
		m_BitmapMgr = BitmapManager.getInstance();
		m_DBMgr 	= DatabaseManager.getInstance();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LOG.Log_INFO(TAG, "onCreate() Start~~~");
		super.onCreate(savedInstanceState);
		m_AppContext = this.getApplicationContext();
		// The cast throws ClassCastException unless the manifest's application class is
		// ApplicationManager or a subclass of it.
		m_appMgr = (ApplicationManager)this.getApplication(); 
		
		// System.gc() is only a request, and the VM may ignore it.
		System.gc();
		
		int availProc = Runtime.getRuntime().availableProcessors();
		// m_lTotalMemory holds totalMemory(), the heap currently reserved by the VM. It is
		// sampled after the gc request.
		m_lTotalMemory = Runtime.getRuntime().totalMemory();
		// free, max and the native heap figures are only logged. Of these readings, only the total
		// is kept in a field.
		long free	= Runtime.getRuntime().freeMemory();
		long max	= Runtime.getRuntime().maxMemory();
		
		LOG.Log_DEV(TAG, "MemoryInfo availableProcessors : " + availProc + ", total : " + m_lTotalMemory + ", free : " + free + ", max : " + max);

		long nativeHeapSize		= Debug.getNativeHeapSize();
		long nativeHeapFreeSize	= Debug.getNativeHeapFreeSize();
		long nativeHeapAllocatedSize = Debug.getNativeHeapAllocatedSize();

		LOG.Log_DEV(TAG, "Native MemoryInfo nativeHeapSize : " + nativeHeapSize + ", nativeHeapFreeSize : " + nativeHeapFreeSize + ", nativeHeapAllocatedSize : " + nativeHeapAllocatedSize);

		LOG.Log_INFO(TAG, "onCreate() End !!!");
	}

	@Override
	protected void onResume() {
		LOG.Log_INFO(TAG, "onResume() Start~~~");
		super.onResume();
		System.gc();
		LOG.Log_INFO(TAG, "onResume() End !!!");	
	}

	@Override
	protected void onPause() {
		LOG.Log_INFO(TAG, "onPause() Start~~~");
		super.onPause();
		System.gc();
		LOG.Log_INFO(TAG, "onPause() End !!!");				
	}

	@Override
	protected void onStop() {
		LOG.Log_INFO(TAG, "onStop() Start~~~");
		super.onStop();
		System.gc();
		LOG.Log_INFO(TAG, "onStop() End !!!");	
	}

	@Override
	protected void onDestroy() {
		LOG.Log_INFO(TAG, "onDestroy() Start~~~");
		super.onDestroy();
		System.gc();
		LOG.Log_INFO(TAG, "onDestroy() End !!!");	
	}

	protected void startNewDepthPage(Intent intent) {
		startActivity(intent);
	}

	/**
	 * Passing 0 for both animations turns off the transition, so the replacement screen appears
	 * without animation once this one is finished.
	 */
	protected void startFootDepthPage(Intent intent) {
		startActivity(intent);
		finish();
		overridePendingTransition(0, 0);
	}
	
	/**
	 * inRes and outRes are animation resources for the incoming and outgoing screens.
	 * overridePendingTransition has to follow startActivity and finish directly to take effect.
	 */
	protected void startFootDepthPage(Intent intent, int inRes, int outRes){
		startActivity(intent);
		finish();
		overridePendingTransition(inRes, outRes);
	}

	/**
	 * requestCode comes back to onActivityResult, where it tells apart results from different
	 * pages.
	 */
	protected void startResultPage(Intent intent, int requestCode) {
		startActivityForResult(intent, requestCode);
	}
}
