/*
 * Keeps one process-wide record of which puzzle is selected and which puzzles are completed, and
 * saves or restores an unfinished game. Five parallel resource tables are read through the
 * selected index to build the int arrays the game and info screens use. The completed list is read
 * from the "PUZZLE" preferences once, when the singleton is built. It is rewritten there whenever
 * it changes. In-progress games are stored under keys suffixed with the game id.
 */
package com.en.oniontech.CDGAutoGuide.module.game;

import android.content.SharedPreferences;

import com.en.oniontech.CDGAutoGuide.R;
import com.en.oniontech.common.lang.LOG;
import com.en.oniontech.common.util.SharedPreperenceUtil;

import java.util.ArrayList;

public class PuzzleManager {
	public static final int PUZZLE_GAME_NO = 0;
	public static final int PUZZLE_GAME_TITLE = PUZZLE_GAME_NO + 1;
	public static final int PUZZLE_GAME_SIZE_X = PUZZLE_GAME_TITLE + 1;
	public static final int PUZZLE_GAME_SIZE_Y = PUZZLE_GAME_SIZE_X + 1;
	public static final int PUZZLE_GAME_IMG = PUZZLE_GAME_SIZE_Y + 1;
	
	public static final int PUZZLE_INFO_TITLE = 0;
	/**
	 * INFO_IMG is TITLE + 2, so the info layout is 0 title, 2 image, 3 bold text, 4 text, and slot
	 * 1 is never written.
	 */
	public static final int PUZZLE_INFO_IMG = PUZZLE_INFO_TITLE + 2;
	public static final int PUZZLE_INFO_BOLD_TEXT = PUZZLE_INFO_IMG + 1;
	public static final int PUZZLE_INFO_TEXT = PUZZLE_INFO_BOLD_TEXT + 1;
	
	public static final int WIDTH_MAX = 3;
	
	/**
	 * Columns and rows shared by every puzzle: 4 by 6.
	 */
	private static final int BLOCK_SIZE[] = new int[] { 4, 6 };

	/**
	 * All five tables hold nine entries and are read with the same index, so they must keep the
	 * same length and order.
	 */
	private static final int[] m_PuzzleTitle = new int[] {
			R.string.puzzle_title_1_1, R.string.puzzle_title_1_2,
			R.string.puzzle_title_1_3, R.string.puzzle_title_2_1,
			R.string.puzzle_title_2_2, R.string.puzzle_title_2_3,
			R.string.puzzle_title_3_1, R.string.puzzle_title_3_2,
			R.string.puzzle_title_3_3 };

	private static final int[] m_PuzzleGameImg = new int[] {
			R.drawable.pu_game_img1, R.drawable.pu_game_img2,
			R.drawable.pu_game_img3, R.drawable.pu_game_img4,
			R.drawable.pu_game_img5, R.drawable.pu_game_img6,
			R.drawable.pu_game_img7, R.drawable.pu_game_img8,
			R.drawable.pu_game_img9 };

	private static final int[] m_PuzzleInfoBold = new int[] {
			R.string.puzzle_info_bold_1_1, R.string.puzzle_info_bold_1_2,
			R.string.puzzle_info_bold_1_3, R.string.puzzle_info_bold_2_1,
			R.string.puzzle_info_bold_2_2, R.string.puzzle_info_bold_2_3,
			R.string.puzzle_info_bold_3_1, R.string.puzzle_info_bold_3_2,
			R.string.puzzle_info_bold_3_3 };

	private static final int[] m_PuzzleInfo = new int[] { R.string.puzzle_info_1_1,
			R.string.puzzle_info_1_2, R.string.puzzle_info_1_3,
			R.string.puzzle_info_2_1, R.string.puzzle_info_2_2,
			R.string.puzzle_info_2_3, R.string.puzzle_info_3_1,
			R.string.puzzle_info_3_2, R.string.puzzle_info_3_3, };

	private static final int[] m_PuzzleInfoImg = new int[] {
			R.drawable.pu_info_img1, R.drawable.pu_info_img2,
			R.drawable.pu_info_img3, R.drawable.pu_info_img4,
			R.drawable.pu_info_img5, R.drawable.pu_info_img6,
			R.drawable.pu_info_img7, R.drawable.pu_info_img8,
			R.drawable.pu_info_img9 };

	/**
	 * Puzzle Manager 싱글톤
	 */
	private static PuzzleManager Instance = null;
	
	/**
	 * 현재 선택되어 있는 Puzzle Index
	 */
	private int m_nSelectPuzzleIndex;
	
	/**
	 * 완료되어 있는 리스트 Index
	 */
	private ArrayList<Integer> m_CompleteList;
	
	private PuzzleManager() {
		setResource();
	}

	/**
	 * The first call builds the instance, and setResource then loads the completed list from
	 * preferences.
	 */
	public static PuzzleManager getInstance() {
		if (Instance == null) {
			Instance = new PuzzleManager();
		}
		return Instance;
	}
	
	/**
	 * No range check is made here; an index outside 0..8 throws ArrayIndexOutOfBoundsException
	 * later, in the table lookups.
	 */
	public void setGameIndex(int puzzleNo) {
		m_nSelectPuzzleIndex = puzzleNo;
	}
	
	public void setNextGameIndex() {
		m_nSelectPuzzleIndex++;
		// The index wraps around. With nine images, index 8 becomes 9 and then resets to 0.
		if (m_nSelectPuzzleIndex >= m_PuzzleGameImg.length) {
			m_nSelectPuzzleIndex = 0;
		}
	}

	/**
	 * Title and image come from the selected index. The size is the same 4 by 6 for every puzzle.
	 */
	public int[] getPuzzleGameData() {
		int[] gameData = new int[5];
		gameData[PUZZLE_GAME_NO] = m_nSelectPuzzleIndex;
		gameData[PUZZLE_GAME_TITLE] = m_PuzzleTitle[m_nSelectPuzzleIndex];
		gameData[PUZZLE_GAME_SIZE_X] = BLOCK_SIZE[0];
		gameData[PUZZLE_GAME_SIZE_Y] = BLOCK_SIZE[1];
		gameData[PUZZLE_GAME_IMG] = m_PuzzleGameImg[m_nSelectPuzzleIndex];
		return gameData;
	}

	public int[] getPuzzleInfoData() {
		int[] infoData = new int[5];
		infoData[PUZZLE_INFO_TITLE] = m_PuzzleTitle[m_nSelectPuzzleIndex];
		infoData[PUZZLE_INFO_IMG] = m_PuzzleInfoImg[m_nSelectPuzzleIndex];
		infoData[PUZZLE_INFO_BOLD_TEXT] = m_PuzzleInfoBold[m_nSelectPuzzleIndex];
		infoData[PUZZLE_INFO_TEXT] = m_PuzzleInfo[m_nSelectPuzzleIndex];
		return infoData;
	}
	
	/**
	 * Linear scan of the list. Unboxing each Integer makes == compare values, and an empty list
	 * gives false.
	 */
	public boolean checkCompleteId(int no) {
		if (m_CompleteList.size() != 0) {
			int size = m_CompleteList.size();
			for (int i=0; i<size; i++) {
				if (no == m_CompleteList.get(i)) {
					return true;
				}
			}
		}
		return false;
	}
	
	public boolean checkCurrentCompleteId() {
		return checkCompleteId(m_nSelectPuzzleIndex);
	}
	
	public void updateComplete(int puzzleNo) {
		// An entry is added only when it is absent, so the list holds no duplicates. The whole
		// list is then stored as, for example, "2|5|" for [2, 5].
		if (checkCompleteId(puzzleNo) == false) {
			m_CompleteList.add(puzzleNo);
			StringBuilder builder = new StringBuilder();
			
			int size = m_CompleteList.size();
			for (int i=0; i<size; i++) {
				builder.append(m_CompleteList.get(i) + "|");
			}
			
			SharedPreperenceUtil.getInstance().setStringValue("PUZZLE", "COMPLETET_LIST", builder.toString());
		}
	}
	
	/**
	 * remove(i) takes an int, so it removes by position: only the first entry equal to the
	 * selected index goes. The list is stored again even when nothing matched, and an empty list
	 * is stored as "".
	 */
	public void updateCompleteCancle() {
		int size = m_CompleteList.size();
		for (int i=0; i<size; i++) {
			if (m_nSelectPuzzleIndex == m_CompleteList.get(i)) {
				m_CompleteList.remove(i);
				break;
			}
		}
		
		StringBuilder builder = new StringBuilder();
		
		size = m_CompleteList.size();
		for (int i=0; i<size; i++) {
			builder.append(m_CompleteList.get(i) + "|");
		}
		
		SharedPreperenceUtil.getInstance().setStringValue("PUZZLE", "COMPLETET_LIST", builder.toString());
	}

	public void updateGameInfo(long time, int shakeCnt, int[] nPiece) {
		updateGameInfo(m_nSelectPuzzleIndex, time, shakeCnt, nPiece);
	}

	/**
	 * A null nPiece clears only the in-progress flag, and the time, shake count and pieces stay
	 * stored. Otherwise all four keys are written, and commit writes them synchronously.
	 */
	public void updateGameInfo(int gameId, long time, int shakeCnt, int[] nPiece) {
		SharedPreferences mPref = SharedPreperenceUtil.getInstance().getSharedPreference("PUZZLE");
		SharedPreferences.Editor mEditor = mPref.edit();
		
		if (nPiece != null) {
			StringBuilder builder = new StringBuilder();

			for (int i = 0; i < nPiece.length; i++) {
				builder.append(nPiece[i] + "|");
			}
			
			mEditor.putBoolean("GAME_ING_" + gameId, true);
			mEditor.putLong("GAME_TIME_" + gameId, time);
			mEditor.putInt("GAME_SHAKE_" + gameId, shakeCnt);
			mEditor.putString("GAME_PIECE_" + gameId, builder.toString());
			mEditor.commit();
		} else {
			mEditor.putBoolean("GAME_ING_" + gameId, false);
			mEditor.commit();
		}
	}
	
	/**
	 * Returns null unless the flag is set and a piece string exists. split drops the trailing
	 * empty field, so "3|0|1|" gives [3, 0, 1].
	 */
	public GameIngInfo getGameIngInfo(int gameId) {
		GameIngInfo info = null;

		SharedPreferences prefercence = SharedPreperenceUtil.getInstance().getSharedPreference("PUZZLE");
		if (prefercence.getBoolean("GAME_ING_" + gameId, false)) {
			String piece = prefercence.getString("GAME_PIECE_" + gameId, null);
			
			if (piece != null) {
				info = new GameIngInfo();
				info.gameId = gameId;
				info.gameTime = prefercence.getLong("GAME_TIME_" + gameId, 0);
				info.gameShakeCnt = prefercence.getInt("GAME_SHAKE_" + gameId, 0);
				
				String[] pieces = piece.split("\\|");
				info.gamePiece = new int[pieces.length];
				
				for (int i=0, size=info.gamePiece.length; i<size; i++) {
					info.gamePiece[i] = Integer.parseInt(pieces[i]);
				}
			}
		}
		
		return info;
	}

	/**
	 * Parses the stored "a|b|" form back into integers. A null or empty value leaves the list
	 * empty.
	 */
	private void setResource() {
		m_CompleteList = new ArrayList<Integer>();
		
		String complete = SharedPreperenceUtil.getInstance().getStringValue("PUZZLE", "COMPLETET_LIST");
		LOG.Log_DEV(PuzzleManager.class.getSimpleName(), "Complete List : " + complete);
		
		if (complete != null && complete.equals("") == false) {
			String[] complete_arr = complete.split("\\|");
			int size = complete_arr.length;
			
			for (int i=0; i<size; i++) {
				LOG.Log_DEV(PuzzleManager.class.getSimpleName(), "Complete no : " + complete_arr[i]);
				m_CompleteList.add(Integer.parseInt(complete_arr[i]));
			}
		}
	}
	
	/**
	 * A non-static inner class filled field by field in getGameIngInfo.
	 */
	public class GameIngInfo {
		public int gameId;
		public long gameTime;
		public int gameShakeCnt;
		public int[] gamePiece;
	}
}
