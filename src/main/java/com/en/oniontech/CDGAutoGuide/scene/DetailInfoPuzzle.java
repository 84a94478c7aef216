/*
 * Shows the information page of the puzzle that PuzzleManager currently points at, and leads into
 * the Puzzle game. The title, texts and background all come from the array returned by
 * getPuzzleInfoData. The two buttons either advance the manager's game index or clear its saved
 * state, and then Puzzle is started and this activity finished.
 */
package com.en.oniontech.CDGAutoGuide.scene;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.en.oniontech.CDGAutoGuide.R;
import com.en.oniontech.CDGAutoGuide.module.game.PuzzleManager;
import com.en.oniontech.common.ui.DefaultActivity;

public class DetailInfoPuzzle extends DefaultActivity implements View.OnClickListener {
	
	public DetailInfoPuzzle() {
		super(DetailInfoPuzzle.class.getSimpleName());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene_detail_info_puzzle);
		setUI();
	}

	private void setUI() {
		// Elements 0, 3 and 4 go to setText(int) and element 2 to setBackgroundResource, so they
		// are resource ids. The array is read again on each setUI call, so it follows the
		// manager's current index.
		final int puzzleInfo[] = PuzzleManager.getInstance().getPuzzleInfoData();
		
		TextView title = (TextView) findViewById(R.id.title_center_text);
		title.setText(puzzleInfo[0]);

		findViewById(R.id.btn_title_search).setVisibility(View.GONE);
		findViewById(R.id.btn_title_top).setVisibility(View.GONE);
		
		TextView textBold = (TextView) findViewById(R.id.text_detail_info_puzzle_bold);
		textBold.setText(puzzleInfo[3]);

		RelativeLayout frameLayout = (RelativeLayout) findViewById(R.id.frame_detail_info_puzzle);
		frameLayout.setBackgroundResource(puzzleInfo[2]);
		TextView text = (TextView) findViewById(R.id.text_detail_info_puzzle);
		text.setText(puzzleInfo[4]);
		
		Button nextBtn = (Button) findViewById(R.id.btn_detail_info_puzzle_go);
		nextBtn.setOnClickListener(this);

		Button resetBtn = (Button) findViewById(R.id.btn_detail_info_puzzle_reset);
		resetBtn.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View view) {

		Intent intent = null;

		int id = view.getId();
		switch (id) {
		case R.id.btn_detail_info_puzzle_go : 
			intent = new Intent(m_AppContext, Puzzle.class);
			// The index is advanced before the check, so checkCurrentCompleteId tests the next
			// puzzle. When it returns true, this screen is refilled for that puzzle through setUI
			// and the game is not opened.
			PuzzleManager.getInstance().setNextGameIndex();
			
			if ( PuzzleManager.getInstance().checkCurrentCompleteId() ) {
				setUI();
				return;
			}
			
			finish();
			startActivity(intent);
			break;
		case R.id.btn_detail_info_puzzle_reset :
			intent = new Intent(m_AppContext, Puzzle.class);
			PuzzleManager.getInstance().updateCompleteCancle();	// complete flag 초기화
			// Both resets run before Puzzle starts, so the game opens without a complete flag or
			// earlier settings.
			PuzzleManager.getInstance().updateGameInfo(0L, 0, null);	// 셋팅 데이터 초기화
			
			finish();
			startActivity(intent);
			break;
		}
	}
}
