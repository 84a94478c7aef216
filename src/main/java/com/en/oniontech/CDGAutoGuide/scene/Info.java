/*
 * Static usage-guide screen. onCreate sets the title, hides the search and top title buttons, and
 * shows one image taken from the shared BitmapManager; onDestroy flushes that same resource id so
 * the bitmap is released along with the screen.
 */
package com.en.oniontech.CDGAutoGuide.scene;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.en.oniontech.CDGAutoGuide.R;
import com.en.oniontech.common.resource.BitmapManager;
import com.en.oniontech.common.ui.DefaultActivity;

public class Info extends DefaultActivity {
	/** Constructor */
	public Info() {
		super(Info.class.getSimpleName());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene_info);

		((TextView) findViewById(R.id.title_center_text)).setText(R.string.main_usingguide);
		findViewById(R.id.btn_title_search).setVisibility(View.GONE);
		findViewById(R.id.btn_title_top).setVisibility(View.GONE);

		((ImageView) findViewById(R.id.imgview_info)).setImageBitmap(BitmapManager.getInstance().getBitmap(R.drawable.info_con));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Must use the same resource id as the getBitmap call in onCreate, otherwise the bitmap
		// loaded there is not released.
		BitmapManager.getInstance().flushBitmap(R.drawable.info_con);
	}

	@Override
	public void onBackPressed() {
		// Finishes directly without calling the superclass back handling.
		finish();
	}
}
