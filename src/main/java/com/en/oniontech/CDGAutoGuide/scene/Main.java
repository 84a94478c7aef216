/*
 * Home screen that routes its four main buttons to sub-screens and runs the data download popup.
 * onCreate builds the download dialog only when DownloadManager reports data to fetch, and hides
 * the download button otherwise. onResume shows a pending notice from the "NOTI_INFO" extra first;
 * the download popup appears only when no notice is shown, or after the notice's OK button. The
 * download runs on a worker thread that reports through downloadAction, which posts Messages to a
 * Handler so that handleMessage updates the dialog on the UI thread.
 */
package com.en.oniontech.CDGAutoGuide.scene;

import android.app.AlertDialog;
import android.app.Dialog;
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

import com.en.oniontech.CDGAutoGuide.R;
import com.en.oniontech.CDGAutoGuide.module.communication.NetworkContext;
import com.en.oniontech.CDGAutoGuide.module.database.DBContext;
import com.en.oniontech.CDGAutoGuide.module.download.DownloadManager;
import com.en.oniontech.common.ui.DefaultActivity;
import com.en.oniontech.common.util.SharedPreperenceUtil;

import java.util.Hashtable;

public class Main extends DefaultActivity implements View.OnClickListener, NetworkContext, NetworkContext.NetworkDataController, DBContext,
		Handler.Callback, DownloadManager.DownLoadActionListener {
	/**
	 * Notice dialog built in showNotiPopup; its OK listener dismisses it through this field.
	 */
	private AlertDialog m_Popup;

	/**
	 * Notice extra as read here: index 0 is a number stored in preferences, 1 the title, 2 the
	 * message.
	 */
	private String[] m_arrNotiInfo;

	/**
	 * This dialog and the three views below are created only when checkDownload is true in
	 * onCreate; otherwise they stay null.
	 */
	private Dialog m_DownPopup;
	private ProgressBar m_ProgressDownState;
	private TextView m_TextDownCount;
	private ProgressBar m_ProgressIndicator;
	private Thread m_Thread;
	/**
	 * Set in showDownloadPopup and cleared on cancel; downloadAction drops progress reports while
	 * it is null.
	 */
	private Handler m_Handler;

	/**
	 * Guards the start button so that repeated taps do not launch a second download thread.
	 */
	private boolean m_bDownloading;

	/** Constructor */
	public Main() {
		super("Main");
	}

	/**
	 * @method : onCreate
	 * @params : Bundle savedInstanceState
	 * @return : void
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene_main);

		DownloadManager.getInstance().initDownload();

		// The result decides whether the download dialog and its views exist for the rest of this
		// activity's life.
		if (DownloadManager.getInstance().checkDownload()) {
			findViewById(R.id.btn_main_down).setOnClickListener(this);

			RelativeLayout tempLayout = (RelativeLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.popup_download, null);

			m_DownPopup = new Dialog(this);
			m_DownPopup.requestWindowFeature(Window.FEATURE_NO_TITLE);
			m_DownPopup.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			m_DownPopup.setContentView(tempLayout);
			m_DownPopup.setCancelable(false);

			m_TextDownCount = (TextView) tempLayout.findViewById(R.id.text_popup_down_count);
			// Shows progress as "current/total", for example "2/10".
			m_TextDownCount.setText(DownloadManager.getInstance().getCurrentNum() + "/" + DownloadManager.getInstance().getDownTotalNum());

			m_ProgressDownState = (ProgressBar) tempLayout.findViewById(R.id.progress_popup_down);
			m_ProgressDownState.setMax(DownloadManager.getInstance().getDownTotalNum());

			m_ProgressIndicator = (ProgressBar) tempLayout.findViewById(R.id.progress_popup_down_indicator);
			m_ProgressIndicator.setVisibility(View.INVISIBLE);
			tempLayout.findViewById(R.id.btn_popup_down_cancle).setOnClickListener(this);
			tempLayout.findViewById(R.id.btn_popup_down_action).setOnClickListener(this);
		} else {
			findViewById(R.id.btn_main_down).setVisibility(View.GONE);
		}

		findViewById(R.id.btn_main_1).setOnClickListener(this);
		findViewById(R.id.btn_main_2).setOnClickListener(this);
		findViewById(R.id.btn_main_3).setOnClickListener(this);
		findViewById(R.id.btn_main_4).setOnClickListener(this);
	}

	/**
	 * @method : onResume
	 * @params :
	 * @return : void
	 */
	@Override
	public void onResume() {
		super.onResume();

		// A shown notice takes precedence; its OK handler opens the download popup itself.
		if (!showNotiPopup()) {
			if (!DownloadManager.getInstance().checkStarted()) {
				if (DownloadManager.getInstance().checkDownload()) {
					showDownloadPopup();
				}
			}
		}
	}

	/**
	 * @method : onBackPressed
	 * @params :
	 * @return : void
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();

		// Tears down the manager held by the base class before finishing.
		m_appMgr.destroyManager();

		finish();
	}

	/**
	 * @method : onClick
	 * @params : View v
	 * @return : void
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		Intent intent = null;
		switch (id) {
		case R.id.btn_popup_down_cancle:
			m_ProgressIndicator.setVisibility(View.INVISIBLE);

			// Stops the manager first, then drops the Handler so that reports still arriving from
			// the worker thread are ignored.
			DownloadManager.getInstance().stopDownload();

			if (m_Handler != null) {
				m_Handler = null;
			}

			if (m_Thread != null) {
				// Interrupts the worker, then forgets it; a later start creates a new thread.
				m_Thread.interrupt();
				m_Thread = null;
			}

			m_DownPopup.dismiss();
			m_bDownloading = false;
			break;
		case R.id.btn_popup_down_action:
			if (!m_bDownloading) {
				m_bDownloading = true;

				startDownLoad();
			}
			break;
		case R.id.btn_main_down:
			showDownloadPopup();
			break;
		case R.id.btn_main_1: // 성곽 정보
			intent = new Intent(m_AppContext, CastleInfo.class);
			break;
		case R.id.btn_main_2: // 성곽 가이드
			intent = new Intent(m_AppContext, CastleGuide.class);
			break;
		case R.id.btn_main_3: // 성곽 맛보기
			intent = new Intent(m_AppContext, MyCastle.class);
			break;
		case R.id.btn_main_4: // 사용 안내
			intent = new Intent(m_AppContext, Info.class);
			break;
		}

		if (intent != null) {
			// Only the four navigation buttons set an intent; the popup buttons are handled
			// entirely in the cases above.
			startNewDepthPage(intent);
		}
	}

	/**
	 * @method : setResultData
	 * @params : int messageCode, int resultCode, Object data
	 * @return : void
	 */
	@Override
	public void setResultData(int messageCode, int resultCode, Object data) {
	}

	/**
	 * @method : getMessageId
	 * @params :
	 * @return : int
	 */
	@Override
	public int getMessageId() {
		return 0;
	}

	/**
	 * @method : getData
	 * @params :
	 * @return : Hashtable<String,String>
	 */
	@Override
	public Hashtable<String, String> getData() {
		return null;
	}

	/**
	 * @method : showNotiPopup
	 * @params :
	 * @return : boolean
	 */
	private boolean showNotiPopup() {
		// Returns true only when a notice dialog was shown, which tells onResume to skip the
		// download popup.
		boolean result = true;

		m_arrNotiInfo = getIntent().getStringArrayExtra("NOTI_INFO");
		if (m_arrNotiInfo != null) {
			AlertDialog.Builder tempPopup = new AlertDialog.Builder(this);
			tempPopup.setCancelable(false);
			tempPopup.setTitle(m_arrNotiInfo[1]);
			tempPopup.setMessage(m_arrNotiInfo[2]);
			tempPopup.setPositiveButton(R.string.okey, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Integer.parseInt throws NumberFormatException if index 0 is not a decimal
					// number.
					SharedPreperenceUtil.getInstance().setIntValue("NOTI_INFO", "NOTI_NUM", Integer.parseInt(m_arrNotiInfo[0]));
					// so that a later onResume in this run does not show it again
					getIntent().removeExtra("NOTI_INFO");

					m_Popup.dismiss();

					// the download popup only exists when there is data to download
					if (!DownloadManager.getInstance().checkStarted() && m_DownPopup != null) {
						showDownloadPopup();
					}
				}
			});
			m_Popup = tempPopup.create();
			m_Popup.show();
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * @method : showDownloadPopup
	 * @params :
	 * @return : void
	 */
	private void showDownloadPopup() {
		// Called again here, presumably to refresh the counts that are read just below.
		DownloadManager.getInstance().checkDownload();

		m_TextDownCount.setText(DownloadManager.getInstance().getCurrentNum() + "/" + DownloadManager.getInstance().getDownTotalNum());

		// The Handler is created on the UI thread, so handleMessage runs there even though
		// downloadAction is called from the worker thread.
		m_Handler = new Handler(this);

		// Sets the bar one step past the current count; with current 2 and total 10 the text reads
		// "2/10" and the bar sits at 3 of 10.
		m_ProgressDownState.setProgress(DownloadManager.getInstance().getCurrentNum() + 1);

		m_DownPopup.show();
	}

	private void startDownLoad() {
		m_ProgressIndicator.setVisibility(View.VISIBLE);

		// Runs the download off the UI thread; DownloadManager reports back through this
		// activity's downloadAction.
		m_Thread = new Thread() {
			/**
			 * 
			 * @method : run
			 * @params :
			 * @return : void
			 */
			@Override
			public void run() {
				DownloadManager.getInstance().startDownload(Main.this);
			}
		};
		m_Thread.start();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void downloadAction(int actionCode, int currentNum, int downTotalNum) {
		// Copies the field into a local, so a cancel that nulls m_Handler between the check and
		// the send cannot cause a null dereference.
		Handler handler = m_Handler;
		if (handler != null) {
			Message msg = handler.obtainMessage();
			msg.what = actionCode;
			msg.arg1 = currentNum;
			msg.arg2 = downTotalNum;
			msg.sendToTarget();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 0: // one file downloaded
			// Uses arg1 for the count but reads the total from DownloadManager rather than from
			// arg2.
			m_TextDownCount.setText(msg.arg1 + "/" + DownloadManager.getInstance().getDownTotalNum());
			m_ProgressDownState.incrementProgressBy(1);
			break;
		case 3: // download complete
			m_ProgressIndicator.setVisibility(View.INVISIBLE);
			
			m_DownPopup.dismiss();

			m_bDownloading = false;
			
			// Once the download completes, the main download button is hidden.
			findViewById(R.id.btn_main_down).setVisibility(View.GONE);
			break;
		case 5: // download failed
			m_ProgressIndicator.setVisibility(View.INVISIBLE);

			m_DownPopup.dismiss();

			m_bDownloading = false;

			new AlertDialog.Builder(this).setCancelable(false).setMessage(R.string.map_data_retry)
					.setNegativeButton(R.string.okey, new DialogInterface.OnClickListener() {
						/**
						 * 
						 * @method : onClick
						 * @params : DialogInterface dialog, int which
						 * @return : void
						 */
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
			break;
		}

		// Returning false leaves the message to the Handler's own handleMessage as well; action
		// codes other than 0, 3 and 5 change nothing here.
		return false;
	}
}
