package com.en.oniontech.CDGAutoGuide.scene;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.en.oniontech.CDGAutoGuide.R;
import com.en.oniontech.CDGAutoGuide.module.sns.SNSContext;
import com.en.oniontech.CDGAutoGuide.module.sns.SNSManager;
import com.en.oniontech.common.resource.BitmapManager;
import com.en.oniontech.common.ui.DefaultActivity;

import twitter4j.TwitterException;

/**
 * Screen for posting text with a thumbnail to the service named by the SNS_TYPE extra. SNSManager
 * reports progress back through actionPerformed.
 */
public class MySNS extends DefaultActivity implements TextWatcher, View.OnClickListener, SNSContext, SNSContext.SNSActionListener
{
	private String m_strSNSType;
	private String m_strImagePath;
	private EditText m_EditText;
	private TextView m_TextNumView;
	private CharSequence m_text = "";
	private Bitmap m_imgThumb;
	private Handler m_Handler;
	
	public MySNS()
	{
		super(MySNS.class.getSimpleName());
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene_my_sns);
		m_strSNSType = getIntent().getStringExtra("SNS_TYPE");
		setUI();
	}
	
	private void setUI()
	{
		final AlertDialog popup = new AlertDialog.Builder(this)
				.setTitle(R.string.trans_complete)
				.setPositiveButton(R.string.okey, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						MySNS.this.finish();
					}
				}).create();
		final ProgressDialog progress = new ProgressDialog(this);
		progress.setMessage(getString(R.string.transit));
		// The handler belongs to the main thread, so callbacks coming from the send thread can
		// drive the dialogs here. A what of 0 shows progress. Any other value closes it and shows
		// the popup, titled as sent or failed, whose OK button finishes the screen.
		m_Handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				
				if(msg.what == SNS_START)
				{				
					progress.show();
				}else
				{
					progress.dismiss();
					popup.setTitle(msg.what == SNS_FAIL ? R.string.trans_fail : R.string.trans_complete);
					popup.show();
				}
				
			}
		};
		// Any SNS_TYPE other than "FACEBOOK" gets the Twitter title. The extra must be present, or
		// equals throws.
		if(m_strSNSType.equals("FACEBOOK"))
			((TextView)findViewById(R.id.title_center_text)).setText(R.string.use_face);
		else
			((TextView)findViewById(R.id.title_center_text)).setText(R.string.use_twit);
		findViewById(R.id.btn_title_search).setVisibility(View.GONE);
		findViewById(R.id.btn_title_top).setVisibility(View.GONE);
		m_strImagePath = getIntent().getStringExtra("SUM_DATA");
		ImageView view = (ImageView)findViewById(R.id.imgview_my_sns);
		view.setScaleType(ImageView.ScaleType.FIT_XY);
		m_imgThumb = BitmapManager.getInstance().getTempResizeBitmap(m_strImagePath, 106, 108);
		view.setImageBitmap(m_imgThumb);
		m_EditText = (EditText)findViewById(R.id.edittext_mysns);
		m_EditText.setRawInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		m_EditText.addTextChangedListener(this);
		m_TextNumView = (TextView)findViewById(R.id.text_mysns_txtnum);
		Button btn = (Button)findViewById(R.id.btn_mysns_commit);
		btn.setOnClickListener(this);
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after)
	{
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		// m_text keeps the latest text for the send thread and stays empty until the first edit.
		m_TextNumView.setText(s.length()+"/140");
		m_text = s;
	}
	
	@Override
	public void afterTextChanged(Editable s)
	{
	}
	
	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.btn_mysns_commit:
			// The upload runs off the main thread. Its exceptions are only printed here.
			new Thread()
			{
				@Override
				public void run()
				{
					try
					{
						SNSManager.getInstance().updateMySNS(m_strSNSType, m_strImagePath, m_text.toString(), MySNS.this);
					} catch (TwitterException te)
					{
						te.printStackTrace();
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}.start();
			break;
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Recycling on destroy frees the thumbnail once the image view is gone. Setting it to null
		// keeps a second call from recycling it again.
		flush();
	}
	
	@Override
	public void onBackPressed()
	{
		finish();
	}
	
	@Override
	public void actionPerformed(int action, String sub)
	{
		Message msg = m_Handler.obtainMessage();
		msg.what = action;
		m_Handler.sendMessage(msg);
	}
	
	private void flush()
	{
		if(m_imgThumb != null)
		{
			m_imgThumb.recycle();
			m_imgThumb = null;
		}
	}

}
