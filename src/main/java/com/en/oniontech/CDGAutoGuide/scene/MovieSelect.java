/*
 * Video list screen. setData reads the URL path, file name and name of every row in CON_MOVIE_MNG
 * from the "SPOT" database into a table, and setUI inflates one list row per entry, tagging each
 * row's button with its index. onClick uses that tag to pass the matching URL and file name to the
 * video detail screen.
 */
package com.en.oniontech.CDGAutoGuide.scene;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.en.oniontech.CDGAutoGuide.R;
import com.en.oniontech.CDGAutoGuide.module.database.DBContentQuery;
import com.en.oniontech.CDGAutoGuide.module.database.DBContext;
import com.en.oniontech.CDGAutoGuide.scene.component.adapter.CustomViewAdapter;
import com.en.oniontech.common.ui.DefaultActivity;

public class MovieSelect extends DefaultActivity implements DBContext, View.OnClickListener {

	/**
	 * One row per movie: [0] URL path, [1] file name, [2] display name.
	 */
	private String[][] m_arrMoviesInfo;

	/** Constructor */
	public MovieSelect() {
		super(MovieSelect.class.getSimpleName());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene_movie_select);

		setData();
		setUI();
	}

	private void setData() {
		m_DBMgr.openDB("SPOT", true);

		Cursor c = m_DBMgr.DBQuery(new DBContentQuery("CON_MOVIE_MNG", new String[] { "CON_MOVIE_URL_PATH", "CON_MOVIE_FILENAME",
				"CON_NAME" }));

		// A null or empty cursor falls through to the else branch and gives an empty table, so
		// setUI builds no rows.
		if (c != null && c.moveToFirst()) {
			int length = c.getCount();
			m_arrMoviesInfo = new String[length][3];
			for (int i = 0; i < length; i++) {
				m_arrMoviesInfo[i][0] = c.getString(c.getColumnIndex("CON_MOVIE_URL_PATH"));
				m_arrMoviesInfo[i][1] = c.getString(c.getColumnIndex("CON_MOVIE_FILENAME"));
				m_arrMoviesInfo[i][2] = c.getString(c.getColumnIndex("CON_NAME"));

				// Advances the cursor once per array slot; the loop count comes from getCount, so
				// the loop stops at the last row.
				c.moveToNext();
			}
			c.close();
			// The database is closed on both branches, once the cursor has been closed.
			m_DBMgr.closeDB();
		} else {
			if (c != null) {
				c.close();
			}

			m_arrMoviesInfo = new String[0][3];

			m_DBMgr.closeDB();
		}
	}

	private void setUI() {
		findViewById(R.id.btn_title_top).setVisibility(View.GONE);
		findViewById(R.id.btn_title_search).setVisibility(View.GONE);
		((TextView) findViewById(R.id.title_center_text)).setText(R.string.video_info);

		RelativeLayout[] components = new RelativeLayout[m_arrMoviesInfo.length];
		final int LENGTH = components.length;
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for (int i = 0; i < LENGTH; i++) {
			components[i] = (RelativeLayout) inflater.inflate(R.layout.list_movie_select_bar, null);
			// The tag is the array index; onClick unboxes it to look up the row's URL and file
			// name.
			components[i].findViewById(R.id.btn_list_movie_select_bar).setTag(i);
			components[i].findViewById(R.id.btn_list_movie_select_bar).setOnClickListener(this);

			((TextView) components[i].findViewById(R.id.text_list_movie_select_bar_num)).setText((i + 1) + "");
			((TextView) components[i].findViewById(R.id.text_list_movie_select_bar_title)).setText(m_arrMoviesInfo[i][2]);
		}

		ListView listView = (ListView) findViewById(R.id.listview_movie_select);
		CustomViewAdapter adapter = new CustomViewAdapter();
		adapter.initAdapter(components);
		listView.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		// Only the row buttons register this listener, and each carries an Integer tag, so the
		// cast holds for every click.
		int index = (Integer) v.getTag();

		Intent intent = new Intent(m_AppContext, DetailInfoVideo.class);
		intent.putExtra("MOVIE_URL", m_arrMoviesInfo[index][0]);
		intent.putExtra("MOVIE_FILE", m_arrMoviesInfo[index][1]);
		startNewDepthPage(intent);
	}

	@Override
	public void onBackPressed() {
		flush();
	}

	private void flush() {
		finish();
	}
}
