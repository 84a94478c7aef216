/*
 * Runs a piece-swap puzzle in a SwapGameView and shows its move count and elapsed time. setUI
 * reads the current puzzle's data from PuzzleManager: index 0 is the puzzle number, index 1 the
 * title string, and indices 4, 2 and 3 go to the game in that order. The game reports its steps
 * through actionPerformed, which resets the display, starts the clock, counts moves or finishes.
 * The clock is this Runnable reposted on m_PuzzleHandler, and every exit path removes it. Leaving
 * with back saves progress to PuzzleManager, which onResume restores.
 */
package com.en.oniontech.CDGAutoGuide.scene;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.en.oniontech.CDGAutoGuide.R;
import com.en.oniontech.CDGAutoGuide.module.game.GameContext;
import com.en.oniontech.CDGAutoGuide.module.game.PuzzleManager;
import com.en.oniontech.CDGAutoGuide.module.game.swap.SwapGameView;
import com.en.oniontech.common.ui.DefaultActivity;

public class Puzzle extends DefaultActivity implements GameContext.GameStateActionListener, Runnable,GameContext
{
	private SwapGameView game; 
	private Handler m_PuzzleHandler;
	private TextView m_TextMoveCnt;
	private TextView m_TextTimeShow;
	/**
	 * On restore this is shifted back by the saved elapsed time, so the clock continues instead of
	 * starting again.
	 */
	private long m_lGameStartTime;
	private int m_nGameMoveCnt;
	private int m_nPuzzleNo;
	private int[] m_arrGamedata;
	private boolean m_bGameLoaded;
	public Puzzle()
	{
		super(Puzzle.class.getSimpleName());
	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene_game);
		setUI();
		m_PuzzleHandler = new Handler();
	}

	private void setUI()
	{
		m_arrGamedata = PuzzleManager.getInstance().getPuzzleGameData();
		findViewById(R.id.btn_title_search).setVisibility(View.GONE);
		((TextView)findViewById(R.id.title_center_text)).setText(m_arrGamedata[1]);
		m_TextMoveCnt = (TextView)findViewById(R.id.text_puzzle_move_cnt);
		m_TextTimeShow = (TextView)findViewById(R.id.text_puzzle_time_cnt);
		m_nPuzzleNo = m_arrGamedata[0];
		Button btn = (Button)findViewById(R.id.btn_title_top);
		btn.setText(R.string.puzzle_auto_complete);
		btn.setOnClickListener(new View.OnClickListener()
		{ 
			@Override
			public void onClick(View v)
			{
				// Acts only while the game waits for input. It stops the clock and the game,
				// clears saved progress and marks the puzzle complete, the same result as a solved
				// game.
				if(game.getGameState() == GAME_STATE_WAIT)
				{
					m_PuzzleHandler.removeCallbacks(Puzzle.this);
					game.stop();
					PuzzleManager.getInstance().updateGameInfo(m_nPuzzleNo, 0, 0, null);
					PuzzleManager.getInstance().updateComplete(m_nPuzzleNo);
					Intent intent = new Intent(m_AppContext, DetailInfoPuzzle.class);
					Puzzle.this.finish();
					startActivity(intent);
					overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				}
				
			}
		});
		Button btn1 = (Button)findViewById(R.id.btn_puzzle_reset);
		btn1.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(game.getGameState() == GAME_STATE_WAIT)
				{
					// Only the clock is stopped here. It is posted again only from
					// onGameStartComplete or onResume.
					m_PuzzleHandler.removeCallbacks(Puzzle.this);
					game.reStart(m_arrGamedata[4],m_arrGamedata[2],m_arrGamedata[3]);
				}
			}
		});
		FrameLayout frame = (FrameLayout)findViewById(R.id.gameFrame);
		game = new SwapGameView(this);
		game.addGameStateActionListener(this);
		game.setLayoutParams(frame.getLayoutParams());

		frame.addView(game);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// The game is set up on the first resume only; later resumes carry on with it.
		if(m_bGameLoaded) return;
		m_bGameLoaded = true;
		game.setGameResource(m_arrGamedata[4],m_arrGamedata[2],m_arrGamedata[3]);
		PuzzleManager.GameIngInfo gameIngInfo = PuzzleManager.getInstance().getGameIngInfo(m_nPuzzleNo);
		if(gameIngInfo == null)
		{
			game.init();
			game.start();
		}
		else
		{
			game.init(gameIngInfo.gamePiece);
			game.start();
			// Example: a saved gameTime of 65000 ms puts the start 65 s in the past, so the clock
			// shows 01:05:00 and counts on from there.
			m_lGameStartTime = System.currentTimeMillis() - gameIngInfo.gameTime;
			m_nGameMoveCnt = gameIngInfo.gameShakeCnt;
			// Counts below 10 get a leading zero, so 7 moves shows as 07 before the times label.
			m_TextMoveCnt.setText((m_nGameMoveCnt < 10 ? "0"+m_nGameMoveCnt : ""+m_nGameMoveCnt)+" "+getString(R.string.times));
			m_PuzzleHandler.post(Puzzle.this);
		}
	}
	
	@Override
	public void run()
	{
		m_TextTimeShow.setText(getStringCurrentTime(System.currentTimeMillis()-m_lGameStartTime));
		// Reposts itself every 50 ms until removeCallbacks is called.
		m_PuzzleHandler.postDelayed(Puzzle.this, 50);
	}
	
	/**
	 * Formats as minutes:seconds:hundredths. Example: 125340 ms gives 125 s, which is 2 min and 5
	 * s, plus 340 ms, shown as 02:05:34. A remainder of 45 ms shows 04 in the last field. Minutes
	 * are not capped, so 100 or more shows three digits.
	 */
	private static String getStringCurrentTime(long time)
	{
		long sec_time= time/1000;
		long min_time=sec_time/60 ;
		sec_time = sec_time%60;
		long milli_time= time%1000 ;
		StringBuilder timeTxt = new StringBuilder();
		timeTxt.append((min_time < 10 ? "0"+min_time : min_time)+":");
		timeTxt.append((sec_time < 10 ? "0"+sec_time : sec_time)+":");
		timeTxt.append(milli_time >= 100 ? milli_time/10 : "0"+milli_time/10);
		return timeTxt.toString();
	}
	@Override
	public void actionPerformed(int step)
	{
		switch(step)
		{
			case GAME_SHAKE:
				
				onGamePrepareStart();
				break;
			case GAME_START:
				
				onGameStartComplete();
				break;
			case GAME_MOVE:
				
				onGameMovePerformed();
				break;
			case GAME_END:
				
				onGameFinished();
				break;
		}
	}
	

		
	private void onGamePrepareStart()
	{
		// GAME_SHAKE resets the count and shows 00:00:00. The clock is not posted until
		// GAME_START.
		m_nGameMoveCnt = 0;
		m_TextMoveCnt.setText((m_nGameMoveCnt < 10 ? "0"+m_nGameMoveCnt : ""+m_nGameMoveCnt)+" "+getString(R.string.times));
		m_TextTimeShow.setText(getStringCurrentTime(0));
	}
	private void onGameFinished()
	{
		PuzzleManager.getInstance().updateGameInfo(m_nPuzzleNo, 0, 0, null);
		PuzzleManager.getInstance().updateComplete(m_nPuzzleNo);
		m_PuzzleHandler.removeCallbacks(this);
		Intent intent = new Intent(m_AppContext, DetailInfoPuzzle.class);
		finish();
		startActivity(intent);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
	private void onGameMovePerformed()
	{
		m_nGameMoveCnt++;
		m_TextMoveCnt.setText((m_nGameMoveCnt < 10 ? "0"+m_nGameMoveCnt : ""+m_nGameMoveCnt)+" "+getString(R.string.times));
	}
	private void onGameStartComplete()
	{
		m_nGameMoveCnt = 0;
		// The move count is zeroed again here, so moves reported before GAME_START are not kept.
		m_lGameStartTime = System.currentTimeMillis();
		m_PuzzleHandler.post(Puzzle.this);
	}
	

	
	@Override
	public void onBackPressed()
	{
		flush();
	}
	
	private void flush()
	{
		// Progress is saved before the clock is removed and the game disposed. The elapsed time is
		// measured at this moment.
		setVisible(false);
		// Progress is saved only in states 2 and 3 (a swap still animating), so onResume can
		// restore it. Any other state clears it.
		if(game.getGameState() == GAME_STATE_WAIT || game.getGameState() == GAME_STATE_CHANGE)
			PuzzleManager.getInstance().updateGameInfo(m_nPuzzleNo, System.currentTimeMillis()-m_lGameStartTime, m_nGameMoveCnt,game.getGameInfoData());
		else
			PuzzleManager.getInstance().updateGameInfo(m_nPuzzleNo, 0, 0, null);
		m_PuzzleHandler.removeCallbacks(this);
		game.dispose();
		finish();
	}
}
