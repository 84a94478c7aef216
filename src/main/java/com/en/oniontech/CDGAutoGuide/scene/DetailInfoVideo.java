/*
 * Plays one movie in a VideoView. It prefers a file already stored under the app's download folder
 * and falls back to streaming the URL passed in the intent. Playback starts in onResume, and
 * pressing back stops it before finishing.
 */
package com.en.oniontech.CDGAutoGuide.scene;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.en.oniontech.CDGAutoGuide.R;
import com.en.oniontech.common.ui.DefaultActivity;
import com.en.oniontech.common.util.FileFilter;

public class DetailInfoVideo extends DefaultActivity
	implements MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {
	
	private VideoView m_VideoView;
	
	public DetailInfoVideo() {
		super(DetailInfoVideo.class.getSimpleName());
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.scene_play_detail_info);
		
		setUI();
	}
	
	private void setUI() {
		m_VideoView = (VideoView) findViewById(R.id.videoview_info);
		
		String path = "/sdcard/.com.en.oniontech.CDGAutoGuide/download/movie/"
					+ getIntent().getStringExtra("MOVIE_FILE");
		String url = getIntent().getStringExtra("MOVIE_URL");
		
		// The local path is built from the MOVIE_FILE extra. Only when that file passes checkPath
		// is the stored copy played, with playback controls. Otherwise the MOVIE_URL extra is
		// parsed and streamed without a controller.
		if ( FileFilter.checkPath(false, path) ) {
			m_VideoView.setVideoPath(path);
			m_VideoView.setMediaController(new MediaController(this));
		}

		else m_VideoView.setVideoURI(Uri.parse(url));
		
		m_VideoView.setOnErrorListener(this);
		m_VideoView.setOnCompletionListener(this);
	}
	
	@Override
    public void onResume() {
        super.onResume();

        m_VideoView.requestFocus();
        // Starting here rather than in onCreate means playback begins again each time the activity
        // returns to the foreground.
        m_VideoView.start();
    }


	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning false reports the error as unhandled, which under the MediaPlayer contract
		// leads to the completion listener being called.
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
	}
	
	@Override
	public void onBackPressed() {
		m_VideoView.stopPlayback();
		finish();
	}
}
