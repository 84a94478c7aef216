/*
 * Runs start-up as a state machine ticked every 100 ms on the UI handler: wait for
 * ApplicationManager's managers, then for the database, then hand off to a worker thread for a
 * chain of server requests. The chain is steered by m_nNetState through getMessageId, getData and
 * setResultData. It fetches database version info, downloads each outdated database file in turn,
 * fetches notices and then marks the screen complete. At least five seconds after onCreate, the
 * complete state opens the databases and either starts Main or shows a download popup fed by
 * DownloadManager callbacks through a Handler.
 */
package com.en.oniontech.CDGAutoGuide;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.en.oniontech.CDGAutoGuide.module.communication.NetworkContext;
import com.en.oniontech.CDGAutoGuide.module.communication.NetworkErrorException;
import com.en.oniontech.CDGAutoGuide.module.database.DBContext;
import com.en.oniontech.CDGAutoGuide.module.download.DownloadManager;
import com.en.oniontech.CDGAutoGuide.scene.Main;
import com.en.oniontech.common.lang.LOG;
import com.en.oniontech.common.ui.DefaultActivity;
import com.en.oniontech.common.util.FileFilter;
import com.en.oniontech.common.util.SharedPreperenceUtil;
import com.en.oniontech.common.util.StringFilter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Intro extends DefaultActivity
		implements
		View.OnClickListener,
		NetworkContext,
		NetworkContext.NetworkDataController,
		DBContext,
		Runnable,
		Handler.Callback,
		DownloadManager.DownLoadActionListener {
	
	/**
	 * Screen states stepped by run. INTRO_STATE_NET_INIT has no case in run, so ticks only repost
	 * while the network chain sets COMPLETE.
	 */
	private final static int	INTRO_STATE_DEFAULT		= 0;
	private final static int	INTRO_STATE_DB_INIT		= 1;
	private final static int	INTRO_STATE_NET_INIT	= 2;
	private final static int	INTRO_STATE_COMPLETE	= 3;
	
	/**
	 * Selects the request the next connectServer call sends; setResultData advances it after each
	 * reply.
	 */
	private final static int	NET_STATE_INIT			= 0;
	private final static int	NET_STATE_DOWN			= 1;
	private final static int	NET_STATE_NOTI			= 2;
	
	private static final String	JSON_DATA_KEY_DBMAIN		= "dbInfo";
	private static final String	JSON_DATA_KEY_DBTYPE		= "dbType";
	private static final String	JSON_DATA_KEY_DBNAME		= "dbName";
	private static final String	JSON_DATA_KEY_DBVERSION		= "dbVersion";
	private static final String	JSON_DATA_KEY_DBFILESIZE	= "dbFileSize";
	
	private ProgressDialog									progress;
	
	private ProgressBar										m_ProgressDownState;
	private ProgressBar										m_ProgressIndicator;
	private TextView										m_TextDownCount;
	private Dialog											m_DownPopup;
	
	private Handler											m_Handler;
	private Handler											m_DownHandler;
	private long											m_lStartTime;
	
	/**
	 * Read by run on the UI thread but also written by the network worker thread, as is
	 * m_arrNotiList.
	 */
	private int												m_nState;
	private int												m_nNetState;
	private boolean											m_bDownloading;
	private boolean											m_bRun;
	private Thread											m_Thread;
	/**
	 * Server database info keyed by dbType; each value maps dbName, dbVersion and dbFileSize to
	 * strings.
	 */
	private Hashtable<String, Hashtable<String, String>>	m_DBInfoTable;
	/**
	 * Queue of dbTypes whose local version differs from the server's; the head is the one
	 * currently being downloaded.
	 */
	private ArrayList<String>								m_DownNeedDB;
	private String											m_strDownDBType;
	private String[]										m_arrNotiList;
	
	public Intro() {
		super(Intro.class.getSimpleName());
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.scene_intro);
		m_Handler = new Handler();
		progress = new ProgressDialog(this);
		m_DownNeedDB = new ArrayList<String>();
		m_bRun = true;
		m_nState = INTRO_STATE_DEFAULT;
		m_nNetState = NET_STATE_INIT;
		// Each tick reposts itself while m_bRun is true, so clearing m_bRun or removing the
		// callback stops the loop.
		m_Handler.postDelayed(this, 100);
		m_lStartTime = System.currentTimeMillis();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		progress.dismiss();
		m_bRun = false;
		if (m_Handler != null) m_Handler.removeCallbacks(this);
		m_appMgr.destroyManager();
	}
	
	private void goToNext() {
		progress.dismiss();
		m_bRun = false;
		if (m_Handler != null) m_Handler.removeCallbacks(this);
		
		DownloadManager.getInstance().destroy();
		
		Intent intent = new Intent(m_AppContext, Main.class);
		// null when no unseen notice exists or a request failed, otherwise {seq, title, content}.
		intent.putExtra("NOTI_INFO", m_arrNotiList);
		startFootDepthPage(intent, R.anim.fade_in, R.anim.fade_out);
	}
	
	@Override
	public void run() {
		if (m_bRun) {
			switch (m_nState) {
				case INTRO_STATE_DEFAULT:
					// Until the init thread sets the loaded flag, the state stays DEFAULT and the
					// next tick checks again.
					if (m_appMgr.checkAppMgrLoaded()) m_nState = INTRO_STATE_DB_INIT;
					break;
				
				case INTRO_STATE_DB_INIT:
					if (m_DBMgr.isDBLoaded()) {
						// The state moves on before the thread starts, so later ticks never open a
						// second connection.
						m_nState = INTRO_STATE_NET_INIT;
						new Thread() {
							@Override
							public void run() {
								try {
									// Starts the chain: each setResultData call issues the next
									// request through connectServer until the notice reply sets
									// COMPLETE.
									m_NetMgr.connectServer(Intro.this);
								} catch (NetworkErrorException e) {
									LOG.Log_ERROR(TAG,
											new StringBuilder("Network Exception Code : ").append(e.getErrorCode())
													.append(", Message : ").append(e.getErrorMessage()).toString());
									// A network failure skips the remaining requests and goes
									// straight to COMPLETE with no notice.
									m_arrNotiList = null;
									m_nState = INTRO_STATE_COMPLETE;
								}
							}
						}.start();
					}
					break;
				
				case INTRO_STATE_COMPLETE:
					// Example: if the chain finishes 1.2 s after onCreate, ticks keep reposting
					// until 5 s have passed, so the splash always shows for at least five seconds.
					if (System.currentTimeMillis() - m_lStartTime >= 5000) {
						m_DBMgr.initDatabase();
						// A file path recorded under FAILLIST/SAVEFILE is deleted before any
						// download starts.
						String failFile = SharedPreperenceUtil.getInstance().getStringValue("FAILLIST", "SAVEFILE");
						if(failFile != null && !failFile.equals("")) {
							FileFilter.fileDelete(failFile);
						}
						// DEFALT/DOWN turns true only when a default download completes. Before
						// that, the full default set is queued and the popup always shows;
						// afterwards it shows only if checkDownload reports pending items.
						if(SharedPreperenceUtil.getInstance().getBooleanValue("DEFALT", "DOWN") ) {
							DownloadManager.getInstance().defaultDownload();
							if( DownloadManager.getInstance().checkDownload() ) {
								initDialog();
								// Returning skips the repost at the end, and initDialog also
								// clears m_bRun, so the tick loop stops while the popup is up.
								return;
							} else {
								// goToNext clears m_bRun, but the repost below still runs once;
								// that extra tick finds m_bRun false and does nothing.
								goToNext();
							}
						} else {
							DownloadManager.getInstance().defaultallDownload();
							initDialog();
							return;
						}		
					}
					break;
			
			}
			
			m_Handler.postDelayed(this, 100);
		}
	}
	
	// /////////////////////
	// Database Management
	// /////////////////////
	
	private boolean checkDBVersion() {
		
		// Rebuilds the queue from scratch. A dbType is queued when its local version differs from
		// the server version passed through getMergeString with the "\\." pattern; true means
		// nothing to download, including for an empty table.
		if (m_DownNeedDB != null && !m_DownNeedDB.isEmpty()) m_DownNeedDB.clear();
		
		String[] keyList = new String[m_DBInfoTable.size()];
		m_DBInfoTable.keySet().toArray(keyList);
		
		String strVersion_server = "";
		String strVersion_local = "";
		int n = keyList.length;
		for (int i = 0; i < n; i++) {
			strVersion_local = m_DBMgr.getDBVersion(keyList[i]);
			strVersion_server = StringFilter.getMergeString(m_DBInfoTable.get(keyList[i]).get(JSON_DATA_KEY_DBVERSION),
					"\\.");
			if (!strVersion_local.equals(strVersion_server)) m_DownNeedDB.add(keyList[i]);
		}
		
		return m_DownNeedDB.isEmpty();
	}
	
	// /////////////////////
	// network
	// /////////////////////
	@Override
	public int getMessageId() {
		// NET_STATE_INIT asks for database info, NET_STATE_DOWN for one database file, and any
		// other state for the notice list.
		return m_nNetState == NET_STATE_INIT ? MESSAGE_INIT : m_nNetState == NET_STATE_DOWN
				? MESSAGE_DOWN : MESSAGE_NOTI_LIST;
	}
	
	@Override
	public Hashtable<String, String> getData() {
		Hashtable<String, String> data = null;
		
		// Only the download request carries a parameter, the file name of the database at the head
		// of the queue; the other requests get null.
		if (m_nNetState == NET_STATE_DOWN) {
			data = new Hashtable<String, String>();
			data.put("DB_FILENAME", m_DBInfoTable.get(m_strDownDBType).get(JSON_DATA_KEY_DBNAME));
		}
		
		return data;
	}
	
	@Override
	public void setResultData(int messageCode, int resultCode, Object obj) {
		LOG.Log_DEV(TAG, new StringBuilder("Message Code : ").append(messageCode).toString());
		LOG.Log_DEV(TAG, new StringBuilder("Result Code : ").append(resultCode).toString());
		LOG.Log_DEV(TAG, new StringBuilder("DATA : ").append(obj.toString()).toString());
		byte[] buffer = null;
		try {
			if (m_nNetState == NET_STATE_INIT) {
				// The reply is an object whose dbInfo array holds entries with dbType, dbName,
				// dbVersion and dbFileSize; a missing key throws JSONException, which ends the
				// chain at COMPLETE.
				JSONArray jobjDBInfo = new JSONObject(obj.toString()).getJSONArray(JSON_DATA_KEY_DBMAIN);
				
				m_DBInfoTable = new Hashtable<String, Hashtable<String, String>>();
				
				int arrNum = jobjDBInfo.length();
				for (int i = 0; i < arrNum; i++) {
					JSONObject arrInfo = jobjDBInfo.getJSONObject(i);
					
					Hashtable<String, String> detail = new Hashtable<String, String>();
					detail.put(JSON_DATA_KEY_DBNAME, arrInfo.getString(JSON_DATA_KEY_DBNAME));
					detail.put(JSON_DATA_KEY_DBVERSION, arrInfo.getString(JSON_DATA_KEY_DBVERSION));
					detail.put(JSON_DATA_KEY_DBFILESIZE, arrInfo.getString(JSON_DATA_KEY_DBFILESIZE));
					
					// A repeated dbType overwrites the earlier entry.
					m_DBInfoTable.put(arrInfo.getString(JSON_DATA_KEY_DBTYPE), detail);
				}
				
				if (checkDBVersion()) {
					m_nNetState = NET_STATE_NOTI;
					m_NetMgr.connectServer(this);
				} else {
					m_nNetState = NET_STATE_DOWN;
					m_strDownDBType = m_DownNeedDB.get(0);
					m_NetMgr.connectServer(this);
				}
			} else if (m_nNetState == NET_STATE_DOWN) {
				// A non-numeric dbFileSize throws NumberFormatException, which is caught below and
				// ends the chain.
				int dbFileSize = Integer.parseInt(m_DBInfoTable.get(m_strDownDBType).get(JSON_DATA_KEY_DBFILESIZE));
				// The stream is read through checkNetworkFileSize with the expected size; on null
				// the update is skipped, but the entry is still dequeued and the chain goes on.
				buffer = FileFilter.checkNetworkFileSize(dbFileSize, (InputStream) obj);
				if (buffer != null) {
					try {
						m_DBMgr.updateDatabaseFile(m_strDownDBType, m_DBInfoTable.get(m_strDownDBType)
								.get(JSON_DATA_KEY_DBNAME), buffer);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
				// Example: queue [A, B] becomes [B] after A's reply and B is requested; after B's
				// reply it is empty and the notice request follows.
				m_DownNeedDB.remove(0);
				if (!m_DownNeedDB.isEmpty()) {
					m_strDownDBType = m_DownNeedDB.get(0);
					m_NetMgr.connectServer(this);
				} else {
					m_nNetState = NET_STATE_NOTI;
					m_NetMgr.connectServer(this);
				}
				
			} else if (m_nNetState == NET_STATE_NOTI) {
				// Holds the seq of the last notice already seen. Only the last array entry is
				// checked, e.g. stored 3 with last seq 5 gives {"5", title, content}, while stored
				// 5 gives null.
				int num = SharedPreperenceUtil.getInstance().getIntValue("NOTI_INFO", "NOTI_NUM");
				JSONArray arrNoti = new JSONObject(obj.toString()).getJSONArray("Noti");
				if (arrNoti.length() <= 0) {
					m_arrNotiList = null;
					m_nState = INTRO_STATE_COMPLETE;
				} else {
					
					String[] notiInfo = null;
					JSONObject arrInfo = arrNoti.getJSONObject(arrNoti.length() - 1);
					int seq = arrInfo.getInt("seq");
					
					if (num < seq) {
						notiInfo = new String[] { String.valueOf(seq), arrInfo.getString("title"),
								arrInfo.getString("content") };
					}
					m_arrNotiList = notiInfo;
					m_nState = INTRO_STATE_COMPLETE;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			m_arrNotiList = null;
			m_nState = INTRO_STATE_COMPLETE;
		} catch (NetworkErrorException e) {
			LOG.Log_ERROR(TAG,
					new StringBuilder("ERROR CODE : ").append(e.getErrorCode()).append(", MESSAGE : ")
							.append(e.getErrorMessage()).toString());
			m_arrNotiList = null;
			m_nState = INTRO_STATE_COMPLETE;
		} catch (NumberFormatException e) {
			e.printStackTrace();
			m_arrNotiList = null;
			m_nState = INTRO_STATE_COMPLETE;
		}
	}
	
	/**
	 * Stops the tick loop and builds a non-cancelable popup whose only exits are its two buttons,
	 * handled in onClick.
	 */
	private void initDialog() {
		progress.dismiss();
		m_bRun = false;
		RelativeLayout relLayout =
				(RelativeLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
						R.layout.popup_default_download, null);
		
		m_DownPopup = new Dialog(this);
		m_DownPopup.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// ColorDrawable(0) is fully transparent, so only the inflated layout shows.
		m_DownPopup.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		m_DownPopup.setContentView(relLayout);
		m_DownPopup.setCancelable(false);
		
		m_TextDownCount = (TextView) relLayout.findViewById(R.id.text_popup_down_count);
		StringBuilder sb = new StringBuilder();
		sb.append(DownloadManager.getInstance().getCurrentNum()).append("/").append(DownloadManager.getInstance().getDownTotalNum());
		m_TextDownCount.setText(sb.toString());
		
		m_ProgressDownState = (ProgressBar) relLayout.findViewById(R.id.progress_popup_down);
		m_ProgressDownState.setMax(DownloadManager.getInstance().getDownTotalNum());
		
		m_ProgressIndicator = (ProgressBar) relLayout.findViewById(R.id.progress_popup_down_indicator);
		m_ProgressIndicator.setVisibility(View.INVISIBLE);
		
		Button btn = (Button) relLayout.findViewById(R.id.btn_popup_down_cancle);
		btn.setOnClickListener(this);
		
		btn = (Button) relLayout.findViewById(R.id.btn_popup_down_action);
		btn.setOnClickListener(this);
		
		showDownloadPopup();
	}
	
	private void showDownloadPopup() {
		// checkDownload runs again before the counts are read; the text then shows current/total.
		DownloadManager.getInstance().checkDownload();
		StringBuilder sb = new StringBuilder();
		sb.append(DownloadManager.getInstance().getCurrentNum()).append("/").append(DownloadManager.getInstance().getDownTotalNum());
		m_TextDownCount.setText(sb.toString());
		// The Handler is created on the UI thread, so events from the download thread reach
		// handleMessage there; until this line runs, downloadAction drops every event.
		m_DownHandler = new Handler(this);
		// The bar starts one past the current count, e.g. current 0 of 10 puts the bar at 1.
		m_ProgressDownState.setProgress(DownloadManager.getInstance().getCurrentNum() + 1);
		m_DownPopup.show();
	}
	
	private void startDownLoad() {
		m_ProgressIndicator.setVisibility(View.VISIBLE);
		
		m_Thread = new Thread() {
			@Override
			public void run() {
				// startDownload runs on this worker thread and reports progress back through
				// downloadAction.
				DownloadManager.getInstance().startDownload(Intro.this);
			}
		};
		m_Thread.start();
	}
	
	@Override
	public void downloadAction(int event, int arg1, int arg2) {
		if (m_DownHandler != null) {
			Message msg = m_DownHandler.obtainMessage();
			msg.what = event;
			msg.arg1 = arg1;
			msg.arg2 = arg2;
			msg.sendToTarget();
		}
	}
	
	@Override
	public boolean handleMessage(Message message) {
		switch (message.what) {
			// INIT: one item has finished and arg1 carries the count so far. COMPLETE marks the
			// default download done and moves on. FAIL shows the retry message, then the fail
			// popup.
			case INIT:
				m_TextDownCount.setText(new StringBuilder().append(message.arg1).append("/")
						.append(DownloadManager.getInstance().getDownTotalNum()).toString());
				m_ProgressDownState.incrementProgressBy(1);
				break;
			
			case COMPLETE:
				m_ProgressIndicator.setVisibility(View.INVISIBLE);
				m_DownPopup.dismiss();
				m_bDownloading = false;
				SharedPreperenceUtil.getInstance().setBooleanValue("DEFALT", "DOWN", true);
				goToNext();
				break;
			
			case FAIL:
				m_ProgressIndicator.setVisibility(View.INVISIBLE);
				m_DownPopup.dismiss();
				m_bDownloading = false;
				new AlertDialog.Builder(Intro.this).setMessage(R.string.map_data_retry)
						.setNegativeButton(R.string.okey, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								showFailPopup();
							}
						}).show();
				break;
		}
		// Returning false lets the Handler fall through to its own default handleMessage, which
		// does nothing further.
		return false;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_popup_down_cancle:
				m_ProgressIndicator.setVisibility(View.INVISIBLE);
				DownloadManager.getInstance().stopDownload();
				if (m_Handler != null) m_Handler = null;
				if (m_Thread != null) {
					// stopDownload plus the interrupt ask the worker to end; the fail popup that
					// follows leads to process exit.
					m_Thread.interrupt();
					m_Thread = null;
				}
				m_DownPopup.dismiss();
				m_bDownloading = false;
				showFailPopup();
				break;
			case R.id.btn_popup_down_action:
				// Blocks a second start while a download runs; the flag is cleared on COMPLETE,
				// FAIL and cancel.
				if (!m_bDownloading) {
					m_bDownloading = true;
					startDownLoad();
				}
				break;
		}
	}
	
	/**
	 * The only way out of this popup destroys all managers and ends the process through
	 * destroyManager.
	 */
	private void showFailPopup() {
		new AlertDialog.Builder(this).setCancelable(false).setMessage(R.string.defaul_down_false)
				.setNegativeButton(R.string.okey, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						m_appMgr.destroyManager();
						finish();
					}
				}).show();
	}
}
